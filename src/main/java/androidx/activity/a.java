package androidx.activity;

import android.os.Build;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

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
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.Set;

/**
 * Back-press dispatcher. It keeps a stack of callbacks where the newest enabled one wins. On API
 * 33+ it keeps the platform callback registered only while at least one callback is enabled.
 */
public final class a {
    // Platform back callback, created on API 33+.
    public OnBackInvokedCallback d;
    // Platform dispatcher that d is registered with.
    public OnBackInvokedDispatcher e;
    // Whether d is currently registered with e.
    public boolean f;
    // Registered back-press callbacks, newest last.
    public final BackPressCallbackStack b = new BackPressCallbackStack();
    // Runs when no enabled callback takes the back press.
    public final Runnable a;
    // Whether any registered callback is enabled.
    public boolean g;
    // Callback chosen ahead of dispatch; cleared on each dispatch.
    public BackPressCallback c;

    /**
     * Attaches a callback to the owner's lifecycle. It does nothing when the owner is already
     * DESTROYED, so nothing gets bound to a finished owner.
     */
    public final void a(LifecycleOwner owner, BackPressCallback onBackPressedCallback) {
        Checks.checkNotNull("onBackPressedCallback", onBackPressedCallback);
        Lifecycle lifecycle = owner.getLifecycle();
        if (((androidx.lifecycle.a) lifecycle).c == LifecycleState.DESTROYED) {
            return;
        }
        onBackPressedCallback.cancellables.add(new OnBackPressedDispatcher$LifecycleOnBackPressedCancellable(this, lifecycle, onBackPressedCallback));
        // Recomputes the enabled state right away so the platform registration matches the new
        // callback.
        e();
        onBackPressedCallback.cancelListener = new DispatcherRunnable(0, this);
    }

    /**
     * Picks the preselected callback c, or else the newest enabled one, and calls handle(). Unlike
     * c(), it does nothing when no callback is enabled.
     */
    public final void b() {
        BackPressCallback backPressCallback = this.c;
        if (backPressCallback == null) {
            List callbacks = this.b;
            // Scans from the tail, so the most recently added enabled callback takes precedence.
            ListIterator listIterator = callbacks.listIterator(callbacks.size());
            while (listIterator.hasPrevious()) {
                BackPressCallback previous = (BackPressCallback) listIterator.previous();
                if (previous.enabled) {
                    backPressCallback = previous;
                    break;
                }
            }
        }
        // c is cleared before handling, so a preselection applies to exactly one dispatch, even if
        // the handler dispatches again.
        this.c = null;
        if (backPressCallback != null) {
            backPressCallback.handle();
        }
    }

