/*
 * Shows Facebook's OAuth login page in a full-screen dialog and turns its authorization code into
 * a login. setUpWebView first clears cookies, cache and history, then loads the authorize URL,
 * keeping the WebView hidden behind a progress dialog until a page finishes. When the page
 * starting to load begins with the configured callback URL, the client stops it, reads the code
 * parameter and closes the dialog. A background thread then exchanges the code for an access token
 * and fetches the user's data, which goes to the login center's quickLogin. Any failure on that
 * path ends in loginFailed. onCreate must build mContent before setUpWebView, which adds the
 * WebView into it.
 */
package com.welbetec.gaeagame.login.authorization.facebook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.welbetec.gaeagame.base.android.GaeaConfig;
import com.welbetec.gaeagame.base.android.GaeaGame;
import com.welbetec.gaeagame.base.android.GaeaGameUtil;
import com.welbetec.gaeagame.base.android.constant.GaeaGameHttpConstant;
import com.welbetec.gaeagame.base.android.utils.GaeaGameNetUtils;
import com.welbetec.gaeagame.base.android.utils.GaeaGameNetUtils.RequestListener;
import com.welbetec.gaeagame.base.android.utils.GaeaGameStringUtil;
import com.welbetec.gaeagame.base.android.utils.GaeaGameToastUtil;
import com.welbetec.gaeagame.lib.http.GaeaHttpUtil;
import com.welbetec.gaeagame.lib.http.GaeaHttpsUtil;
import com.welbetec.gaeagame.lib.log.GaeaLog;
import com.welbetec.gaeagame.login.GaeaGameLogin;

