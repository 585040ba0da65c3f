/*
 * One-method hook: cancellables use it to leave the stack, and dispatcher runnables use it to
 * recount enabled callbacks.
 */
package cn.sylevik.lexnexus.support;

public interface CancelListener {
    void cancel();
}
