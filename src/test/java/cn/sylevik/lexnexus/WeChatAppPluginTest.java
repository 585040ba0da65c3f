/*
 * Robolectric tests of the WeChat plugin as the page sees it. Each call is posted to the bridge as
 * a JSON message, the main looper is idled so the posted result runs, and the JavaScript last
 * handed to the WebView is parsed back into the result. WeChat's presence is faked by installing a
 * com.tencent.mm package signed with the signature the SDK itself checks. Its answers go through
 * the SDK's MMessageActV2 channel into a WXEntryActivity built from the intent that produces. A
 * local SignInBackend serves the code exchange.
 */
package cn.sylevik.lexnexus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import backend.SignInBackend;

import cn.sylevik.lexnexus.wxapi.WXEntryActivity;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeChatAppPluginTest {
    private MainActivity activity;
    private WebView webView;

    @Before
    public void start() throws Exception {
        // A fresh process: the manager is made again for this run's application.
        Field instance = WeChatManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is static, hence the null target; the reset happens before the activity is
        // built, so setup meets a freshly made manager.
        instance.set(null, null);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
    }

    /** WeChat as the SDK checks it: the com.tencent.mm package, signed with WeChat's key. */
    private void installWeChat() throws Exception {
        // Read from the SDK by reflection, so the installed package carries the exact signature
        // the SDK compares against.
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.signatures = new Signature[] {new Signature((String) signature.get(null))};
        shadowOf(activity.getPackageManager()).installPackage(weChat);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        ComponentName launcherUi = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launcherUi);
        // A MAIN/LAUNCHER activity lets a launch intent for com.tencent.mm resolve, which the
        // openWeChat test's success depends on.
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcherUi, launcher);
    }

    /** Calls the plugin as the page does. */
    private void post(String method, String options) throws Exception {
        // Keys are unquoted and values are in single quotes, which org.json's lenient parser
        // accepts; callbackId reuses the method name.
        activity.getBridge().postMessage("{callbackId: '" + method + "', pluginId: 'WeChatAppPlugin', methodName: '" + method + "', options: " + options + "}");
        // Bridge.sendResult posts evaluateJavascript to the main looper, so without idling
        // script() would still show the previous result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String script() {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /** What the page was last handed back. */
    private JSONObject page() throws Exception {
        String script = script();
        // The script reads window.Capacitor.fromNative({...}); cutting after the first '(' and
        // dropping the last character leaves the JSON, so fromNative({"success":true}) gives
        // {"success":true}.
        return new JSONObject(script.substring(script.indexOf('(') + 1, script.length() - 1));
    }

    private JSONObject call(String method, String options) throws Exception {
        post(method, options);
        return page();
    }

    /** WeChat's answer, sent through the SDK's channel and delivered to WXEntryActivity. */
    private void answer(int errCode, String code, String state, String errStr) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        resp.state = state;
        resp.errStr = errStr;
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        // The SDK's handleIntent checks for this token and ignores an intent that lacks it.
        args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        args.targetPkgName = activity.getPackageName();
        args.content = "weixin://sendresp";
        MMessageActV2.send(activity, args);
        // send starts an activity in this app's package, which Robolectric records rather than
        // launches; that intent is fed to WXEntryActivity, whose create() handles it and finishes.
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        Robolectric.buildActivity(WXEntryActivity.class, intent).create();
        // Work the manager posts to the main looper runs here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls sendAuthReq as the page does; returns the request that reached WeChat. */
    private SendAuth.Req sendAuthReq(String options) throws Exception {
        post("sendAuthReq", options);
        // Rebuilding the request from the started intent's extras shows the scope and state that
        // were actually sent.
        return new SendAuth.Req(shadowOf(activity.getApplication()).getNextStartedActivity().getExtras());
    }

    @Test
    public void isInstalledAnswersWhetherWeChatIsThere() throws Exception {
        // No com.tencent.mm package is installed yet, so installed is false.
        assertFalse(call("isInstalled", "{}").getJSONObject("data").getBoolean("installed"));
        installWeChat();
        assertTrue(call("isInstalled", "{}").getJSONObject("data").getBoolean("installed"));
    }

    @Test
    public void openWeChatAnswersWhatOpenWXAppDoes() throws Exception {
        assertFalse(call("openWeChat", "{}").getJSONObject("data").getBoolean("opened"));
        installWeChat();
        assertTrue(call("openWeChat", "{}").getJSONObject("data").getBoolean("opened"));
        // The launch went to WeChat's package.
        assertEquals("com.tencent.mm", shadowOf(activity.getApplication()).getNextStartedActivity().getPackage());
    }

    @Test
    public void sendAuthReqIsSettledByWeChatsAnswer() throws Exception {
        // Without WeChat the request is rejected at once, with no answer awaited.
        JSONObject rejected = call("sendAuthReq", "{}");
        assertFalse(rejected.getBoolean("success"));
        installWeChat();
        SendAuth.Req req = sendAuthReq("{}");
        assertEquals("snsapi_userinfo", req.scope);
        // With no state given, one is made: the prefix plus 32 lowercase hex digits.
        assertTrue(req.state.matches("lexnexus_android_[0-9a-f]{32}"));
        answer(0, "CODE1", req.state, null);
        // The answer's state matches the pending request, so the call resolves with WeChat's code.
        assertEquals("CODE1", page().getJSONObject("data").getString("code"));
    }

    @Test
    public void answersOutOfTurnChangeNothing() throws Exception {
        installWeChat();
        assertEquals("given", sendAuthReq("{state: 'given'}").state);
        String before = script();
        answer(0, "CODE1", "other", null);
        // An answer whose state differs from the pending one sends nothing to the page.
        assertEquals(before, script());
        answer(0, "CODE1", "given", null);
        String settled = script();
        answer(0, "CODE2", "given", null);
        // The first matching answer settled the call, so a second answer with the same state is
        // ignored.
        assertEquals(settled, script());
    }

    @Test
    public void failedAnswersRejectTheCall() throws Exception {
        installWeChat();
        // Each row holds errCode, code, errStr, the expected message and the expected error code
        // (null for none). For example, errCode 0 with code " " is rejected with code -1, so a
        // blank code counts as missing; -5 passes WeChat's errStr through as the message; -1 with
        // a blank errStr gets a generic message that carries the code; -2 carries no code at all.
        Object[][] answers = {
            {-2, "CODE", null, "用户取消了微信授权", null},
            {-4, "CODE", null, "用户拒绝了微信授权", "-4"},
            {-6, "CODE", null, "微信开放平台 Android 平台签名配置正在审核生效中，请暂用上方邮箱验证码快捷登录。", "-6"},
            {0, " ", null, "微信返回的授权凭证为空", "-1"},
            {-5, null, "unsupported", "unsupported", "-5"},
            {-1, null, " ", "微信授权未通过 (-1)", "-1"},
        };
        for (Object[] a : answers) {
            // Each row starts a new request, so the answer carries that request's fresh state.
            answer((Integer) a[0], (String) a[1], sendAuthReq("{}").state, (String) a[2]);
            JSONObject error = page().getJSONObject("error");
            assertEquals(a[3], error.getString("message"));
            // optString with a null default turns a missing code into null, and JSONObject.put
            // drops a key whose value is null, so a call rejected without a code has no code key.
            assertEquals(a[4], error.optString("code", null));
        }
    }

    @Test
    public void refreshBroadcastRegistersTheAppAgain() throws Exception {
        installWeChat();
        WeChatManager.getInstance(activity).registerApp();
        int registrations = registrations();
        activity.sendBroadcast(new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
        shadowOf(Looper.getMainLooper()).idle();
        // The refresh broadcast makes the manager register once more, which shows up as one more
        // app-register broadcast.
        assertEquals(registrations + 1, registrations());
    }

    @Test
    public void codeWithNoCallerSignsInThroughTheBackend() throws Exception {
        SignInBackend backend = new SignInBackend();
        System.setProperty("lexnexus.backend", backend.origin());
        try {
            installWeChat();
            // With null as the first argument no page call is waiting, so the code WeChat returns
            // goes to the sign-in backend instead.
            WeChatManager.getInstance(activity).sendAuthReq(null, "signin", null);
            shadowOf(Looper.getMainLooper()).idle();
            answer(0, "CODE9", "signin", null);
            // The exchange does not finish within one idle, so the loop polls up to 100 times, 50
            // ms apart (about 5 s), until some script reaches the page; none has been sent before
            // this point.
            for (int i = 0; i < 100 && script() == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The backend's Set-Cookie for code CODE9 is s_CODE9, and the WebView's cookie store
            // now holds it for that origin.
            assertEquals("lexnexus_session=s_CODE9", CookieManager.getInstance().getCookie(backend.origin()));
            // The page is handed the user the backend returned, then told that the sign-in
            // changed.
            assertTrue(script().contains("var user={\"id\":\"wx_CODE9\",\"email\":\"wx_CODE9@app.example\"};"));
            assertTrue(script().contains("lexnexus-auth-changed"));

            // The backend answers an empty code with ok false: nothing more is stored.
            String signedIn = script();
            // Called directly with an empty code, which the backend answers with 400 and ok false.
            WeChatManager.runExchangeCodeRequest(WeChatManager.getInstance(activity), "");
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(signedIn, script());
            assertEquals("lexnexus_session=s_CODE9", CookieManager.getInstance().getCookie(backend.origin()));
        } finally {
            backend.stop();
            // Cleared so the property does not carry over to other tests in this JVM.
            System.clearProperty("lexnexus.backend");
        }
    }

    private int registrations() {
        int count = 0;
        for (Intent intent : shadowOf(activity.getApplication()).getBroadcastIntents()) {
            // Robolectric keeps every broadcast sent, and only the app-register ones are counted.
            if ("com.tencent.mm.plugin.openapi.Intent.ACTION_HANDLE_APP_REGISTER".equals(intent.getAction())) count++;
        }
        return count;
    }
}
