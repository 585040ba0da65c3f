/*
 * Both fields are public, final and unchecked, so a null name or fragment is kept just as given.
 */
package cn.sylevik.lexnexus.support;

/**
 * One queued change: a fragment and the name it is stored under.
 */
public final class PendingOperation {
    public final String name;
    public final Object fragment;

    public PendingOperation(String name, Object fragment) {
        this.name = name;
        this.fragment = fragment;
    }
}
