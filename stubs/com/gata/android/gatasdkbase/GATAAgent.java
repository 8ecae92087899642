// Stand-in for the GATA analytics SDK's GATAAgent: keeps what the game tells it in static fields and logs each call.
package com.gata.android.gatasdkbase;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GATAAgent {
    private static final String TAG = "GATAAgent";

    public static boolean collectDeviceInfo;
    public static boolean collectAndroidID;
    public static boolean canLocation;
    public static Activity activity;
    public static String accountId;
    public static String roleId;
    public static String roleName;
    public static String serverId;
    public static int level;
    public static String deviceToken;
    /** Events started by beginEvent and not yet ended: event id -> start time (elapsedRealtime). */
    public static final Map<String, Long> runningEvents = new ConcurrentHashMap<>();
    public static List<String> networkHosts;
    private static volatile boolean initialized;

    public static void setCollectDeviceInfo(boolean collect) {
        Log.d(TAG, "setCollectDeviceInfo " + collect);
        collectDeviceInfo = collect;
    }

    public static void setCollectAndroidID(boolean collect) {
        Log.d(TAG, "setCollectAndroidID " + collect);
        collectAndroidID = collect;
    }

    public static void setCanLocation(boolean can) {
        Log.d(TAG, "setCanLocation " + can);
        canLocation = can;
    }

    public static void initGATA(Activity context) {
        Log.d(TAG, "initGATA " + context);
        activity = context;
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void gaeaLogin(String accountid) {
        Log.d(TAG, "gaeaLogin " + accountid);
        accountId = accountid;
    }

    public static void roleCreate(String roleid, String rolename) {
        Log.d(TAG, "roleCreate " + roleid + " " + rolename);
        roleId = roleid;
        roleName = rolename;
    }

    public static void roleLogin(String serverid, String roleid, int rolelevel) {
        Log.d(TAG, "roleLogin " + serverid + " " + roleid + " " + rolelevel);
        serverId = serverid;
        roleId = roleid;
        level = rolelevel;
    }

    public static void roleLogout() {
        Log.d(TAG, "roleLogout " + roleId);
        roleId = null;
        roleName = null;
        serverId = null;
        level = 0;
    }

    public static void setLevel(int rolelevel) {
        Log.d(TAG, "setLevel " + rolelevel);
        level = rolelevel;
    }

    public static void registDeviceToken(String token) {
        Log.d(TAG, "registDeviceToken " + token);
        deviceToken = token;
    }

    public static void setEvent(String eventid) {
        Log.d(TAG, "setEvent " + eventid);
    }

    public static void setEvent(String eventid, String label) {
        Log.d(TAG, "setEvent " + eventid + " " + label);
    }

    public static void setEvent(String eventid, HashMap<String, String> map) {
        Log.d(TAG, "setEvent " + eventid + " " + map);
    }

    public static void beginEvent(String eventid) {
        Log.d(TAG, "beginEvent " + eventid);
        runningEvents.put(eventid, SystemClock.elapsedRealtime());
    }

    public static void endEvent(String eventid, HashMap<String, String> map) {
        Long start = runningEvents.remove(eventid);
        if (start == null) {
            Log.d(TAG, "endEvent " + eventid + " was not begun " + map);
            return;
        }
        Log.d(TAG, "endEvent " + eventid + " after " + (SystemClock.elapsedRealtime() - start) + " ms " + map);
    }

    public static void setError(String error) {
        Log.d(TAG, "setError " + error);
    }

    public static void checkNetworkStatus(List<String> hostlist) {
        Log.d(TAG, "checkNetworkStatus " + hostlist);
        networkHosts = new ArrayList<>(hostlist);
    }

    public static String getVersionName() {
        if (activity == null) {
            return null;
        }
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getChannel() {
        return metaData("GATA_CHANNEL");
    }

    public static String getAppId() {
        return metaData("GATA_APPID");
    }

    /** A value from the app's <meta-data> in the manifest, or null when there is none. */
    private static String metaData(String name) {
        if (activity == null) {
            return null;
        }
        try {
            ApplicationInfo info = activity.getPackageManager()
                    .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData == null || metaData.get(name) == null) {
                return null;
            }
            return String.valueOf(metaData.get(name));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
