/*
 * Hosts the Unity player and bridges it to the Gaea account, payment and share SDK, the GATA
 * analytics agent, the XG push library, the device camera and gallery, the clipboard and a file
 * downloader. onCreate picks the language, asks for storage permission and starts push, analytics
 * and Gaea in that order. The public methods are entry points; asynchronous results go back to
 * Unity as UnitySendMessage calls on the object named by UNITY_GAME_OBJECT_NAME. Login state
 * (_userInfo), init status (initResult), the chosen photo flow (currentRequestCode) and the
 * temporary image (imageFile) are fields shared between the entry points and later callbacks. The
 * photo flows pass through the permission result and activity result callbacks before the picture
 * reaches Unity.
 */
package com.norravex.aotu;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.PersistableBundle;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.norravex.aotu.Util.AlbumHandler;
import com.norravex.aotu.Util.CustomPhotoUtil;
import com.norravex.aotu.Util.GaeaSdkLoginData;
import com.norravex.aotu.Util.HttpDownloader;
import com.norravex.aotu.Util.LogUtils;
import com.welbetec.gaeagame.GaeaGame;
import com.welbetec.gaeagame.base.android.IGaeaInitCallbackListener;
import com.welbetec.gaeagame.base.android.IGaeaLoginCenterListener;
import com.welbetec.gaeagame.base.android.IGaeaPayCallbackListener;
import com.welbetec.gaeagame.base.android.IGaeaProductCallbackListener;
import com.welbetec.gaeagame.base.android.IGaeaShareCallbackListener;
import com.welbetec.gaeagame.base.permission.PermissionListener;
import com.welbetec.gaeagame.base.permission.PermissionsUtil;
import com.gata.android.gatasdkbase.GATAAgent;
import com.gata.android.gatasdkbase.util.system.GATADevice;
import com.gata.android.gson.Gson;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Every SDK callback in this activity reports to Unity through the single receiver object below,
 * so renaming that object in the scene means changing UNITY_GAME_OBJECT_NAME here.
 */
public class GameActivity extends UnityPlayerActivity {
    public static final String UNITY_GAME_OBJECT_NAME = "sdkGameObject";
    /**
     * Static and assigned only by copyTextToClipboard, so getTextFromClipboard sees it as null
     * until a copy has happened in this process.
     */
    public static ClipboardManager clipboard;
    /**
     * Application context stored at the end of onCreate; copyTextToClipboard dereferences it, so
     * it needs onCreate to have run.
     */
    private static Context instance;
    /**
     * Fixed game id sent to GaeaGame.init on startup and on logOut, to createUserCenter, and
     * returned by getGameID.
     */
    public static final String GAME_ID = "720050";

    /**
     * Filled from the device locale in onCreate and returned by GetSystemLanguage; later locale
     * changes are not picked up.
     */
    public static String SystemLanaguage = "en";

    /**
     * The initial value is replaced by initLanguage in onCreate before initGaeaSDK reads it;
     * setLanguage changes it again, and logOut re-initialises the SDK with whatever value it holds
     * then.
     */
    private static String _lang = "zh-Hant-TW";
    /**
     * Parsed from the login callback JSON; null means no user is logged in, which makes getToken
     * and getUserId_2 return null.
     */
    private static GaeaSdkLoginData _userInfo;
    /**
     * Empty until the first init callback, then "success" or "code||message", the same text that
     * was sent to Unity.
     */
    private String initResult = "";
    /**
     * Permissions refused in the last REQUEST_PERMISSIONS result; echoPermission consumes it from
     * the end, one dialog per entry.
     */
    private List<String> notPermission = new ArrayList<>();
    /**
     * One fixed name in the app's external files dir, so each camera shot and crop overwrites the
     * same file.
     */
    private String ImageName = "image.png";
    /**
     * Records which photo flow was asked for, so that after a permission prompt
     * onRequestPermissionsResult can resume the same flow.
     */
    private int currentRequestCode = 0;
    /**
     * Set checked and requested by checkPermission(); it includes the camera, unlike the
     * storage-only request in confirmPermission.
     */
    private String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * Temporary image file shared by the capture, crop and result steps; GetTempPicSavePath and
     * startPhotoZoom assign it.
     */
    private File imageFile = null;
    private static final int REQUEST_PERMISSIONS = 6;

