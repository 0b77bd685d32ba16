package com.velnenor.flix.util;

import java.util.ArrayList;

/**
 * An ordered list of listeners, each stored with an optional key, so a listener can be removed
 * either by itself or by the key it was added with. Duplicates are kept.
 *
 * @param <K> the key type
 * @param <V> the listener type
 */
public class ListenerList<K, V> {

    protected final ArrayList<K> mKeys;
    protected final ArrayList<V> mListeners;

    public ListenerList(int capacity) {
        mKeys = new ArrayList<K>(capacity);
        mListeners = new ArrayList<V>(capacity);
    }

    /**
     * Adds a listener at the end of the list.
     *
     * @param key the key to remove the listener by, may be null
     * @param listener the listener
     */
    public void add(K key, V listener) {
        mKeys.add(key);
        mListeners.add(listener);
    }

    /**
     * Removes the first occurrence of the listener.
     *
     * @return true if the listener was found
     */
    public boolean remove(V listener) {
        int index = mListeners.indexOf(listener);
        if (index < 0) {
            return false;
        }
        mKeys.remove(index);
        mListeners.remove(index);
        return true;
    }

    /**
     * Removes every listener added with the given key.
     *
     * @return the number of listeners removed
     */
    public int removeByKey(K key) {
        int removed = 0;
        for (int i = mKeys.size() - 1; i >= 0; i--) {
            K k = mKeys.get(i);
            if (k == key || (k != null && k.equals(key))) {
                mKeys.remove(i);
                mListeners.remove(i);
                removed++;
            }
        }
        return removed;
    }

    public int size() {
        return mListeners.size();
    }

    public V get(int index) {
        return mListeners.get(index);
    }
}
