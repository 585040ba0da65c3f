package androidx.lifecycle;

import cn.sylevik.lexnexus.support.Lifecycle;
import cn.sylevik.lexnexus.support.LifecycleState;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Lifecycle registry. An observer is told the current state when it is added, and every change
 * after that.
 */
public final class a implements Lifecycle {
    /** Current state. */
    public LifecycleState c = LifecycleState.INITIALIZED;
    /** Observers, told each change; one may remove itself while it is told. */
    private final List<Observer> b = new CopyOnWriteArrayList<>();

    @Override
    public void addObserver(Observer observer) {
        b.add(observer);
        observer.onStateChanged(c);
    }

    @Override
    public void removeObserver(Observer observer) {
        b.remove(observer);
    }

    /** Moves to the given state and tells every observer. */
    public void a(LifecycleState state) {
        c = state;
        for (Observer observer : b) {
            observer.onStateChanged(state);
        }
    }
}
