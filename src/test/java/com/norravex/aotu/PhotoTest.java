/*
 * Robolectric tests for GameActivity's OpenAlbum_Sdk and OpenCamera_Sdk. Each test reads the
 * intent the activity started, plays the other app by writing a file or returning a Uri through
 * receiveResult, and then decodes the Base64 image sent on GetPhoto_SdkBack to check its size. The
 * camera and crop outputs both go to image.png in the external files directory behind the app's
 * FileProvider, so jpeg() writes there to stand in for those apps. The Gallery provider answers
 * album lookups. The last test covers the permission request with code 6 and its explanatory
 * dialogs.
 */
package com.norravex.aotu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;


import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import javax.imageio.ImageIO;

/** OpenAlbum_Sdk / OpenCamera_Sdk as Unity calls them, answered as the picker, camera and crop apps answer. */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
    private GameActivity activity;
    private File dir;

    /** The gallery's MediaStore provider: every image it is asked about lives at path. */
    public static class Gallery extends ContentProvider {
        /**
         * Each test sets this static path before a pick, and every query answers with it.
         */
        static String path;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // The cursor has a single row holding path as its only value, so it serves a
            // single-column projection.
            cursor.addRow(new Object[]{path});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        // As on a device: what is not an image decodes to null.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        activity = TestSupport.launch();
        dir = activity.getExternalFilesDir(null);
    }

    /** A width x height JPEG with the given EXIF orientation. */
    private static File jpeg(File file, int width, int height, int orientation) throws Exception {
        file.getParentFile().mkdirs();
        // ImageIO writes JPEG data whatever the extension, so image.png holds a JPEG.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        ExifInterface exif = new ExifInterface(file.getPath());
        // EXIF orientation 6 means rotate 90° clockwise, and 1 means upright.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file;
    }

    /** Size of the photo Unity received, "width x height". */
    private static String photo() throws Exception {
        byte[] bytes = Base64.getDecoder().decode(TestSupport.await("GetPhoto_SdkBack"));
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
        return image.getWidth() + "x" + image.getHeight();
    }

    private Intent started(String action) {
        // Each call consumes the next activity started for a result, so callers take intents in
        // the order they were started.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(action, intent.getAction());
        return intent;
    }

    private void answer(Intent request, Intent data) {
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data);
    }

    @Test
    public void cameraPhotoReachesUnityScaledAndUpright() throws Exception {
        activity.OpenCamera_Sdk(false, 100, 100);
        Intent camera = started(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app writes the file behind the FileProvider URI it was given: 400x200, EXIF "rotate 90".
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is given a content URI under the app's FileProvider, not a file path.
        assertEquals("content://com.welbetec.g.aotu.fileprovider/external_files/image.png", output.toString());
        jpeg(new File(dir, "image.png"), 400, 200, 6);
        // The camera answers with no data Intent, so the photo has to be read from the file it was
        // told to write.
        answer(camera, null);
        // inSampleSize 4 gives 100x50, turned upright 50x100
        assertEquals("50x100", photo());
    }

    @Test
    public void cropsFromCameraAndAlbum() throws Exception {
        // With the first argument true, the camera result goes on to a crop request.
        activity.OpenCamera_Sdk(true, 100, 100);
        Intent camera = started(MediaStore.ACTION_IMAGE_CAPTURE);
        answer(camera, null);
        Intent crop = started("com.android.camera.action.CROP");
        // The crop input is the camera's output URI.
        assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), crop.getData());
        cropTo(crop, 80);
        assertEquals("80x80", photo());

        activity.OpenAlbum_Sdk(true, 100, 100);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        answer(started(Intent.ACTION_PICK), new Intent().setData(picked));
        crop = started("com.android.camera.action.CROP");
        // A picked album URI goes straight to crop, so no Gallery lookup is needed here.
        assertEquals(picked, crop.getData());
        cropTo(crop, 60);
        assertEquals("60x60", photo());
    }

    /** The crop app writes a size x size JPEG through the output URI it was granted, then answers. */
    private void cropTo(Intent crop, int size) throws Exception {
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content://com.welbetec.g.aotu.fileprovider/external_files/image.png", output.toString());
        assertEquals(output, crop.getClipData().getItemAt(0).getUri());
        // The output URI is also in ClipData with the write grant flag, so the crop app may write
        // to it.
        assertEquals(Intent.FLAG_GRANT_WRITE_URI_PERMISSION, crop.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Orientation 1 leaves the square unrotated, and at 80 or 60 it is already within 100x100.
        jpeg(new File(dir, "image.png"), size, size, 1);
        answer(crop, null);
    }

    @Test
    public void albumPickSendsPhotoOrErrorAndCancelSendsNothing() throws Exception {
        Robolectric.setupContentProvider(Gallery.class, "media");
        Gallery.path = jpeg(new File(dir, "album.jpg"), 400, 200, 1).getPath();
        activity.OpenAlbum_Sdk(false, 100, 100);
        Intent pick = started(Intent.ACTION_PICK);
        assertEquals("image/*", pick.getType());
        answer(pick, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // 400x200 upright arrives as 100x50, the same reduction as the camera case but without
        // rotation.
        assertEquals("100x50", photo());

        File text = new File(dir, "notes.txt");
        Files.write(text.toPath(), "not an image".getBytes());
        activity.OpenAlbum_Sdk(false, 100, 100);
        answer(started(Intent.ACTION_PICK), new Intent().setData(Uri.fromFile(text)));
        // The text file decodes to null, and the user gets the resolution-not-supported error
        // instead of a photo.
        assertEquals("该图片分辨率不支持", TestSupport.await("GetPhotoError_SdkBack"));

        activity.OpenAlbum_Sdk(false, 100, 100);
        shadowOf(activity).receiveResult(started(Intent.ACTION_PICK), Activity.RESULT_CANCELED, null);
        TestSupport.settle(200);
        // After a cancel, no message whose method name contains "Photo" reaches Unity within 200
        // ms.
        assertEquals(0, UnityPlayer.messages.stream().filter(m -> m[1].contains("Photo")).count());
    }

    @Test
    public void permissionRequestExplainsDenialsThenOpensCamera() {
        // This order, camera, write, read, is the order of both the request and the result arrays
        // below.
        String[] all = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        int granted = PackageManager.PERMISSION_GRANTED, denied = PackageManager.PERMISSION_DENIED;
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        activity.OpenCamera_Sdk(false, 100, 100);
        // Robolectric records the permission request as a started activity with this action;
        // consuming it clears the queue for the camera intent at the end.
        started("android.content.pm.action.REQUEST_PERMISSIONS");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(6, request.requestCode);
        assertArrayEquals(all, request.requestedPermissions);

        // Denied with a rationale: one dialog per permission, last denied first, each OK leads to the next.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        activity.onRequestPermissionsResult(6, all, new int[]{denied, denied, granted});
        // The storage dialog comes first because write was the last denied; pressing OK shows the
        // camera dialog.
        assertEquals("申请读写手机存储权限, 才能为您读取本地照片", dialogMessage(true));
        assertEquals("申请相机权限, 才能拍摄自定义照片", dialogMessage(true));
        // Denied for good: the dialog points to the settings.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        // A camera denial without a rationale gets the dialog that points to the settings instead.
        activity.onRequestPermissionsResult(6, all, new int[]{denied, granted, granted});
        assertEquals("需要相机拍照权限, 才能使用该功能\n 请前往 设置--应用管理--应用权限 \n 开启相机拍照权限", dialogMessage(false));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(6, all, new int[]{granted, granted, granted});
        // Once all three are granted, the camera intent is finally started.
        started(MediaStore.ACTION_IMAGE_CAPTURE);
    }

    /** The latest dialog's message; presses its OK button when asked. */
    private static String dialogMessage(boolean pressOk) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        if (pressOk) {
            // Pressing OK can open the next dialog, so settle runs that posted work before the
            // next read.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            TestSupport.settle(50);
        }
        return message;
    }
}
