/*
 * Chooses who handles a back press. Callbacks reach the stack through addCallback, whose lifecycle
 * cancellable pushes them while the owner is STARTED or later and pulls them when it stops or is
 * destroyed. onBackPressed takes the preselected inProgressCallback or the newest enabled callback
 * and runs the fragment branch (kind 0) or the activity branch (other kinds); if there is none, it
 * runs the fallback. Whenever enabled state or stack membership changes, updateEnabledCallbacks
 * recomputes hasEnabledCallbacks. On API 33+ that flag decides whether the platform callback is
 * registered, so the system only routes gestures here while something can take them.
 */
package androidx.activity;

import android.os.Build;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.lifecycle.LifecycleRegistry;

import cn.sylevik.lexnexus.MainActivity;
import cn.sylevik.lexnexus.support.BackInvokeCallback;
import cn.sylevik.lexnexus.support.BackInvokeRunnable;
import cn.sylevik.lexnexus.support.BackInvokedCallbacks;
import cn.sylevik.lexnexus.support.BackInvokedRegistrar;
import cn.sylevik.lexnexus.support.BackPressCallback;
import cn.sylevik.lexnexus.support.BackPressCallbackStack;
import cn.sylevik.lexnexus.support.CancelListener;
import cn.sylevik.lexnexus.support.Checks;
import cn.sylevik.lexnexus.support.CompatBackCallback;
import cn.sylevik.lexnexus.support.DispatcherRunnable;
import cn.sylevik.lexnexus.support.FragmentController;
import cn.sylevik.lexnexus.support.FragmentOperation;
import cn.sylevik.lexnexus.support.Lifecycle;
import cn.sylevik.lexnexus.support.LifecycleOwner;
import cn.sylevik.lexnexus.support.LifecycleState;
import cn.sylevik.lexnexus.support.PendingOperation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * Back-press dispatcher. It keeps a stack of callbacks where the newest enabled one wins. On API
 * 33+ it keeps the platform callback registered only while at least one callback is enabled.
 */
public final class OnBackPressedDispatcher {
    // Platform back callback, created on API 33+.
    public OnBackInvokedCallback onBackInvokedCallback;
    // Platform dispatcher that onBackInvokedCallback is registered with.
    public OnBackInvokedDispatcher invokedDispatcher;
    // Whether onBackInvokedCallback is currently registered with invokedDispatcher.
    public boolean backInvokedCallbackRegistered;
    // Registered back-press callbacks, newest last.
    public final BackPressCallbackStack onBackPressedCallbacks = new BackPressCallbackStack();
    // Runs when no enabled callback takes the back press.
    public final Runnable fallbackOnBackPressed;
    // Whether any registered callback is enabled.
    public boolean hasEnabledCallbacks;
    // Callback chosen ahead of dispatch; cleared on each dispatch.
    public BackPressCallback inProgressCallback;

    /**
     * Attaches a callback to the owner's lifecycle. It does nothing when the owner is already
     * DESTROYED, so nothing gets bound to a finished owner.
     */
    public final void addCallback(LifecycleOwner owner, BackPressCallback onBackPressedCallback) {
        Checks.checkNotNull("onBackPressedCallback", onBackPressedCallback);
        Lifecycle lifecycle = owner.getLifecycle();
        // The owner's lifecycle must be a LifecycleRegistry, or this cast throws
        // ClassCastException.
        if (((LifecycleRegistry) lifecycle).state == LifecycleState.DESTROYED) {
            return;
        }
        // The cancellable's constructor adds it as an observer, and the observer is told the
        // current state at once. If the owner is already STARTED or RESUMED, the callback is
        // pushed onto the stack inside this call.
        onBackPressedCallback.cancellables.add(new LifecycleOnBackPressedCancellable(this, lifecycle, onBackPressedCallback));
        // Recomputes the enabled state right away so the platform registration matches the new
        // callback.
        updateEnabledCallbacks();
        // Replaces any earlier cancelListener. Code that flips enabled, such as
        // FragmentController.cleanupFinished, calls it so the dispatcher recounts.
        onBackPressedCallback.cancelListener = new DispatcherRunnable(0, this);
    }

