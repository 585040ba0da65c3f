/*
 * API 33 platform back callback that forwards each onBackInvoked to the given handler, which on
 * this path dispatches the press through OnBackPressedDispatcher.
 */
package cn.sylevik.lexnexus.support;

import android.window.OnBackInvokedCallback;

/**
 * The API 33 platform callback, with the back-invoked handler only.
 */
public final class CompatBackCallback implements OnBackInvokedCallback {
    private final Runnable handler;

    public CompatBackCallback(int kind, BackInvokeCallback handler) {
        this.handler = handler;
    }

    @Override
    public void onBackInvoked() {
        handler.run();
    }
}
