/*
 * Sends game HTTP requests on short-lived background threads, reports their results to listeners,
 * and builds signed query parameters. Each asyncRequest starts a new thread that calls
 * GaeaHttpUtil.openUrl and reports to its listener from that thread. The two abstract listener
 * classes here repost those callbacks to the main looper. The Map overload retries failed calls
 * through a static list of proxy hosts, which is shared state across all requests: it fills the
 * list, uses one host per failure and clears it on success. signParam merges cached common client
 * parameters with the caller's, sorts them by key and adds an MD5 sign over them and the
 * configured key; getGetUrl and getUcUrlParams turn that result into query URLs.
 */
package com.welbetec.gaeagame.base.android.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.welbetec.gaeagame.base.android.GaeaConfig;
import com.welbetec.gaeagame.base.android.GaeaGame;
import com.welbetec.gaeagame.base.android.GaeaGameUtil;
import com.welbetec.gaeagame.base.android.GameUtils;
import com.welbetec.gaeagame.base.android.constant.GaeaGameHttpConstant;
import com.welbetec.gaeagame.base.android.constant.GameURL;
import com.welbetec.gaeagame.base.android.model.GaeaUser;
import com.welbetec.gaeagame.lib.http.GaeaHttpUtil;
import com.welbetec.gaeagame.lib.http.GaeaResponse;
import com.welbetec.gaeagame.lib.http.HttpException;
import com.welbetec.gaeagame.lib.http.IHttpResultListener;
import com.welbetec.gaeagame.lib.http.IResultListener;
import com.welbetec.gaeagame.lib.log.GaeaLog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;

public class GaeaGameNetUtils {
    private static final String TAG = "NetUtils";
    /**
     * Proxy hosts still to try for the current passport request. It is static and shared by every
     * request thread. It is filled from GameURL.PASSPORT_HOST_PROXY_LIST, drained from the front
     * on each failure and emptied on success.
     */
    static final List<String> passportHostProxyList = new ArrayList<String>();

    /**
     * 第三方接口的回调: 把应答正文交给主线程
     */
    public abstract static class RequestListener implements IHttpResultListener {
        public abstract void onRequest(String json);

        public abstract void onError(int code, String msg);

