package com.velnenor.flix.util;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A class which composes boolean values from different clients. Each client sets its own value,
 * and the composed value is computed from all client values according to the mode.
 * <p>
 * There are several supported modes:
 * <ul>
 * <li>{@link #MODE_ANY_TRUE}: the logical OR which returns true if at least one of the client values
 * is true</li>
 * <li>{@link #MODE_ALL_TRUE}: the logical AND which returns true if all client values are true</li>
 * </ul>
 * 
 * @see SharedFloat
 */
public class SharedBoolean {
	/**
	 * The OR mode, same as {@link #MODE_ANY_TRUE}
	 */
	public static final int OR = 0;
	
	/**
	 * The AND mode, same as {@link #MODE_ALL_TRUE}
	 */
	public static final int AND = 1;
	
	/**
	 * The logical OR mode. Returns true if at least one of the client values is true.
	 * Same as {@link #OR}.
	 */
	public static final int MODE_ANY_TRUE = 0;
	
	/**
	 * The logical AND mode. Returns true if all client values are true.
	 * Same as {@link #AND}.
	 */
	public static final int MODE_ALL_TRUE = 1;
	
	/**
	 * Listener for notification when the composed boolean value changes.
	 */
	public interface Listener {
		/**
		 * Called with the new composed value only when it differs from the value before a set,
		 * setAll, unset or unsetAll. setMode, setDefaultValue and disableAndUnsetAll never call
		 * it.
		 */
		void onValueChanged(SharedBoolean source, boolean value);
	}
	
	/**
	 * mClients and mValues are parallel arrays. Only the first mNbrClients slots are live, and the
	 * slots past that hold null and false.
	 */
	private Object[] mClients;
	private boolean[] mValues;
	private int mNbrClients;
	private int mMode;
	private boolean mDefaultValue;
	private boolean mDisabled;
	/**
	 * While mCached is true, mCachedValue holds the composed value. Every change to a client value
	 * clears it first.
	 */
	private boolean mCached;
	private boolean mCachedValue;
	/**
	 * Stays null until the first addListener. The mutators treat null as "no listeners" and skip
	 * computing the previous value.
	 */
	private volatile CopyOnWriteArrayList<Listener> mListeners;
	/**
	 * False by default, so listeners run after the monitor is released.
	 */
	private boolean mNotifySynchronized;
	
	/**
	 * Constructs a new SharedBoolean with the provided mode and false as the default value.
	 */
	public SharedBoolean(int mode) {
		this(mode, false);
	}
	
	/**
	 * Constructs a new SharedBoolean with the provided default value to use if no clients are set yet.
	 */
	public SharedBoolean(int mode, boolean defaultValue) {
		this(mode, defaultValue, 4);
	}
	
	private SharedBoolean(int mode, boolean defaultValue, int capacity) {
		mMode = mode;
		mDefaultValue = defaultValue;
		mClients = new Object[capacity];
		mValues = new boolean[capacity];
	}
	
	/**
	 * Sets the default boolean if no client value has been set yet.
	 */
	synchronized public void setDefaultValue(boolean value) {
		// Only visible through get() while there are no clients. No listener is notified.
		mDefaultValue = value;
	}
	
	/**
	 * Gets the default boolean if no client value has been set yet.
	 */
	synchronized public boolean getDefaultValue() {
		return mDefaultValue;
	}
    
    /**
     * Returns true if the current toggle value is true. 
     */
    public boolean isTrue() {
        return get();
    }
    
    /**
     * Returns true if the current toggle value is false. 
     */
    public boolean isFalse() {
        return !get();
    }

	/**
	 * Gets the composed boolean. Set clients and the mode with {@link #set(Object, boolean)} and {@link #setMode(int)}.
	 */
	synchronized public boolean get() {
		// This check comes before the cache, so with no clients the default wins whatever mCached
		// says.
		if (mNbrClients == 0) {
			// Simply return the default value if no clients are set yet
			return mDefaultValue;
		}
		
		boolean result;
		if (mCached) {
			result = mCachedValue;
		} else {
			// An unknown mode throws only when there is at least one client and no cached value.
			switch (mMode) {
			case MODE_ANY_TRUE:
				result = false;
				// Stops at the first true client. AND mode below stops at the first false one.
				for (int i = 0; i < mNbrClients; i++) {
					if (mValues[i]) {
						result = true;
						break;
					}
				}
				break;
			case MODE_ALL_TRUE:
				result = true;
				for (int i = 0; i < mNbrClients; i++) {
					if (!mValues[i]) {
						result = false;
						break;
					}
				}
				break;
			default:
				throw new IllegalStateException("Illegal composition mode");
			}

			mCachedValue = result;
			mCached = true;
		}

		return result;
	}
	
	/**
	 * Gets the value of a particular client which has been set with {@link #set(Object, boolean)} or
	 * {@link #setAll(boolean)}.
	 */
	synchronized public boolean get(Object client) {
		for (int i = 0; i < mNbrClients; i++) {
			// The identity test lets a null client match a null slot without calling equals().
			// Otherwise matching uses the caller's equals().
			if (client == mClients[i] || (client != null && client.equals(mClients[i]))) {
				return mValues[i];
			}
		}
		
		// No such client was set
		throw new IllegalStateException("Client not found");
	}
	
	/**
	 * Gets the value of a particular client which has been set with either {@link #set(Object, boolean)} or
	 * {@link #setAll(boolean)}. Returns the default value if not found.
	 */
	synchronized public boolean get(Object client, boolean defaultValue) {
		for (int i = 0; i < mNbrClients; i++) {
			if (client == mClients[i] || (client != null && client.equals(mClients[i]))) {
				return mValues[i];
			}
		}
		
		// No such client was found, return default value
		return defaultValue;
	}
	
	/**
	 * Sets true for the null client, using the current mode.
	 * <p>
	 * @return the resulting boolean value
	 */
	public boolean set() {
		return set(true);
	}
	
	/**
	 * Set a value for the null client, using the current mode.
	 * <p>
	 * @param value the client boolean
	 * @return the resulting boolean value
	 */
	public boolean set(boolean value) {
		return set(null, value);
	}

	/**
	 * Sets true for a particular client, using the current mode.
	 * <p>
	 * @param client the client, null is allowed
	 * @return the resulting boolean value
	 */
	public boolean set(Object client) {
		return set(client, true);
	}
	
	/**
	 * Set a value for a particular client, using the current mode.
	 * <p>
	 * @param client the client, null is allowed
	 * @param value the client value
	 * @return the resulting boolean value
	 */
	public boolean set(Object client, boolean value) {
		boolean notifyListeners = mListeners != null;

        boolean previous = false;
		boolean current = false;
		synchronized (this) {
			// A disabled instance neither changes nor notifies. It just reports its current
			// composed value.
			if (mDisabled) {
				return get(); // Return without setting any value
			}

			if (notifyListeners) {
			    // Read before mCached is cleared, so this is the value before the change.
			    previous = get();
			}

			mCached = false;

			// Find the client
			int i;
			boolean found = false;
			// Each client holds one slot, so setting it again overwrites its value instead of
			// adding a duplicate.
			for (i = 0; i < mNbrClients; i++) {
				if (client == mClients[i] || (client != null && client.equals(mClients[i]))) {
					mValues[i] = value;
					found = true;
					break;
				}
			}

			if (!found) {
				// No clients where found, add one
				i = mNbrClients;
				// New clients go at the end, so getClient indices follow insertion order.
				ensureCapacity(mNbrClients + 1);
				mClients[i] = client;
				mValues[i] = value;
				mNbrClients++;
			}

            current = get();
			// Clearing the flag keeps the branch after the block from notifying a second time.
			if (notifyListeners && mNotifySynchronized) {
			    notifyListeners = false; // We should not notify outside synchronized block
			    notifyListeners(current, previous);
			}
		}
		
		// Notifying listeners outside the synchronized block
		if (notifyListeners && !mNotifySynchronized) {
		    // Listener code runs here without this object's monitor held.
		    notifyListeners(current, previous);
		}
		
		return current;
	}
	
	/**
	 * Sets the value for all clients, using the current mode.
	 * <p>
	 * @return the resulting boolean value
	 * @throws IllegalStateException if no clients have yet been set
	 */
	public boolean setAll(boolean value) {
		boolean notifyListeners = mListeners != null;

        boolean previous = false;
        boolean current = false;
        synchronized (this) {
			if (mDisabled) {
				return get(); // Return without setting any value
			}

			// This comes after the disabled check, so a disabled instance with no clients returns
			// instead of throwing.
			if (mNbrClients == 0) {
				throw new IllegalStateException("SharedBoolean does not have any clients yet.");
			}

			if (notifyListeners) {
			    previous = get();
			}

            mCached = false;

            for (int i = 0; i < mNbrClients; i++) {
                mValues[i] = value;
            }

            current = get();
            if (notifyListeners && mNotifySynchronized) {
                notifyListeners = false; // We should not notify outside synchronized block
                notifyListeners(current, previous);
            }
		}
		
		// Notifying listeners outside the synchronized block
		if (notifyListeners && !mNotifySynchronized) {
		    notifyListeners(current, previous);
		}
		
		return current;
	}
	
	/**
	 * Unsets a value for the null client. If there are no more clients it is then equals to
	 * the default value.
	 * <p>
	 * @return the resulting boolean value
	 */
	public boolean unset() {
		return unset(null);
	}
	
	/**
	 * Unsets a value for a particular client. If there are no more clients it is then equals to
	 * the default value.
	 * <p>
	 * @param client the client
	 * @return the resulting boolean value
	 */
	public boolean unset(Object client) {
		boolean notifyListeners = mListeners != null;

        boolean previous = false;
        boolean current = false;
		synchronized (this) {
			if (mDisabled) {
				return get(); // Return without setting any value
			}

			if (notifyListeners) {
			    previous = get();
			}

	        mCached = false;

			int i;
			// If the client is absent, i ends at mNbrClients and nothing is removed.
			for (i = 0; i < mNbrClients; i++) {
				if (client == mClients[i] || (client != null && client.equals(mClients[i]))) {
					break;
				}
			}
	
			// Remove entry
			if (i < mNbrClients) {
				// Bend/copy array if necessary
				if (i < mNbrClients - 1) {
					// Shifts the tail left to keep insertion order. With clients [a, b, c],
					// removing b (i = 1) moves one element, c, to index 1.
					System.arraycopy(mClients, i + 1, mClients, i, mNbrClients - (i + 1));
					System.arraycopy(mValues, i + 1, mValues, i, mNbrClients - (i + 1));
				}
				mNbrClients--;
				// Clears the vacated slot so the array keeps no reference to the removed client.
				mClients[mNbrClients] = null;
				mValues[mNbrClients] = false;
			}

            current = get();
            if (notifyListeners && mNotifySynchronized) {
                notifyListeners = false; // We should not notify outside synchronized block
                notifyListeners(current, previous);
            }
		}
		
		// Notifying listeners outside the synchronized block
		if (notifyListeners && !mNotifySynchronized) {
            notifyListeners(current, previous);
        }
		
		return current;
	}
	
	/**
	 * Unsets all values. If there are no more clients it is then equals to the default value.
	 * <p>
	 * @return the resulting boolean value
	 */
	public boolean unsetAll() {
	    boolean notifyListeners = mListeners != null;
	    
		boolean previous = false;
	    boolean current = false;
		synchronized (this) {
			if (mDisabled) {
				return get(); // Return without setting any value
			}

            if (notifyListeners) {
                previous = get();
            }
	
            mCached = false;

            // Clears references but keeps the array capacity.
            for (int i = 0; i < mNbrClients; i++) {
                mClients[i] = null;
                mValues[i] = false;
            }
            mNbrClients = 0;

            current = get();
            if (notifyListeners && mNotifySynchronized) {
                notifyListeners = false; // We should not notify outside synchronized block
                notifyListeners(current, previous);
            }
		}
		
		// Notifying listeners outside the synchronized block
        if (notifyListeners && !mNotifySynchronized) {
            notifyListeners(current, previous);
        }
		
		return current;
	}
	
	/**
	 * Sets a client value and returns true if the composed value changed.
	 */
	synchronized public boolean setAndCompare(Object client, boolean value) {
		// The lock is held across both calls, and set() re-enters the same monitor. On a disabled
		// instance both values match, so this returns false.
		boolean oldValue = get();
		boolean newValue = set(client, value);
		return oldValue != newValue;
	}
	
	/**
	 * Unsets a client and returns true if the composed value changed.
	 */
	synchronized public boolean unsetAndCompare(Object client) {
		boolean oldValue = get();
		boolean newValue = unset(client);
		return oldValue != newValue;
	}
	
	/**
	 * Sets the mode.
	 * @see #MODE_ANY_TRUE
	 * @see #MODE_ALL_TRUE
	 */
	synchronized public void setMode(int mode) {
		mMode = mode;
		mCached = false;
	}

	/**
	 * Enables the SharedBoolean after being {@link #disable()}d. The default behavior after creation is to be enabled.
	 */
	synchronized public void enable() {
		mDisabled = false;
	}
	
	/**
	 * Disables the SharedBoolean, preventing it from changing its state by calling {@link #set(Object, boolean)} or
	 * {@link #unset(Object)}.
	 */
	synchronized public void disable() {
		mDisabled = true;
	}
		
	/**
	 * Disables the SharedBoolean and removes all clients, without notifying listeners.
	 */
   public void disableAndUnsetAll() {
        // Listeners are not told, even when the composed value falls back to the default.
        synchronized (this) {
            synchronized (this) {
                mDisabled = true;
                mCached = false;
                for (int i = 0; i < mNbrClients; i++) {
                    mClients[i] = null;
                    mValues[i] = false;
                }
                mNbrClients = 0;
            }
        }
    }
	
	/**
	 * @return true if this SharedBoolean is enabled, otherwise false
	 */
	synchronized public boolean isEnabled() {
		return !mDisabled;
	}
	
	/**
	 * @return the number of registered clients
	 */
	synchronized public int getNbrClients() {
		return mNbrClients;
	}
	
	/**
	 * Gets a registered client
	 * @param index client's index, must be less than the number of clients
	 * @return the client
	 */
	synchronized public Object getClient(int index) {
		if (index < 0 || index >= mNbrClients) {
			// The message counts from one. Index 3 with two clients reads "does not have 4
			// clients".
			throw new IllegalStateException("SharedBoolean does not have " + (index + 1) + " clients.");
		}
		
		return mClients[index];
	}
	
	/**
	 * Checks if a client has been registered through a previous call to {@link #set(Object, boolean)}
	 * or {@link #setAll(boolean)}.
	 */
	synchronized public boolean hasClient(Object client) {
		for (int i = 0; i < mNbrClients; i++) {
			if (client == mClients[i] || (client != null && client.equals(mClients[i]))) {
				return true;
			}
		}
		
		return false;
	}
	
	synchronized private void ensureCapacity(int minCapacity) {
		int capacity = mClients.length;
		if (minCapacity > capacity) {
			// Growth example: from 4 slots, max(5, 4*3/2+3) gives 9, and from 9 it gives 16.
			int newCapacity = Math.max(minCapacity, (capacity * 3) / 2 + 3);
			Object[] oldClients = mClients;
			boolean[] oldValues = mValues;
			mClients = new Object[newCapacity];
			mValues = new boolean[newCapacity];
			// Copy the stuff
			System.arraycopy(oldClients, 0, mClients, 0, mNbrClients);
			System.arraycopy(oldValues, 0, mValues, 0, mNbrClients);
		}
	}
	
	/**
	 * Adds a listener
	 */
	synchronized public void addListener(Listener listener) {
		if (mListeners == null) {
			// Created on first use. The copy-on-write list lets notifyListeners iterate while
			// listeners are added or removed.
			mListeners = new CopyOnWriteArrayList<SharedBoolean.Listener>();
		}
		mListeners.add(listener);
	}
	
	/**
	 * Removes a listener
	 */
	public void removeListener(Listener listener) {
		if (mListeners != null) {
			mListeners.remove(listener);
		}
	}

    /**
     * If notifications should be done within synchronized block.
     * See {@link SharedFloat#setNotifySynchronized(boolean)}
     */
	synchronized public void setNotifySynchronized(boolean notifySynchronized) {
        mNotifySynchronized = notifySynchronized;
    }

	private void notifyListeners(boolean newValue, boolean prevValue) {
		// No change means no call. In OR mode, with one client already true, setting a second
		// client true notifies nothing.
		if (mListeners != null && newValue != prevValue) {
			for (Listener listener : mListeners) {
				listener.onValueChanged(this, newValue);
			}
		}
	}
	
	/**
	 * Creates a String representation of this SharedBoolean.
	 * <p>
	 * Example:<br>
	 * com.velnenor.flix.util.SharedBoolean@phm2dk = true [ null=false, this=true ]
	 */
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		// Prints the composed value first, then each client=value in insertion order.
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
