/*
 * Checks the login paths Unity reaches through GameActivity: account login through the login
 * center dialog, failures shown inside that dialog, Facebook authorization in a WebView, logout,
 * and the signed user center page. Dialogs and WebViews are found through Robolectric's
 * ShadowDialog and view shadows. HttpURLConnection calls to the local server stand in for the
 * requests a browser would make from those pages. Most tests log in a new account, named with a
 * nanoTime suffix, through TestSupport first.
 */
package com.welbetec.gaeagame.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.gata.android.gatasdkbase.GATAAgent;
import com.norravex.aotu.GameActivity;
import com.norravex.aotu.TestSupport;
import com.welbetec.g.aotu.R;
import com.welbetec.gaeagame.GaeaGame;
import com.welbetec.gaeagame.base.android.constant.GameURL;
import com.welbetec.gaeagame.login.authorization.facebook.GaeaGameFaceBookHttpAuthorizationObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void loginWithNewAccountReachesUnityAndTheSdk() {
        GameActivity activity = TestSupport.launch();
        String answer = TestSupport.login(activity, "player" + System.nanoTime(), "secret");
        // Unity's OnLoginSuccess text is the token and the user id joined by "||"; the analytics
        // account is set to that id, and the login center is closed.
        assertEquals(activity.getToken() + "||" + activity.getUserId_2(), answer);
        assertEquals(activity.getUserId_2(), GATAAgent.accountId);
        assertTrue(GaeaGame.isLogin());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void refusedEmptyAndFailedLoginsStayInTheCenter() {
        GameActivity activity = TestSupport.launch();
        String account = "player" + System.nanoTime();
        // The first login creates the account, so the later attempts test the password check
        // against an existing account.
        TestSupport.login(activity, account, "secret");

        Dialog center = TestSupport.submitLogin(activity, account, "");
        // An empty password is refused on the spot with the gaea_login_empty text.
        assertEquals(activity.getString(R.string.gaea_login_empty), message(center));

        center = TestSupport.submitLogin(activity, account, "wrong");
        TestSupport.settle(1000);
        assertTrue(center.isShowing());
        assertFalse(message(center).isEmpty());
        // take, unlike await, checks once without waiting, so it confirms that no success arrived
        // during the settle.
        assertNull(TestSupport.take("OnLoginSuccess"));

        // Unreachable host: the center shows network_error and stays without a success message.
        GameURL.PASSPORT_HOST = "http://127.0.0.1:1/";
        center = TestSupport.submitLogin(activity, account, "secret");
        TestSupport.settle(1000);
        assertEquals(activity.getString(R.string.network_error), message(center));
        assertNull(TestSupport.take("OnLoginSuccess"));
    }

    @Test
    public void facebookLoginThroughTheAuthorizationDialog() throws Exception {
        GameActivity activity = TestSupport.launch();
        activity.showGaeaLoginCenter();
        ShadowDialog.getLatestDialog().findViewById(R.id.gaea_login_facebook).performClick();
        Dialog facebook = null;
        // Keeps the last shown dialog of the Facebook authorization type.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            facebook = dialog instanceof GaeaGameFaceBookHttpAuthorizationObject ? dialog : facebook;
        }
        WebView webView = findWebView(facebook.getWindow().getDecorView());
        String page = shadowOf(webView).getLastLoadedUrl();
        HttpURLConnection authorize = (HttpURLConnection) new URL(page).openConnection();
        // Redirects are not followed, so Location holds the callback URL that the authorize page
        // sends the browser to.
        authorize.setInstanceFollowRedirects(false);
        String callback = authorize.getHeaderField("Location");
        shadowOf(webView).getWebViewClient().onPageFinished(webView, page);
        // Replays the WebView events a browser would cause: the authorize page finishing, then the
        // callback starting, which the client turns into a login.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, callback, null);
        String answer = TestSupport.await("OnLoginSuccess");
        assertEquals(activity.getToken() + "||" + activity.getUserId_2(), answer);
        assertFalse(facebook.isShowing());

        // The used code again: the exchange is refused, and the open login center says so
        activity.showGaeaLoginCenter();
        Dialog center = ShadowDialog.getLatestDialog();
        // The same callback again, so its code has already been used.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, callback, null);
        TestSupport.settle(1000);
        assertEquals(activity.getString(R.string.network_error), message(center));
    }

    @Test
    public void logOutInitsAgainAndForgetsTheUser() {
        GameActivity activity = TestSupport.launch();
        TestSupport.login(activity, "player" + System.nanoTime(), "secret");
        activity.logOut();
        // logOut runs init again, which answers "success"; afterwards no login, token or user id
        // is left.
        assertEquals("success", TestSupport.await("OnInitSuccess"));
        assertFalse(GaeaGame.isLogin());
        assertNull(activity.getToken());
        assertNull(activity.getUserId_2());
    }

    @Test
    public void userCenterOpensTheSignedPage() throws Exception {
        GameActivity activity = TestSupport.launch();
        TestSupport.login(activity, "player" + System.nanoTime(), "secret");
        activity.createUserCenter("s1", "server one", "r1", "hero");
        WebView webView = findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        String url = shadowOf(webView).getLastLoadedUrl();
        // The user center URL carries the role, game, server and login token as query parameters.
        assertTrue(url, url.startsWith(GameURL.getUserCenterURL()) && url.contains("roleName=hero")
                && url.contains("gameId=720050") && url.contains("serverId=s1")
                && url.contains("loginToken=" + activity.getToken()));
        assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
        String forged = url.replace("roleName=hero", "roleName=villain");
        // Changing roleName without signing again makes the server answer something other than
        // 200, so the signature covers roleName.
        assertNotEquals(200, ((HttpURLConnection) new URL(forged).openConnection()).getResponseCode());
    }

    private static String message(Dialog center) {
        return ((TextView) center.findViewById(R.id.gaea_login_message)).getText().toString();
    }

    /**
     * Depth-first search of the view tree that returns the first WebView found, or null.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
