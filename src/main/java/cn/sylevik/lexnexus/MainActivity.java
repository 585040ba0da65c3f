/*
 * Hosts the Capacitor web app. A back press steps back through WebView history before leaving, and
 * startup registers the WeChat plugin, hands the bridge to the shared WeChatManager and registers
 * the app with WeChat.
 */
package cn.sylevik.lexnexus;

import android.os.Bundle;

import cn.sylevik.lexnexus.support.BackPressCallback;
import cn.sylevik.lexnexus.support.BridgeWebChromeClient;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public final void onBackPressed() {
        if (bridge == null || bridge.getWebView() == null || !this.bridge.getWebView().canGoBack()) {
            super.onBackPressed();
        } else {
            this.bridge.getWebView().goBack();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which builds the bridge; the bridge is
        // read only after that call.
        registerPlugin(WeChatAppPlugin.class);
        super.onCreate(savedInstanceState);
        WeChatManager.getInstance(this).setBridge(this.bridge);
        WeChatManager.getInstance(this).registerApp();
        if (bridge != null && bridge.getWebView() != null) {
            this.bridge.getWebView().setWebChromeClient(new BridgeWebChromeClient());
        }
        getOnBackPressedDispatcher().addCallback(this, new BackPressCallback(this));
    }
}
