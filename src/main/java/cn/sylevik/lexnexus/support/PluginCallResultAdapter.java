/*
 * Turns WeChatManager's open-result callback into an answer for the page: the flag saying whether
 * WeChat opened goes, with the held PluginCall, to WeChatAppPlugin.resolveOpenResult to settle
 * that call.
 */
package cn.sylevik.lexnexus.support;

import cn.sylevik.lexnexus.WeChatAppPlugin;
import cn.sylevik.lexnexus.WeChatManager;

import com.getcapacitor.PluginCall;

public final class PluginCallResultAdapter implements WeChatManager.RunnableResult {
    private final PluginCall call;

    public PluginCallResultAdapter(PluginCall call) {
        this.call = call;
    }

    @Override
    public void onResult(boolean opened) {
        WeChatAppPlugin.resolveOpenResult(call, opened);
    }
}
