package com.welbetec.gaeagame.share.twitter;

import com.welbetec.gaeagame.base.android.GaeaConfig;
import com.welbetec.gaeagame.base.android.constant.GaeaGameHttpConstant;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Twitter OAuth 地址与 twitter4j 客户端
 */
public class GaeaGameTwitterHttpRequest {
	// GaeaGameNetUtils 按字符串比较 Twitter 地址, 须与 GaeaGameHttpConstant 的相同
	public static String twitterAccessTokenUrl = GaeaGameHttpConstant.twitterAccessTokenUrl;
	public static String restBaseURL = "https://api.twitter.com/1.1/";
	public static String uploadBaseURL = "https://upload.twitter.com/1.1/";
	// request token 的 secret, 换取 access token 时签名用
	static String oauthSecretForRequestToken;

	/**
	 * 用授权得到的 access token 建立 Twitter 客户端
	 */
	static Twitter getTwitterObjectWithConfig(String token, String secret) {
		ConfigurationBuilder cb = new ConfigurationBuilder();
		cb.setOAuthConsumerKey(GaeaConfig.oauthConsumerKey_twitter)
				.setOAuthConsumerSecret(GaeaConfig.oauthConsumerSecret_twitter)
				.setOAuthAccessToken(token)
				.setOAuthAccessTokenSecret(secret)
				.setRestBaseURL(restBaseURL)
				.setUploadBaseURL(uploadBaseURL);
		return new TwitterFactory(cb.build()).getInstance();
	}
}
