package com.velnenor.flix.util;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Helper class for sharing an integer value between different clients.
 * The SharedInt can compute its final value using different algorithms.
 * A client identifier can be given when setting the value in order to distinguish the different clients.
 */
public class SharedInt {

    /**
     * Takes the minimum of all values.
     */
    public static final int MODE_MIN = 0;
    /**
     * Takes the maximum of all values.
     */
    public static final int MODE_MAX = 1;
    /**
     * Calculates the average of all values.
     */
    public static final int MODE_AVERAGE = 2;
    /**
     * Adds all values.
     */
    public static final int MODE_ADD = 3;
    /**
     * Multiplies all values.
     */
    public static final int MODE_MULTIPLY = 4;

    /**
     * Parallel arrays: the client at index i owns the value at mValues[i]. Only the first
     * mNbrClients slots are live, and slots beyond them are kept null and 0.
     */
    private Object[] mClients;
    private int[] mValues;
    private int mNbrClients;

    private int mMode;
    private int mDefaultValue;
    private boolean mDisabled;
    /**
     * mCachedValue is valid only while mCached is true, and every mutator clears mCached before
     * touching the values. setMode leaves it set, so a new mode shows only after the next change.
     */
    private boolean mCached;
    private int mCachedValue;

    /**
     * Null until the first addListener, and while null the mutators skip capturing the previous
     * value. A copy-on-write list lets notification iterate while listeners are added or removed.
     */
    private CopyOnWriteArrayList<Listener> mListeners;
    private boolean mNotifySynchronized;

    /**
     * Interface for listening to changes to the value.
     */
    public static interface Listener {
        /**
         * Called when the value of a SharedInt has changed.
         *
         * @param value the new value
         * @param sharedInt the SharedInt that changed value
         */
        void onValueChanged(SharedInt sharedInt, int value);
    }

    /**
     * Constructor.
     * Creates a new SharedInt with value 0 and specified mode.
     *
     * @param mode The composition algorithm to use
     *
     * @see #MODE_MAX
     * @see #MODE_MIN
     * @see #MODE_AVERAGE
     * @see #MODE_ADD
     * @see #MODE_MULTIPLY
     */
    public SharedInt(int mode) {
        this(mode, 0);
    }

    /**
     * Constructor.
     * Creates a new SharedInt with specified mode and default value.
     *
     * @param mode The composition algorithm to use
     * @param defaultValue Value to use if no clients have set values
     *
     * @see #MODE_MAX
     * @see #MODE_MIN
     * @see #MODE_AVERAGE
     * @see #MODE_ADD
     * @see #MODE_MULTIPLY
     */
    public SharedInt(int mode, int defaultValue) {
        this(mode, defaultValue, 4);
    }

    /**
     * The public constructors start with room for 4 clients, and ensureCapacity grows the arrays
     * when more are needed.
     */
    private SharedInt(int mode, int defaultValue, int capacity) {
        mMode = mode;
        mDefaultValue = defaultValue;
        mClients = new Object[capacity];
        mValues = new int[capacity];
    }

    /**
     * Sets the default value to use if no clients have set values.
     *
     * @param value the new default value
     */
    public synchronized void setDefaultValue(int value) {
        mDefaultValue = value;
    }

    /**
     * Gets the default value to use if no clients have set values.
     *
     * @return the default value
     */
    public synchronized int getDefaultValue() {
        return mDefaultValue;
    }

    /**
     * Returns the SharedInt value using the composition mode.
     *
     * @return the composed value
     *
     * @see #setMode(int)
     */
    public synchronized int get() {
        int result;
        // The empty case is checked before the cache, so the default value is never cached and
        // setDefaultValue takes effect at once.
        if (mNbrClients == 0) {
            result = mDefaultValue;
        }
        else if (mCached) {
            result = mCachedValue;
        }
        else {
            switch (mMode) {
            case MODE_MAX:
                // Starting at MIN_VALUE lets any client value replace it, so with at least one
                // client the result is always one of the stored values.
                result = Integer.MIN_VALUE;
                for (int i = 0; i < mNbrClients; i++) {
                    int value = mValues[i];
                    if (value > result) {
                        result = value;
                    }
                }
                break;
            case MODE_MIN:
                result = Integer.MAX_VALUE;
                for (int i = 0; i < mNbrClients; i++) {
                    int value = mValues[i];
                    if (value < result) {
                        result = value;
                    }
                }
                break;
            case MODE_AVERAGE:
                result = 0;
                for (int i = 0; i < mNbrClients; i++) {
                    result += mValues[i];
                }
                // Integer division truncates toward zero: values 3 and 4 give 7 / 2 = 3, and
                // values -3 and -4 give -3.
                result /= mNbrClients;
                break;
            case MODE_ADD:
                result = 0;
                for (int i = 0; i < mNbrClients; i++) {
                    result += mValues[i];
                }
                break;
            case MODE_MULTIPLY:
                result = 1;
                for (int i = 0; i < mNbrClients; i++) {
                    result *= mValues[i];
                }
                break;
            default:
                // An unknown mode throws only when at least one client is present. With no clients
                // the default value is returned whatever the mode.
                throw new IllegalStateException("Illegal composition mode");
            }
            mCachedValue = result;
            mCached = true;
        }
        return result;
    }

