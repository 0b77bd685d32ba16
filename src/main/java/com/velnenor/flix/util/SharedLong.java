package com.velnenor.flix.util;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Helper class for sharing a long value between different clients.
 * The SharedLong can compute its final value using different algorithms.
 * A client identifier can be given when setting the value in order to distinguish the different clients.
 */
public class SharedLong {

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
     * Listener for value change in a SharedLong.
     */
    public static interface Listener {
        void onValueChanged(SharedLong sharedLong, long value);
    }

    /**
     * Parallel arrays: the client at index i owns the long at mValues[i]. Slots from mNbrClients
     * onward hold null and 0.
     */
    private Object[] mClients;
    private long[] mValues;
    private int mNbrClients;

    private int mMode;
    private long mDefaultValue;
    private boolean mDisabled;
    /**
     * This is cleared by every mutator before the values change and set again by get(). setMode
     * does not clear it, so a mode switch applies only after the next change.
     */
    private boolean mCached;
    private long mCachedValue;

    /**
     * Stays null until addListener is first called, and mutators skip the previous-value capture
     * while it is null. The copy-on-write list tolerates listener changes during notification.
     */
    private volatile CopyOnWriteArrayList<Listener> mListeners;
    private boolean mNotifySynchronized;

    /**
     * Constructor.
     * Creates a new SharedLong with value 0 and specified mode.
     *
     * @param mode The composition algorithm to use
     *
     * @see #MODE_MAX
     * @see #MODE_MIN
     * @see #MODE_AVERAGE
     * @see #MODE_ADD
     * @see #MODE_MULTIPLY
     */
    public SharedLong(int mode) {
        this(mode, 0);
    }

    /**
     * Constructor.
     * Creates a new SharedLong with specified mode and default value.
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
    public SharedLong(int mode, long defaultValue) {
        this(mode, defaultValue, 4);
    }

    /**
     * Public constructors pass a starting capacity of 4 clients.
     */
    private SharedLong(int mode, long defaultValue, int capacity) {
        mMode = mode;
        mDefaultValue = defaultValue;
        mClients = new Object[capacity];
        mValues = new long[capacity];
    }

    /**
     * Sets the default value to use if no clients have set values.
     *
     * @param value the new default value
     */
    public synchronized void setDefaultValue(long value) {
        mDefaultValue = value;
    }

    /**
     * Gets the default value to use if no clients have set values.
     *
     * @return the default value
     */
    public synchronized long getDefaultValue() {
        return mDefaultValue;
    }

