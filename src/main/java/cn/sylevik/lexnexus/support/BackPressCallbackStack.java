/*
 * List of callbacks backed by an ArrayList, newest last, with the size copied into count after
 * every add or remove. AbstractList builds add, contains, remove by object and the iterators on
 * these overrides.
 */
package cn.sylevik.lexnexus.support;

import java.util.AbstractList;
import java.util.ArrayList;

/**
 * The dispatcher's callbacks, newest last; count always equals the size.
 */
public final class BackPressCallbackStack extends AbstractList<BackPressCallback> {
    private final ArrayList<BackPressCallback> callbacks = new ArrayList<>();
    public int count;

    @Override
    public BackPressCallback get(int index) {
        return callbacks.get(index);
    }

    @Override
    public int size() {
        return callbacks.size();
    }

    @Override
    public void add(int index, BackPressCallback callback) {
        callbacks.add(index, callback);
        count = callbacks.size();
        // Bumping modCount makes AbstractList's iterators throw ConcurrentModificationException if
        // the stack changes during a scan.
        modCount++;
    }

    @Override
    public BackPressCallback remove(int index) {
        BackPressCallback callback = callbacks.remove(index);
        count = callbacks.size();
        modCount++;
        return callback;
    }
}
