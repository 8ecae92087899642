/*
 * Logging helpers whose d and e bodies are empty, so calls log nothing.
 */
package com.norravex.aotu.Util;

public class LogUtils {
    public static String TAG = "AoTu";


    public static void d(String msg) {
    }
    public static void e(String msg) {
    }

}
