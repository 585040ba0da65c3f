// Stand-in for Capacitor's Bridge: holds the WebView and the plugins, runs a plugin method for a
// call the page posts, and hands the result back to the page.
package com.getcapacitor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Bridge {
    private final Context context;
    private final WebView webView;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    Bridge(Context context, WebView webView, List<Class<? extends Plugin>> pluginClasses) throws Exception {
        this.context = context;
        this.webView = webView;
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(this, "androidBridge");
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
            plugin.bridge = this;
            plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
            plugin.load();
        }
    }

    public Context getContext() {
        return context;
    }

    public WebView getWebView() {
        return webView;
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /**
     * A call from the page: {"callbackId", "pluginId", "methodName", "options"}.
     */
    @JavascriptInterface
    public void postMessage(String message) throws Exception {
        JSONObject json = new JSONObject(message);
        PluginCall call = new PluginCall(this, json.getString("callbackId"), json.optJSONObject("options") != null ? json.getJSONObject("options") : new JSONObject());
        Plugin plugin = plugins.get(json.getString("pluginId"));
        Method method = null;
        if (plugin != null) {
            for (Method candidate : plugin.getClass().getMethods()) {
                if (candidate.getName().equals(json.getString("methodName")) && candidate.isAnnotationPresent(PluginMethod.class)) method = candidate;
            }
        }
        if (method == null) {
            call.reject("Plugin method not found: " + json.getString("pluginId") + "." + json.getString("methodName"));
        } else {
            // Runs the plugin method at once on whatever thread posted the message, whereas
            // Capacitor's own bridge queues plugin calls on a background handler thread.
            method.invoke(plugin, call);
        }
    }

    void sendResult(String callbackId, JSObject result) {
        result.put("callbackId", callbackId);
        mainHandler.post(() -> webView.evaluateJavascript("window.Capacitor.fromNative(" + result + ")", null));
    }
}
