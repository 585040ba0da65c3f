/*
 * Runs at the start of an API 34+ back gesture, so the press that may follow already knows its
 * target. It stores the newest enabled callback as inProgressCallback and, for a fragment
 * callback, takes the newest record off the back stack. onBackPressed then finishes that record,
 * or handle() from onBackCancelled puts it back.
 */
package cn.sylevik.lexnexus.support;

import androidx.activity.OnBackPressedDispatcher;

import java.util.ListIterator;

/**
 * Handles a back gesture's start (kind 0) and progress (kind 1). Start preselects the newest
 * enabled callback; a FragmentController's then takes its newest back-stack record.
 */
public final class BackInvokeRunnable implements Runnable {
    private final OnBackPressedDispatcher dispatcher;
    private final int kind;

    public BackInvokeRunnable(OnBackPressedDispatcher dispatcher, int kind) {
        this.dispatcher = dispatcher;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Progress events carry no work.
        if (kind != 0) return;
        BackPressCallback selected = null;
        ListIterator<BackPressCallback> callbacks = dispatcher.onBackPressedCallbacks.listIterator(dispatcher.onBackPressedCallbacks.size());
        while (callbacks.hasPrevious()) {
            BackPressCallback previous = callbacks.previous();
            if (previous.enabled) {
                selected = previous;
                break;
            }
        }
        // Stored even when null, so a stale preselection from an earlier gesture is cleared.
        dispatcher.inProgressCallback = selected;
        if (selected != null && selected.kind == 0) {
            FragmentController controller = (FragmentController) selected.owner;
            // Example: back stack [r1, r2] becomes [r1] with r2 held in backStackRecord, and a
            // cancel restores [r1, r2].
            if (!controller.backStack.isEmpty()) {
                controller.backStackRecord = controller.backStack.remove(controller.backStack.size() - 1);
            }
        }
    }
}
