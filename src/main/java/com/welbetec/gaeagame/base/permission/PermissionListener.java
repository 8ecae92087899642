package com.welbetec.gaeagame.base.permission;

import androidx.annotation.NonNull;

/**
 * 权限申请结果回调，由 PermissionsUtil.requestPermission 调用
 */
public interface PermissionListener {
    /**
     * 申请的权限全部已授予
     */
    void permissionGranted(@NonNull String[] permissions);

    /**
     * 有权限被拒绝，permissions 为被拒绝的权限
     */
    void permissionDenied(@NonNull String[] permissions);
}