    /**
     * Request codes for the photo flows; onAlbumResult picks its branch by them and
     * onRequestPermissionsResult resumes a flow by them.
     */
    private static final int TakePhoto = 101;
    private static final int TakePhoto_Crop = 102;
    private static final int LocalAlbum = 103;
    private static final int LocalAlbum_Crop = 104;
    private static final int CROP_PHOTO = 105;
    /**
     * Label of the positive button in the permission dialogs.
     */
    private static final String confirmStr = "确定";
    /**
     * Latest downloader started by HttpDownload; a newer download replaces the reference, so
     * StopDownload only reaches the most recent one.
     */
    private HttpDownloader httpDownloader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: _lang must be set by initLanguage before initGaeaSDK passes it to
        // GaeaGame.init, and instance is set last, so clipboard copies need onCreate to have
        // finished.
        super.onCreate(savedInstanceState);
        LogLang();
        SystemLanaguage = GetCurrentSystemLanguage();
        initLanguage();
        confirmPermission();
        initXG();
        initGATA();
        initGaeaSDK();
        instance = getApplicationContext();
    }

    public static String GetSystemLanguage() {
        return SystemLanaguage;
    }

    /**
     * Maps the default locale to a tag: English gives "en", Japanese "ja-JP", Korean "ko-KR",
     * Chinese only with country CN gives "zh-CN"; everything else, for example zh-TW, falls back
     * to "en".
     */
    public static String GetCurrentSystemLanguage() {
        String re = "en";
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        if (language.equals(Locale.ENGLISH.getLanguage())) {
            re = "en";
        } else if (language.equals(Locale.JAPANESE.getLanguage())) {
            re = "ja-JP";
        } else if (language.equals(Locale.KOREAN.getLanguage())) {
            re = "ko-KR";
        } else if (language.equals("zh") && locale.getCountry().equals("CN")) {
            re = "zh-CN";
        }
        return re;
    }

    public void LogLang() {
        Log.d(LogUtils.TAG, " SystemLanguage :" + GetCurrentSystemLanguage());
    }

    /**
     * The lifecycle overrides below only call the superclass and add no behavior.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState, @NonNull PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 分享等组件的回调
        GaeaGame.gaeaOnActivityResult(this, requestCode, resultCode, data);
        // Each result goes to the Gaea SDK first; onAlbumResult then acts only on the photo
        // request codes and ignores the others.
        onAlbumResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void confirmPermission() {
        // Listener for the storage request below; a grant only logs, while a denial finishes the
        // activity and ends the process.
        PermissionListener listener = new PermissionListener() {
            @Override
            public void permissionGranted(@NonNull String[] permissions) {
                //授权成功，业务处理
                Log.d("aotu", "授权成功");
            }

            @Override
            public void permissionDenied(@NonNull String[] permissions) {
                //授权失败，退出游戏
                Log.d("aotu", "授权失败");
                finish();
                System.exit(0);
            }
        };

        // Asks for storage read and write through the SDK's permission helper; the camera
        // permission is requested later by checkPermission, only when a photo flow starts.
        PermissionsUtil.requestPermission(this, listener, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);

    }

    /*********************************GAEA接入接口**************************************/
    /*
     * 获取用户Token，若用户登录则返回，否则返回null
     * */
    public String getToken() {
        // Null until a login succeeds, and again after logOut.
        if (_userInfo == null) {
            return null;

        }
        // The token comes from the login JSON parsed in showGaeaLoginCenter.
        return _userInfo.loginToken;
    }

    /*获取接Guid,若登录则获取,否则返回null;*/
    public String getUserId_2() {
        // Same null rule as getToken; the guid is also what showGaeaLoginCenter passes to
        // gaeaLogin.
        if (_userInfo == null) {
            return null;
        } else {
            return _userInfo.guid;
        }
    }

    //获取游戏内部版本号
    public String getVersionCode() {
        String versionCode = "";
        PackageManager packageManager = getPackageManager();
        try {
            PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
            // The integer versionCode as a decimal string, e.g. 57 becomes "57"; if the package
            // lookup fails the method returns "".
            versionCode = Integer.toString(packInfo.versionCode);
            Log.d(LogUtils.TAG, " version code is " + versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /*
     * 设置游戏id
     * */
    public void setGameId(String gameId) {
        GaeaGame.setGameId(gameId);
    }

    /*设置SDK语言*/
    public void setLanguage(String language) {
        _lang = language;
        Log.d(LogUtils.TAG, "setLanguage _lang:" + _lang);
        // Changes the SDK language at once and keeps the value in _lang, so a later logOut
        // re-initialises with this language too.
        GaeaGame.setLanguage(this, _lang);
    }

    private void initLanguage() {
        _lang = GetCurrentSystemLanguage();
        Log.d(LogUtils.TAG, "initLanguage _lang:" + _lang);
    }

    private void initGaeaSDK() {
        Log.d(LogUtils.TAG, "initGaeaSDK _lang:" + _lang + " GAME_ID:" + GAME_ID);
        // Reports the outcome twice: as an OnInitSuccess or OnInitFailed message to Unity, and in
        // initResult, which getInitResult returns to callers that ask later.
        GaeaGame.init(GameActivity.this, _lang, GAME_ID, new IGaeaInitCallbackListener() {
            @Override
            public void onSuccess(String s) {
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT_NAME, "OnInitSuccess", "success");
                initResult = "success";
            }

            @Override
            public void onFail(int i, String s) {
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT_NAME, "OnInitFailed", i + "||" + s);
                initResult = i + "||" +s;
            }
        });

    }

    /*
     * 打开登录界面，登录成功后通知Unity
     * */

    public void showGaeaLoginCenter() {
        GaeaGame.showGaeaLoginCenter(GameActivity.this, new IGaeaLoginCenterListener() {
            @Override
            public void onSuccess(String key, String unionId, String json) {
                // Unity receives "key||unionId", e.g. key "abc" and unionId "42" give "abc||42".
                String msg = key + "||" + unionId;
                // The JSON must be parsed into _userInfo before gaeaLogin runs, because
                // getUserId_2 reads the guid from it; otherwise analytics would receive null or
                // the previous user's guid.
                _userInfo = new Gson().fromJson(json, GaeaSdkLoginData.class);
                gaeaLogin(getUserId_2());
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT_NAME, "OnLoginSuccess", msg);
            }
        });
    }

