/*
 * Robolectric tests of the Twitter share flow. A share first asks for a request token, then shows
 * an authorization dialog whose WebView loads the authorization page; the status update or upload
 * comes after authorization. authorize plays the user's part: it waits for the dialog, opens a
 * real HTTP connection to the page the WebView loaded without following redirects, and feeds the
 * redirect target to the dialog's WebViewClient. LISTENER forwards each outcome to
 * UnityPlayer.UnitySendMessage, so TestSupport.await can return the message text.
 * failuresReachOnError changes static configuration for a while to force failures and restores it
 * in finally blocks.
 */
package com.welbetec.gaeagame.share.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norravex.aotu.GameActivity;
import com.norravex.aotu.TestSupport;
import com.unity3d.player.UnityPlayer;
import com.welbetec.gaeagame.GaeaGame;
import com.welbetec.gaeagame.base.android.GaeaConfig;
import com.welbetec.gaeagame.base.android.IGaeaShareCallbackListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GaeaGameTwitterShareTest {
    /** Hands each result to Unity's message list, so TestSupport.await can wait for it. */
    private static final IGaeaShareCallbackListener LISTENER = new IGaeaShareCallbackListener() {
        public void onSuccess(String msg) { UnityPlayer.UnitySendMessage("test", "OnShareSuccess", msg); }
        public void onCancel(String msg) { UnityPlayer.UnitySendMessage("test", "OnShareCancel", msg); }
        // Code and message are joined with "||", so the failure tests check the code by prefix,
        // for example "1004||" for a missing file.
        public void onError(int code, String msg) { UnityPlayer.UnitySendMessage("test", "OnShareError", code + "||" + msg); }
    };

    /** Waits for the authorization dialog. */
    private static Dialog authorizationDialog() throws Exception {
        // Polls for up to 10 seconds; idling the main looper runs work that other threads posted
        // to it, and the short sleep lets those threads progress.
        long end = System.currentTimeMillis() + 10000;
        while (!(ShadowDialog.getLatestDialog() instanceof GaeaGameTwitterHttpShareObject)) {
            assertTrue("no authorization dialog", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return ShadowDialog.getLatestDialog();
    }

    /** Waits for the authorization dialog and redirects its WebView to the callback, as Twitter's page would. */
    private static void authorize() throws Exception {
        Dialog dialog = authorizationDialog();
        // mWebView and mSpinner are private fields of the dialog read by reflection, so renaming
        // them breaks these tests.
        WebView web = ReflectionHelpers.getField(dialog, "mWebView");
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        // Redirects are not followed, so the Location header, which is the address the browser
        // would be sent to next, can be read.
        page.setInstanceFollowRedirects(false);
        String location = page.getHeaderField("Location");
        // The dialog should act only on an address that starts with the configured callback; the
        // location itself serves as the failure message.
        assertTrue(location, location.startsWith(GaeaConfig.oauthCallback_twitter));
        // The client's onPageStarted is handed the callback address, as the WebView would do on
        // the redirect; it is expected to close both the dialog and its spinner.
        shadowOf(web).getWebViewClient().onPageStarted(web, location, null);
        assertFalse(dialog.isShowing());
        assertFalse(ReflectionHelpers.<Dialog>getField(dialog, "mSpinner").isShowing());
    }

    private static String file(GameActivity activity, String name, int size) throws Exception {
        File file = new File(activity.getExternalFilesDir(null), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes size zero bytes and returns the absolute path, the form the Twitter share
            // methods take.
            out.write(new byte[size]);
        }
        return file.getAbsolutePath();
    }

    @Test
    public void gameActivitySharesPhotoToTwitter() throws Exception {
        GameActivity activity = TestSupport.launch();
        file(activity, "shot.png", 300);

        activity.sharePhotoToTwitter("shot.png");
        // GameActivity's own callback is empty; listen in its place
        GaeaGameTwitterShare.gaeaGameShareCallback = LISTENER;
        authorize();
        assertEquals("upload photos and text successful", TestSupport.await("OnShareSuccess"));
    }

    @Test
    public void facadeSharesTextPhotosAndVideo() throws Exception {
        GameActivity activity = TestSupport.launch();

        GaeaGame.shareTwitterText(activity, "hello", LISTENER);
        authorize();
        assertEquals("update status successful", TestSupport.await("OnShareSuccess"));

        // Photos are passed as an ArrayList of absolute paths; here there are two files of
        // different sizes.
        ArrayList<String> pictures = new ArrayList<>(List.of(file(activity, "a.png", 100), file(activity, "b.png", 200)));
        GaeaGame.shareTwitterPhoto(activity, "two pictures", pictures, LISTENER);
        authorize();
        assertEquals("upload photos and text successful", TestSupport.await("OnShareSuccess"));

        GaeaGame.shareTwitterVideo(activity, "a video", file(activity, "clip.mp4", 1000), LISTENER);
        authorize();
        assertEquals("upload video and text successful", TestSupport.await("OnShareSuccess"));
    }

    @Test
    public void failuresReachOnError() throws Exception {
        GameActivity activity = TestSupport.launch();
        // This path is never written, so each share authorizes normally and then fails reading its
        // file, which is expected to report 1004.
        String missing = new File(activity.getExternalFilesDir(null), "missing").getAbsolutePath();

        GaeaGame.shareTwitterPhoto(activity, "gone", new ArrayList<>(List.of(missing + ".png")), LISTENER);
        authorize();
        assertTrue(TestSupport.await("OnShareError").startsWith("1004||"));
        GaeaGame.shareTwitterVideo(activity, "gone", missing + ".mp4", LISTENER);
        authorize();
        assertTrue(TestSupport.await("OnShareError").startsWith("1004||"));

        // A refused request token never opens the authorization page
        String secret = GaeaConfig.oauthConsumerSecret_twitter;
        // A wrong consumer secret gets the request-token call refused, so no dialog appears and
        // authorize is not called; code -1 is expected.
        GaeaConfig.oauthConsumerSecret_twitter = "wrong";
        try {
            GaeaGame.shareTwitterText(activity, "hello", LISTENER);
            assertTrue(TestSupport.await("OnShareError").startsWith("-1||"));
        } finally {
            // Restored in finally because GaeaConfig fields are static and would otherwise stay
            // wrong for later shares.
            GaeaConfig.oauthConsumerSecret_twitter = secret;
        }
        // A failed access-token request
        String accessTokenUrl = GaeaGameTwitterHttpRequest.twitterAccessTokenUrl;
        // A loopback address where the access-token request is expected to fail after a normal
        // authorization, giving code 1003.
        GaeaGameTwitterHttpRequest.twitterAccessTokenUrl = "http://127.0.0.1:1/oauth/access_token";
        try {
            GaeaGame.shareTwitterText(activity, "hello", LISTENER);
            authorize();
            assertTrue(TestSupport.await("OnShareError").startsWith("1003||"));
        } finally {
            GaeaGameTwitterHttpRequest.twitterAccessTokenUrl = accessTokenUrl;
        }
        // The authorization page fails to load
        GaeaGame.shareTwitterText(activity, "hello", LISTENER);
        Dialog dialog = authorizationDialog();
        WebView web = ReflectionHelpers.getField(dialog, "mWebView");
        // Reports a load failure through the int-code onReceivedError, as the WebView would if the
        // page couldn't load; the dialog should close and 1003 should be reported.
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "offline", shadowOf(web).getLastLoadedUrl());
        assertFalse(dialog.isShowing());
        assertTrue(TestSupport.await("OnShareError").startsWith("1003||"));
    }
}
