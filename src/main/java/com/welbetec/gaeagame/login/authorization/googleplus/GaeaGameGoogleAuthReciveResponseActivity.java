package com.welbetec.gaeagame.login.authorization.googleplus;

import android.app.Activity;

/**
 * Google 登录的回调页面; Google 登录服务不在本 SDK 中, 此类只作为 GaeaGameGoogleAuthCompleteListener 持有的类型
 */
public class GaeaGameGoogleAuthReciveResponseActivity extends Activity {
}
