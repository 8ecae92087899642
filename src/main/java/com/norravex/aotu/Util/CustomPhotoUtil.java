/*
 * Gets a picture from the gallery or the camera and turns the returned uri into a file path. It
 * decodes that file scaled down to the shared compress size, reads its Exif rotation and turns the
 * image upright, then encodes it as JPEG Base64 text. The compress width and height are static and
 * shared by every call, so they take effect only if they are set before lessenUriImage runs.
 * openPic and takePicture only launch intents; their results arrive later in the activity's
 * onActivityResult with the given request code.
 */
package com.norravex.aotu.Util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * 相册、相机取图及压缩、旋转、转 Base64。压缩尺寸由 Unity 每次打开相册或相机前设置。
 */
public class CustomPhotoUtil {
    /**
     * 压缩后的目标宽高，不大于 0 时不压缩
     */
    private static float compressWidth = 0;
    private static float compressHeight = 0;
    /**
     * file_paths.xml 中 external-files-path 的 name，对应 getExternalFilesDir(null)
     */
    private static final String FILE_PROVIDER_ROOT = "external_files";

    public static void SetCompressWidth(float width) {
        compressWidth = width;
    }

    public static void SetCompressHeight(float height) {
        compressHeight = height;
    }

    //打开相册，结果回到 activity 的 onActivityResult(requestCode)
    public static void openPic(Activity activity, int requestCode) {
        // ACTION_PICK on the external images collection with an image type limits the picker to
        // images.
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        activity.startActivityForResult(intent, requestCode);
    }

    //打开相机，照片写入 imageUri
    public static void takePicture(Activity activity, Uri imageUri, int requestCode) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes the full photo to imageUri, so the caller reads the picture from that
        // uri after the result arrives.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        // FileProvider 的 uri 需要授权给相机应用写入
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * uri 对应的文件路径：file 直接取路径，本应用 FileProvider 的 uri 换回 external files 下的文件，
     * 其他 content uri 查 MediaStore 的 DATA 列。得不到路径时返回 null。
     */
    public static String getRealPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        // A uri with no scheme is treated as a plain path, so "/sdcard/a.jpg" comes back as
        // itself.
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            return null;
        }
        // Example: for authority "<package>.fileprovider" and path
        // "/external_files/Pictures/a.jpg", the segments are [external_files, Pictures, a.jpg],
        // which gives getExternalFilesDir(null)/Pictures/a.jpg. A single segment or another root
        // name gives null.
        if ((context.getPackageName() + ".fileprovider").equals(uri.getAuthority())) {
            List<String> segments = uri.getPathSegments();
            if (segments.size() > 1 && FILE_PROVIDER_ROOT.equals(segments.get(0))) {
                return new File(context.getExternalFilesDir(null), TextUtils.join(File.separator, segments.subList(1, segments.size()))).getPath();
            }
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                // getColumnIndex returns -1 when the provider has no DATA column.
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception e) {
            // 没有 DATA 列或无权读取的提供者
            Log.e(LogUtils.TAG, "getRealPathFromUri " + uri + " " + e);
        } finally {
            // Closing in finally covers the early return as well as the exception path.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * 按压缩尺寸缩小解码图片（inSampleSize 取宽、高缩小倍数中较大者），不是图片或读不到时返回 null
     */
    public static Bitmap lessenUriImage(String path) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass only fills outWidth and outHeight and returns no bitmap, so the image is
        // measured without allocating its pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inJustDecodeBounds = false;
        int sampleSize = 1;
        if (compressWidth > 0 && compressHeight > 0) {
            // Example: a 4000x3000 image with a 1000x1000 target gives max(4.0, 3.0) = 4, so it
            // decodes at about 1000x750. The cast truncates, so 2.9 becomes 2, and the decoder may
            // round further down to a power of two. An undecodable file leaves the outputs at -1,
            // the ratio is clamped to 1, and the second decode returns null.
            sampleSize = (int) Math.max(options.outWidth / compressWidth, options.outHeight / compressHeight);
            if (sampleSize < 1) {
                sampleSize = 1;
            }
        }
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    //图片能否使用：解码失败或宽高为 0 时不能
    public static boolean CheckOutImageSize(Bitmap bitmap) {
        return bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0;
    }

    //读取图片 Exif 中的旋转角度
    public static int readPictureDegree(String path) {
        int degree = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            // A missing tag reads as normal. Only the three rotation values change degree, so
            // mirrored orientations stay 0.
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }
        } catch (IOException e) {
            // An unreadable file is logged and treated as not rotated.
            Log.e(LogUtils.TAG, "readPictureDegree " + e);
        }
        return degree;
    }

    //将图片按角度顺时针旋转，内存不足时返回原图
    public static Bitmap rotateBitmapByDegree(Bitmap bitmap, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap result;
        try {
            result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (OutOfMemoryError e) {
            // On out of memory the original is returned unrotated and is not recycled.
            return bitmap;
        }
        // With degree 0, createBitmap may hand back the same object. The source is recycled only
        // when a new bitmap was made, so the result is never recycled.
        if (result != bitmap) {
            bitmap.recycle();
        }
        return result;
    }

    //图片转为 JPEG 的 Base64 文本（不换行）
    public static String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Quality 100 keeps the most detail. JPEG has no alpha channel, so any transparency is
        // lost.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        return Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP);
    }
}
