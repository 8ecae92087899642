/*
 * Gets the permission list and a listener key from its launch intent and asks the system for those
 * permissions once. When the answer arrives, it works out which were denied, finishes, and takes
 * the listener out of PermissionsUtil's map. It then reports either all granted or the denied
 * list. Taking the listener removes it, so each request is reported at most once.
 */
package com.welbetec.gaeagame.base.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 透明界面（Theme.Translucent.NoTitleBar），只用来向用户申请 PermissionsUtil 交来的权限，
 * 把结果交给对应的 PermissionListener 后关闭。
 */
public class PermissionActivity extends Activity {
    /**
     * Only used to recognize this activity's own request in the result callback.
     */
    private static final int PERMISSION_REQUEST_CODE = 64;

    private String[] permissions;
    private String listenerKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permissions = getIntent().getStringArrayExtra(PermissionsUtil.EXTRA_PERMISSIONS);
        listenerKey = getIntent().getStringExtra(PermissionsUtil.EXTRA_LISTENER_KEY);
        // 界面重建时系统仍会送回原来那次申请的结果，不再重复申请
        if (savedInstanceState == null) {
            ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSION_REQUEST_CODE) {
            return;
        }
        // 结果与申请的顺序一致；用户中途取消时两个数组都为空，按全部拒绝处理
        List<String> denied = new ArrayList<String>();
        // Loops over the array from the intent, not the callback's array, so an empty result marks
        // every permission denied. Example: requesting [CAMERA, STORAGE] with results [GRANTED,
        // DENIED] gives denied [STORAGE].
        for (int i = 0; i < this.permissions.length; i++) {
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(this.permissions[i]);
            }
        }
        // finish is called before the listener runs, so the transparent screen closes even when no
        // listener is found.
        finish();
        PermissionListener listener = PermissionsUtil.takeListener(listenerKey);
        if (listener == null) {
            return;
        }
        if (denied.isEmpty()) {
            // On success the listener gets every requested permission.
            listener.permissionGranted(this.permissions);
        } else {
            listener.permissionDenied(denied.toArray(new String[0]));
        }
    }
}