    /**
     * Gets the value of the specified client.
     *
     * @param client the client to get a value for
     *
     * @return the value of the client
     *
     * @throws IllegalStateException if the client is not known
     */
    public synchronized int get(Object client) {
        for (int i = 0; i < mNbrClients; i++) {
            // Clients match by reference or by equals(). A null client is the default client used
            // by set(int) and unset(), and it matches only a null entry.
            if (client == mClients[i] || client != null && client.equals(mClients[i])) {
                return mValues[i];
            }
        }
        throw new IllegalStateException("Client not found");
    }

    /**
     * Gets the value of the specified client, or the provided default value
     * if the client is not known.
     *
     * @param client the client to get a value for
     * @param defaultValue the default value to use if the client is not known
     *
     * @return the value of the client, or the default value
     */
    public synchronized int get(Object client, int defaultValue) {
        for (int i = 0; i < mNbrClients; i++) {
            if (client == mClients[i] || client != null && client.equals(mClients[i])) {
                return mValues[i];
            }
        }
        return defaultValue;
    }

    /**
     * Sets the value for the default client.
     *
     * @param value The new value
     *
     * @return The new composed value or the previous composed value if disabled
     */
    public int set(int value) {
        return set(null, value);
    }

    /**
     * Sets the value for the provided client.
     *
     * @param client The client setting the value
     * @param value The new value
     *
     * @return The new composed value or the previous composed value if disabled
     */
    public int set(Object client, int value) {
        // Updates or appends the client's value under the lock, recomputes the composed value,
        // then notifies listeners if it changed. When disabled, nothing is stored and no listener
        // is called.
        int result;
        int prevValue = 0;
        // This is read before the lock is taken, so a listener added during this call may not hear
        // about it.
        boolean sendEvent = mListeners != null;
        synchronized (this) {
            if (mDisabled) {
                return get();
            }
            if (sendEvent) {
                // The composed value is captured before the cache is cleared, so listeners are
                // told only when the composed value actually changes.
                prevValue = get();
            }
            mCached = false;
            boolean found = false;
            for (int i = 0; i < mNbrClients; i++) {
                if (client == mClients[i] || client != null && client.equals(mClients[i])) {
                    mValues[i] = value;
                    found = true;
                    break;
                }
            }
            if (!found) {
                // New clients are appended, so getClient indices follow insertion order until a
                // removal shifts them.
                ensureCapacity(mNbrClients + 1);
                mClients[mNbrClients] = client;
                mValues[mNbrClients] = value;
                mNbrClients++;
            }
            // Recomputing here refreshes the cache, so listeners calling get() see the new value.
            result = get();
            // Notifying inside the lock keeps events in the order the values were computed. A
            // listener that waits on another thread using this SharedInt can deadlock.
            if (sendEvent && mNotifySynchronized) {
                sendEvent = false;
                notifyListeners(result, prevValue);
            }
        }
        // Outside the lock, events from concurrent calls can reach listeners in a different order
        // than the changes happened.
        if (sendEvent) {
            if (!mNotifySynchronized) {
                notifyListeners(result, prevValue);
            }
        }
        return result;
    }

