/*
 * Holds one lifecycle state and pushes it to observers: addObserver reports the current state
 * immediately, and setCurrentState reports each new one. OnBackPressedDispatcher reads state
 * directly, and its cancellables observe it to join or leave the back stack.
 */
package androidx.lifecycle;

import cn.sylevik.lexnexus.support.Lifecycle;
import cn.sylevik.lexnexus.support.LifecycleState;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Lifecycle registry. An observer is told the current state when it is added, and every change
 * after that.
 */
public final class LifecycleRegistry implements Lifecycle {
    /** Current state. */
    public LifecycleState state = LifecycleState.INITIALIZED;
    /** Observers, told each change; one may remove itself while it is told. */
    private final List<Observer> observers = new CopyOnWriteArrayList<>();

    @Override
    public void addObserver(Observer observer) {
        observers.add(observer);
        observer.onStateChanged(state);
    }

    @Override
    public void removeObserver(Observer observer) {
        observers.remove(observer);
    }

    /** Moves to the given state and tells every observer. */
    public void setCurrentState(LifecycleState state) {
        this.state = state;
        // Observers are told even when the state is unchanged. The loop runs over a snapshot, so
        // an observer added mid-loop is not told here; it already got the state from addObserver.
        for (Observer observer : observers) {
            observer.onStateChanged(state);
        }
    }
}
