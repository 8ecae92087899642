/*
 * Sharing to Twitter starts with the OAuth 1.0a request-token step. The three public entry points
 * save the share text, media path(s) and callback in static fields, then call requestToken with a
 * share type: 1 for photo, 2 for text, 3 for video. requestToken signs a GET request with HMAC and
 * sends it asynchronously. On success it stores the returned token secret in
 * GaeaGameTwitterHttpRequest and posts the authorize URL to a GaeaGameTwitterShareHandler, with
 * the share type as the message's what. Every failure, whether a transport error, a body without
 * oauth_token or an exception while signing, goes to the saved callback's onError. The fields are
 * static, so a second share overwrites what the first one set before its token comes back.
 */
package com.welbetec.gaeagame.share.twitter;

import android.app.Activity;
import android.os.Bundle;

import com.welbetec.gaeagame.base.android.GaeaConfig;
import com.welbetec.gaeagame.base.android.GaeaGameUtil;
import com.welbetec.gaeagame.base.android.IGaeaShareCallbackListener;
import com.welbetec.gaeagame.base.android.adstrack.GaeaGameUnionConfig;
import com.welbetec.gaeagame.base.android.constant.GaeaGameHttpConstant;
import com.welbetec.gaeagame.base.android.utils.GaeaGameNetUtils;
import com.welbetec.gaeagame.base.android.utils.GaeaGameNetUtils.RequestListener;
import com.welbetec.gaeagame.base.android.utils.GaeaGameStringUtil;
import com.welbetec.gaeagame.lib.log.GaeaLog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Twitter分享: 保存分享内容与回调, 取得request token后打开授权页
 */
public class GaeaGameTwitterShare {
	private static final String TAG = "GaeaGameTwitterShare";
	/**
	 * The static fields persist after the share call returns. Each entry point overwrites only the
	 * ones it sets, so a text share leaves sharePics and shareVideo from an earlier share in
	 * place.
	 */
	static String shareText; // 分享描述
	static ArrayList<String> sharePics; // 图片的绝对路径
	static String shareVideo; // mp4的绝对路径
	/**
	 * The callback is read again inside the async listener, not captured, so it must still be the
	 * right one when the response arrives.
	 */
	static IGaeaShareCallbackListener gaeaGameShareCallback;

	public static void shareTwitterText(Activity activity, String text, IGaeaShareCallbackListener listener) {
		shareText = text;
		gaeaGameShareCallback = listener;
		requestToken(activity, 2);
	}

	public static void shareTwitterPhoto(Activity activity, String text, ArrayList<String> paths, IGaeaShareCallbackListener listener) {
		shareText = text;
		sharePics = paths;
		gaeaGameShareCallback = listener;
		requestToken(activity, 1);
	}

	public static void shareTwitterVideo(Activity activity, String text, String mp4Path, IGaeaShareCallbackListener listener) {
		shareText = text;
		shareVideo = mp4Path;
		gaeaGameShareCallback = listener;
		requestToken(activity, 3);
	}

	/**
	 * OAuth 1.0a 第一步: 取request token, 其secret留给access token签名用.
	 * 成功后把授权地址交给handler, what即分享类型: 1图片, 2文字, 3视频
	 */
	private static void requestToken(final Activity activity, final int what) {
		try {
			// The nonce and timestamp are used twice, in the signed string and in the sent
			// parameters, so both are computed once here; the timestamp is in whole seconds.
			String nonce = GaeaGameUtil.RandomString(32);
			String timestamp = String.valueOf(System.currentTimeMillis() / 1000L);
			// 参数按名称排序
			String baseKey =
					URLEncoder.encode("oauth_callback") + "=" + URLEncoder.encode(GaeaConfig.oauthCallback_twitter) + "&" +
					URLEncoder.encode("oauth_consumer_key") + "=" + URLEncoder.encode(GaeaConfig.oauthConsumerKey_twitter) + "&" +
					URLEncoder.encode("oauth_nonce") + "=" + URLEncoder.encode(nonce) + "&" +
					URLEncoder.encode("oauth_signature_method") + "=" + URLEncoder.encode(GaeaGameUnionConfig.oauthSignatureMethod) + "&" +
					URLEncoder.encode("oauth_timestamp") + "=" + URLEncoder.encode(timestamp) + "&" +
					URLEncoder.encode("oauth_version") + "=" + URLEncoder.encode(GaeaGameUnionConfig.oauthVersion);
			// The signature base string is the method, the encoded URL and the encoded parameter
			// string joined by "&". baseKey's own "=" and "&" therefore end up percent-encoded a
			// second time.
			String base = URLEncoder.encode("GET") + "&" +
					URLEncoder.encode(GaeaGameHttpConstant.twitterRequestForTokenUrl) + "&" +
					URLEncoder.encode(baseKey);
			// 还没有token secret, 签名key为consumer secret加"&"
			String signature = GaeaGameStringUtil.computeHmac(base, GaeaConfig.oauthConsumerSecret_twitter + "&");
			// These parameters must carry exactly the values that went into baseKey; any mismatch
			// makes the signature invalid.
			Bundle params = new Bundle();
			params.putString("oauth_callback", GaeaConfig.oauthCallback_twitter);
			params.putString("oauth_consumer_key", GaeaConfig.oauthConsumerKey_twitter);
			params.putString("oauth_nonce", nonce);
			params.putString("oauth_signature_method", GaeaGameUnionConfig.oauthSignatureMethod);
			params.putString("oauth_timestamp", timestamp);
			params.putString("oauth_version", GaeaGameUnionConfig.oauthVersion);
			params.putString("oauth_signature", signature);
			GaeaGameNetUtils.asyncRequest(GaeaGameHttpConstant.twitterRequestForTokenUrl, params, "GET", new RequestListener() {
				@Override
				public void onRequest(String body) {
					// 返回形如 "oauth_token=a&oauth_token_secret=b&oauth_callback_confirmed=true"
					HashMap<String, String> values = new HashMap<>();
					// String.valueOf turns a null body into "null", which has no "=", so no token
					// is found and the path ends in error 1003 rather than a NullPointerException.
					for (String pair : String.valueOf(body).split("&")) {
						String[] vs = pair.split("=");
						// Only pairs that split into exactly two parts are kept. A pair with an
						// empty value ("a=") or a value containing "=" is dropped.
						if (vs.length == 2) {
							values.put(vs[0], vs[1]);
						}
					}
					String token = values.get("oauth_token");
					if (token == null) {
						gaeaGameShareCallback.onError(1003, body);
						return;
					}
					// The token secret is kept because the later access-token signature uses it as
					// the second half of its HMAC key.
					GaeaGameTwitterHttpRequest.oauthSecretForRequestToken = values.get("oauth_token_secret");
					GaeaGameTwitterShareHandler handler = new GaeaGameTwitterShareHandler(activity);
					// The message's what is the share type passed in, and its obj is the authorize
					// URL with the token appended as a query parameter.
					handler.sendMessage(handler.obtainMessage(what,
							GaeaGameHttpConstant.twitterAuthorizeUrl + "?oauth_token=" + token));
				}

				@Override
				public void onError(int code, String msg) {
					GaeaLog.i(TAG, "request token failed: " + code + " " + msg);
					gaeaGameShareCallback.onError(code, msg);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception while encoding, signing or starting the request is reported as code
			// 1003 with the exception's message.
			gaeaGameShareCallback.onError(1003, e.getMessage());
		}
	}
}