/**
 * GAEASDK注销，重新初始化SDK
 */
    public void logOut() {
        // Clearing the user first makes getToken and getUserId_2 return null at once; the SDK is
        // then initialised again with the same callbacks as initGaeaSDK, which overwrites
        // initResult.
        _userInfo = null;
        GaeaGame.init(GameActivity.this, _lang, GAME_ID, new IGaeaInitCallbackListener() {
            @Override
            public void onSuccess(String s) {
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT_NAME, "OnInitSuccess", "success");
                initResult = "success";
            }

            @Override
            public void onFail(int i, String s) {
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT_NAME, "OnInitFailed", i + "||" + s);
                initResult = i + "||" +s;
            }
        });
    }

    /*
     * 发起内购行为，请求购买，仅在已登录时生效
     * */
    public void iap(String serverId, String roleid, String rolelevel, String gameorder, String productid, String curProductId, String payext) {
        // When the SDK reports no login nothing happens and no pay message reaches Unity, so the
        // caller must check login first.
        if (GaeaGame.isLogin()) {
            Log.d(LogUtils.TAG, "serverid: " + serverId + ", roleid:" + roleid + ", rolelevel:" + rolelevel + ", gameorder:" + gameorder + ", productid:" + productid + ", curProductId: " + curProductId + " payext" + payext);
            GaeaGame.gaeaPay(GameActivity.this, serverId, roleid, rolelevel, gameorder, productid, curProductId, payext, new IGaeaPayCallbackListener() {
                @Override
                public void onSuccess(String s) {
                    UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT_NAME, "OnPaySuccess", s);
                }

                @Override
                public void onCancel(String s) {
                    UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT_NAME, "OnPayCancel", s);
                }

                @Override
                public void onError(int i, String s) {
                    // Failures reach Unity as "code||message".
                    UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT_NAME, "OnPayFailed", i + "||" + s);
                }
            });
        }
    }

    /**
     * Splits str at each separator and keeps empty pieces between separators: "a|b|c" gives [a, b,
     * c], "a||b" gives [a, "", b], "a|" gives [a] because the loop ends when i reaches the length.
     * An empty str gives an empty list; an empty separator gives [str].
     */
    private ArrayList<String> MySplit(String str, String spliter) {
        ArrayList<String> list = new ArrayList<String>();
        if (str.isEmpty() || spliter.isEmpty()) {
            if (!str.isEmpty()) {
                list.add(str);
            }
            return list;
        }

        int i = 0;
        int len = str.length();
        while (i < len) {
            // 找到一个分隔符
            int index = str.indexOf(spliter, i);
            if (index >= 0) {
                String subString = str.substring(i, index);
                list.add(subString);
                // 更新起始索引，跳过分隔符
                i = index + 1;
            } else {
                // 如果没有找到分隔符，结束循环
                if (i < len) {
                    list.add(str.substring(i));
                }
                break;
            }
        }
        return list;
    }

    /*
     *手动获取商品价格及信息
     */
    public void googleProductInfo(String productstr) {
        // An empty string is only logged; the method carries on and calls the SDK with an empty
        // list.
        if (productstr.isEmpty()) {
            Log.e("aotu", " googleProductInfo productstr is empty");
        }
        // "p1|p2" becomes the product id list [p1, p2].
        ArrayList<String> list = MySplit(productstr, "|");
        Log.d(LogUtils.TAG, "googleProductInfo productstr :" + productstr);

        GaeaGame.googleProductInfo(GameActivity.this, list, new IGaeaProductCallbackListener() {
            @Override
            public void onSuccess(String p) {
                Log.d(LogUtils.TAG, "googleProductInfo " + p);
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT_NAME, "OnGetPayProductInformationSuccess", p);
            }

            @Override
            public void onError(int i, String s) {
                //i:code,s:msg
                Log.d(LogUtils.TAG, "googleProductInfo i:" + i + "  s:" + s);
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT_NAME, "OnGetPayProductInformationFailed", i + "||" + s);
            }
        });
    }

    /**
     * Facebook 分享图片
     *
     * @param imagepath 外部文件目录下的文件名
     */
    public void sharePhotoToFacebook(String imagepath) {
        // imagepath is resolved inside the app's external files dir, not as an absolute path.
        File image = new File(getExternalFilesDir(null), imagepath);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", image);
        } else {
            uri = Uri.fromFile(image);
        }
        GaeaGame.shareFBPhoto(GameActivity.this, uri);


    }

    /**
     * Instagram 分享图片
     *
     * @param imagepath 外部文件目录下的文件名
     */
    public void sharePhotoToInstagram(String imagepath) {
        // Same URI choice as sharePhotoToFacebook.
        File image = new File(getExternalFilesDir(null), imagepath);
        Uri uri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", image);
        } else {
            uri = Uri.fromFile(image);
        }
        GaeaGame.shareInsPhoto(GameActivity.this, uri);

    }

    //imagepath 外部文件目录下的文件名
    public void sharePhotoToTwitter(String imagepath) {

        File image = new File(getExternalFilesDir(null), imagepath);  // 将文件夹和文件名拼接成文件路径

        // This share call takes absolute file paths in a list instead of a URI.
        ArrayList<String> uris = new ArrayList<String>();
        uris.add(image.getAbsolutePath());

        // The callbacks are empty, so Unity gets no result message for this share.
        GaeaGame.shareTwitterPhoto(GameActivity.this, null, uris, new IGaeaShareCallbackListener() {
            @Override
            public void onSuccess(String s) {
            }

            @Override
            public void onCancel(String s) {
            }

            @Override
            public void onError(int i, String s) {
            }
        });


    }

    public void uploadEvent(String gameId, String serverId, String roleId, String roleName) {
        // Passes the given gameId, while createUserCenter below always sends GAME_ID.
        GaeaGame.gaeaAdPlayGame(this, gameId, serverId, roleId, roleName);
    }

    public void createUserCenter(String serverid, String serverName, String roleId, String roleName) {
        GaeaGame.createUserCenter(this, GAME_ID, serverid, roleId, roleName);
    }

    /**
     * 保存到相册
     *
     */
    public void saveToAlbum(String imagepath) {
        // A new AlbumHandler for each call; the path is handed over unchanged.
        AlbumHandler albumHandler = new AlbumHandler(GameActivity.this);
        albumHandler.saveFileToAlbum(imagepath);
    }

    /**
     * Lets Unity read the init outcome later, "" before any callback, instead of relying only on
     * the init message.
     */
    public String getInitResult() {
        return initResult;
    }


