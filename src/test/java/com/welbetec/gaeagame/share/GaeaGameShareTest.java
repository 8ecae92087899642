/*
 * Robolectric tests that call the Facebook, Instagram and generic share entry points of
 * GameActivity and the GaeaGame facade, then check the intent each call started. After each share,
 * nextShare takes the next activity started for result from the activity's shadow and asserts its
 * action, target package and MIME type, unwrapping a chooser when no package is expected. stream
 * then reads the shared content uri. Callbacks are tested by handing a result back with
 * receiveResult and comparing the ordered tags the listener appended to results.
 */
package com.welbetec.gaeagame.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.norravex.aotu.GameActivity;
import com.norravex.aotu.TestSupport;
import com.welbetec.gaeagame.GaeaGame;
import com.welbetec.gaeagame.base.android.IGaeaShareCallbackListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GaeaGameShareTest {
    /**
     * Every share call in a test appends here, so assertions compare the whole ordered sequence of
     * callbacks; JUnit builds a new instance for each test method, so the list starts empty each
     * time.
     */
    private final List<String> results = new ArrayList<>();
    private final IGaeaShareCallbackListener listener = new IGaeaShareCallbackListener() {
        public void onSuccess(String msg) { results.add("success"); }
        public void onCancel(String msg) { results.add("cancel"); }
        public void onError(int code, String msg) { results.add("error " + code); }
    };

    /**
     * Builds the uri the code under test is expected to share: a FileProvider uri whose authority
     * is the package name plus ".fileprovider", for the named file in the app's external files
     * directory.
     */
    private static Uri fileUri(Activity activity, String name) {
        return FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider",
                new File(activity.getExternalFilesDir(null), name));
    }

    /** The next share the activity started: an ACTION_SEND for packageName (null: through the chooser) with type. */
    private static IntentForResult nextShare(Activity activity, String packageName, String type) {
        // Each call takes the next recorded start off the shadow's queue, so successive calls
        // check successive shares in the order they were started.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Intent send = started.intent;
        if (packageName == null) {
            assertEquals(Intent.ACTION_CHOOSER, send.getAction());
            // A chooser carries the actual send intent in EXTRA_INTENT, and the checks below apply
            // to that inner intent.
            send = send.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // When null is expected, this asserts that the send intent names no package, which leaves
        // the choice of app to the chooser.
        assertEquals(packageName, send.getPackage());
        assertEquals(type, send.getType());
        return started;
    }

    private static Uri stream(IntentForResult started) {
        Intent send = started.intent;
        // Unwraps the same way as nextShare but asserts nothing, so it can run on the intent that
        // nextShare already checked.
        if (Intent.ACTION_CHOOSER.equals(send.getAction())) {
            send = send.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        return send.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    @Test
    public void gameActivitySharesPhotoToFacebookAndInstagram() throws Exception {
        GameActivity activity = TestSupport.launch();
        new FileOutputStream(new File(activity.getExternalFilesDir(null), "shot.png")).close();

        activity.sharePhotoToFacebook("shot.png");
        assertEquals(fileUri(activity, "shot.png"), stream(nextShare(activity, "com.facebook.katana", "image/*")));
        activity.sharePhotoToInstagram("shot.png");
        assertEquals(fileUri(activity, "shot.png"), stream(nextShare(activity, "com.instagram.android", "image/*")));
    }

    @Test
    public void facadeSharesAndListenerHearsTheResult() throws Exception {
        GameActivity activity = TestSupport.launch();

        GaeaGame.shareFBLink(activity, "https://example.com/game", listener);
        IntentForResult link = nextShare(activity, "com.facebook.katana", "text/plain");
        assertEquals("https://example.com/game", link.intent.getStringExtra(Intent.EXTRA_TEXT));
        // receiveResult delivers the result to the activity for the request that started link;
        // RESULT_OK is expected to reach onSuccess, and RESULT_CANCELED below to reach onCancel.
        shadowOf(activity).receiveResult(link.intent, Activity.RESULT_OK, null);
        assertEquals(List.of("success"), results);

        // The bitmap is written to a file first and shared by its content uri
        GaeaGame.shareFBPhoto(activity, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), listener);
        IntentForResult photo = nextShare(activity, "com.facebook.katana", "image/*");
        Uri uri = stream(photo);
        // The share code chooses the photo's file name, so the test reads it back from the uri; a
        // non-empty file shows that the bitmap was written before sharing.
        assertTrue(new File(activity.getExternalFilesDir(null), uri.getLastPathSegment()).length() > 0);
        assertEquals(fileUri(activity, uri.getLastPathSegment()), uri);
        shadowOf(activity).receiveResult(photo.intent, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("success", "cancel"), results);

        // clip.mp4 is never created; the video shares only pass the given uri through.
        Uri video = fileUri(activity, "clip.mp4");
        GaeaGame.shareFBVideo(activity, video);
        assertEquals(video, stream(nextShare(activity, "com.facebook.katana", "video/*")));
        GaeaGame.shareInsVideo(activity, video);
        assertEquals(video, stream(nextShare(activity, "com.instagram.android", "video/*")));
        GaeaGame.shareVideo(activity, video);
        // A null package means shareVideo and sharePhoto go through the system chooser instead of
        // a named app.
        assertEquals(video, stream(nextShare(activity, null, "video/*")));
        GaeaGame.sharePhoto(activity, uri);
        IntentForResult chooser = nextShare(activity, null, "image/*");
        assertEquals(uri, stream(chooser));
        // A share without a listener leaves the result to no one
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertEquals(List.of("success", "cancel"), results);
    }

    @Test
    public void shareWithoutAppReportsError() {
        GameActivity activity = TestSupport.launch();
        // With checkActivities(true), Robolectric throws ActivityNotFoundException when no
        // registered activity matches a started intent, so a share to an app that isn't there
        // fails at start; both shares are expected to report 1001 without any result coming back.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        GaeaGame.shareFBLink(activity, "https://example.com/game", listener);
        GaeaGame.shareFBPhoto(activity, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), listener);
        assertEquals(List.of("error 1001", "error 1001"), results);
    }
}
