/*
 * Lifecycle states in declaration order, from DESTROYED up to RESUMED.
 */
package cn.sylevik.lexnexus.support;

public enum LifecycleState {
    DESTROYED,
    INITIALIZED,
    CREATED,
    STARTED,
    RESUMED
}
