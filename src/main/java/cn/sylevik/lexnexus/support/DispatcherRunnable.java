/*
 * Installed as a callback's cancelListener by addCallback. When cleanupFinished or the activity
 * branch of onBackPressed calls cancel(), kind 0 recounts enabled callbacks; other kinds do
 * nothing.
 */
package cn.sylevik.lexnexus.support;

import androidx.activity.OnBackPressedDispatcher;

/**
 * Kind 0 makes the dispatcher recompute whether any callback is enabled.
 */
public final class DispatcherRunnable implements CancelListener {
    private final int kind;
    private final OnBackPressedDispatcher dispatcher;

    public DispatcherRunnable(int kind, OnBackPressedDispatcher dispatcher) {
        this.kind = kind;
        this.dispatcher = dispatcher;
    }

    @Override
    public void cancel() {
        if (kind == 0) dispatcher.updateEnabledCallbacks();
    }
}
