/*
 * Builds the API 34+ platform back callback from four Runnables, one per gesture event: start,
 * progress, invoked and cancelled. The BackEvent is not passed on, so the handlers learn only that
 * an event happened.
 */
package cn.sylevik.lexnexus.support;

import android.window.BackEvent;
import android.window.OnBackAnimationCallback;

public final class BackInvokedCallbacks {
    private BackInvokedCallbacks() {}

    public static OnBackAnimationCallback create(Runnable start, Runnable progress, Runnable invoked, Runnable cancelled) {
        return new OnBackAnimationCallback() {
            @Override
            public void onBackStarted(BackEvent backEvent) {
                start.run();
            }

            @Override
            public void onBackProgressed(BackEvent backEvent) {
                progress.run();
            }

            @Override
            public void onBackInvoked() {
                invoked.run();
            }

            @Override
            public void onBackCancelled() {
                cancelled.run();
            }
        };
    }
}