import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class GaeaGameFaceBookHttpAuthorizationObject extends Dialog {
	private static final String TAG = "GaeaGamefbHttpObject";
	static String nick_name;
	private Activity activity;
	private FrameLayout mContent;
	private WebView mWebView;
	/**
	 * Shared layout params that make the WebView fill its container.
	 */
	static final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT);

	/**
	 * Opens full screen with no title bar. The activity is kept for its application context and
	 * for runOnUiThread in loginFailed.
	 */
	public GaeaGameFaceBookHttpAuthorizationObject(Activity activity) {
		super(activity, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
		this.activity = activity;
	}

	private void setUpWebView() {
		// The progress dialog shown here is closed in onPageFinished, or in onReceivedError if
		// loading fails.
		GaeaGameUtil.showProgressDialog(null);
		Context context = getContext();
		LinearLayout webViewContainer = new LinearLayout(context);
		mWebView = new WebView(context);
		WebSettings setting = mWebView.getSettings();
		setting.setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.destroyDrawingCache();
		// The cookie sync manager is created before the cookie manager is used. Clearing all
		// cookies here means the login page does not pick up an earlier session.
		CookieSyncManager.createInstance(activity.getApplicationContext());
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
		mWebView.clearHistory();
		mWebView.clearFormData();
		mWebView.clearCache(true);
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		// The client below catches the redirect to the callback URL, so it must be set before
		// loadUrl.
		mWebView.setWebViewClient(new TYWebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setLayoutParams(FILL);
		// Hidden until onPageFinished, so the user sees the progress dialog instead of a blank
		// page.
		mWebView.setVisibility(View.INVISIBLE);
		mWebView.getSettings().setSavePassword(false);
		mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);

		// The encoded bundle is appended straight after fb_Token to form the authorize request.
		Bundle parameters = new Bundle();
		parameters.putString("client_id", GaeaConfig.AppId_fb);
		parameters.putString("redirect_uri", GaeaConfig.callbackurl_fb);
		parameters.putString("scope", "email,read_stream,status_update");
		mWebView.loadUrl(GaeaGameHttpConstant.fb_Token
				+ GaeaHttpUtil.encodeUrl(parameters));

		mWebView.requestFocus();
		webViewContainer.addView(mWebView);
		// mContent must already exist, which is why onCreate creates it before calling this
		// method.
		mContent.addView(webViewContainer);
	}

	/** 授权或换取失败: 在仍打开的登录中心提示网络错误 */
	private void loginFailed() {
		// Failures are reported from the worker thread and from asyncRequest callbacks, so the
		// message is posted to the UI thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				GaeaGameLogin.getInstance().showMessage(GaeaGameStringUtil.resIdtoString("network_error"));
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Back does not close the dialog at once. It asks for confirmation, and only the positive
		// button closes both the tips dialog and this one.
		GaeaGameUtil.getInstance().showTipsDialog(GaeaGame.CONTEXT,
				GaeaGameStringUtil.resIdtoString(getContext(),
						"dialog_message_2"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						GaeaGameFaceBookHttpAuthorizationObject.this.dismiss();
					}
				});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature must be requested before any content is added, so this call comes
		// before addContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mContent = new FrameLayout(getContext());
		setUpWebView();
		GaeaLog.d(TAG, "LayoutParams.MATCH_PARENT = " + LayoutParams.MATCH_PARENT);
		addContentView(mContent,
				new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	class TYWebViewClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			// Runs for every page that finishes, including pages after redirects. Each one closes
			// the progress dialog and reveals the WebView.
			super.onPageFinished(view, url);
			GaeaGameUtil.dismissProgressDialog();
			GaeaLog.i(TAG, "11111");
			mContent.setBackgroundColor(Color.TRANSPARENT);
			mWebView.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			GaeaLog.i("onPageStarted", url + "开始加载界面。。。。。");
			GaeaLog.i("onPageStarted", GaeaConfig.callbackurl_fb + " : GaeaGameAdstrack.callbackurl_fb");

			// Checked when a page starts, so the callback page is stopped before it loads. For
			// example, if the callback is X, then a load of X?code=abc yields the code abc.
			if (url != null && url.startsWith(GaeaConfig.callbackurl_fb)) {
				view.cancelLongPress();
				view.stopLoading();
				Uri uri = Uri.parse(url);
				final String queryParameter = uri.getQueryParameter("code");
				GaeaLog.e("GaeaGamefbHttpObject",GaeaGameHttpConstant.fb_ACCESS_TOKEN+queryParameter);
				// The dialog closes before the exchange. The exchange runs on a new thread because
				// network I/O is not allowed on the main thread.
				GaeaGameFaceBookHttpAuthorizationObject.this.dismiss();
				// 用授权码换取access_token，再请求用户信息
				new Thread(){
					@Override
					public void run() {
						try {
							// If the callback carries no code, the thread does nothing, and the
							// dialog is already closed with no message shown.
							if(queryParameter!=null){
								Bundle bundle=new Bundle();
								bundle.putString("client_id", GaeaConfig.AppId_fb);
								bundle.putString("redirect_uri", GaeaConfig.callbackurl_fb);
								bundle.putString("client_secret", GaeaConfig.APPSecret_fb);
								// The code is added raw after the encoded bundle, and all
								// parameters travel in the URL.
								String https = GaeaGameHttpConstant.fb_ACCESS_TOKEN+GaeaHttpUtil.encodeUrl(bundle)+"&code="+queryParameter;
								// The POST body is empty, and the reply text is parsed as JSON
								// just below.
								String post = GaeaHttpsUtil.HttpsPost(https,"");
								GaeaLog.e("Https地址",GaeaGameHttpConstant.fb_ACCESS_TOKEN);
								JSONObject jsonObject=new JSONObject(post);
								// A response without access_token, and non-JSON text that throws
								// into the catch below, are logged and shown in the login center.
								if(!jsonObject.isNull("access_token")){
									String access_token = jsonObject.getString("access_token");
									GaeaLog.i(TAG, "access_token received");
									Bundle userBundle=new Bundle();
									userBundle.putString("access_token", access_token);
									// Asks for the user's data with the new token. A success
									// passes the raw JSON to quickLogin under the provider name
									// "facebook".
									GaeaGameNetUtils.asyncRequest(GaeaGameHttpConstant.fb_user,userBundle,"GET",new RequestListener() {
										
										@Override
										public void onRequest(String json) {
											GaeaLog.i(TAG, "登录成功的结果："+json);
											GaeaGameLogin.getInstance().quickLogin("facebook", json);
										}
										
										@Override
										public void onError(int code, String msg) {
											GaeaLog.i(TAG, "登录失败的结果："+code+"错误信息："+msg);
											loginFailed();
										}
									});
								} else {
									GaeaLog.e("登录请求结果",post);
									loginFailed();
								}
							}
						} catch (Exception e) {
							GaeaLog.e(TAG, e.toString());
							loginFailed();
						}
					}
				}.start();
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false lets the WebView load every URL itself, so each redirect passes
			// through onPageStarted, where the callback is caught.
			return false;
		}

		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Cancelling stops the load of any page with a certificate error.
			handler.cancel();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Any load error closes this dialog and the progress dialog. The toast appears only
			// while a login center listener is registered.
			super.onReceivedError(view, errorCode, description, failingUrl);
			GaeaGameFaceBookHttpAuthorizationObject.this.dismiss();
			GaeaGameUtil.dismissProgressDialog();
			if(GaeaGameLogin.getInstance().iGaeaLoginCenterListener!=null){
				GaeaGameToastUtil.ShowLongInfo(GaeaGameStringUtil.resIdtoString("network_error"));
			}

		}
	}
}
