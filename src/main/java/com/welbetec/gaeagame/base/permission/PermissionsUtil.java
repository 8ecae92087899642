/*
 * Keeps waiting listeners in a static map under numeric string keys, since only the key travels in
 * the Intent. PermissionActivity receives the key and later removes the entry through
 * takeListener. Access to the map and the key counter is synchronized on the map.
 */
package com.welbetec.gaeagame.base.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;

/**
 * 运行时权限申请。权限已全部授予时立即回调 permissionGranted；否则打开透明的 PermissionActivity
 * 向用户申请，结果由它交给 listener，所以调用方的 onRequestPermissionsResult 不会收到这次申请。
 */
public class PermissionsUtil {
    static final String EXTRA_PERMISSIONS = "permissions";
    static final String EXTRA_LISTENER_KEY = "listener_key";

    /**
     * 等待结果的 listener，按 key 保存；Intent 里只能带 key
     */
    private static final Map<String, PermissionListener> listenerMap = new HashMap<String, PermissionListener>();
    /**
     * Incremented under the map's lock, so keys run "1", "2", … and do not repeat within a
     * process.
     */
    private static int listenerCount = 0;

    public static void requestPermission(Activity activity, PermissionListener listener, String... permissions) {
        // When everything is already granted, the listener is called at once on the calling thread
        // and no activity starts.
        if (hasPermission(activity, permissions)) {
            listener.permissionGranted(permissions);
            return;
        }
        String key;
        synchronized (listenerMap) {
            key = String.valueOf(++listenerCount);
            listenerMap.put(key, listener);
        }
        Intent intent = new Intent(activity, PermissionActivity.class);
        intent.putExtra(EXTRA_PERMISSIONS, permissions);
        intent.putExtra(EXTRA_LISTENER_KEY, key);
        // Launched from an Activity, so no new-task flag is needed.
        activity.startActivity(intent);
    }

    /**
     * 6.0 以下安装时已授予全部权限
     */
    static boolean hasPermission(Context context, String... permissions) {
        // Below API 23, permissions are granted at install time, so there is nothing to check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        // An empty permissions array passes this loop, so the listener is told granted with an
        // empty array.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 取出并移除 key 对应的 listener，没有时返回 null
     */
    static PermissionListener takeListener(String key) {
        synchronized (listenerMap) {
            // Returns null for an unknown key or one already taken.
            return listenerMap.remove(key);
        }
    }
}
