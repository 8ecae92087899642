/*
 * Runs Twitter's OAuth 1.0a flow in a full-screen WebView dialog and then posts the share through
 * twitter4j. When a page begins with the configured oauthCallback, it signs an access-token
 * request with HMAC. The signing key is the consumer secret joined to the request-token secret
 * that GaeaGameTwitterHttpRequest already holds. It parses the form-encoded reply for the user's
 * token and secret. It then builds a Twitter client on a new thread and picks a post method by
 * flag. Outcomes go to GaeaGameTwitterShare.gaeaGameShareCallback. Errors in the token step use
 * 1003, and errors while posting use 1004.
 */
package com.welbetec.gaeagame.share.twitter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.welbetec.gaeagame.base.android.GaeaConfig;
import com.welbetec.gaeagame.base.android.GaeaGameUtil;
import com.welbetec.gaeagame.base.android.adstrack.GaeaGameUnionConfig;
import com.welbetec.gaeagame.base.android.utils.GaeaGameNetUtils;
import com.welbetec.gaeagame.base.android.utils.GaeaGameNetUtils.RequestListener;
import com.welbetec.gaeagame.base.android.utils.GaeaGameRhelperUtil;
import com.welbetec.gaeagame.base.android.utils.GaeaGameStringUtil;
import com.welbetec.gaeagame.lib.log.GaeaLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import twitter4j.Status;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.UploadedMedia;

