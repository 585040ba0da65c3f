/*
 * Anything that exposes a Lifecycle so others can follow its state.
 */
package cn.sylevik.lexnexus.support;

public interface LifecycleOwner {
    Lifecycle getLifecycle();
}