    /**
     * Picks the preselected inProgressCallback, or else the newest enabled one, and calls handle().
     * Unlike onBackPressed(), it does nothing when no callback is enabled.
     */
    public final void onBackCancelled() {
        BackPressCallback backPressCallback = this.inProgressCallback;
        if (backPressCallback == null) {
            List<BackPressCallback> callbacks = this.onBackPressedCallbacks;
            // Scans from the tail, so the most recently added enabled callback takes precedence.
            ListIterator<BackPressCallback> listIterator = callbacks.listIterator(callbacks.size());
            while (listIterator.hasPrevious()) {
                BackPressCallback previous = listIterator.previous();
                if (previous.enabled) {
                    backPressCallback = previous;
                    break;
                }
            }
        }
        // inProgressCallback is cleared before handling, so a preselection applies to exactly one
        // dispatch, even if the handler dispatches again.
        this.inProgressCallback = null;
        if (backPressCallback != null) {
            // For a kind 0 callback this puts a record taken at gesture start back on the
            // controller's back stack; other kinds do nothing.
            backPressCallback.handle();
        }
    }

    /**
     * Main back dispatch. Selection works as in onBackCancelled(). If no callback is enabled,
     * fallbackOnBackPressed runs. Kind 0 callbacks belong to a FragmentController; all other kinds
     * belong to a MainActivity.
     */
    public final void onBackPressed() {
        BackPressCallback callback = this.inProgressCallback;
        if (callback == null) {
            BackPressCallbackStack callbackStack = this.onBackPressedCallbacks;
            // count always equals the stack size, so the iterator starts past the last element.
            ListIterator<BackPressCallback> listIterator = callbackStack.listIterator(callbackStack.count);
            while (listIterator.hasPrevious()) {
                BackPressCallback previous = listIterator.previous();
                if (previous.enabled) {
                    callback = previous;
                    break;
                }
            }
        }
        this.inProgressCallback = null;
        if (callback != null) {
            switch (callback.kind) {
                case 0: {
                    FragmentController controller = (FragmentController) callback.owner;
                    BackPressCallback backCallback = controller.backCallback;
                    ArrayList pendingOps = controller.pendingOps;
                    // executingActions is true only while pending actions run with
                    // executePending(true).
                    controller.executingActions = true;
                    // Queued operations are committed as a back-stack record before anything is
                    // decided. Example: two queued operations become one record, and
                    // cleanupFinished enables the callback.
                    controller.executePending(true);
                    controller.executingActions = false;
                    // With a pending back-stack record, the record is finished and dropped, and
                    // this branch ends the dispatch.
                    if (controller.backStackRecord != null) {
                        if (!pendingOps.isEmpty()) {
                            Set fragments = new LinkedHashSet(FragmentController.collectFragments(controller.backStackRecord));
                            int size = pendingOps.size();
                            for (int i = 0; i < size; i++) {
                                // Only null entries can pass here; anything else fails the element cast.
                                if (pendingOps.get(i) != null) {
                                    throw new ClassCastException();
                                }
                                Iterator it = fragments.iterator();
                                if (it.hasNext()) {
                                    it.next().getClass();
                                    throw new ClassCastException();
                                }
                            }
                        }
                        ArrayList<PendingOperation> records = controller.backStackRecord.records;
                        int recordCount = records.size();
                        for (int i = 0; i < recordCount; i++) {
                            records.get(i).getClass();
                        }
                        Iterator<FragmentOperation> operations = FragmentController.collectOperations(new ArrayList(Collections.singletonList(controller.backStackRecord)), 0, 1).iterator();
                        if (operations.hasNext()) {
                            operations.next().getClass();
                            throw null;
                        }
                        ArrayList<PendingOperation> remainingRecords = controller.backStackRecord.records;
                        int remainingCount = remainingRecords.size();
                        for (int i = 0; i < remainingCount; i++) {
                            remainingRecords.get(i).getClass();
                        }
                        // Cleared so the next back press takes the enabled or backHandler path
                        // instead.
                        controller.backStackRecord = null;
                        // Recomputes the callback's enabled flag from what is left on the back
                        // stack. Example: a gesture took the only record, the stack is now empty,
                        // and the callback turns off; if nothing else is enabled, the platform
                        // callback is unregistered.
                        controller.cleanupFinished();
                        break;
                    }
                    // Runs all pending transactions, then removes null entries from the fragment
                    // map.
                    if (backCallback.enabled) {
                        controller.executePending(false);
                        // Throws IllegalStateException if a transaction run is already in
                        // progress, which keeps a re-entrant press out of processOps.
                        controller.updateStates(true);
                        // Moves the newest back-stack record into tmpRecords with a pop flag. It
                        // returns false on an empty back stack, and then the transaction step is
                        // skipped.
                        if (controller.hasPendingOps(controller.tmpRecords, controller.tmpIsPop)) {
                            controller.performingTransactions = true;
                            // finishOps runs whether processOps succeeds or throws, and the
                            // throwable is rethrown.
                            try {
                                // Each operation of a popped record sets its name's entry to null.
                                controller.processOps(controller.tmpRecords, controller.tmpIsPop);
                                controller.finishOps();
                            } catch (Throwable throwable) {
                                controller.finishOps();
                                throw throwable;
                            }
                        }
                        controller.cleanupFinished();
                        Collection values = controller.fragmentStore.fragments.values();
                        // removeAll on the values view deletes every map entry whose value is
                        // null. Example: popping a record with operations a and b leaves a and b
                        // mapped to null, and both entries are removed here.
                        values.removeAll(Collections.singleton(null));
                        break;
                    }
                    // No record and callback disabled, so the controller's own back handler takes
                    // it.
                    controller.backHandler.dispatch();
                    break;
                }
                default: {
                    // Any non-zero kind is cast to MainActivity, so such a callback's owner must
                    // be one.
                    MainActivity activity = (MainActivity) callback.owner;
                    // WebView history is tried first. It needs a bridge, a WebView, and history to
                    // go back to.
                    if (activity.getBridge() != null && activity.getBridge().getWebView() != null && activity.getBridge().getWebView().canGoBack()) {
                        // The press is used up by the WebView, and the callback stays enabled for
                        // the next press.
                        activity.getBridge().getWebView().goBack();
                    } else {
                        // Must come before the re-dispatch below. Because this callback is now
                        // disabled, onBackPressed() skips it and reaches the next callback or the
                        // fallback, instead of picking it again.
                        callback.enabled = false;
                        CancelListener cancelListener = callback.cancelListener;
                        if (cancelListener != null) {
                            // For a callback added through addCallback this is the
                            // DispatcherRunnable, which recounts enabled callbacks and may
                            // unregister the platform callback.
                            cancelListener.cancel();
                        }
                        // Re-dispatches through the activity's dispatcher. With this callback
                        // disabled, selection moves to an older enabled callback or to the
                        // fallback.
                        activity.getOnBackPressedDispatcher().onBackPressed();
                    }
                    break;
                }
            }
        } else {
            // Reached only when no callback is enabled and none was preselected.
            this.fallbackOnBackPressed.run();
        }
    }

