package com.norravex.aotu;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;
import com.welbetec.g.aotu.R;
import com.welbetec.gaeagame.base.android.GaeaConfig;
import com.welbetec.gaeagame.base.android.constant.GaeaGameHttpConstant;
import com.welbetec.gaeagame.base.android.constant.GameURL;
import com.welbetec.gaeagame.share.twitter.GaeaGameTwitterHttpRequest;
import com.welbetec.localserver.LocalServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/** Starts the local server, points the SDK at it, launches GameActivity and waits for Unity's messages. */
public final class TestSupport {
    private static LocalServer server;
    private static String base;

    public static String startServer() {
        Application app = RuntimeEnvironment.getApplication();
        if (server == null) {
            server = new LocalServer(GaeaConfig.load(app));
            base = server.start();
        }
        GaeaConfig.platform_source = "local";
        GameURL.PASSPORT_HOST = base;
        GaeaGameHttpConstant.fb_Token = base + "dialog/oauth?";
        GaeaGameHttpConstant.fb_ACCESS_TOKEN = base + "oauth/access_token?";
        GaeaGameHttpConstant.fb_user = base + "me";
        GaeaGameHttpConstant.twitterRequestForTokenUrl = base + "oauth/request_token";
        GaeaGameHttpConstant.twitterAuthorizeUrl = base + "oauth/authorize";
        GaeaGameHttpConstant.twitterAccessTokenUrl = base + "oauth/access_token";
        GaeaGameTwitterHttpRequest.twitterAccessTokenUrl = GaeaGameHttpConstant.twitterAccessTokenUrl;
        GaeaGameTwitterHttpRequest.restBaseURL = base + "1.1/";
        GaeaGameTwitterHttpRequest.uploadBaseURL = base + "upload/1.1/";
        return base;
    }

    /** GameActivity as Unity starts it, storage and camera permissions granted, once OnInitSuccess has arrived. */
    public static GameActivity launch() {
        startServer();
        UnityPlayer.messages.clear();
        // FileProvider keeps its roots for the process; each test has its own files directory
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        await("OnInitSuccess");
        return activity;
    }

    /** Runs the main looper until Unity has received a message for method; takes that message off the list. */
    public static String await(String method) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            String message = take(method);
            if (message != null) {
                return message;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("Unity received no " + method);
        return null;
    }

    /** The first message Unity received for method, taken off the list, or null. */
    public static String take(String method) {
        synchronized (UnityPlayer.messages) {
            for (int i = 0; i < UnityPlayer.messages.size(); i++) {
                if (UnityPlayer.messages.get(i)[1].equals(method)) {
                    return UnityPlayer.messages.remove(i)[2];
                }
            }
        }
        return null;
    }

    /** Runs the main looper for the given time, so that background requests can answer. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Fills and submits the login center that showGaeaLoginCenter opened; returns the dialog. */
    public static Dialog submitLogin(GameActivity activity, String account, String password) {
        activity.showGaeaLoginCenter();
        Dialog center = ShadowDialog.getLatestDialog();
        ((EditText) center.findViewById(R.id.gaea_login_account)).setText(account);
        ((EditText) center.findViewById(R.id.gaea_login_password)).setText(password);
        center.findViewById(R.id.gaea_login_button).performClick();
        return center;
    }

    /** Logs in through the login center and returns Unity's OnLoginSuccess text ("key||unionId"). */
    public static String login(GameActivity activity, String account, String password) {
        submitLogin(activity, account, password);
        return await("OnLoginSuccess");
    }
}
