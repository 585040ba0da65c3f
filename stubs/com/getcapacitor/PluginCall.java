// Stand-in for Capacitor's PluginCall: one call from the page, with its options, settled once.
package com.getcapacitor;

import org.json.JSONObject;

public class PluginCall {
    private final Bridge bridge;
    private final String callbackId;
    private final JSONObject options;

    PluginCall(Bridge bridge, String callbackId, JSONObject options) {
        this.bridge = bridge;
        this.callbackId = callbackId;
        this.options = options;
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        Object value = options.opt(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public void resolve(JSObject data) {
        bridge.sendResult(callbackId, new JSObject().put("success", true).put("data", data));
    }

    public void reject(String message, String code) {
        JSObject error = new JSObject().put("message", message).put("code", code);
        bridge.sendResult(callbackId, new JSObject().put("success", false).put("error", error));
    }

    public void reject(String message) {
        reject(message, null);
    }
}
