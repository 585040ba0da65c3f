/*
 * Process-wide singleton that drives WeChat sign-in and app opening through the WeChat OpenSDK.
 * Requests are posted to the main thread as task objects, and the static run methods at the end
 * are the entry points that reach the private steps from outside the class. A sign-in records its
 * callback and a state token; onWeChatResp accepts only a response whose state matches, clears
 * both, and maps the result code to a callback. A successful code with no callback waiting is
 * posted to a backend on one background thread. A good reply is applied on the main thread by
 * storing session cookies and notifying the page through the current bridge's WebView.
 */
package cn.sylevik.lexnexus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import cn.sylevik.lexnexus.support.CookieStoreTask;
import cn.sylevik.lexnexus.support.ReceiverCompat;
import cn.sylevik.lexnexus.support.SendAuthTask;
import cn.sylevik.lexnexus.support.WeChatTask;

import com.getcapacitor.Bridge;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class WeChatManager {
    /**
     * The same id is used to create the API, to register the app, and to re-register on each
     * refresh broadcast.
     */
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";
    /** The sign-in backend's origin; the lexnexus.backend system property points it elsewhere. */
    private static final String BACKEND_ORIGIN = "https://app.example";
    /**
     * Created lazily under double-checked locking; volatile so no thread sees a half-built
     * instance.
     */
    private static volatile WeChatManager instance;
    /**
     * Application context, so the singleton does not keep the activity or plugin context passed to
     * getInstance.
     */
    private final Context appContext;
    private static final SecureRandom STATE_RANDOM = new SecureRandom();
    /**
     * Set together with pendingAuthState and cleared together, either when sending fails or when a
     * matching response arrives; only one sign-in is tracked, so a new request replaces an older
     * one.
     */
    private volatile AuthCallback activeAuthCallback;
    private volatile String pendingAuthState;
    /**
     * Latest bridge set by the activity or plugin; read when pushing a backend sign-in into the
     * page.
     */
    private volatile Bridge currentBridge;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so backend code exchanges run one at a time in submission order.
     */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    /**
     * Guarded by the synchronized registerApp, so the refresh receiver is added at most once.
     */
    private boolean receiverRegistered = false;
    private final IWXAPI wxApi;

    /**
     * Outcomes of a sign-in: onNotInstalled before any request, onError for a send failure or
     * error codes, onCancelled for a user cancel, and onSuccess with the auth code.
     */
    public interface AuthCallback {
        void onSuccess(String code);
        void onError(int errCode, String errMsg);
        void onCancelled();
        void onNotInstalled();
    }

    public interface RunnableResult {
        void onResult(boolean opened);
    }

    private WeChatManager(Context context) {
        this.appContext = context.getApplicationContext();
        this.wxApi = WXAPIFactory.createWXAPI(this.appContext, APP_ID, true);
    }

    /**
     * The context from the first call fixes the instance; contexts passed later are ignored.
     */
    public static WeChatManager getInstance(Context context) {
        if (instance == null) {
            synchronized (WeChatManager.class) {
                if (instance == null) {
                    instance = new WeChatManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Called by the activity, the plugin and every sign-in; api.registerApp runs each time, while
     * the receiver is added only once.
     */
    public synchronized void registerApp() {
        IWXAPI api = this.wxApi;
        if (api == null) return;
        api.registerApp(APP_ID);
        if (!this.receiverRegistered) {
            // Re-registers the app whenever WeChat asks for a refresh.
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (wxApi != null) wxApi.registerApp(APP_ID);
                }
            };
            IntentFilter filter = new IntentFilter(ConstantsAPI.ACTION_REFRESH_WXAPP);
            // If registration throws, the exception is swallowed and receiverRegistered stays
            // false, so the next call tries again.
            try {
                // From API 33 registration goes through ReceiverCompat; older releases use the
                // plain two-argument call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    ReceiverCompat.registerReceiver(this.appContext, receiver, filter);
                } else {
                    this.appContext.registerReceiver(receiver, filter);
                }
                this.receiverRegistered = true;
            } catch (Exception ignored) {}
        }
    }

    public boolean isInstalled() {
        return this.wxApi != null && this.wxApi.isWXAppInstalled();
    }

    /**
     * Returns at once after posting SendAuthTask to the main thread; the callback is not called
     * before this method returns.
     */
    public void sendAuthReq(String scope, String state, AuthCallback callback) {
        mainHandler.post(new SendAuthTask(this, callback, scope, state, 2));
    }

    /**
     * The callback and state must be stored before sendReq, since onWeChatResp drops any response
     * whose state is not the pending one.
     */
    private void sendAuthRequest(AuthCallback callback, String scope, String state) {
        if (!isInstalled()) {
            if (callback != null) callback.onNotInstalled();
            return;
        }
        registerApp();
        this.activeAuthCallback = callback;
        SendAuth.Req req = new SendAuth.Req();
        // A null or blank scope falls back to snsapi_userinfo, and a null or blank state such as "
        // " becomes lexnexus_android_ followed by 32 hex digits.
        req.scope = (scope != null && !scope.trim().isEmpty()) ? scope : "snsapi_userinfo";
        req.state = (state != null && !state.trim().isEmpty()) ? state : newAuthState();
        this.pendingAuthState = req.state;
        boolean sent = this.wxApi.sendReq(req);
        // A false result means WeChat could not be launched; both fields are cleared so a stray
        // later response is ignored, and the caller gets ERR_COMM.
        if (!sent) {
            this.activeAuthCallback = null;
            this.pendingAuthState = null;
            if (callback != null) callback.onError(BaseResp.ErrCode.ERR_COMM, "唤起微信客户端失败，请检查系统应用跳转权限或使用邮箱登录。");
        }
    }

    /**
     * Only SendAuth responses whose state equals the pending state are handled; anything else,
     * including a repeat of a response already handled, returns without touching the callback.
     */
    public void onWeChatResp(BaseResp baseResp) {
        if (baseResp == null || baseResp.getType() != ConstantsAPI.COMMAND_SENDAUTH || !(baseResp instanceof SendAuth.Resp)) return;
        SendAuth.Resp resp = (SendAuth.Resp) baseResp;
        String expectedState = this.pendingAuthState;
        if (expectedState == null || !expectedState.equals(resp.state)) return;
        // Clearing the state and callback before dispatch means each request is resolved at most
        // once.
        this.pendingAuthState = null;
        AuthCallback callback = this.activeAuthCallback;
        this.activeAuthCallback = null;
        // ERR_BAN and ERR_AUTH_DENIED become onError with fixed messages, and ERR_USER_CANCEL
        // becomes onCancelled.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_BAN:
                if (callback != null) callback.onError(resp.errCode, "微信开放平台 Android 平台签名配置正在审核生效中，请暂用上方邮箱验证码快捷登录。");
                return;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                if (callback != null) callback.onError(resp.errCode, "用户拒绝了微信授权");
                return;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                if (callback != null) callback.onCancelled();
                return;
            case BaseResp.ErrCode.ERR_OK:
                String code = resp.code;
                if (code == null || code.trim().isEmpty()) {
                    if (callback != null) callback.onError(BaseResp.ErrCode.ERR_COMM, "微信返回的授权凭证为空");
                    return;
                } else if (callback != null) {
                    callback.onSuccess(code);
                    return;
                } else {
                    // No callback was registered for this request, so the code is sent to the
                    // backend directly.
                    exchangeCodeFallback(code);
                    return;
                }
            // Other codes pass the response's errStr, or a message containing the numeric code
            // when it is blank; with no callback they are dropped.
            default:
                if (callback != null) {
                    String errStr = resp.errStr;
                    if (errStr == null || errStr.trim().isEmpty()) errStr = "微信授权未通过 (" + resp.errCode + ")";
                    callback.onError(resp.errCode, errStr);
                    return;
                }
                return;
        }
    }

    /**
     * Sixteen random bytes are written as 32 lowercase hex digits after a fixed prefix; the & 0xff
     * turns a byte of -1 into 255, giving "ff" rather than "ffffffff".
     */
    private static String newAuthState() {
        byte[] bytes = new byte[16];
        STATE_RANDOM.nextBytes(bytes);
        StringBuilder sb = new StringBuilder("lexnexus_android_");
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    /**
     * Returns false instead of throwing when there is no API, the intent is null, or the SDK
     * throws.
     */
    public boolean handleIntent(Intent intent, IWXAPIEventHandler eventHandler) {
        if (this.wxApi == null || intent == null) return false;
        try {
            return this.wxApi.handleIntent(intent, eventHandler);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The result reaches the callback later, from a task posted to the main thread.
     */
    public void openWeChat(RunnableResult callback) {
        mainHandler.post(new WeChatTask(this, callback, 6));
    }

    public void setBridge(Bridge bridge) {
        this.currentBridge = bridge;
    }

    /**
     * opened stays false when there is no API; otherwise the value returned by openWXApp is passed
     * on.
     */
    private void checkAndOpenWeChat(RunnableResult callback) {
        boolean opened = false;
        IWXAPI api = this.wxApi;
        if (api != null) opened = api.openWXApp();
        callback.onResult(opened);
    }

    // Exchanges the auth code with the backend when no caller is waiting for it.
    private void exchangeCodeFallback(String code) {
        // Runs on ioExecutor so the network request stays off the main thread.
        ioExecutor.execute(new WeChatTask(this, code, 5));
    }

    /**
     * Sends a POST with a JSON body holding code, UTF-8 encoded, to the native WeChat route with
     * 10-second connect and read timeouts; any failure, including a non-JSON body, is swallowed
     * and leaves the page unchanged.
     */
    private void exchangeCodeRequest(String code) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(backendOrigin() + "/api/auth/wechat/native");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

            JSONObject json = new JSONObject();
            json.put("code", code);
            byte[] postData = json.toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(postData);
            }

            int responseCode = conn.getResponseCode();
            // Non-2xx replies are read from the error stream, which can be null; either body
            // counts as a sign-in only with ok true and a user object.
            InputStream is = (responseCode >= 200 && responseCode < 300) ? conn.getInputStream() : conn.getErrorStream();
            if (is != null) {
                StringBuilder sb = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) sb.append(line);
                }
                JSONObject payload = new JSONObject(sb.toString());
                if (payload.optBoolean("ok", false)) {
                    JSONObject userJson = payload.optJSONObject("user");
                    if (userJson == null) return;
                    Map<String, List<String>> headers = conn.getHeaderFields();
                    // WebView and cookie work is done on the main thread, so the headers and user
                    // are handed to a task posted there.
                    mainHandler.post(new CookieStoreTask(this, headers, userJson, 3));
                }
            }
        } catch (Exception e) {
        } finally {
            // Runs on every path, including early returns and exceptions, so the connection is
            // always released.
            if (conn != null) conn.disconnect();
        }
    }

    // Copies the backend's session cookies into the WebView and tells the page about the signed-in user.
    private void storeSessionCookies(Map<String, List<String>> headers, JSONObject userJson) {
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            if (headers != null) {
                for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                    // getHeaderFields keys the status line with null, hence the null check; names
                    // are matched case-insensitively and every cookie is stored under the backend
                    // origin.
                    if (entry.getKey() != null && "Set-Cookie".equalsIgnoreCase(entry.getKey())) {
                        for (String cookie : entry.getValue()) {
                            cookieManager.setCookie(backendOrigin(), cookie);
                        }
                    }
                }
            }
            // Flushing persists the cookies before the page is told about the sign-in.
            cookieManager.flush();

            Bridge bridge = this.currentBridge;
            WebView webView = (bridge != null) ? bridge.getWebView() : null;
            if (webView != null) {
                // The user JSON is embedded as a JavaScript object literal; the script saves it
                // under lexnexus_auth, sets ielts_session_id from id or userId and, when an email
                // is present, ielts_user_email, both for 2592000 seconds (30 days × 86400), then
                // fires two events carrying the user.
                String script = "(function(){try{" +
                        "var user=" + userJson.toString() + ";" +
                        "localStorage.setItem('lexnexus_auth',JSON.stringify(user));" +
                        "document.cookie='ielts_session_id='+(user.id||user.userId)+'; path=/; max-age=2592000; SameSite=Lax';" +
                        "if(user.email){document.cookie='ielts_user_email='+encodeURIComponent(user.email)+'; path=/; max-age=2592000; SameSite=Lax';}" +
                        "window.dispatchEvent(new CustomEvent('lexnexus-auth-changed',{detail:user}));" +
                        "window.dispatchEvent(new CustomEvent('lexnexus-wechat-auth-success',{detail:user}));" +
                        "}catch(e){}})();";
                webView.evaluateJavascript(script, null);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Read on every call, so a property set later applies to the next request and cookie write.
     */
    private static String backendOrigin() {
        return System.getProperty("lexnexus.backend", BACKEND_ORIGIN);
    }

    /**
     * Static accessors for code outside the class; each one forwards to the instance's private
     * field or method.
     */
    public static IWXAPI getWxApi(WeChatManager weChatManager) {
        return weChatManager.wxApi;
    }

    public static void runOpenWeChat(WeChatManager weChatManager, RunnableResult resultHandler) {
        weChatManager.checkAndOpenWeChat(resultHandler);
    }

    public static void runSendAuthReq(WeChatManager weChatManager, AuthCallback callback, String scope, String state) {
        weChatManager.sendAuthRequest(callback, scope, state);
    }

    public static void runStoreSessionCookies(WeChatManager weChatManager, Map<String, List<String>> map, JSONObject jsonObject) {
        weChatManager.storeSessionCookies(map, jsonObject);
    }

    public static void runExchangeCodeRequest(WeChatManager weChatManager, String code) {
        weChatManager.exchangeCodeRequest(code);
    }
}