/**********************************************GATA接入接口**************************************/

    /* 初始化GATA，不采集设备信息
     * */
    public void initGATA() {
        // The collection flags are set before initGATA is called: device info and location off,
        // Android ID on.
        GATAAgent.setCollectDeviceInfo(false);
        GATAAgent.setCollectAndroidID(true);
        GATAAgent.setCanLocation(false);
        GATAAgent.initGATA(GameActivity.this);
    }

    public void gaeaLogin(String accountid) {
        LogUtils.d("gaeaLogin");
        // Also called from the login callback with the user's guid.
        GATAAgent.gaeaLogin(accountid);
    }

    public void roleCreate(String roleid, String rolename) {
        LogUtils.d("roleCreate");
        GATAAgent.roleCreate(roleid, rolename);
    }

    public void roleLogin(String serverid, String roleid, double rolelevel) {
        LogUtils.d("roleLogin");
        // Unity numbers arrive as double and are truncated to int, e.g. 12.9 becomes level 12.
        GATAAgent.roleLogin(serverid, roleid, (int) rolelevel);
    }

    public void roleLogout() {
        LogUtils.d("roleLogout");
        GATAAgent.roleLogout();
    }

    public void setLevel(double rolelevel) {
        LogUtils.d("setLevel");
        // Same truncation as roleLogin.
        GATAAgent.setLevel((int) rolelevel);
    }

    public void registDeviceToken(String id) {
        LogUtils.d("registDeviceToken");
        GATAAgent.registDeviceToken(id);
    }

    public void setEvent(String eventid) {
        LogUtils.d("setEvent");
        GATAAgent.setEvent(eventid);
    }

    public void setEvent(String eventid, String label) {
        LogUtils.d("setEvent");
        GATAAgent.setEvent(eventid, label);
    }

    public void setEvent(String eventid, HashMap<String, String> map) {
        LogUtils.d("setEvent");
        GATAAgent.setEvent(eventid, map);
    }

    public void beginEvent(String eventid) {
        LogUtils.d("beginEvent");
        GATAAgent.beginEvent(eventid);
    }

    public void endEvent(String eventid, String map) {
        LogUtils.d("endEvent");

        // With a null or empty map the method returns before GATAAgent.endEvent, so no end is
        // recorded for eventid.
        if (map == null || map.isEmpty()) {
            return;
        }
        HashMap<String, String> eventMap = new HashMap<String, String>();
        // Parses "k:v" pairs separated by "|": "a:1|b|c:2:x" gives {a=1, b="", c=2}; a key without
        // a colon maps to "" and text after a second colon is dropped.
        String[] pairs = map.split("\\|");
        for (String item : pairs) {
            String[] pair = item.split(":");
            if (pair.length >= 2) {
                eventMap.put(pair[0], pair[1]);
            } else if (pair.length == 1) {
                eventMap.put(pair[0], "");
            }
        }

        GATAAgent.endEvent(eventid, eventMap);
    }

    public void setError(String error) {
        LogUtils.d("setError");
        GATAAgent.setError(error);
    }

    public void checkNetworkStatus(String hosts) {
        LogUtils.d("checkNetworkStatus");
        // With no hosts nothing is checked.
        if (hosts == null || hosts.isEmpty()) {
            return;
        }
        // "h1|h2" becomes the list [h1, h2]; split drops trailing empty pieces, so "h1|" gives
        // [h1].
        String[] hostArray = hosts.split("\\|");
        List<String> hostList = new ArrayList<String>();
        for (String item : hostArray) {
            hostList.add(item);
        }
        GATAAgent.checkNetworkStatus(hostList);
    }

    public String gataGetVersionName() {
        LogUtils.d("gataGetVersionName");
        return GATAAgent.getVersionName();
    }

    public String gataGetChannel() {
        LogUtils.d("gataGetChannel");
        return GATAAgent.getChannel();
    }

    public String gataGetAppId() {
        LogUtils.d("gataGetAppId");
        return GATAAgent.getAppId();
    }


    /**
     * Several getters below return "" while this is false.
     */
    public boolean isInitialized() {
        LogUtils.d("isInitialized");
        return GATAAgent.isInitialized();
    }

    public String getDeviceId_2() {
        // Tries identifiers in order IMEI, OAID, Android ID, then the agent's device id, taking
        // the first non-null; the result can still be null if all four are null.
        if (GATAAgent.isInitialized()) {
            String deviceid =  GATADevice.getImei(this);
            if(deviceid == null)
            {
                deviceid = GATADevice.getOAID(this);
            }
            if(deviceid == null)
            {
                deviceid = GATADevice.getAndroidID(this);
            }
            if(deviceid == null)
            {
                deviceid = GATADevice.getDeviceId(this);
            }

            return deviceid;
        }
        return "";
    }

    public String getDeviceId1() {
        if (GATAAgent.isInitialized()) {
            // MAC address from the agent, "" before GATA is initialised.
            return GATADevice.getMac(this);
        }
        return "";
    }

    public String getDeviceId2() {
        if (GATAAgent.isInitialized()) {
            // Reads the agent's static adId field directly, with no lookup call.
            return GATADevice.adId;
        }
        return "";
    }

    public String getDeviceIP() {
        if (GATAAgent.isInitialized()) {
            return GATADevice.getIp(this);
        }
        return "";
    }

    /**
     * Fixed strings; this one and getPlatformId do not ask any SDK.
     */
    public String getChannel() {
        return "GooglePlay";
    }

    public String getGameID() {
        return GAME_ID;
    }

    public String getPlatformId() {
        return "hwad";
    }


    /**********************************HttpDownload接口**********************************/
    public void HttpDownload(String url, String dirPath, String fileName, String md5, String callback) {
        // Target path is dirPath joined with fileName; the callback name is passed for both
        // constructor slots, and the downloader's start() begins the download.
        httpDownloader = new HttpDownloader(UNITY_GAME_OBJECT_NAME, callback, callback, new File(dirPath, fileName).getPath(), url);
        httpDownloader.start();
    }

    public void StopDownload() {
        if (httpDownloader == null) {
            return;
        }
        // Only a downloader that is still alive is stopped; the reference is cleared either way,
        // so a second call returns at once.
        if (httpDownloader.isAlive()) {
            httpDownloader.StopDown();

        }
        httpDownloader = null;
    }


  /*****************************相机调用接口****************************************/

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the request sent by checkPermission() is handled; the storage request from
        // confirmPermission uses its own listener.
        switch (requestCode) {
            case REQUEST_PERMISSIONS: {
                notPermission.clear();
                int sum = 0;
                // Counts grants and collects the refused permissions in notPermission for
                // echoPermission.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        ++sum;
                    } else {
                        notPermission.add(permissions[i]);
                    }
                }
                // 用户授权通过，再读取文件
                if (sum == grantResults.length) {
                    // All granted: resumes the flow recorded in currentRequestCode, gallery for
                    // 103/104, camera into the temp file for 101/102.
                    if (currentRequestCode == LocalAlbum || currentRequestCode == LocalAlbum_Crop) {
                        CustomPhotoUtil.openPic(this, currentRequestCode);
                    } else if (currentRequestCode == TakePhoto || currentRequestCode == TakePhoto_Crop) {
                        CustomPhotoUtil.takePicture(this, GetTempPicSavePath(), currentRequestCode);
                    }

                } else {
                    // At least one refused: the photo flow is dropped and the user is told why,
                    // one permission at a time.
                    echoPermission();
                }
            }
        }
    }

    Uri GetTempPicSavePath() {
        // Always the same external files path, so this also resets imageFile after startPhotoZoom
        // may have set it.
        imageFile = new File(getExternalFilesDir(null), ImageName);
        if (!imageFile.getParentFile().exists()) {
            imageFile.getParentFile().mkdirs();
        }
        Uri imageUri;
        // The camera app needs a FileProvider URI on N and later, as for sharing; older versions
        // take a file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {// Android 7.0及以上
            String authority = getPackageName() + ".fileprovider";
            imageUri = FileProvider.getUriForFile(this, authority, imageFile);
        } else {
            imageUri = Uri.fromFile(imageFile);
        }
        return imageUri;
    }

    private void echoPermission() {
        int size = notPermission.size();
        if (size > 0) {
            // Shows a dialog for the last refused permission and removes it; the rationale
            // dialog's button calls echoPermission again, so a list of three produces up to three
            // dialogs, last entry first.
            String currentTitle = notPermission.get(size - 1);
            if (currentTitle.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                echoWriteExternalStorage();
            } else if (currentTitle.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                echoReadExternalStorage();
            } else if (currentTitle.equals(Manifest.permission.CAMERA)) {
                echoCAMERAPermission();
            }
            notPermission.remove(size - 1);
        }
    }

    // 读写手机存储
    private void echoWriteExternalStorage() {
        // Rationale is true when the user refused before without choosing not to be asked again;
        // then the dialog chains to the next refused permission, otherwise it points to system
        // settings and ends the chain.
        boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (shouldProvideRationale) {
            ShowAlertBuilder("申请读写手机存储权限, 才能为您读取本地照片", confirmStr, listener);
        } else {
            ShowAlertBuilder("需要读写手机存储权限, 才能使用该功能\n 请前往 设置--应用管理--应用权限 \n 开启读写手机存储权限", confirmStr, null);
        }
    }

    // 读写手机存储
    private void echoReadExternalStorage() {
        // Same logic as echoWriteExternalStorage for the read permission.
        boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE);

        if (shouldProvideRationale) {
            ShowAlertBuilder("申请读写手机存储权限, 才能为您读取本地照片", confirmStr, listener);
        } else {
            ShowAlertBuilder("需要读写手机存储权限, 才能使用该功能\n 请前往 设置--应用管理--应用权限 \n 开启读写手机存储权限", confirmStr, null);
        }
    }

    // 相机
    private void echoCAMERAPermission() {
        // Same logic for the camera permission.
        boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA);

        if (shouldProvideRationale) {
            ShowAlertBuilder("申请相机权限, 才能拍摄自定义照片", confirmStr, listener);
        } else {
            ShowAlertBuilder("需要相机拍照权限, 才能使用该功能\n 请前往 设置--应用管理--应用权限 \n 开启相机拍照权限", confirmStr, null);
        }
    }

    /**
     * With a null listener the button just closes the dialog.
     */
    private void ShowAlertBuilder(String title, String confirm, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(title);
        builder.setPositiveButton(confirm, listener);
        builder.show();
    }

    /**
     * Positive-button listener for the rationale dialogs; it shows the next refused permission and
     * does not request the permission again.
     */
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            echoPermission();
        }
    };


    boolean checkPermission() {
        // Below Android M permissions are granted at install, so the flow may go ahead at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean result = false;
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                    result = true;
                    break;
                }
            }
            if (result) {
                // Requests the whole set, not only the missing ones, and returns false; the flow
                // then continues in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSIONS);
                return false;
            }
        }
        return true;
    }

    /**
     * Only checks one permission, never prompts; true below M.
     */
    boolean checkPermission(String permission) {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (ContextCompat.checkSelfPermission(getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                result = false;
            } else {
                result = true;
            }

        } else {
            result = true;
        }

        return result;
    }

    /**
     * The request code is set before checkPermission so a permission prompt can resume the right
     * flow; width and height go to CustomPhotoUtil before the picker opens.
     */
    public void OpenAlbum_Sdk(boolean isCrop, float width, float height) {
        if (isCrop) {
            currentRequestCode = LocalAlbum_Crop;
        } else {
            currentRequestCode = LocalAlbum;
        }
        CustomPhotoUtil.SetCompressWidth(width);
        CustomPhotoUtil.SetCompressHeight(height);

        if (checkPermission()) {
            CustomPhotoUtil.openPic(this, currentRequestCode);
        }

    }

    /**
     * Same order as OpenAlbum_Sdk; the camera writes its picture to the temp file from
     * GetTempPicSavePath.
     */
    public void OpenCamera_Sdk(boolean isCrop, float width, float height) {
        if (isCrop) {
            currentRequestCode = TakePhoto_Crop;
        } else {
            currentRequestCode = TakePhoto;
        }
        CustomPhotoUtil.SetCompressWidth(width);
        CustomPhotoUtil.SetCompressHeight(height);
        if (checkPermission()) {
            CustomPhotoUtil.takePicture(this, GetTempPicSavePath(), currentRequestCode);
        }
    }

    private void onAlbumResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker, camera or crop ends the flow without any message to Unity.
        if (resultCode == RESULT_CANCELED) return;
        switch (requestCode) {
            case TakePhoto: // 相机
                HandleTakePhotoActivityResult(data);
                break;
            case TakePhoto_Crop: // 相机
                // The camera already wrote to the temp file, so the crop reads a fresh URI for
                // that file and writes its output back to the same file.
                startPhotoZoom(GetTempPicSavePath());
                break;
            case LocalAlbum: // 相册
                HandleLocalAlbumActivityResult(data);
                break;
            case LocalAlbum_Crop: // 相册
                // The gallery result URI is the crop input; a null URI makes startPhotoZoom return
                // and the flow ends silently.
                startPhotoZoom(data.getData());
                break;
            case CROP_PHOTO: // 截图
                // Crop output sits in imageFile, so this uses the same path as the uncropped
                // camera result.
                HandleCropPhotoActivityResult(data);
                break;
        }
    }

    void HandleLocalAlbumActivityResult(Intent data) {
        Uri uri = data.getData();
        // Resolves the gallery URI to a file path, decodes a reduced bitmap, checks its size,
        // straightens it by the degree read from the file, and sends it to Unity as Base64.
        String path = CustomPhotoUtil.getRealPathFromUri(this, uri);
        //压缩图片
        Bitmap bitmap = CustomPhotoUtil.lessenUriImage(path);

        if (CustomPhotoUtil.CheckOutImageSize(bitmap)) {
            int degree = CustomPhotoUtil.readPictureDegree(path);
            if (degree != 0)
                bitmap = CustomPhotoUtil.rotateBitmapByDegree(bitmap, degree);

            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT_NAME, "GetPhoto_SdkBack", CustomPhotoUtil.bitmapToBase64(bitmap));
        } else {
            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT_NAME, "GetPhotoError_SdkBack", "该图片分辨率不支持");
        }
    }

    public void startPhotoZoom(Uri uri) {
        if (uri == null) {
            return;
        }
        // Asks whichever app handles this crop action; the result returns with CROP_PHOTO.
        Intent intent = new Intent("com.android.camera.action.CROP");
        // In the gallery crop flow GetTempPicSavePath has not run, so imageFile may still be null
        // here.
        if (imageFile == null) {
            imageFile = new File(getExternalFilesDir(null), ImageName);
        }
        Uri uriOutput;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {// Android 7.0及以上
            // Both branches write the crop into imageFile. From N on the crop app gets it as a
            // FileProvider URI, granted to it through the clip data and the grant flags.
            uriOutput = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", imageFile);
            intent.setDataAndType(uri, "image/*");
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uriOutput);
            intent.setClipData(ClipData.newRawUri(MediaStore.EXTRA_OUTPUT, uriOutput));
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uriOutput = Uri.fromFile(imageFile);
            intent.setDataAndType(uri, "image/*");
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uriOutput);
        }
        // Requests a 1:1 crop; with return-data false the crop app writes to EXTRA_OUTPUT instead
        // of returning the bitmap in the intent.
        intent.putExtra("circleCrop", false);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("return-data", false);
        intent.putExtra("noFaceDetection", true); // no face detection
        startActivityForResult(intent, CROP_PHOTO);
    }

    void HandleTakePhotoActivityResult(Intent data) {
        SendTempPicToUnity(data);
    }

    //将临时图片传输至Unity
    private void SendTempPicToUnity(Intent data) {
        // The intent is not read; the image always comes from imageFile, where the camera or the
        // crop app wrote it.
        Uri uri;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {// Android 7.0及以上
            String authority = getPackageName() + ".fileprovider";
            uri = FileProvider.getUriForFile(this, authority, imageFile);
        } else {
            uri = Uri.fromFile(imageFile);
        }
        // A FileProvider URI may not resolve to a path, so the file's own path is used then.
        String path = CustomPhotoUtil.getRealPathFromUri(this, uri);
        if (path == null) {
            path = imageFile.getPath();
        }
        Bitmap bitmapTemp = CustomPhotoUtil.lessenUriImage(path);
        if (CustomPhotoUtil.CheckOutImageSize(bitmapTemp)) {
            // Failures while rotating or encoding are only logged, and Unity gets neither a photo
            // nor an error message.
            try {
                int degree = CustomPhotoUtil.readPictureDegree(path);
                //把图片旋转为正的方向
                Bitmap newbitmap = bitmapTemp;
                if (degree != 0)
                    newbitmap = CustomPhotoUtil.rotateBitmapByDegree(bitmapTemp, degree);

                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT_NAME, "GetPhoto_SdkBack", CustomPhotoUtil.bitmapToBase64(newbitmap));
            } catch (Exception exception) {
                Log.e("error", exception.toString());
            }
        } else {
            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT_NAME, "GetPhotoError_SdkBack", "该图片分辨率不支持");
        }
    }

    void HandleCropPhotoActivityResult(Intent data) {
        SendTempPicToUnity(data);
    }

    void UpdateAlbum(String filePath) {
        Log.i("AutoLog", "------------filePath" + filePath);
        // Broadcasts a media scan so the gallery indexes the file, then reports to Unity through
        // the same method the photo errors use.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(filePath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);

        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT_NAME, "GetPhotoError_SdkBack", "保存成功");
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public boolean areSizeAndRateSupported(int width, int height, int fps) {
        // Checks each encoder that handles H.264 (AVC); true as soon as one supports this width,
        // height and frame rate, which also ends the outer loop.
        boolean supported = false;
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs && !supported; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (!codecInfo.isEncoder()) {
                continue;
            }
            for (String type : codecInfo.getSupportedTypes()) {
                if (type.equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                    MediaCodecInfo.CodecCapabilities codecCapabilities = codecInfo.getCapabilitiesForType(type);
                    MediaCodecInfo.VideoCapabilities videoCapabilities = codecCapabilities.getVideoCapabilities();
                    if (videoCapabilities == null)
                        continue;
                    boolean res = videoCapabilities.areSizeAndRateSupported(width, height, fps);
                    if (res && !supported) {
                        supported = true;
                    }
                }
            }
        }
        return supported;
    }


    public void showToast(String text) {
        // Toasts and dialogs must be built on the UI thread, so the work is posted there with the
        // current Unity activity as context.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(UnityPlayer.currentActivity, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    //ui--对话框
    public void showDialog(String title, String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                AlertDialog.Builder dialog = new AlertDialog.Builder(UnityPlayer.currentActivity);
                dialog.setTitle(title);
                dialog.setMessage(text);
                // The button has no action and only closes the dialog.
                dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
                dialog.show();
            }
        });
    }

    //系统--复制文本到剪切板
    public void copyTextToClipboard(String text) {
        // Prepares a Looper when the calling thread has none, so the method can be called from a
        // thread other than the UI thread.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }

        // Also stores the manager in the static field that getTextFromClipboard depends on.
        clipboard = (ClipboardManager) instance.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("data", text);
        clipboard.setPrimaryClip(clip);
    }

    //系统--获取剪切板的文本
    public String getTextFromClipboard() {
        // Returns "" when no copy has stored the manager yet, when the clipboard is empty, or when
        // the clip is not plain text; otherwise the first item's text.
        if (clipboard != null && clipboard.hasPrimaryClip() &&
                clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
            return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        }
        return "";
    }


    //Xg初始化
    public void initXG() {
        // Other push channels are enabled before registering; the token from a successful
        // registration goes to GATA and to Unity.
        XGPushConfig.enableOtherPush(getApplicationContext(), true);
        XGPushManager.registerPush(getApplicationContext(), new XGIOperateCallback() {
            @Override
            public void onSuccess(Object data, int flag) {
                // The same token string is passed to GATA as the device token and sent to Unity.
                GATAAgent.registDeviceToken(data.toString());
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT_NAME, "GetXgToken_SdkBack", data.toString());
                if (data != null) {
                    Log.d(LogUtils.TAG, "initXG onSuccess data:" + data.toString() + " flag:" + flag);
                }
            }

            @Override
            public void onFail(Object data, int errCode, String msg) {
                // Only the error code reaches Unity; the message is only logged.
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT_NAME, "GetXgTokenFail_SdkBack", String.valueOf(errCode));
                if (msg != null) {
                    Log.d(LogUtils.TAG, "initXG onSuccess onFail errCode:" + errCode + " msg:" + msg);
                }
            }
        });
    }

    //获取Xg设备Token
    public String GetXGDeviceToken() {
        // Reads the stored token; it may be empty if registration has not succeeded yet.
        return XGPushConfig.getToken(UnityPlayer.currentActivity.getApplicationContext());
    }

    //Unity调度
    //退出游戏
    public static void ExitGame() {
        Log.d(LogUtils.TAG, "-------------ExitGame------------- ");
        // Finishes every activity in the task and then ends the process.
        UnityPlayer.currentActivity.finishAffinity();
        System.exit(0);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public static void Test(String content) {
        // Static, so it posts to the UI thread of the current Unity activity instead of this
        // instance.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(UnityPlayer.currentActivity, content, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void RefreshPhoto(String filePath) {
        File appDir = new File(filePath);
        if (!appDir.exists()) {
            return;
        }
        String fileName = appDir.getName();
        // Title is the file name without its extension, e.g. "/x/shot.png" gives "shot".
        fileName = fileName.substring(0, fileName.lastIndexOf('.'));

        Log.i("AutoLog", "savePhoto FilePath = " + appDir.getPath() + " exists = " + appDir.exists() + "tile = " + fileName);
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        // Inserts a decoded copy of the bitmap into the media store under that title, with the
        // fixed description "AotuScreen".
        MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, fileName, "AotuScreen");
    }
}
