// Stand-in for Capacitor's BridgeActivity: builds the bridge over a WebView, loads the registered
// plugins and then the app's start page.
package com.getcapacitor;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.ComponentActivity;

import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends ComponentActivity {
    protected Bridge bridge;
    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();

    public Bridge getBridge() {
        return bridge;
    }

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            bridge = new Bridge(this, new WebView(this), pluginClasses);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        setContentView(bridge.getWebView());
        bridge.getWebView().loadUrl("https://localhost/");
    }
}
