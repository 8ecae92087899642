/*
 * Starts shares through startShare, which remembers one listener in the static shareListener and
 * launches the intent with SHARE_REQUEST_CODE. The host Activity must forward its results to
 * gaeaOnActivityResult for that listener to hear back. Facebook and Instagram intents are pinned
 * to those apps' packages, generic shares go through the system chooser, and Twitter calls go to
 * GaeaGameTwitterShare. Only one share result can be pending, because starting a new share
 * replaces the earlier listener.
 */
package com.welbetec.gaeagame.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.welbetec.gaeagame.base.android.IGaeaShareCallbackListener;
import com.welbetec.gaeagame.lib.log.GaeaLog;
import com.welbetec.gaeagame.share.twitter.GaeaGameTwitterShare;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 分享: Facebook、Instagram 与系统分享走 ACTION_SEND, Twitter 走网页授权后发推
 */
public class GaeaGameShare {
    private static final String TAG = "GaeaGameShare";
    private static final String FACEBOOK_PACKAGE = "com.facebook.katana";
    private static final String INSTAGRAM_PACKAGE = "com.instagram.android";
    // 分享页返回时按此请求码把结果交给 shareListener
    static final int SHARE_REQUEST_CODE = 1201;
    // 没有应用能接收分享
    static final int ERROR_NO_APP = 1001;
    // 图片写入文件失败
    static final int ERROR_SAVE_PHOTO = 1002;
    private static IGaeaShareCallbackListener shareListener;

    public static void gaeaOnActivityResult(Context context, int requestCode, int resultCode, Intent data) {
        // Other request codes and shares started with a null listener are ignored, so the host can
        // forward every result here.
        if (requestCode != SHARE_REQUEST_CODE || shareListener == null) {
            return;
        }
        IGaeaShareCallbackListener listener = shareListener;
        // Cleared before the callback so that each result is reported only once.
        shareListener = null;
        // Any result other than RESULT_OK counts as a cancel, including the default
        // RESULT_CANCELED when the target app sets nothing.
        if (resultCode == Activity.RESULT_OK) {
            listener.onSuccess("share successful");
        } else {
            listener.onCancel("share canceled");
        }
    }

    public static void shareFBLink(Activity activity, String link, IGaeaShareCallbackListener listener) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The link is sent as plain text in EXTRA_TEXT rather than as a stream.
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, link);
        intent.setPackage(FACEBOOK_PACKAGE);
        startShare(activity, intent, listener);
    }

    public static void shareFBPhoto(Activity activity, Uri uri) {
        // The Uri-based photo and video shares pass a null listener, so gaeaOnActivityResult
        // reports nothing for them.
        startShare(activity, streamIntent(uri, "image/*", FACEBOOK_PACKAGE), null);
    }

    /**
     * 图片先写到外部文件目录, 再以 FileProvider 的 content uri 分享
     */
    public static void shareFBPhoto(Activity activity, Bitmap bitmap, IGaeaShareCallbackListener listener) {
        // The file name is the same every time, so each share overwrites the previous image.
        File image = new File(activity.getExternalFilesDir(null), "gaea_share_photo.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // PNG is lossless, and Bitmap.compress ignores the quality value for it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            GaeaLog.e(TAG, "save share photo failed: " + e.getMessage());
            // A failed write reports ERROR_SAVE_PHOTO and returns before any intent starts.
            listener.onError(ERROR_SAVE_PHOTO, e.getMessage());
            return;
        }
        // The authority is the package name plus ".fileprovider"; getUriForFile throws
        // IllegalArgumentException if no provider with that authority covers the file.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", image);
        startShare(activity, streamIntent(uri, "image/*", FACEBOOK_PACKAGE), listener);
    }

    public static void shareFBVideo(Activity activity, Uri uri) {
        startShare(activity, streamIntent(uri, "video/*", FACEBOOK_PACKAGE), null);
    }

    public static void shareInsPhoto(Activity activity, Uri uri) {
        startShare(activity, streamIntent(uri, "image/*", INSTAGRAM_PACKAGE), null);
    }

    public static void shareInsVideo(Activity activity, Uri uri) {
        startShare(activity, streamIntent(uri, "video/*", INSTAGRAM_PACKAGE), null);
    }

    public static void sharePhoto(Activity activity, Uri uri) {
        // The chooser lets the user pick any receiving app; its title is null.
        startShare(activity, Intent.createChooser(streamIntent(uri, "image/*", null), null), null);
    }

    public static void shareVideo(Activity activity, Uri uri) {
        startShare(activity, Intent.createChooser(streamIntent(uri, "video/*", null), null), null);
    }

    public static void shareTwitterText(Activity activity, String text, IGaeaShareCallbackListener listener) {
        GaeaGameTwitterShare.shareTwitterText(activity, text, listener);
    }

    public static void shareTwitterPhoto(Activity activity, String text, ArrayList<String> paths, IGaeaShareCallbackListener listener) {
        GaeaGameTwitterShare.shareTwitterPhoto(activity, text, paths, listener);
    }

    public static void shareTwitterVideo(Activity activity, String text, String mp4Path, IGaeaShareCallbackListener listener) {
        GaeaGameTwitterShare.shareTwitterVideo(activity, text, mp4Path, listener);
    }

    /**
     * packageName 为 null 时不指定应用
     */
    private static Intent streamIntent(Uri uri, String type, String packageName) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(type);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Grants the receiving app read access to a content uri such as the FileProvider one.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (packageName != null) {
            intent.setPackage(packageName);
        }
        return intent;
    }

    /**
     * listener 可为 null; 结果在 gaeaOnActivityResult 中回调
     */
    private static void startShare(Activity activity, Intent intent, IGaeaShareCallbackListener listener) {
        // Set before launching, and cleared again on failure so that a later result is not sent to
        // it.
        shareListener = listener;
        try {
            activity.startActivityForResult(intent, SHARE_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            GaeaLog.e(TAG, "no app for share: " + e.getMessage());
            shareListener = null;
            if (listener != null) {
                listener.onError(ERROR_NO_APP, e.getMessage());
            }
        }
    }
}