    /**
     * Sets the value of all clients.
     * The method is intended for the use case when a client currently has
     * a common value for a set of items. The user should use this method to bulk
     * set the value before starting to set different for each item.
     *
     * The method requires that at least one client has set a value.
     *
     * @param value the value to set to all clients
     *
     * @throws IllegalStateException if no client has set a value
     */
    public int setAll(int value) {
        int result;
        int prevValue = 0;
        boolean sendEvent = mListeners != null;
        synchronized (this) {
            if (mDisabled) {
                return get();
            }
            // This throws before any state changes, so a failed call leaves all values as they
            // were.
            if (mNbrClients == 0) {
                throw new IllegalStateException("SharedInt does not have any clients yet.");
            }

            if (sendEvent) {
                prevValue = get();
            }
            mCached = false;
            for (int i = 0; i < mNbrClients; i++) {
                // Client count and order are kept and only the values change. For example, ADD
                // mode with three clients and value 2 gives 6.
                mValues[i] = value;
            }
            result = get();
            if (sendEvent && mNotifySynchronized) {
                sendEvent = false;
                notifyListeners(result, prevValue);
            }
        }
        if (sendEvent) {
            if (!mNotifySynchronized) {
                notifyListeners(result, prevValue);
            }
        }
        return result;
    }

    /**
     * Removes the value for the default client.
     *
     * @return The new composed value or the previous composed value if disabled
     */
    public int unset() {
        return unset(null);
    }

    /**
     * Removes the value for the specified client.
     *
     * @param client The client to remove
     *
     * @return The new composed value or the previous composed value if disabled
     */
    public int unset(Object client) {
        // Removing an unknown client stores nothing but still clears and recomputes the cache. The
        // composed value is unchanged, so no listener is called.
        int result;
        int prevValue = 0;
        boolean sendEvent = mListeners != null;

        synchronized (this) {
            if (mDisabled) {
                return get();
            }
            if (sendEvent) {
                prevValue = get();
            }
            mCached = false;
            for (int i = 0; i < mNbrClients; i++) {
                if (client == mClients[i] || client != null && client.equals(mClients[i])) {
                    // Later entries shift left to keep insertion order. Removing the last entry
                    // needs no copy.
                    if (i < mNbrClients - 1) {
                        System.arraycopy(mClients, i + 1, mClients, i, mNbrClients - (i + 1));
                        System.arraycopy(mValues, i + 1, mValues, i, mNbrClients - (i + 1));
                    }
                    mNbrClients--;
                    // The freed slot is cleared so the array does not keep the removed client
                    // reachable.
                    mClients[mNbrClients] = null;
                    mValues[mNbrClients] = 0;
                    break;
                }
            }
            result = get();
            if (sendEvent && mNotifySynchronized) {
                sendEvent = false;
                notifyListeners(result, prevValue);
            }
        }
        if (sendEvent) {
            if (!mNotifySynchronized) {
                notifyListeners(result, prevValue);
            }
        }
        return result;
    }

    /**
     * Removes all clients from the shared value.
     * The shared value will then be the default value.
     * The composition mode is preserved.
     *
     * @return The composed SharedInt value
     */
    public int unsetAll() {
        int result;
        int prevValue = 0;
        boolean sendEvent = mListeners != null;
        synchronized (this) {
            if (mDisabled) {
                return get();
            }
            if (sendEvent) {
                prevValue = get();
            }
            mCached = false;
            for (int i = 0; i < mNbrClients; i++) {
                mClients[i] = null;
                mValues[i] = 0;
            }
            // With no clients, get() returns the default value from here on.
            mNbrClients = 0;
            result = get();
            if (sendEvent && mNotifySynchronized) {
                sendEvent = false;
                notifyListeners(result, prevValue);
            }
        }
        if (sendEvent && !mNotifySynchronized) {
            notifyListeners(result, prevValue);
        }
        return result;
    }

    /**
     * Sets the composition algorithm.
     * Valid modes are:
     *  <ul>
     *      <li>MODE_MIN - Selects the minimum value to represent the value</li>
     *      <li>MODE_MAX - Selects the maximum value to represent the value</li>
     *      <li>MODE_AVERAGE - Selects the average value to represent the value</li>
     *      <li>MODE_ADD - Adds the values together to represent the value</li>
     *      <li>MODE_MULTIPLY - Multiplies the values together to represent the value</li>
     *  </ul>
     *
     * The SharedInt does not recalculate the value when the mode changes, the new value
     * will be computed the next time the clients change.
     *
     * @param mode the mode to set
     */
    public synchronized void setMode(int mode) {
        mMode = mode;
    }

    /**
     * Enables the SharedInt.
     * A disabled SharedInt will ignore any new values but continue to hold all previous clients and values.
     */
    public synchronized void enable() {
        mDisabled = false;
    }

