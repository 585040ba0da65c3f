/*
 * One Runnable serves two deferred WeChatManager jobs, and kind picks between them only when run()
 * is called. argument is an Object so that either job fits: it must be a String for kind 5 and a
 * RunnableResult for any other kind, or the cast in run() throws ClassCastException. Every kind
 * other than 5 takes the open path.
 */
package cn.sylevik.lexnexus.support;

import cn.sylevik.lexnexus.WeChatManager;

/**
 * Kind 5 exchanges a code with the backend; kind 6 opens WeChat and reports the result.
 */
public final class WeChatTask implements Runnable {
    private final WeChatManager manager;
    private final Object argument;
    private final int kind;

    public WeChatTask(WeChatManager manager, Object argument, int kind) {
        this.manager = manager;
        this.argument = argument;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 5) {
            WeChatManager.runExchangeCodeRequest(manager, (String) argument);
        } else {
            WeChatManager.runOpenWeChat(manager, (WeChatManager.RunnableResult) argument);
        }
    }
}