    /**
     * Registers or unregisters the platform callback only when the requested state differs from
     * backInvokedCallbackRegistered. This means it is never registered twice or removed twice. It
     * is a no-op while invokedDispatcher or onBackInvokedCallback is null, which is always the case
     * below API 33 because onBackInvokedCallback is never created there.
     */
    public final void updateBackInvokedCallbackState(boolean enabled) {
        OnBackInvokedDispatcher dispatcher = this.invokedDispatcher;
        if (dispatcher != null) {
            OnBackInvokedCallback onBackInvokedCallback = this.onBackInvokedCallback;
            if (onBackInvokedCallback == null) return;
            if (enabled && !this.backInvokedCallbackRegistered) {
                // The flag is set only after the call returns, so a register that throws leaves it
                // false.
                BackInvokedRegistrar.register(dispatcher, onBackInvokedCallback);
                this.backInvokedCallbackRegistered = true;
            } else if (!enabled && this.backInvokedCallbackRegistered) {
                BackInvokedRegistrar.unregister(dispatcher, onBackInvokedCallback);
                this.backInvokedCallbackRegistered = false;
            }
        }
    }

    /**
     * Recomputes hasEnabledCallbacks from the stack and touches the platform registration only
     * when it flips on API 33+. An empty stack counts as nothing enabled.
     */
    public final void updateEnabledCallbacks() {
        // The previous value is kept so the platform is touched only when the answer changes.
        boolean hadEnabled = this.hasEnabledCallbacks;
        BackPressCallbackStack callbackStack = this.onBackPressedCallbacks;
        boolean hasEnabled = false;
        if (callbackStack != null && !callbackStack.isEmpty()) {
            Iterator<BackPressCallback> it = callbackStack.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                if (it.next().enabled) {
                    hasEnabled = true;
                    break;
                }
            }
        }
        this.hasEnabledCallbacks = hasEnabled;
        // Example: the stack goes from one enabled callback to none, the flag flips from true to
        // false, and on API 33+ the platform callback is unregistered. Going from two enabled
        // callbacks to one touches nothing.
        if (hasEnabled != hadEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            updateBackInvokedCallbackState(hasEnabled);
        }
    }

    /**
     * fallbackAction runs when no callback takes the press. API 34+ gets a callback with four
     * handlers, and API 33 gets the compat callback with one.
     */
    public OnBackPressedDispatcher(Runnable fallbackAction) {
        // invokedDispatcher starts null, so nothing is registered until it is set and
        // updateBackInvokedCallbackState runs, as ComponentActivity.onCreate does.
        this.fallbackOnBackPressed = fallbackAction;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 34+, gesture start preselects a callback, progress does nothing, invoked
            // dispatches the press, and cancelled runs onBackCancelled. The API 33 callback only
            // receives invoked, which dispatches the press.
            this.onBackInvokedCallback = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? BackInvokedCallbacks.create(new BackInvokeRunnable(this, 0), new BackInvokeRunnable(this, 1), new BackInvokeCallback(this, 0), new BackInvokeCallback(this, 1)) : new CompatBackCallback(1, new BackInvokeCallback(this, 2));
        }
    }

    /**
     * Keeps a callback on the dispatcher's stack while its owner is at least STARTED, and lets it
     * go for good at DESTROYED or when cancelled.
     */
    static final class LifecycleOnBackPressedCancellable implements Lifecycle.Observer, CancelListener {
        /** The dispatcher whose stack the callback joins. */
        private final OnBackPressedDispatcher dispatcher;
        /** The owner's lifecycle. */
        private final Lifecycle lifecycle;
        /** The callback. */
        private final BackPressCallback callback;

        LifecycleOnBackPressedCancellable(OnBackPressedDispatcher dispatcher, Lifecycle lifecycle, BackPressCallback callback) {
            this.dispatcher = dispatcher;
            this.lifecycle = lifecycle;
            this.callback = callback;
            // Must come last: addObserver reports the current state right away, and onStateChanged
            // needs dispatcher and callback already set.
            lifecycle.addObserver(this);
        }

        @Override
        public void onStateChanged(LifecycleState state) {
            if (state == LifecycleState.DESTROYED) {
                // cancel stops observing, so after DESTROYED this cancellable never puts the
                // callback back on the stack.
                cancel();
                return;
            }
            // States at or after STARTED in LifecycleState's declaration order count as started.
            boolean started = state.compareTo(LifecycleState.STARTED) >= 0;
            // Nothing to do when membership already matches. Example: STARTED pushes the callback,
            // RESUMED and the pause back to STARTED return here, and CREATED at stop removes it.
            // This keeps the callback on the stack at most once.
            if (started == dispatcher.onBackPressedCallbacks.contains(callback)) return;
            if (started) {
                dispatcher.onBackPressedCallbacks.add(callback);
            } else {
                dispatcher.onBackPressedCallbacks.remove(callback);
            }
            // Joining or leaving changes which enabled callbacks are on the stack, so the platform
            // registration is rechecked.
            dispatcher.updateEnabledCallbacks();
        }

        @Override
        public void cancel() {
            // Removing itself during setCurrentState's loop does not disturb that loop, because
            // the registry iterates a copy-on-write snapshot.
            lifecycle.removeObserver(this);
            callback.cancellables.remove(this);
            // Removing a callback that is not on the stack changes nothing, so cancelling after
            // the owner stopped has no effect here.
            dispatcher.onBackPressedCallbacks.remove(callback);
            dispatcher.updateEnabledCallbacks();
        }
    }
}
