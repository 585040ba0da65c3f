/*
 * Turns WeChat authorization outcomes into the result of one Capacitor plugin call. Success
 * resolves with an object holding the code. An error, a cancellation or a missing client rejects
 * with a message, and errors also carry errCode as the rejection code.
 */
package cn.sylevik.lexnexus;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

/**
 * Settles a sendAuthReq call with WeChat's answer: { code } on success, a rejection otherwise.
 */
final class PluginAuthCallback implements WeChatManager.AuthCallback {
    private final PluginCall call;

    PluginAuthCallback(PluginCall call) {
        this.call = call;
    }

    @Override
    public void onSuccess(String code) {
        JSObject ret = new JSObject();
        ret.put("code", code);
        call.resolve(ret);
    }

    @Override
    public void onError(int errCode, String errMsg) {
        call.reject(errMsg, String.valueOf(errCode));
    }

    @Override
    public void onCancelled() {
        call.reject("用户取消了微信授权");
    }

    @Override
    public void onNotInstalled() {
        call.reject("未安装微信客户端，请使用邮箱登录。");
    }
}