    /**
     * Main back dispatch. Selection works as in b(). If no callback is enabled, the fallback
     * runnable a runs. Kind 0 callbacks belong to a FragmentController; all other kinds belong to
     * a MainActivity.
     */
    public final void c() {
        BackPressCallback callback = this.c;
        if (callback == null) {
            BackPressCallbackStack callbackStack = this.b;
            ListIterator listIterator = callbackStack.listIterator(callbackStack.count);
            while (listIterator.hasPrevious()) {
                BackPressCallback previous = (BackPressCallback) listIterator.previous();
                if (previous.enabled) {
                    callback = previous;
                    break;
                }
            }
        }
        this.c = null;
        if (callback != null) {
            switch (callback.kind) {
                case 0: {
                    FragmentController controller = (FragmentController) callback.owner;
                    if (FragmentController.isLoggable(3)) {
                        Objects.toString(controller);
                    }
                    BackPressCallback backCallback = controller.backCallback;
                    ArrayList pendingOps = controller.pendingOps;
                    // executingActions is true only while pending actions run with
                    // executePending(true).
                    controller.executingActions = true;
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
                        ArrayList records = controller.backStackRecord.records;
                        int recordCount = records.size();
                        for (int i = 0; i < recordCount; i++) {
                            ((PendingOperation) records.get(i)).getClass();
                        }
                        Iterator operations = FragmentController.collectOperations(new ArrayList(Collections.singletonList(controller.backStackRecord)), 0, 1).iterator();
                        if (operations.hasNext()) {
                            ((FragmentOperation) operations.next()).getClass();
                            FragmentController.isLoggable(3);
                            throw null;
                        }
                        ArrayList remainingRecords = controller.backStackRecord.records;
                        int remainingCount = remainingRecords.size();
                        for (int i = 0; i < remainingCount; i++) {
                            ((PendingOperation) remainingRecords.get(i)).getClass();
                        }
                        // Cleared so the next back press takes the enabled or backHandler path
                        // instead.
                        controller.backStackRecord = null;
                        controller.cleanupFinished();
                        if (FragmentController.isLoggable(3)) {
                            boolean enabled = backCallback.enabled;
                            controller.toString();
                        }
                        break;
                    }
                    // Runs all pending transactions, then removes null entries from the fragment
                    // map.
                    if (backCallback.enabled) {
                        FragmentController.isLoggable(3);
                        controller.executePending(false);
                        controller.updateStates(true);
                        if (controller.hasPendingOps(controller.tmpRecords, controller.tmpIsPop)) {
                            controller.performingTransactions = true;
                            // finishOps runs whether processOps succeeds or throws, and the
                            // throwable is rethrown.
                            try {
                                controller.processOps(controller.tmpRecords, controller.tmpIsPop);
                                controller.finishOps();
                            } catch (Throwable throwable) {
                                controller.finishOps();
                                throw throwable;
                            }
                        }
                        controller.cleanupFinished();
                        Collection values = ((HashMap) controller.fragmentStore.fragments).values();
                        values.removeAll(Collections.singleton(null));
                        break;
                    }
                    // No record and callback disabled, so the controller's own back handler takes
                    // it.
                    FragmentController.isLoggable(3);
                    controller.backHandler.dispatch();
                    break;
                }
                default: {
                    MainActivity activity = (MainActivity) callback.owner;
                    // WebView history is tried first. It needs a bridge, a WebView, and history to
                    // go back to.
                    if (MainActivity.findBridge(activity) != null && MainActivity.getBridgeForWebView(activity).getWebView() != null && MainActivity.getBridgeForCanGoBack(activity).getWebView().canGoBack()) {
                        MainActivity.getBridgeForGoBack(activity).getWebView().goBack();
                    } else {
                        // Must come before the re-dispatch below. Because this callback is now
                        // disabled, c() skips it and reaches the next callback or the fallback,
                        // instead of picking it again.
                        callback.enabled = false;
                        CancelListener cancelListener = callback.cancelListener;
                        if (cancelListener != null) {
                            cancelListener.cancel();
                        }
                        activity.getOnBackPressedDispatcher().c();
                    }
                    break;
                }
            }
        } else {
            this.a.run();
        }
    }

    /**
     * Registers or unregisters the platform callback only when the requested state differs from f.
     * This means it is never registered twice or removed twice. It is a no-op while e or d is
     * null, which is always the case below API 33 because d is never created there.
     */
    public final void d(boolean enabled) {
        OnBackInvokedDispatcher dispatcher = this.e;
        if (dispatcher != null) {
            OnBackInvokedCallback onBackInvokedCallback = this.d;
            if (onBackInvokedCallback == null) return;
            if (enabled && !this.f) {
                BackInvokedRegistrar.register(dispatcher, onBackInvokedCallback);
                this.f = true;
            } else if (!enabled && this.f) {
                BackInvokedRegistrar.unregister(dispatcher, onBackInvokedCallback);
                this.f = false;
            }
        }
    }

    /**
     * Recomputes g from the stack and touches the platform registration only when g flips on API
     * 33+. An empty stack counts as nothing enabled.
     */
    public final void e() {
        boolean hadEnabled = this.g;
        BackPressCallbackStack callbackStack = this.b;
        boolean hasEnabled = false;
        if (callbackStack != null && !callbackStack.isEmpty()) {
            Iterator it = callbackStack.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                if (((BackPressCallback) it.next()).enabled) {
                    hasEnabled = true;
                    break;
                }
            }
        }
        this.g = hasEnabled;
        if (hasEnabled != hadEnabled && Build.VERSION.SDK_INT >= 33) {
            d(hasEnabled);
        }
    }

    /**
     * fallbackAction runs when no callback takes the press. API 34+ gets a callback with four
     * handlers, and API 33 gets the compat callback with one.
     */
    public a(Runnable fallbackAction) {
        this.a = fallbackAction;
        if (Build.VERSION.SDK_INT >= 33) {
            this.d = Build.VERSION.SDK_INT >= 34 ? BackInvokedCallbacks.create(new BackInvokeRunnable(this, 0), new BackInvokeRunnable(this, 1), new BackInvokeCallback(this, 0), new BackInvokeCallback(this, 1)) : new CompatBackCallback(1, new BackInvokeCallback(this, 2));
        }
    }
}
