/*
 * Wraps one session-cookie store as a Runnable: run() passes the manager, the captured response
 * headers and the user JSON to WeChatManager.runStoreSessionCookies, so the call can be handed on
 * and run later.
 */
package cn.sylevik.lexnexus.support;

import cn.sylevik.lexnexus.WeChatManager;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class CookieStoreTask implements Runnable {
    private final WeChatManager manager;
    private final Map<String, List<String>> headers;
    private final JSONObject user;

    public CookieStoreTask(WeChatManager manager, Map<String, List<String>> headers, JSONObject user, int kind) {
        this.manager = manager;
        this.headers = headers;
        this.user = user;
    }

    @Override
    public void run() {
        WeChatManager.runStoreSessionCookies(manager, headers, user);
    }
}
