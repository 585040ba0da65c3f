package cn.sylevik.lexnexus.support;

/**
 * A fragment operation with effects of its own. Nothing in this app creates one.
 */
public interface FragmentOperation {
}
