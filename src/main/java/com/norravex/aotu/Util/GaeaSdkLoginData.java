/*
 * Login result whose two fields are bound by SerializedName to the JSON keys user_id and sign.
 */
package com.norravex.aotu.Util;

import com.gata.android.gson.annotations.SerializedName;

public class GaeaSdkLoginData {
	@SerializedName("user_id")
	public String guid;//用户id

	@SerializedName("sign")
	public String loginToken;//登录凭证

}