        @Override
        public void onComplete(final String result) {
            // The Handler is bound to the main looper, so onRequest runs on the UI thread
            // whichever thread calls onComplete; onComplete itself returns at once.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onRequest(result);
                }
            });
        }

        @Override
        public void onError(final Exception e) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Any exception is reduced to code -1 and its message, and that message may be
                    // null.
                    onError(-1, e.getMessage());
                }
            });
        }
    }

    /**
     * Passport 接口的回调: 在主线程收到 (code, msg, data), code 为 -1 表示服务器拒绝
     */
    public abstract static class GaeaGameRequestListener implements IResultListener {
        public abstract void onReturn(int resultCode, String response, String errorMsg);

        public abstract void onError(int errorCode, String errorMsg);

        @Override
        public void onComplete(final GaeaResponse response) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Arguments are passed by position: getMsg() fills the parameter named
                    // response and getData() fills the one named errorMsg.
                    onReturn(response.getCode(), response.getMsg(), response.getData());
                }
            });
        }

        @Override
        public void onException(final Exception e) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Here -1 comes from a thrown exception, not from a server reply, and
                    // getMessage() may be null.
                    onError(-1, e.getMessage());
                }
            });
        }
    }
    /**
     * Runs one request on a new thread and reports either the raw body or the exception to
     * requestListener from that thread. requestUrl and parameters must not be null, and parameters
     * is changed in place.
     */
    public static void asyncRequest(final String requestUrl, final Bundle parameters, final String httpMethod,
            final IHttpResultListener requestListener) {
        // Only the three Twitter OAuth URLs get no gameVersionCode entry. Every other URL gets
        // one, even an empty URL that is then never sent.
        if (!requestUrl.equals(GaeaGameHttpConstant.twitterRequestForTokenUrl)
                && !requestUrl.equals(GaeaGameHttpConstant.twitterAuthorizeUrl)
                && !requestUrl.equals(GaeaGameHttpConstant.twitterAccessTokenUrl)) {
            parameters.putString("gameVersionCode", GaeaConfig.getClientVersion());
        }

        // An empty URL is only logged: no thread is started and the listener is never called.
        if (requestUrl.equals("")) {
            GaeaLog.d(TAG, "Async request url is empty.");
        } else {

            Thread requestThread = new Thread() {
                @Override
                public void run() {
                    // prepare() gives this thread a Looper; without it, myLooper() at the end
                    // would return null.
                    Looper.prepare();
                    try {
                        String requestSignature = "";
                        // The signature argument is always empty here, and the version string
                        // matches the sdkVersion added by getCommonParametersInstance.
                        String result = GaeaHttpUtil.openUrl(requestUrl, httpMethod, parameters, requestSignature,
                                "v2.5.8");

                        // This runs on the worker thread; a RequestListener moves the result to
                        // the main thread itself.
                        requestListener.onComplete(result);
                    } catch (MalformedURLException e) {
                        GaeaLog.d(TAG, "MalformedURLException:" + e.getMessage());
                        requestListener.onError(e);
                    } catch (IOException e) {
                        GaeaLog.d(TAG, "IOException:" + e.getMessage());
                        requestListener.onError(e);
                    } catch (HttpException e) {
                        GaeaLog.d(TAG, "HttpException:" + e.getMessage());
                        requestListener.onError(e);
                    } catch (Exception e) {
                        GaeaLog.d(TAG, "Exception:" + e.getMessage());
                        requestListener.onError(e);
                    }
                    // The listener answers on the main thread; loop() runs what is left here and returns.
                    Looper.myLooper().quitSafely();
                    Looper.loop();
                }
            };

            requestThread.start();
        }
    }

    /**
     * Overload for passport-style calls. The listener gets a GaeaResponse built from the body. A
     * failure is retried through the remaining proxy hosts before the listener is told of it.
     */
    public static void asyncRequest(final String requestUrl, final Map<String, String> parameters, final String httpMethod,
            final IResultListener requestListener) {
        if (requestUrl.equals("")) {
            GaeaLog.d(TAG, "Async request url is empty.");
        } else {
            // Only a request to the passport host starts on the full list; a retry on a proxy host
            // takes the next one left, and after the last the failure goes to the listener.
            if (passportHostProxyList.size() <= 0 && requestUrl.startsWith(GameURL.PASSPORT_HOST)) {
                passportHostProxyList.addAll(GameURL.PASSPORT_HOST_PROXY_LIST);
            }
            Thread requestThread = new Thread() {
                @Override
                public void run() {
                    // As in the Bundle overload, prepare() is what lets myLooper() at the end
                    // return this thread's Looper.
                    Looper.prepare();
                    // On failure, retry against the next proxy host with the same path
                    try {
                        String requestSignature = "";
                        String result = GaeaHttpUtil.openUrl(requestUrl, httpMethod, parameters, requestSignature,
                                "v2.5.8");

                        GaeaLog.d(TAG, "response: " + result);
                        // If onComplete throws, the exception falls into the catches below. A
                        // failing listener can therefore trigger a proxy retry itself, and the
                        // clear() below is skipped.
                        requestListener.onComplete(new GaeaResponse(result));

                        // Clearing only after a success means the next passport request starts
                        // again from the full proxy list.
                        passportHostProxyList.clear();
                    } catch (FileNotFoundException e) {
                        // FileNotFoundException and the other IOException subclasses caught below
                        // must come before the IOException catch or the code does not compile.
                        // Each catch runs the same retry-or-report steps.
                        e.getStackTrace();
                        GaeaLog.e(TAG, "Exception: " + e.getMessage());
                        // An empty list ends the retries and the exception goes to the listener.
                        // The list is shared, so even a request that did not start on the passport
                        // host takes its retry host from it if hosts are left.
                        if (passportHostProxyList.size() <= 0) {
                            requestListener.onException(e);
                        } else {
                            // Hosts are taken from the front and removed before the retry starts,
                            // so each failure uses up exactly one.
                            String proxyPassportHost = passportHostProxyList.get(0);
                            passportHostProxyList.remove(0);
                            int protocolIndex = requestUrl.indexOf("://");
                            // If the URL has no scheme separator or no slash after the host, no
                            // retry is started and the listener is not called for this failure.
                            if (protocolIndex >= 0) {
                                int firstSlashAfterHost = requestUrl.indexOf("/", protocolIndex + 3);
                                if (firstSlashAfterHost >= 0) {
                                    String proxyRequestUrl = proxyPassportHost + requestUrl.substring(firstSlashAfterHost + 1);
                                    // The retry runs on a new thread of its own, and this thread
                                    // then drains its looper and exits. The retry URL fills the
                                    // list again only if it starts with PASSPORT_HOST while the
                                    // list is empty.
                                    asyncRequest(proxyRequestUrl, parameters, httpMethod, requestListener);
                                }
                            }
                        }
                    } catch (MalformedURLException e) {
                        e.getStackTrace();
                        GaeaLog.e(TAG, "Exception: " + e.getMessage());
                        if (passportHostProxyList.size() <= 0) {
                            requestListener.onException(e);
                        } else {
                            String proxyPassportHost = passportHostProxyList.get(0);
                            passportHostProxyList.remove(0);
                            int protocolIndex = requestUrl.indexOf("://");
                            if (protocolIndex >= 0) {
                                int firstSlashAfterHost = requestUrl.indexOf("/", protocolIndex + 3);
                                if (firstSlashAfterHost >= 0) {
                                    String proxyRequestUrl = proxyPassportHost + requestUrl.substring(firstSlashAfterHost + 1);
                                    asyncRequest(proxyRequestUrl, parameters, httpMethod, requestListener);
                                }
                            }
                        }
                    } catch (UnknownHostException e) {
                        e.getStackTrace();
                        GaeaLog.e(TAG, "Exception: " + e.getMessage());
                        if (passportHostProxyList.size() <= 0) {
                            requestListener.onException(e);
                        } else {
                            String proxyPassportHost = passportHostProxyList.get(0);
                            passportHostProxyList.remove(0);
                            int protocolIndex = requestUrl.indexOf("://");
                            if (protocolIndex >= 0) {
                                int firstSlashAfterHost = requestUrl.indexOf("/", protocolIndex + 3);
                                if (firstSlashAfterHost >= 0) {
                                    String proxyRequestUrl = proxyPassportHost + requestUrl.substring(firstSlashAfterHost + 1);
                                    asyncRequest(proxyRequestUrl, parameters, httpMethod, requestListener);
                                }
                            }
                        }
                    } catch (ConnectTimeoutException e) {
                        e.getStackTrace();
                        GaeaLog.e(TAG, "Exception: " + e.getMessage());
                        if (passportHostProxyList.size() <= 0) {
                            requestListener.onException(e);
                        } else {
                            String proxyPassportHost = passportHostProxyList.get(0);
                            passportHostProxyList.remove(0);
                            int protocolIndex = requestUrl.indexOf("://");
                            if (protocolIndex >= 0) {
                                int firstSlashAfterHost = requestUrl.indexOf("/", protocolIndex + 3);
                                if (firstSlashAfterHost >= 0) {
                                    String proxyRequestUrl = proxyPassportHost + requestUrl.substring(firstSlashAfterHost + 1);
                                    asyncRequest(proxyRequestUrl, parameters, httpMethod, requestListener);
                                }
                            }
                        }
                    } catch (SSLException e) {
                        e.getStackTrace();
                        GaeaLog.e(TAG, "Exception: " + e.getMessage());
                        if (passportHostProxyList.size() <= 0) {
                            requestListener.onException(e);
                        } else {
                            String proxyPassportHost = passportHostProxyList.get(0);
                            passportHostProxyList.remove(0);
                            int protocolIndex = requestUrl.indexOf("://");
                            if (protocolIndex >= 0) {
                                int firstSlashAfterHost = requestUrl.indexOf("/", protocolIndex + 3);
                                if (firstSlashAfterHost >= 0) {
                                    String proxyRequestUrl = proxyPassportHost + requestUrl.substring(firstSlashAfterHost + 1);
                                    asyncRequest(proxyRequestUrl, parameters, httpMethod, requestListener);
                                }
                            }
                        }
                    } catch (IOException e) {
                        e.getStackTrace();
                        GaeaLog.e(TAG, "Exception: " + e.getMessage());
                        if (passportHostProxyList.size() <= 0) {
                            requestListener.onException(e);
                        } else {
                            String proxyPassportHost = passportHostProxyList.get(0);
                            passportHostProxyList.remove(0);
                            int protocolIndex = requestUrl.indexOf("://");
                            if (protocolIndex >= 0) {
                                int firstSlashAfterHost = requestUrl.indexOf("/", protocolIndex + 3);
                                if (firstSlashAfterHost >= 0) {
                                    String proxyRequestUrl = proxyPassportHost + requestUrl.substring(firstSlashAfterHost + 1);
                                    asyncRequest(proxyRequestUrl, parameters, httpMethod, requestListener);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.getStackTrace();
                        GaeaLog.e(TAG, "Exception: " + e.getMessage());
                        if (passportHostProxyList.size() <= 0) {
                            requestListener.onException(e);
                        } else {
                            String proxyPassportHost = passportHostProxyList.get(0);
                            passportHostProxyList.remove(0);
                            int protocolIndex = requestUrl.indexOf("://");
                            if (protocolIndex >= 0) {
                                int firstSlashAfterHost = requestUrl.indexOf("/", protocolIndex + 3);
                                if (firstSlashAfterHost >= 0) {
                                    String proxyRequestUrl = proxyPassportHost + requestUrl.substring(firstSlashAfterHost + 1);
                                    asyncRequest(proxyRequestUrl, parameters, httpMethod, requestListener);
                                }
                            }
                        }
                    } catch (HttpException e) {
                        e.getStackTrace();
                        GaeaLog.e(TAG, "Exception: " + e.getMessage());
                        if (passportHostProxyList.size() <= 0) {
                            requestListener.onException(e);
                        } else {
                            String proxyPassportHost = passportHostProxyList.get(0);
                            passportHostProxyList.remove(0);
                            int protocolIndex = requestUrl.indexOf("://");
                            if (protocolIndex >= 0) {
                                int firstSlashAfterHost = requestUrl.indexOf("/", protocolIndex + 3);
                                if (firstSlashAfterHost >= 0) {
                                    String proxyRequestUrl = proxyPassportHost + requestUrl.substring(firstSlashAfterHost + 1);
                                    asyncRequest(proxyRequestUrl, parameters, httpMethod, requestListener);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // This last catch also takes runtime exceptions, including one thrown by
                        // the listener, so every failure follows the same proxy retry path.
                        e.getStackTrace();
                        GaeaLog.e(TAG, "Exception: " + e.getMessage());
                        if (passportHostProxyList.size() <= 0) {
                            requestListener.onException(e);
                        } else {
                            String proxyPassportHost = passportHostProxyList.get(0);
                            passportHostProxyList.remove(0);
                            int protocolIndex = requestUrl.indexOf("://");
                            if (protocolIndex >= 0) {
                                int firstSlashAfterHost = requestUrl.indexOf("/", protocolIndex + 3);
                                if (firstSlashAfterHost >= 0) {
                                    String proxyRequestUrl = proxyPassportHost + requestUrl.substring(firstSlashAfterHost + 1);
                                    asyncRequest(proxyRequestUrl, parameters, httpMethod, requestListener);
                                }
                            }
                        }
                    }
                    // The listener answers on the main thread; loop() runs what is left here and returns.
                    Looper.myLooper().quitSafely();
                    Looper.loop();
                }
            };

            requestThread.start();
        }
    }

    /**
     * Common parameters cached at first use. Later changes to the channel, language or client
     * version are not picked up unless this public field is set back to null, which any class can
     * do.
     */
    public static Map<String, String> commonParametersInstance;
    private static Map<String, String> getCommonParametersInstance(){
        if(commonParametersInstance == null){
            // The map is built only once, so every later signParam call shares these same five
            // entries.
            commonParametersInstance = new TreeMap<String, String>();
            commonParametersInstance.put("channel", GaeaConfig.channel);
            commonParametersInstance.put("language", GaeaConfig.getLanguage());
            commonParametersInstance.put("clientOs", "Android");
            // This is the same version string that both asyncRequest overloads pass to openUrl.
            commonParametersInstance.put("sdkVersion", "v2.5.8");
            commonParametersInstance.put("clientVersion", GaeaGameUtil.getVersionName(GaeaGame.CONTEXT));
        }
        return commonParametersInstance;
    }

    /**
     * Returns url, then '?', then the encoded signed parameters. The caller's map is not changed,
     * because signParam copies the entries into a new map.
     */
    public static String getGetUrl(String url, Map<String, String> parameters) {
        parameters = signParam(parameters);
        return url + "?" + GaeaHttpUtil.encodeUrl(parameters);
    }

    /**
     * The current user's loginToken goes into the caller's own map, or into a new map when none is
     * given, before signing. A null or empty token is left out of the sign text but still stays in
     * the map.
     */
    public static String getUcUrlParams(String url, Map<String, String> parameters) {
        if(parameters == null){
            parameters = new TreeMap<String, String>();
        }
        parameters.put("loginToken", GaeaUser.getInstance().loginToken);
        parameters = signParam(parameters);
        return url + "?" + GaeaHttpUtil.encodeUrl(parameters);
    }

    /**
     * Returns a new sorted map of the common parameters overlaid by the caller's, with sign set to
     * the lowercase MD5 of the key=value& pairs in key order followed by key=signKey.
     */
    public static Map<String, String> signParam(Map<String, String> parameters) {
        Map<String, String> newParameters = new TreeMap<String, String>();
        StringBuilder signContent = new StringBuilder();

        // Common parameters go in first so that a caller value with the same key replaces them.
        newParameters.putAll(getCommonParametersInstance());
        if(parameters != null){
            newParameters.putAll(parameters);
        }

        Set<String> keys = newParameters.keySet();
        // Keys come out in ascending order because of the TreeMap, which fixes the order of the
        // signed text. Entries with null or empty values, and any incoming sign, are left out of
        // that text but are still sent.
        for (String key : keys) {
            try {
                if (!("sign".equals(key))) {
                    String value = newParameters.get(key);
                    if (!TextUtils.isEmpty(value)) {
                        value.trim();
                        signContent.append(key + "=" + value + "&");
                    }
                }
            } catch (Exception e) {
                // A failure on one key only skips that key; signing goes on with the rest.
                e.printStackTrace();
            }
        }
        GaeaLog.i(TAG, "signParam " + newParameters.keySet());
        // Worked example: with the common parameters plus uid=5, the text is
        // channel=..&clientOs=Android&clientVersion=..&language=..&sdkVersion=v2.5.8&uid=5&key=
        // followed by signKey. Any sign the caller supplied is replaced here.
        newParameters.put("sign", GameUtils.md5_32(signContent + "key=" + GaeaConfig.signKey).toLowerCase());
        return newParameters;
    }
}
