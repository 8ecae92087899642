/*
 * Tests the SDK's init, request signing, proxy fallback and facade helpers through a GameActivity
 * that TestSupport launches against the local server. Each test starts from TestSupport.launch,
 * which returns only after Unity has received OnInitSuccess. It then changes shared static
 * configuration, such as the sign key, passport host, proxy list or language, to set up a case.
 * Results are read back from Unity's message list through TestSupport.await, or from the SDK's
 * static fields and returned maps. Because that configuration is static and outlives a test, some
 * tests put values back in finally blocks or by calling startServer again.
 */
package com.welbetec.gaeagame.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.gata.android.gatasdkbase.GATAAgent;
import com.norravex.aotu.GameActivity;
import com.norravex.aotu.TestSupport;
import com.welbetec.g.aotu.R;
import com.welbetec.gaeagame.GaeaGame;
import com.welbetec.gaeagame.base.android.GaeaConfig;
import com.welbetec.gaeagame.base.android.GameUtils;
import com.welbetec.gaeagame.base.android.constant.GameURL;
import com.welbetec.gaeagame.base.android.utils.GaeaGameNetUtils;
import com.welbetec.gaeagame.lib.http.GaeaResponse;
import com.welbetec.gaeagame.lib.http.IHttpResultListener;
import com.welbetec.gaeagame.lib.http.IResultListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SdkBaseTest {

    @Test
    public void startAnswersUnityWithPushTokenAndInitResult() {
        GameActivity activity = TestSupport.launch();
        assertEquals("success", activity.getInitResult());
        // The activity's push token is also sent to Unity under GetXgToken_SdkBack; await takes
        // that message off the list, so a later await for the same method needs a new message.
        assertEquals(activity.GetXGDeviceToken(), TestSupport.await("GetXgToken_SdkBack"));
    }

    @Test
    public void initFailsWhenServerRefusesOrIsDown() {
        GameActivity activity = TestSupport.launch();
        String key = GaeaConfig.signKey;
        GaeaConfig.signKey = "wrong-key";
        // The shared common-parameter instance is reset along with the key, so the next init
        // starts from a fresh one rather than from the one built at launch.
        GaeaGameNetUtils.commonParametersInstance = null;
        try {
            // logOut runs init again, as logOutInitsAgainAndForgetsTheUser also shows, so this is
            // what sends a request signed with the wrong key.
            activity.logOut();
            String refused = TestSupport.await("OnInitFailed");
            // A refusal reaches Unity as "-1||" followed by a reason, and getInitResult then holds
            // that same string instead of "success".
            assertTrue(refused, refused.startsWith("-1||"));
            assertEquals(refused, activity.getInitResult());
        } finally {
            // signKey is static and outlives this test, so it is restored even when an assertion
            // above fails.
            GaeaConfig.signKey = key;
        }
        // Port 1 on loopback normally has no listener, so this init fails while connecting rather
        // than by a server answer.
        GameURL.PASSPORT_HOST = "http://127.0.0.1:1/";
        activity.logOut();
        assertTrue(TestSupport.await("OnInitFailed").startsWith("-1||"));
        // The server is already running, so startServer only points PASSPORT_HOST and the other
        // URLs back at its base, undoing the broken host.
        TestSupport.startServer();
        activity.logOut();
        TestSupport.await("OnInitSuccess");
        assertEquals("success", activity.getInitResult());
    }

    @Test
    public void languageAndGameIdReachWhatTheSdkSends() {
        GameActivity activity = TestSupport.launch();
        activity.setLanguage("ja-JP");
        activity.setGameId("720099");
        Map<String, String> params = new TreeMap<String, String>();
        params.put("gameId", GaeaConfig.getGameID());
        // signParam returns the parameters plus the SDK's common ones; the language set on the
        // activity shows up there even though params did not contain it.
        Map<String, String> signed = GaeaGameNetUtils.signParam(params);
        assertEquals("ja-JP", signed.get("language"));
        assertEquals("720099", signed.get("gameId"));
        activity.setLanguage("fr-FR");
        GaeaGame.verifyLanguage();
        // After verifyLanguage, a language such as fr-FR is sent as "en", and signParam also
        // accepts a null map.
        assertEquals("en", GaeaGameNetUtils.signParam(null).get("language"));
    }

    @Test
    public void signSkipsEmptyValuesAndUrlsCarryTheSign() {
        TestSupport.launch();
        Map<String, String> params = new TreeMap<String, String>();
        params.put("b", "2");
        params.put("a", "1");
        params.put("empty", "");
        Map<String, String> signed = GaeaGameNetUtils.signParam(params);
        StringBuilder content = new StringBuilder();
        // Rebuilds the signed text in the returned map's iteration order, skipping "sign" and
        // empty values: for {a=1, b=2, empty=""} it contains "a=1&b=2&", and "key=" plus signKey
        // is appended before md5_32.
        for (Map.Entry<String, String> e : signed.entrySet()) {
            if (!e.getKey().equals("sign") && e.getValue() != null && !e.getValue().isEmpty()) {
                content.append(e.getKey()).append('=').append(e.getValue()).append('&');
            }
        }
        assertEquals(GameUtils.md5_32(content + "key=" + GaeaConfig.signKey), signed.get("sign"));
        assertTrue(content.indexOf("a=1&b=2&") >= 0);
        assertFalse(content.toString().contains("empty="));

        // getGetUrl is given the same unsigned map and must produce the same sign value in its
        // query string.
        String url = GaeaGameNetUtils.getGetUrl("http://h/p", params);
        assertTrue(url, url.startsWith("http://h/p?") && url.contains("sign=" + signed.get("sign")));
    }

    @Test
    public void mapRequestRetriesOnTheNextProxyHostAndEndsItsThreads() throws Exception {
        // The base is needed before launch; launch calls startServer again, which resets
        // PASSPORT_HOST, so the host is broken only afterwards.
        String base = TestSupport.startServer();
        TestSupport.launch();
        GameURL.PASSPORT_HOST = "http://127.0.0.1:1/";
        GameURL.PASSPORT_HOST_PROXY_LIST.clear();
        // With the main host unreachable and the local server as the only proxy, a successful
        // answer can only come from the retry on the proxy.
        GameURL.PASSPORT_HOST_PROXY_LIST.add(base);
        // Each request adds exactly one answer through its listener; poll waits up to ten seconds
        // for it and returns null on timeout.
        final BlockingQueue<Object> answers = new ArrayBlockingQueue<Object>(2);
        IResultListener listener = new IResultListener() {
            @Override
            public void onComplete(GaeaResponse response) {
                answers.add(response);
            }

            @Override
            public void onException(Exception e) {
                answers.add(e);
            }
        };
        Map<String, String> params = new TreeMap<String, String>();
        params.put("gameId", GaeaConfig.getGameID());
        try {
            GaeaGameNetUtils.asyncRequest(GameURL.getInitURL(), GaeaGameNetUtils.signParam(params), "POST", listener);
            Object answer = answers.poll(10, TimeUnit.SECONDS);
            assertTrue(String.valueOf(answer), answer instanceof GaeaResponse);
            assertEquals(0, ((GaeaResponse) answer).getCode());

            // Every host down: the failure arrives after the last proxy
            GameURL.PASSPORT_HOST_PROXY_LIST.set(0, "http://localhost:1/");
            GaeaGameNetUtils.asyncRequest(GameURL.getInitURL(), GaeaGameNetUtils.signParam(params), "POST", listener);
            answer = answers.poll(10, TimeUnit.SECONDS);
            // With every host down, the failure reaches onException as an IOException.
            assertTrue(String.valueOf(answer), answer instanceof IOException);

            // Bundle-based GET variant with a string listener; any result or error counts, since
            // only the thread's end is checked below.
            GaeaGameNetUtils.asyncRequest(base + "me", new Bundle(), "GET", new IHttpResultListener() {
                @Override
                public void onComplete(String result) {
                    answers.add(result);
                }

                @Override
                public void onError(Exception e) {
                    answers.add(e);
                }
            });
            assertNotNull(answers.poll(10, TimeUnit.SECONDS));
            // Each request thread ends once it has answered
            long end = System.currentTimeMillis() + 5000;
            while (requestThreadsAlive() && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            assertFalse(requestThreadsAlive());
        } finally {
            GameURL.PASSPORT_HOST_PROXY_LIST.clear();
        }
    }

    /**
     * True while any thread has a stack frame in a nested or anonymous class of GaeaGameNetUtils,
     * whose names all carry the "$" suffix after the outer class name.
     */
    private static boolean requestThreadsAlive() {
        return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .anyMatch(frame -> frame.getClassName().startsWith(GaeaGameNetUtils.class.getName() + "$"));
    }

    @Test
    public void facadeUtilities() {
        GameActivity activity = TestSupport.launch();
        GaeaGame.setAutoFullScreen(activity.getWindow());
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        // Both the fullscreen and hide-navigation flags must be set on the decor view.
        assertTrue((flags & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0 && (flags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);

        Dialog loading = GaeaGame.createLoadingDialog(activity, "wait");
        loading.show();
        assertTrue(loading.isShowing());
        assertTrue(shadowOf(loading.getWindow().getDecorView()).innerText().contains("wait"));

        assertEquals(R.string.loading, GaeaGame.getStringResIDByName(activity, "loading"));
        assertEquals(R.drawable.gaea_button_facebook, GaeaGame.getDrawableResIDByName(activity, "gaea_button_facebook"));
        // Lookup by name returns the generated R id, or 0 for a name with no resource.
        assertEquals(0, GaeaGame.getStringResIDByName(activity, "no_such_string"));

        GaeaGame.setCollectAndroidID(false);
        assertFalse(GATAAgent.collectAndroidID);

        // The event is checked through Robolectric's ShadowLog: a logged line must mention
        // play_game and the role name.
        activity.uploadEvent("720050", "s1", "r1", "hero");
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("play_game") && l.msg.contains("hero")));
    }
}