@SuppressLint("SetJavaScriptEnabled")
public class GaeaGameTwitterHttpShareObject extends Dialog {
	private static final String TAG = "GaeaGameTwitterHttpSharePicObject";
	static final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT);
	private FrameLayout mContent;
	private WebView mWebView;
	private ProgressDialog mSpinner;
	private Activity mContext;
	private String url;
	private String shareText;// 分享描述
	private ArrayList<String> sharePics; // 需要分享到Twitter上的图片
	private String shareVideo; //需要分享到Twitter的视频
	/**
	 * Any value other than 1, 2 or 3 makes the switch post nothing, and no callback fires.
	 */
	int flag; //1图片,2文字,3视频

	/**
	 * sharePics must be non-null when flag is 1, and shareVideo when flag is 3. The handler passes
	 * null for the fields a share kind does not use.
	 */
	public GaeaGameTwitterHttpShareObject(Activity context,String url,String shareText,final ArrayList<String> sharePics,String shareVideo,int flag) {
		super(context, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
		this.mContext=context;
		this.url=url;
		this.shareText=shareText;
		this.sharePics=sharePics;
		this.shareVideo=shareVideo;
		this.flag=flag;
	}

	private void setUpWebView() {
		Context context = getContext();
		LinearLayout webViewContainer = new LinearLayout(context);
		mWebView = new WebView(context);
		mWebView.loadUrl(url);
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setWebViewClient(new TYWebViewClient());
		mWebView.getSettings().setJavaScriptEnabled(true); // 可用JS
		mWebView.setLayoutParams(FILL);
		// Hidden until onPageFinished reveals it, while the spinner covers loading.
		mWebView.setVisibility(View.INVISIBLE);
		mWebView.getSettings().setSavePassword(false);
		mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		mWebView.requestFocus();
		webViewContainer.addView(mWebView);
		mContent.addView(webViewContainer);
	}

	/**
	 * Uploads the files in list order, so mediaIds[i] holds the id of sharePics[i]. Two paths give
	 * an array of two ids, and all are attached to one status. If any upload throws, nothing is
	 * posted, and the caller reports code 1004.
	 */
	final void twitterSharePic(final Twitter twitter) throws TwitterException{
		long[] mediaIds=new long[sharePics.size()];
		for (int i=0;i<sharePics.size();i++){
			UploadedMedia uploadedMedia = twitter.uploadMedia(new File(sharePics.get(i)));
			GaeaLog.d(TAG,"Uploaded: id=" + uploadedMedia.getMediaId() + ", w="
					+ uploadedMedia.getImageWidth() + ", h="
					+ uploadedMedia.getImageHeight() + ", type="
					+ uploadedMedia.getImageType() + ", size="
					+ uploadedMedia.getSize());
			mediaIds[i]=uploadedMedia.getMediaId();
		}
		StatusUpdate update = new StatusUpdate(shareText);
		update.setMediaIds(mediaIds);
		Status status = twitter.updateStatus(update);
		GaeaLog.d(TAG,"Successfully updated the status to [" + status.getText()
				+ "][" + status.getId() + "].");
		// Success is reported only after the status has been posted.
		GaeaGameTwitterShare.gaeaGameShareCallback.onSuccess("upload photos and text successful");

	}

	/**
	 * Text-only post with no media. Any TwitterException goes back to the caller's catch.
	 */
	final void twitterShareStatus(final Twitter twitter) throws TwitterException{
		twitter.updateStatus(shareText);
		GaeaGameTwitterShare.gaeaGameShareCallback.onSuccess("update status successful");
	}
	/**
	 * Video goes through chunked upload from a stream opened on the file and closed after it. A
	 * missing file throws FileNotFoundException before anything is uploaded.
	 */
	final void twitterShareVideo(final Twitter twitter) throws IOException,TwitterException{
		// A video share always attaches exactly one media id.
		long[] mediaIds = new long[1];
		File video = new File(shareVideo);
		InputStream videoIs = new FileInputStream(video);
		UploadedMedia upload;
		try {
			upload = twitter.uploadMediaChunked(video.getName(), videoIs);
		} finally {
			videoIs.close();
		}
		GaeaLog.d(TAG,"Uploaded: id=" + upload.getMediaId() + ", w="
				+ upload.getImageWidth() + ", h=" + upload.getImageHeight()
				+ ", type=" + upload.getImageType() + ", size=" + upload.getSize());
		mediaIds[0] = upload.getMediaId();
		StatusUpdate update = new StatusUpdate(shareText);
		update.setMediaIds(mediaIds);
		Status status = twitter.updateStatus(update);
		GaeaLog.d(TAG,"Successfully updated the status to [" + status.getText() + "]["
				+ status.getId() + "].");
		GaeaGameTwitterShare.gaeaGameShareCallback.onSuccess("upload video and text successful");

	}

	/**
	 * Asks before closing. The positive button closes the alert and this dialog, while the
	 * negative button closes only the alert. The labels are resource ids looked up by name.
	 */
	@Override
	public void onBackPressed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(GaeaGameRhelperUtil.getStringResIDByName(getContext(),"dialog_message_2"));
		builder.setPositiveButton(GaeaGameRhelperUtil.getStringResIDByName(getContext(),"dialog_button_ok"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				GaeaGameTwitterHttpShareObject.this.dismiss();
			}
		});
		builder.setNegativeButton(GaeaGameRhelperUtil.getStringResIDByName(getContext(),"dialog_button_cancel"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before addContentView, and mContent must exist before setUpWebView adds the
		// WebView into it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mContent = new FrameLayout(getContext());
		setUpWebView();
		addContentView(mContent,
				new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	class TYWebViewClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Closes the spinner that onPageStarted showed for this page.
			mSpinner.dismiss();
			mContent.setBackgroundColor(Color.TRANSPARENT);
			mWebView.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// The spinner is created on the first page start and reused. It is shown on every page
			// start and dismissed in onPageFinished, or at the callback.
			if (mSpinner == null) {
				mSpinner = new ProgressDialog(getContext());
				mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
				mSpinner.setMessage("Loading...");
			}
			mSpinner.show();
			// On the callback, loading stops, the spinner and the dialog close, and the OAuth 1.0a
			// access-token step runs with the returned oauth_token and oauth_verifier.
			if (url.startsWith(GaeaConfig.oauthCallback_twitter)) {
				view.cancelLongPress();
				view.stopLoading();
				mSpinner.dismiss();
				GaeaGameTwitterHttpShareObject.this.dismiss();

				try {
					//Get Request Token
					Uri uri = Uri.parse(url);
					String oauth_token = uri.getQueryParameter("oauth_token");
					String oauth_verifier = uri.getQueryParameter ("oauth_verifier");
					//access_token prepare
					String access_nonce = GaeaGameUtil.RandomString (32);
					String timestamp = String.valueOf(System.currentTimeMillis() / 1000L);
					// OAuth 1.0a signs parameters sorted by name, so these pairs are in
					// alphabetical order. A new parameter must be added in its sorted place, and
					// also to accessparams.
					String access_baseKey =
							URLEncoder.encode("oauth_consumer_key") + "=" + URLEncoder.encode(GaeaConfig.oauthConsumerKey_twitter) + "&" +
							URLEncoder.encode("oauth_nonce") + "=" + URLEncoder.encode(access_nonce) + "&" +
							URLEncoder.encode("oauth_signature_method") + "=" + URLEncoder.encode(GaeaGameUnionConfig.oauthSignatureMethod) + "&" +
							URLEncoder.encode("oauth_timestamp") + "=" + URLEncoder.encode(timestamp) + "&" +
							URLEncoder.encode("oauth_token") + "=" + URLEncoder.encode(oauth_token) + "&" +
							URLEncoder.encode("oauth_verifier") + "=" + URLEncoder.encode(oauth_verifier) + "&" +
							URLEncoder.encode("oauth_version") + "=" + URLEncoder.encode(GaeaGameUnionConfig.oauthVersion) ;
					// The signature base is method, encoded URL and encoded parameter string
					// joined by '&'. The method here must match the "GET" passed to asyncRequest.
					String access_base = URLEncoder.encode("GET") + "&" +
							URLEncoder.encode(GaeaGameTwitterHttpRequest.twitterAccessTokenUrl) + "&" +
							URLEncoder.encode(access_baseKey);
					// The signing key is the consumer secret and the request-token secret joined
					// by '&'.
					String access_Key = GaeaConfig.oauthConsumerSecret_twitter + "&" + GaeaGameTwitterHttpRequest.oauthSecretForRequestToken;
					String signature = GaeaGameStringUtil.computeHmac(access_base, access_Key);
					Bundle accessparams = new Bundle();
					accessparams.putString("oauth_consumer_key", GaeaConfig.oauthConsumerKey_twitter);
					accessparams.putString("oauth_nonce", access_nonce);
					accessparams.putString("oauth_signature_method", GaeaGameUnionConfig.oauthSignatureMethod);
					accessparams.putString("oauth_timestamp", timestamp);
					accessparams.putString("oauth_token", oauth_token);
					accessparams.putString("oauth_version", GaeaGameUnionConfig.oauthVersion);
					accessparams.putString("oauth_signature", signature);
					accessparams.putString("oauth_verifier", oauth_verifier);
					// The reply is expected as form-encoded text rather than JSON.
					GaeaGameNetUtils.asyncRequest(GaeaGameTwitterHttpRequest.twitterAccessTokenUrl, accessparams, "GET", new RequestListener() {
						@Override
						public void onRequest(String json) {
							if (json != null) {
								try {
									// Each '&' part is split on '='. A part is kept only if it
									// splits into exactly two pieces, and values are not
									// URL-decoded. For example,
									// "oauth_token=a&oauth_token_secret=b" gives two entries.
									String[] parameters = json.split("&");
									HashMap<String,String> params = new HashMap<>();
									if (parameters != null){
										for (String para : parameters){
											String[] vs = para.split("=");
											if (vs.length == 2) {
												params.put(vs[0], vs[1]);
											}
										}
									}
									 // Posting uses blocking twitter4j network calls, so it runs
									 // off the UI thread.
									 new Thread() {
										 public void run() {
											 try {
												 switch (flag){
													 case 1:
														 // If a key was missing from the reply, params.get
														 // returns null, and that null is passed on.
														 twitterSharePic(GaeaGameTwitterHttpRequest.getTwitterObjectWithConfig(params.get("oauth_token"),params.get("oauth_token_secret")));
													 	 break;
													 case 2:
														 twitterShareStatus(GaeaGameTwitterHttpRequest.getTwitterObjectWithConfig(params.get("oauth_token"),params.get("oauth_token_secret")));
														 break;
													 case 3:
														 twitterShareVideo(GaeaGameTwitterHttpRequest.getTwitterObjectWithConfig(params.get("oauth_token"),params.get("oauth_token_secret")));
														 break;
												 }

											 } catch (Exception e) {
												 e.printStackTrace();
												 // Code 1004 reports a failure after the token step,
												 // while uploading or posting.
												 GaeaGameTwitterShare.gaeaGameShareCallback.onError(1004,e.getMessage());
											 } finally {
												GaeaLog.d(TAG, "Twitter end");
											 }
										 }
									 }.start();

								} catch (Exception e) {
									e.printStackTrace();
									// Code 1003 covers failures in parsing the reply or starting
									// the posting thread.
									GaeaGameTwitterShare.gaeaGameShareCallback.onError(1003,e.getMessage());
								}

							}
						}
						@Override
						public void onError(int code, String msg) {
							GaeaLog.i(TAG, "登录失败的结果："+code+"错误信息："+msg);
							GaeaGameTwitterShare.gaeaGameShareCallback.onError(1003, msg);
						}
					});

				} catch (Exception e) {
					e.printStackTrace();
					// Errors while building or sending the access-token request are also reported
					// as 1003.
					GaeaGameTwitterShare.gaeaGameShareCallback.onError(1003,e.getMessage());
				}

			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false keeps every redirect inside the WebView, so onPageStarted sees the
			// callback URL.
			return false;
		}

		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Cancelling stops the load of any page with a certificate error.
			handler.cancel();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Any load error closes the dialog. One while the dialog is up, before the callback
			// closed it, reaches the share callback.
			if (GaeaGameTwitterHttpShareObject.this.isShowing()) {
				GaeaGameTwitterShare.gaeaGameShareCallback.onError(1003, description);
			}
			GaeaGameTwitterHttpShareObject.this.dismiss();
		}
	}

}
