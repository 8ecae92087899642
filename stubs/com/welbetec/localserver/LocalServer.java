// Stand-in for the SDK's passport server, Facebook's OAuth/user endpoints and Twitter's OAuth/status/media
// endpoints, for tests and the start command. Listens on 127.0.0.1 only, on a free port.
package com.welbetec.localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class LocalServer {
    private static final String JSON = "application/json; charset=utf-8";
    private static final String FORM = "application/x-www-form-urlencoded";
    private static final Map<String, List<String>> PASSPORT_FIELDS = Map.of(
            "api/app-init", List.of("gameId"),
            "api/login", List.of("account", "password"),
            "api/quick", List.of("type", "openId"),
            "api/create-order", List.of("loginToken", "productId", "serverId", "roleId"),
            "api/google-payment", List.of("orderNo", "googleOrderId", "responseData"),
            "api/google-welfare-payment", List.of("loginToken", "responseData"));

    private record Part(String name, String contentType, byte[] data) {
    }

    private final Properties settings;
    private final SecureRandom random = new SecureRandom();
    private long lastId = 1000;
    private final Map<String, String[]> accounts = new HashMap<>();       // account -> {user id, password}
    private final Map<String, String> socialUsers = new HashMap<>();      // type:openId -> user id
    private final Map<String, String> loginTokens = new HashMap<>();      // login token -> user id
    private final Map<String, String> orders = new HashMap<>();           // order number -> product id
    private final Map<String, String> facebookCodes = new HashMap<>();    // code -> redirect_uri
    private final Map<String, String> facebookTokens = new HashMap<>();   // access token -> Facebook user id
    private final Map<String, String[]> requestTokens = new HashMap<>();  // request token -> {secret, verifier}
    private final Map<String, String[]> accessTokens = new HashMap<>();   // access token -> {secret, user id}
    private final Map<String, long[]> media = new HashMap<>();            // media id -> {total bytes, received, finalized}
    private HttpServer server;

    public LocalServer(Properties settings) {
        this.settings = settings;
    }

    public synchronized String start() {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            server.createContext("/", this::handle);
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath().substring(1);
            String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            byte[] body = exchange.getRequestBody().readAllBytes();
            // signed: what an OAuth signature covers (query, form body, Authorization header); params adds multipart fields
            Map<String, String> signed = new HashMap<>();
            parseForm(exchange.getRequestURI().getRawQuery(), signed);
            boolean multipart = contentType.startsWith("multipart/form-data");
            if (!multipart) {
                parseForm(new String(body, UTF_8), signed);
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization != null && authorization.startsWith("OAuth ")) {
                Matcher pair = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(authorization);
                while (pair.find()) {
                    signed.put(pair.group(1), URLDecoder.decode(pair.group(2), UTF_8));
                }
            }
            Map<String, String> params = new HashMap<>(signed);
            Map<String, Part> files = new HashMap<>();
            if (multipart) {
                for (Part part : parseMultipart(body, contentType)) {
                    if (part.contentType() == null || part.contentType().startsWith("text/plain")) {
                        params.put(part.name(), new String(part.data(), UTF_8));
                    } else {
                        files.put(part.name(), part);
                    }
                }
            }
            if (PASSPORT_FIELDS.containsKey(path)) {
                JSONObject answer;
                try {
                    answer = passport(path, params);
                } catch (JSONException e) {
                    answer = answer(-1, "bad responseData: " + e.getMessage(), "");
                }
                send(exchange, 200, JSON, answer.toString());
                return;
            }
            switch (path) {
                case "ucenter/index":
                case "pay-web/index":
                    boolean allowed = sign(params).equals(params.get("sign"))
                            && (path.startsWith("pay-web") || loginTokens.containsKey(params.get("loginToken")));
                    send(exchange, allowed ? 200 : 403, "text/html; charset=utf-8", page(path, allowed ? params : Map.of()));
                    return;
                case "dialog/oauth":
                    facebookDialog(exchange, params);
                    return;
                case "me":
                    String facebookUserId = facebookTokens.get(params.get("access_token"));
                    if (facebookUserId == null) {
                        facebookError(exchange, "Invalid OAuth access token.");
                    } else {
                        send(exchange, 200, JSON, new JSONObject().put("id", facebookUserId)
                                .put("name", "Facebook User " + facebookUserId).toString());
                    }
                    return;
                case "oauth/access_token":
                    if (params.containsKey("client_id")) {
                        facebookAccessToken(exchange, params);
                    } else {
                        twitterAccessToken(exchange, signed);
                    }
                    return;
                case "oauth/request_token":
                    if (!oauthValid(exchange, signed, "")) {
                        twitterError(exchange, 401, 32, "Could not authenticate you.");
                        return;
                    }
                    String requestToken = newToken();
                    String requestSecret = newToken();
                    requestTokens.put(requestToken, new String[] {requestSecret, null});
                    send(exchange, 200, FORM, "oauth_token=" + requestToken + "&oauth_token_secret=" + requestSecret
                            + "&oauth_callback_confirmed=true");
                    return;
                case "oauth/authorize":
                    String[] request = requestTokens.get(params.get("oauth_token"));
                    if (request == null) {
                        twitterError(exchange, 401, 89, "Invalid or expired token.");
                        return;
                    }
                    request[1] = newToken();
                    // Redirects to the configured oauthCallback_twitter and ignores any
                    // oauth_callback sent with the request token, while Twitter sends the user
                    // back to the callback given at request_token.
                    redirect(exchange, settings.getProperty("oauthCallback_twitter"),
                            "oauth_token=" + params.get("oauth_token") + "&oauth_verifier=" + request[1]);
                    return;
                case "1.1/statuses/update.json":
                case "upload/1.1/media/upload.json":
                    String[] access = accessTokens.get(signed.get("oauth_token"));
                    if (access == null || !oauthValid(exchange, signed, access[0])) {
                        twitterError(exchange, 401, 32, "Could not authenticate you.");
                    } else if (path.startsWith("upload")) {
                        upload(exchange, params, files.get("media"));
                    } else {
                        updateStatus(exchange, params, access[1]);
                    }
                    return;
                default:
                    send(exchange, 404, "text/plain", "Not found: " + path);
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    private JSONObject passport(String path, Map<String, String> params) throws Exception {
        if (!sign(params).equals(params.get("sign"))) {
            return answer(-1, "bad sign", "");
        }
        for (String field : PASSPORT_FIELDS.get(path)) {
            if (isEmpty(params.get(field))) {
                return answer(-1, "missing " + field, "");
            }
        }
        switch (path) {
            case "api/app-init":
                return answer(0, "ok", new JSONObject().put("gameId", params.get("gameId")));
            case "api/login":
                String[] account = accounts.computeIfAbsent(params.get("account"),
                        name -> new String[] {newId(), params.get("password")});
                return account[1].equals(params.get("password")) ? login(account[0]) : answer(-1, "wrong password", "");
            case "api/quick":
                return login(socialUsers.computeIfAbsent(params.get("type") + ":" + params.get("openId"), key -> newId()));
            case "api/create-order":
                if (!loginTokens.containsKey(params.get("loginToken"))) {
                    return answer(-1, "not logged in", "");
                }
                String orderNo = "GO" + newId();
                orders.put(orderNo, params.get("productId"));
                return answer(0, "ok", orderNo);
            case "api/google-payment":
                String productId = orders.get(params.get("orderNo"));
                if (productId == null) {
                    return answer(-1, "unknown order", "");
                }
                return productId.equals(new JSONObject(params.get("responseData")).optString("productId"))
                        ? answer(0, "ok", "") : answer(-1, "purchase does not match the order", "");
            default: // api/google-welfare-payment
                new JSONObject(params.get("responseData"));
                return loginTokens.containsKey(params.get("loginToken")) ? answer(0, "ok", "") : answer(-1, "not logged in", "");
        }
    }

    private JSONObject login(String userId) throws JSONException {
        String loginToken = newToken();
        loginTokens.put(loginToken, userId);
        return answer(0, "ok", new JSONObject().put("user_id", userId).put("sign", loginToken));
    }

    private static JSONObject answer(int code, String msg, Object data) throws JSONException {
        return new JSONObject().put("code", code).put("msg", msg).put("data", data);
    }

    /** md5 of the sorted non-empty "key=value&" pairs except sign, then "key=" + param1, as GaeaGameNetUtils.signParam. */
    private String sign(Map<String, String> params) throws Exception {
        StringBuilder content = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            if (!"sign".equals(entry.getKey()) && !isEmpty(entry.getValue())) {
                content.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
            }
        }
        content.append("key=").append(settings.getProperty("param1"));
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(content.toString().getBytes(UTF_8)));
    }

    private static String page(String path, Map<String, String> params) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><body><h1>" + escape(path) + "</h1><dl>");
        new TreeMap<>(params).forEach((name, value) -> html.append("<dt>").append(escape(name)).append("</dt><dd>")
                .append(escape(value)).append("</dd>"));
        return html.append("</dl></body></html>").toString();
    }

    private void facebookDialog(HttpExchange exchange, Map<String, String> params) throws Exception {
        if (!settings.getProperty("AppId_fb").equals(params.get("client_id")) || isEmpty(params.get("redirect_uri"))) {
            facebookError(exchange, "Invalid app ID or redirect_uri.");
            return;
        }
        // Hands out a code at once, with no login or consent page and no check of redirect_uri
        // against the app's registered addresses, both of which the Facebook dialog performs.
        String code = newToken();
        facebookCodes.put(code, params.get("redirect_uri"));
        redirect(exchange, params.get("redirect_uri"), "code=" + code);
    }

    private void facebookAccessToken(HttpExchange exchange, Map<String, String> params) throws Exception {
        if (!settings.getProperty("AppId_fb").equals(params.get("client_id"))
                || !settings.getProperty("APPSecret_fb").equals(params.get("client_secret"))) {
            facebookError(exchange, "Error validating client secret.");
            return;
        }
        String redirectUri = facebookCodes.remove(params.get("code"));
        if (redirectUri == null || !redirectUri.equals(params.get("redirect_uri"))) {
            facebookError(exchange, "Invalid verification code format or code already used.");
            return;
        }
        String accessToken = newToken();
        // Every code exchange makes a new Facebook user id, so one person signing in twice gets
        // two ids, while Facebook keeps one id per user for an app.
        facebookTokens.put(accessToken, newId());
        // The answer carries no expires_in, which Facebook's token endpoint includes.
        send(exchange, 200, JSON, new JSONObject().put("access_token", accessToken).put("token_type", "bearer").toString());
    }

    private void twitterAccessToken(HttpExchange exchange, Map<String, String> signed) throws Exception {
        String[] request = requestTokens.get(signed.get("oauth_token"));
        if (request == null || request[1] == null || !request[1].equals(signed.get("oauth_verifier"))
                || !oauthValid(exchange, signed, request[0])) {
            twitterError(exchange, 401, 89, "Invalid or expired token.");
            return;
        }
        requestTokens.remove(signed.get("oauth_token"));
        // A new user id per exchange: the same Twitter account signing in again gets another
        // user_id and screen_name, while Twitter returns the account's fixed ones.
        String userId = newId();
        String accessToken = userId + "-" + newToken();
        String accessSecret = newToken();
        accessTokens.put(accessToken, new String[] {accessSecret, userId});
        send(exchange, 200, FORM, "oauth_token=" + accessToken + "&oauth_token_secret=" + accessSecret
                + "&user_id=" + userId + "&screen_name=user" + userId);
    }

    /** OAuth 1.0a HMAC-SHA1 check over METHOD, "http://" + Host + path and the sorted encoded parameters. */
    private boolean oauthValid(HttpExchange exchange, Map<String, String> signed, String tokenSecret) throws Exception {
        // Only the consumer key, method and signature are checked; oauth_timestamp and oauth_nonce
        // are signed but never checked for age or reuse, which Twitter does.
        if (!settings.getProperty("oauthConsumerKey_twitter").equals(signed.get("oauth_consumer_key"))
                || !"HMAC-SHA1".equals(signed.get("oauth_signature_method")) || signed.get("oauth_signature") == null) {
            return false;
        }
        Map<String, String> sorted = new TreeMap<>();
        signed.forEach((name, value) -> {
            if (!"oauth_signature".equals(name)) {
                sorted.put(encode(name), encode(value));
            }
        });
        StringJoiner pairs = new StringJoiner("&");
        sorted.forEach((name, value) -> pairs.add(name + "=" + value));
        String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getRawPath();
        String base = exchange.getRequestMethod() + "&" + encode(url) + "&" + encode(pairs.toString());
        Mac mac = Mac.getInstance("HmacSHA1");
        String key = encode(settings.getProperty("oauthConsumerSecret_twitter")) + "&" + encode(tokenSecret);
        mac.init(new SecretKeySpec(key.getBytes(UTF_8), "HmacSHA1"));
        byte[] expected = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(UTF_8))).getBytes(UTF_8);
        return MessageDigest.isEqual(expected, signed.get("oauth_signature").getBytes(UTF_8));
    }

    private void upload(HttpExchange exchange, Map<String, String> params, Part file) throws Exception {
        String command = params.get("command");
        if (command == null) {
            if (file == null) {
                twitterError(exchange, 400, 38, "media parameter is missing.");
                return;
            }
            String mediaId = newId();
            media.put(mediaId, new long[] {file.data().length, file.data().length, 1});
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(file.data()));
            JSONObject imageInfo = new JSONObject().put("image_type", String.valueOf(file.contentType()))
                    .put("w", image == null ? 0 : image.getWidth()).put("h", image == null ? 0 : image.getHeight());
            send(exchange, 200, JSON, mediaAnswer(mediaId).put("image", imageInfo).toString());
            return;
        }
        if ("INIT".equals(command)) {
            String mediaId = newId();
            // INIT reads only total_bytes; Twitter also requires media_type and refuses the call
            // without it.
            media.put(mediaId, new long[] {Long.parseLong(params.get("total_bytes")), 0, 0});
            send(exchange, 200, JSON, mediaAnswer(mediaId).toString());
            return;
        }
        long[] state = media.get(params.get("media_id"));
        if (state == null) {
            twitterError(exchange, 400, 324, "Invalid media id " + params.get("media_id"));
        } else if ("APPEND".equals(command) && file != null && state[2] == 0 && state[1] + file.data().length <= state[0]) {
            state[1] += file.data().length;
            send(exchange, 204, null, "");
        } else if ("FINALIZE".equals(command) && state[1] == state[0]) {
            state[2] = 1;
            // twitter4j reads processing_info.state after FINALIZE; the bytes need no processing here
            send(exchange, 200, JSON, mediaAnswer(params.get("media_id")).put("processing_info",
                    new JSONObject().put("state", "succeeded").put("progress_percent", 100)).toString());
        } else {
            twitterError(exchange, 400, 324, command + " refused for media id " + params.get("media_id"));
        }
    }

    private JSONObject mediaAnswer(String mediaId) throws JSONException {
        return new JSONObject().put("media_id", Long.parseLong(mediaId)).put("media_id_string", mediaId)
                .put("size", media.get(mediaId)[1]).put("expires_after_secs", 86400);
    }

    private void updateStatus(HttpExchange exchange, Map<String, String> params, String userId) throws Exception {
        String mediaIds = params.get("media_ids");
        if (isEmpty(params.get("status")) && isEmpty(mediaIds)) {
            twitterError(exchange, 400, 170, "Missing required parameter: status.");
            return;
        }
        if (!isEmpty(mediaIds)) {
            // Any number of media ids is accepted; Twitter takes at most four images per tweet.
            for (String mediaId : mediaIds.split(",")) {
                long[] state = media.get(mediaId);
                if (state == null || state[2] == 0) {
                    twitterError(exchange, 400, 324, "Invalid media id " + mediaId);
                    return;
                }
            }
        }
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String now = format.format(new Date());
        String statusId = newId();
        JSONObject user = new JSONObject().put("id", Long.parseLong(userId)).put("id_str", userId)
                .put("name", "Twitter User " + userId).put("screen_name", "user" + userId).put("created_at", now);
        // Text is kept whole and entities are always empty, while Twitter parses hashtags, links
        // and mentions from the text, enforces a length limit and refuses a duplicate status.
        JSONObject status = new JSONObject().put("id", Long.parseLong(statusId)).put("id_str", statusId)
                .put("text", String.valueOf(params.getOrDefault("status", ""))).put("created_at", now).put("user", user)
                .put("entities", new JSONObject().put("hashtags", new JSONArray()).put("urls", new JSONArray())
                        .put("user_mentions", new JSONArray()));
        send(exchange, 200, JSON, status.toString());
    }

    private static void facebookError(HttpExchange exchange, String message) throws Exception {
        send(exchange, 400, JSON, new JSONObject().put("error", new JSONObject().put("message", message)
                .put("type", "OAuthException").put("code", 100)).toString());
    }

    private static void twitterError(HttpExchange exchange, int status, int code, String message) throws Exception {
        send(exchange, status, JSON, new JSONObject().put("errors", new JSONArray().put(new JSONObject()
                .put("code", code).put("message", message))).toString());
    }

    private static void redirect(HttpExchange exchange, String target, String query) throws IOException {
        exchange.getResponseHeaders().set("Location", target + (target.contains("?") ? "&" : "?") + query);
        send(exchange, 302, null, "");
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int equals = pair.indexOf('=');
            if (!pair.isEmpty()) {
                into.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), UTF_8),
                        equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), UTF_8));
            }
        }
    }

    private static List<Part> parseMultipart(byte[] body, String contentType) {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
        List<Part> parts = new ArrayList<>();
        if (!boundary.find()) {
            return parts;
        }
        // ISO-8859-1 maps every byte to one char, so file bytes survive the split unchanged
        for (String section : new String(body, ISO_8859_1).split(Pattern.quote("--" + boundary.group(1)))) {
            int headersEnd = section.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(headersEnd < 0 ? "" : section.substring(0, headersEnd));
            if (name.find() && section.endsWith("\r\n")) {
                Matcher type = Pattern.compile("(?i)content-type:\\s*([^\\r\\n]+)").matcher(section.substring(0, headersEnd));
                parts.add(new Part(name.group(1), type.find() ? type.group(1).trim() : null,
                        section.substring(headersEnd + 4, section.length() - 2).getBytes(ISO_8859_1)));
            }
        }
        return parts;
    }

    /** RFC 3986 percent-encoding, as OAuth 1.0a asks. */
    private static String encode(String value) {
        return URLEncoder.encode(value, UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    private String newId() {
        return String.valueOf(++lastId);
    }

    private String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }
}
