/*
 * Exposes WeChat to the web page as a Capacitor plugin with three calls: checking whether WeChat
 * is installed, opening it, and starting sign-in. Each call delegates to the shared WeChatManager,
 * and load repeats the bridge hand-off and app registration so they also happen when the plugin
 * starts.
 */
package cn.sylevik.lexnexus;

import cn.sylevik.lexnexus.support.PluginCallResultAdapter;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(
    name = "WeChatAppPlugin"
)
public class WeChatAppPlugin extends Plugin {

    @Override
    public void load() {
        super.load();
        WeChatManager weChatManager = WeChatManager.getInstance(getContext());
        weChatManager.setBridge(getBridge());
        weChatManager.registerApp();
    }

    @PluginMethod
    public void isInstalled(PluginCall call) {
        boolean installed = WeChatManager.getInstance(getContext()).isInstalled();
        JSObject ret = new JSObject();
        ret.put("installed", installed);
        call.resolve(ret);
    }

    @PluginMethod
    public void openWeChat(PluginCall call) {
        WeChatManager.getInstance(getContext()).openWeChat(new PluginCallResultAdapter(call));
    }

    @PluginMethod
    public void sendAuthReq(PluginCall call) {
        // A missing scope defaults to snsapi_userinfo; a null or blank state is later replaced by
        // a random token in WeChatManager.sendAuthRequest.
        String scope = call.getString("scope", "snsapi_userinfo");
        String state = call.getString("state");

        WeChatManager.getInstance(getContext()).sendAuthReq(scope, state, new PluginAuthCallback(call));
    }

    /**
     * Resolves the call with an object holding a single opened flag.
     */
    public static void resolveOpenResult(PluginCall call, boolean opened) {
        JSObject ret = new JSObject();
        ret.put("opened", opened);
        call.resolve(ret);
    }
}