    /**
     * Disables the SharedInt.
     * A disabled SharedInt will ignore any new values but continue to hold all previous clients and values.
     */
    public synchronized void disable() {
        mDisabled = true;
    }

    /**
     * Disables the SharedInt and removes all clients and values.
     * A disabled SharedInt will ignore any new values.
     */
    public void disableAndUnsetAll() {
        // Unlike unsetAll, this clears the clients without notifying listeners, even when the
        // composed value falls back to the default.
        synchronized (this) {
            synchronized (this) {
                mDisabled = true;
                mCached = false;
                for (int i = 0; i < mNbrClients; i++) {
                    mClients[i] = null;
                    mValues[i] = 0;
                }
                mNbrClients = 0;
            }
        }
    }

    /**
     * Indicates whether the SharedInt is enabled or not.
     * A disabled SharedInt will ignore any new values but continue to hold all previous clients and values.
     *
     * @return true if enabled, otherwise false
     */
    public synchronized boolean isEnabled() {
        return !mDisabled;
    }

    /**
     * Gets the number of clients that have set values.
     *
     * @return the number of clients
     */
    public synchronized int getNbrClients() {
        return mNbrClients;
    }

    /**
     * Gets a specific client.
     *
     * @param index the index of the client to get
     *
     * @return the client
     */
    public synchronized Object getClient(int index) {
        // Valid indices are 0 to getNbrClients() - 1. The message reports the client count that
        // the index would need.
        if (index < 0 || index >= mNbrClients) {
            throw new IllegalStateException("SharedInt does not have " + (index + 1) + " clients.");
        }
        return mClients[index];
    }

    /**
     * Gets a value indicating whether a client has set a value or not.
     *
     * @param client the client to look for
     *
     * @return true if the client is known, otherwise false
     */
    public synchronized boolean hasClient(Object client) {
        for (int i = 0; i < mNbrClients; i++) {
            if (client == mClients[i] || client != null && client.equals(mClients[i])) {
                return true;
            }
        }
        return false;
    }

    private void ensureCapacity(int minCapacity) {
        int oldCapacity = mClients.length;
        if (minCapacity > oldCapacity) {
            // The arrays grow by about half plus 3, or to the requested size if that is larger: 4
            // slots become 9, then 16. Only the live entries are copied.
            int newCapacity = Math.max(minCapacity, oldCapacity * 3 / 2 + 3);
            Object[] oldClients = mClients;
            int[] oldValues = mValues;
            mClients = new Object[newCapacity];
            mValues = new int[newCapacity];
            System.arraycopy(oldClients, 0, mClients, 0, mNbrClients);
            System.arraycopy(oldValues, 0, mValues, 0, mNbrClients);
        }
    }

    /**
     * Adds a listener.
     *
     * Adding a listener will make the SharedInt compute new values every time a client sets a value,
     * which might have a performance cost.
     *
     * @param listener the listener to add
     * @see #setNotifySynchronized(boolean)
     */
    public void addListener(Listener listener) {
        synchronized (this) {
            if (mListeners == null) {
                mListeners = new CopyOnWriteArrayList<SharedInt.Listener>();
            }
        }
        mListeners.add(listener);
    }

    /**
     * Removes a listener.
     *
     * @param listener the listener to remove
     */
    public void removeListener(Listener listener) {
        if (mListeners != null) {
            mListeners.remove(listener);
        }
    }

    /**
     * Sets whether listeners should be notified synchronized or not.
     * If listeners are synchronized, they will be called while the SharedInt is synchronized,
     * which means the events will be sent in the same order as the calculated intermediate values,
     * but can cause deadlocks.
     *
     * @param notifySynchronized true for synchronized notification, otherwise false
     */
    public synchronized void setNotifySynchronized(boolean notifySynchronized) {
        mNotifySynchronized = notifySynchronized;
    }

    private void notifyListeners(int newValue, int prevValue) {
        // Listeners receive only the new value, and only when it differs from the value before the
        // change.
        if (mListeners != null && newValue != prevValue) {
            for (Listener listener : mListeners) {
                listener.onValueChanged(this, newValue);
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        // Calling get() here may compute and cache the composed value.
        buf.append(super.toString()).append(" = ").append(get()).append(" [ ");
        for (int i = 0; i < mNbrClients; i++) {
            buf.append(mClients[i]).append("=").append(mValues[i]);
            if (i < mNbrClients - 1) {
                buf.append(", ");
            }
        }
        buf.append(" ]");
        return buf.toString();
    }
}
