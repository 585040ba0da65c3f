/*
 * Runnable adapter from platform back events to the dispatcher: kind 1 goes to onBackCancelled,
 * and every other kind, not only 0 and 2, goes to onBackPressed.
 */
package cn.sylevik.lexnexus.support;

import androidx.activity.OnBackPressedDispatcher;

/**
 * Kinds 0 and 2 (back invoked, API 34 and 33) dispatch the press; kind 1 (back cancelled) runs
 * the cancel handling.
 */
public final class BackInvokeCallback implements Runnable {
    private final OnBackPressedDispatcher dispatcher;
    private final int kind;

    public BackInvokeCallback(OnBackPressedDispatcher dispatcher, int kind) {
        this.dispatcher = dispatcher;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 1) {
            dispatcher.onBackCancelled();
        } else {
            dispatcher.onBackPressed();
        }
    }
}
