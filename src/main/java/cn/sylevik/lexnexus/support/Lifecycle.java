/*
 * Observers registered here are told each LifecycleState change of their owner.
 */
package cn.sylevik.lexnexus.support;

public interface Lifecycle {
    void addObserver(Observer observer);

    void removeObserver(Observer observer);

    interface Observer {
        void onStateChanged(LifecycleState state);
    }
}
