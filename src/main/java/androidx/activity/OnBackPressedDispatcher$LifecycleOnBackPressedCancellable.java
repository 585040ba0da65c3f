package androidx.activity;

import cn.sylevik.lexnexus.support.BackPressCallback;
import cn.sylevik.lexnexus.support.CancelListener;
import cn.sylevik.lexnexus.support.Lifecycle;
import cn.sylevik.lexnexus.support.LifecycleState;

/**
 * Keeps a callback on the dispatcher's stack while its owner is at least STARTED, and lets it go
 * for good at DESTROYED or when cancelled.
 */
public final class OnBackPressedDispatcher$LifecycleOnBackPressedCancellable implements Lifecycle.Observer, CancelListener {
    /** The dispatcher whose stack the callback joins. */
    private final a h;
    /** The owner's lifecycle. */
    private final Lifecycle i;
    /** The callback. */
    private final BackPressCallback j;

    public OnBackPressedDispatcher$LifecycleOnBackPressedCancellable(a dispatcher, Lifecycle lifecycle, BackPressCallback callback) {
        h = dispatcher;
        i = lifecycle;
        j = callback;
        lifecycle.addObserver(this);
    }

    @Override
    public void onStateChanged(LifecycleState state) {
        if (state == LifecycleState.DESTROYED) {
            cancel();
            return;
        }
        boolean started = state.compareTo(LifecycleState.STARTED) >= 0;
        if (started == h.b.contains(j)) return;
        if (started) {
            h.b.add(j);
        } else {
            h.b.remove(j);
        }
        h.e();
    }

    @Override
    public void cancel() {
        i.removeObserver(this);
        j.cancellables.remove(this);
        h.b.remove(j);
        h.e();
    }
}
