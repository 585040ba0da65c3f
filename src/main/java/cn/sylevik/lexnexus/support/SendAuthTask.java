/*
 * Holds a WeChat sign-in request so it can run later: the constructor stores the manager,
 * callback, scope and state, and run() passes them unchanged to WeChatManager.runSendAuthReq, so
 * the request is sent from whichever thread runs the task.
 */
package cn.sylevik.lexnexus.support;

import cn.sylevik.lexnexus.WeChatManager;

public final class SendAuthTask implements Runnable {
    private final WeChatManager manager;
    private final WeChatManager.AuthCallback callback;
    private final String scope;
    private final String state;

    public SendAuthTask(WeChatManager manager, WeChatManager.AuthCallback callback, String scope, String state, int kind) {
        this.manager = manager;
        this.callback = callback;
        this.scope = scope;
        this.state = state;
    }

    @Override
    public void run() {
        WeChatManager.runSendAuthReq(manager, callback, scope, state);
    }
}
