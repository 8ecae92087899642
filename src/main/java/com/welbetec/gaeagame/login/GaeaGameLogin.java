/*
 * Shows the login dialog and signs the user in, either with account and password or through a
 * Facebook-authorized quick login. Both paths end in login, which adds the game ID and sends a
 * signed POST. On success it stores the returned sign and user_id in GaeaUser and
 * GaeaGame.LOGIN_AUTH_TOKEN, closes the dialog and calls the listener. The singleton keeps the
 * listener, the open dialog and its message view, so quickLogin reports to whatever the last
 * showGaeaLoginCenter call left behind.
 */
package com.welbetec.gaeagame.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.welbetec.gaeagame.base.android.GaeaConfig;
import com.welbetec.gaeagame.base.android.GaeaGame;
import com.welbetec.gaeagame.base.android.IGaeaLoginCenterListener;
import com.welbetec.gaeagame.base.android.constant.GameURL;
import com.welbetec.gaeagame.base.android.model.GaeaUser;
import com.welbetec.gaeagame.base.android.utils.GaeaGameNetUtils;
import com.welbetec.gaeagame.base.android.utils.GaeaGameRhelperUtil;
import com.welbetec.gaeagame.base.android.utils.GaeaGameStringUtil;
import com.welbetec.gaeagame.lib.log.GaeaLog;
import com.welbetec.gaeagame.login.authorization.facebook.GaeaGameFaceBookHttpAuthorizationObject;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.TreeMap;

/**
 * 登录中心: 账号密码登录, 或 Facebook 授权后快速登录
 */
public class GaeaGameLogin {
    private static final String TAG = "GaeaGameLogin";
    /**
     * Created eagerly; all login state lives in its instance fields.
     */
    private static final GaeaGameLogin instance = new GaeaGameLogin();

    public IGaeaLoginCenterListener iGaeaLoginCenterListener;
    private Dialog loginCenter;
    /**
     * The message view of the most recent dialog; showMessage writes here and does nothing while
     * it is null.
     */
    private TextView messageView;

    public static GaeaGameLogin getInstance() {
        return instance;
    }

    public void showGaeaLoginCenter(final Context context, IGaeaLoginCenterListener listener) {
        iGaeaLoginCenterListener = listener;
        final Dialog dialog = new Dialog(context);
        // The layout and view IDs are looked up by resource name at runtime through
        // GaeaGameRhelperUtil.
        dialog.setContentView(GaeaGameRhelperUtil.getLayoutResIDByName(context, "gaea_login_center"));
        final EditText account = (EditText) findView(dialog, "gaea_login_account");
        final EditText password = (EditText) findView(dialog, "gaea_login_password");
        messageView = (TextView) findView(dialog, "gaea_login_message");
        findView(dialog, "gaea_login_button").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The account is trimmed but the password is sent as typed, so spaces in a
                // password count.
                String name = account.getText().toString().trim();
                String pwd = password.getText().toString();
                // If either field is empty, a local message is shown and no request is sent.
                if (TextUtils.isEmpty(name) || TextUtils.isEmpty(pwd)) {
                    messageView.setText(GaeaGameStringUtil.resIdtoString(context, "gaea_login_empty"));
                    return;
                }
                Map<String, String> params = new TreeMap<String, String>();
                params.put("account", name);
                params.put("password", pwd);
                login(GameURL.getLoginURL(), params);
            }
        });
        findView(dialog, "gaea_login_facebook").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast requires the dialog's context to be an Activity.
                new GaeaGameFaceBookHttpAuthorizationObject((Activity) context).show();
            }
        });
        // Kept so that login can dismiss the dialog after a success.
        loginCenter = dialog;
        dialog.show();
    }

    private static View findView(Dialog dialog, String name) {
        return dialog.findViewById(GaeaGameRhelperUtil.getIdResIDByName(dialog.getContext(), name));
    }

    /**
     * 第三方账号快速登录, fbUser 为 Facebook 用户信息 {"id":...,"name":...}
     */
    public void quickLogin(String type, String fbUser) {
        try {
            // A missing "id" throws JSONException and shows the network error text, while a
            // missing "name" sends an empty nickName.
            JSONObject user = new JSONObject(fbUser);
            Map<String, String> params = new TreeMap<String, String>();
            params.put("type", type);
            params.put("openId", user.getString("id"));
            params.put("nickName", user.optString("name"));
            login(GameURL.getSocialLoginURL(), params);
        } catch (JSONException e) {
            GaeaLog.e(TAG, "quickLogin: " + e.getMessage());
            showMessage(GaeaGameStringUtil.resIdtoString("network_error"));
        }
    }

    private void login(String url, Map<String, String> params) {
        // gameId is added to the caller's map before signing, alongside either account and
        // password or type, openId and nickName.
        params.put("gameId", GaeaConfig.getGameID());
        GaeaGameNetUtils.asyncRequest(url, GaeaGameNetUtils.signParam(params), "POST",
                new GaeaGameNetUtils.GaeaGameRequestListener() {
                    @Override
                    public void onReturn(int resultCode, String response, String errorMsg) {
                        // -1 is a server refusal, and response is then shown as the message text.
                        if (resultCode == -1) {
                            showMessage(response);
                            return;
                        }
                        try {
                            // On success the third callback argument holds the data JSON, for
                            // example {"sign":"t","user_id":"7"}. Both keys are required; if one
                            // is missing, the JSON error text is shown and no login state is
                            // stored.
                            JSONObject data = new JSONObject(errorMsg);
                            String token = data.getString("sign");
                            String userId = data.getString("user_id");
                            GaeaUser.getInstance().loginToken = token;
                            GaeaUser.getInstance().userId = userId;
                            // This is the token that GaeaGamePayManager sends as loginToken when
                            // it creates orders.
                            GaeaGame.LOGIN_AUTH_TOKEN = token;
                            if (loginCenter != null) {
                                loginCenter.dismiss();
                                loginCenter = null;
                            }
                            // The listener receives the token, the user ID and the full data JSON.
                            iGaeaLoginCenterListener.onSuccess(token, userId, errorMsg);
                        } catch (JSONException e) {
                            showMessage(e.getMessage());
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        GaeaLog.e(TAG, "login error: " + errorCode + " " + errorMsg);
                        // Network failures show a generic text; the code and message go only to
                        // the log.
                        showMessage(GaeaGameStringUtil.resIdtoString("network_error"));
                    }
                });
    }

    public void showMessage(String msg) {
        if (messageView != null) {
            messageView.setText(msg);
        }
    }
}