    /**
     * Returns the SharedLong value using the composition mode.
     *
     * @return the composed value
     *
     * @see #setMode(int)
     */
    public synchronized long get() {
        long result;
        // The default value is returned before the cache is consulted, so it is never cached and
        // changes to it show immediately.
        if (mNbrClients == 0) {
            result = mDefaultValue;
        }
        else if (mCached) {
            result = mCachedValue;
        }
        else {
            switch (mMode) {
            case MODE_MAX:
                // Any stored long replaces the MIN_VALUE start, so with at least one client the
                // result is a real client value.
                result = Long.MIN_VALUE;
                for (int i = 0; i < mNbrClients; i++) {
                    long value = mValues[i];
                    if (value > result) {
                        result = value;
                    }
                }
                break;
            case MODE_MIN:
                result = Long.MAX_VALUE;
                for (int i = 0; i < mNbrClients; i++) {
                    long value = mValues[i];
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
                // Long division truncates toward zero: values 5 and 6 give 11 / 2 = 5, and values
                // -5 and -6 give -5.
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
                // Only reached with at least one client. With none, the default value is returned
                // even for an unknown mode.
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
    public synchronized long get(Object client) {
        for (int i = 0; i < mNbrClients; i++) {
            // Equal clients share a slot, matched by reference or equals(). The null client used
            // by set(long) and unset() matches only a null entry.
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
    public synchronized long get(Object client, long defaultValue) {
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
    public long set(long value) {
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
    public long set(Object client, long value) {
        // Stores the client's value under the lock and returns the new composed value. A disabled
        // instance returns the current value without storing anything or notifying.
        long result;
        long prevValue = 0;
        // This is sampled outside the lock, so a listener added concurrently may miss this change.
        boolean sendEvent = mListeners != null;
        synchronized (this) {
            if (mDisabled) {
                return get();
            }
            if (sendEvent) {
                // Captured before the cache reset so the later comparison can suppress events when
                // the composed value stays the same.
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
                // Unknown clients go at the end, keeping getClient indices in insertion order.
                ensureCapacity(mNbrClients + 1);
                mClients[mNbrClients] = client;
                mValues[mNbrClients] = value;
                mNbrClients++;
            }
            // This refreshes the cache, so a listener calling get() gets the stored result.
            result = get();
            // Inside the lock, events follow the order of computed values. A listener blocking on
            // another thread that uses this SharedLong can deadlock.
            if (sendEvent && mNotifySynchronized) {
                sendEvent = false;
                notifyListeners(result, prevValue);
            }
        }
        // Notified after the lock is released, so events from concurrent calls may arrive out of
        // order.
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
    public long setAll(long value) {
        long result;
        long prevValue = 0;
        boolean sendEvent = mListeners != null;
        synchronized (this) {
            if (mDisabled) {
                return get();
            }
            // This check runs before any value is touched, so the exception leaves the state
            // unchanged.
            if (mNbrClients == 0) {
                throw new IllegalStateException("SharedInt does not have any clients yet.");
            }

            if (sendEvent) {
                prevValue = get();
            }
            mCached = false;
            for (int i = 0; i < mNbrClients; i++) {
                // Every existing client gets the same value, and none are added or removed. For
                // example, MULTIPLY mode with two clients set to 3 gives 9.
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
    public long unset() {
        return unset(null);
    }

    /**
     * Removes the value for the specified client.
     *
     * @param client The client to remove
     *
     * @return The new composed value or the previous composed value if disabled
     */
    public long unset(Object client) {
        // An unknown client leaves the arrays unchanged. The cache is still rebuilt, and no event
        // is sent because the composed value is equal.
        long result;
        long prevValue = 0;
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
                    // Closing the gap by shifting keeps client order. Nothing needs to move when
                    // the last entry is removed.
                    if (i < mNbrClients - 1) {
                        System.arraycopy(mClients, i + 1, mClients, i, mNbrClients - (i + 1));
                        System.arraycopy(mValues, i + 1, mValues, i, mNbrClients - (i + 1));
                    }
                    mNbrClients--;
                    // The vacated slot is nulled so the removed client is not held by the array.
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
     * @return The composed SharedLong value
     */
    public long unsetAll() {
        long result;
        long prevValue = 0;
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
            // From here get() yields the default value until a client sets one.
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
     *      <li>{@link #MODE_MIN} - Selects the minimum value to represent the value</li>
     *      <li>{@link #MODE_MAX} - Selects the maximum value to represent the value</li>
     *      <li>{@link #MODE_AVERAGE} - Selects the average value to represent the value</li>
     *      <li>{@link #MODE_ADD} - Adds the values together to represent the value</li>
     *      <li>{@link #MODE_MULTIPLY} - Multiplies the values together to represent the value</li>
     *  </ul>
     *
     * The SharedLong does not recalculate the value when the mode changes, the new value
     * will be computed the next time the clients change.
     *
     * @param mode the mode to set
     */
    public synchronized void setMode(int mode) {
        mMode = mode;
    }

    /**
     * Enables the SharedLong.
     * A disabled SharedLong will ignore any new values but continue to hold all previous clients and values.
     */
    public synchronized void enable() {
        mDisabled = false;
    }

    /**
     * Disables the SharedLong.
     * A disabled SharedLong will ignore any new values but continue to hold all previous clients and values.
     */
    public synchronized void disable() {
        mDisabled = true;
    }

    /**
     * Disables the SharedLong and removes all clients and values.
     * A disabled SharedLong will ignore any new values.
     */
    public void disableAndUnsetAll() {
        // Clears all clients and disables without calling any listener, even if the composed value
        // changes to the default.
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
     * Indicates whether the SharedLong is enabled or not.
     * A disabled SharedLong will ignore any new values but continue to hold all previous clients and values.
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
        // Accepts indices 0 to getNbrClients() - 1. The message states how many clients the index
        // would require.
        if (index < 0 || index >= mNbrClients) {
            throw new IllegalStateException("SharedLong does not have " + (index + 1) + " clients.");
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
            // New size is old * 3 / 2 + 3, or the requested size if larger: 4 becomes 9, and 9
            // becomes 16. Only the live prefix is copied.
            int newCapacity = Math.max(minCapacity, oldCapacity * 3 / 2 + 3);
            Object[] oldClients = mClients;
            long[] oldValues = mValues;
            mClients = new Object[newCapacity];
            mValues = new long[newCapacity];
            System.arraycopy(oldClients, 0, mClients, 0, mNbrClients);
            System.arraycopy(oldValues, 0, mValues, 0, mNbrClients);
        }
    }

    /**
     * Adds a listener.
     *
     * Adding a listener will make the SharedLong compute new values every time a client sets a value,
     * which might have a performance cost.
     *
     * @param listener the listener to add
     * @see #setNotifySynchronized(boolean)
     */
    public synchronized void addListener(Listener listener) {
        if (mListeners == null) {
            mListeners = new CopyOnWriteArrayList<SharedLong.Listener>();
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
     * If listeners are synchronized, they will be called while the SharedLong is synchronized,
     * which means the events will be sent in the same order as the calculated intermediate values,
     * but can cause deadlocks.
     *
     * @param notifySynchronized true for synchronized notification, otherwise false
     */
    public synchronized void setNotifySynchronized(boolean notifySynchronized) {
        mNotifySynchronized = notifySynchronized;
    }

    private void notifyListeners(long newValue, long prevValue) {
        // Called with the composed values before and after the change, and silent when they are
        // equal.
        if (mListeners != null && newValue != prevValue) {
            for (Listener listener : mListeners) {
                listener.onValueChanged(this, newValue);
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        // get() here may compute the composed value and fill the cache.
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
