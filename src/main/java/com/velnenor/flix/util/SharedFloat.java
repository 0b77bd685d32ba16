package com.velnenor.flix.util;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A class which composes float values from different clients. Each client sets its own value,
 * and the composed value is computed from all client values according to the mode.
 * Without any client values set, the value set with {@link #setDefaultValue(float)} is returned.
 * <p>
 * There are several supported modes:
 * <ul>
 * <li>{@link #MODE_MAX}: Returns the highest client value</li>
 * <li>{@link #MODE_MIN}: Returns the lowest client value</li>
 * <li>{@link #MODE_AVERAGE}: Averages all client values</li>
 * <li>{@link #MODE_ADD}: Sums all client values</li>
 * <li>{@link #MODE_MULTIPLY}: Multiplies all client values</li>
 * <li>{@link #MODE_INVERSE_MULTIPLY}: Multiplies all inverse client values and inverts the result</li>
 * </ul>
 * 
 * @see SharedBoolean
 */
public class SharedFloat {

	/**
	 * Listener for notification when the composed float value changes.
	 */
	public interface Listener {
		/**
		 * Called with the new composed value only when it differs from the value before a set,
		 * setAll, unset or unsetAll. setMode, setDefaultValue and disableAndUnsetAll never call
		 * it.
		 */
		void onValueChanged(SharedFloat source, float value);
	}
	
	/**
	 * Mode returning the lowest client value.
	 */
	public static final int MODE_MIN = 0;
	
	/**
	 * Mode returning the highest client value.
	 */
	public static final int MODE_MAX = 1;

	/**
	 * Mode returning the average of all client values.
	 */
	public static final int MODE_AVERAGE = 2;

	/**
	 * Mode returning the sum of all client values.
	 */
	public static final int MODE_ADD = 3;

	/**
	 * Mode returning the product of all client values.
	 */
	public static final int MODE_MULTIPLY = 4;

	/**
	 * Mode returning 1 minus the product of all (1 - client value).
	 */
	public static final int MODE_INVERSE_MULTIPLY = 5;

	/**
	 * mClients and mValues are parallel arrays. Only the first mNbrClients slots are live, and the
	 * slots past that hold null and 0.
	 */
	private Object[] mClients;
	private float[] mValues;
	private int mNbrClients;
	private int mMode;
	private float mDefaultValue;
	private boolean mDisabled;
	/**
	 * While mCached is true, mCachedValue holds the composed value. Every change to a client value
	 * clears it first.
	 */
	private boolean mCached;
	private float mCachedValue;
	/**
	 * Stays null until the first addListener. The mutators treat null as "no listeners" and skip
	 * computing the previous value.
	 */
	private volatile CopyOnWriteArrayList<Listener> mListeners;
	private boolean mNotifySynchronized;
	
	/**
	 * Constructs a new SharedFloat with the provided mode and 0 as the default value.
	 */
	public SharedFloat(int mode) {
		this(mode, 0.0f);
	}
	
	/**
	 * Constructs a new SharedFloat with the provided default value to use if no clients are set yet.
	 */
	public SharedFloat(int mode, float defaultValue) {
		this(mode, defaultValue, 4);
	}
	
	private SharedFloat(int mode, float defaultValue, int capacity) {
		mMode = mode;
		mDefaultValue = defaultValue;
		mClients = new Object[capacity];
		mValues = new float[capacity];
	}
	
	/**
	 * Sets the default float if no client value has been set yet.
	 */
	synchronized public void setDefaultValue(float value) {
		// Only visible through get() while there are no clients. No listener is notified.
		mDefaultValue = value;
	}
	
	/**
	 * Gets the default float if no client value has been set yet.
	 */
	synchronized public float getDefaultValue() {
		return mDefaultValue;
	}
	
	/**
	 * Gets the composed float. Set clients and the mode with {@link #set(Object, float)} and {@link #setMode(int)}.
	 */
	synchronized public float get() {
		// Because at least one client exists below, MIN and MAX never return an infinity seed and
		// AVERAGE never divides by zero.
		if (mNbrClients == 0) {
			// Simply return the default value if no clients are set yet
			return mDefaultValue;
		}
		
		float result;
		if (mCached) {
			result = mCachedValue;
		} else {
			switch (mMode) {
			// A NaN client value fails both comparisons, so MIN and MAX skip it. The other modes
			// pass NaN through to the result.
			case MODE_MIN:
				result = Float.POSITIVE_INFINITY;
				for (int i = 0; i < mNbrClients; i++) {
					float value = mValues[i];
					if (value < result) {
						result = value;
					}
				}
				break;
			case MODE_MAX:
				result = Float.NEGATIVE_INFINITY;
				for (int i = 0; i < mNbrClients; i++) {
					float value = mValues[i];
					if (value > result) {
						result = value;
					}
				}
				break;
			case MODE_AVERAGE:
				// Example: clients 0.2, 0.4 and 0.9 sum to 1.5, and 1.5 / 3 = 0.5.
				result = 0;
				for (int i = 0; i < mNbrClients; i++) {
					result += mValues[i];
				}
				result /= (float)mNbrClients;
				break;
			case MODE_ADD:
				result = 0;
				for (int i = 0; i < mNbrClients; i++) {
					result += mValues[i];
				}
				break;
			case MODE_MULTIPLY:
				// Example: 0.5 * 0.4 = 0.2. Any client at 0 makes the product 0.
				result = 1;
				for (int i = 0; i < mNbrClients; i++) {
					result *= mValues[i];
				}
				break;
			case MODE_INVERSE_MULTIPLY:
				// Example: clients 0.5 and 0.5 give 1 - (0.5 * 0.5) = 0.75. Any client at 1 makes
				// the result 1, and values in 0..1 keep the result in 0..1.
				result = 1;
				for (int i = 0; i < mNbrClients; i++) {
					result *= (1 - mValues[i]);
				}
				result = 1 - result;
				break;
			// An unknown mode throws only when there is at least one client and no cached value.
			default:
				throw new IllegalStateException("Illegal composition mode");
			}

			mCachedValue = result;
			mCached = true;
		}
		
		return result;
	}
	
	/**
	 * Gets the value of a particular client which has been set with {@link #set(Object, float)} or
	 * {@link #setAll(float)}.
	 */
	synchronized public float get(Object client) {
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
	 * Gets the value of a particular client which has been set with either {@link #set(Object, float)} or
	 * {@link #setAll(float)}. Returns the default value if not found.
	 */
	synchronized public float get(Object client, float defaultValue) {
		for (int i = 0; i < mNbrClients; i++) {
			if (client == mClients[i] || (client != null && client.equals(mClients[i]))) {
				return mValues[i];
			}
		}
		
		// No such client was found, return default value
		return defaultValue;
	}
	
	/**
	 * Set a value for the null client, using the current mode.
	 * <p>
	 * @param value the client value
	 * @return the resulting composed float value
	 */
	public float set(float value) {
		return set(null, value);
	}

	/**
	 * Set a value for a particular client, using the current mode.
	 * <p>
	 * @param client the client, null is allowed
	 * @param value the client value
	 * @return the resulting composed float value
	 */
	public float set(Object client, float value) {
		boolean notifyListeners = mListeners != null;

		// These placeholders are read only when listeners exist.
		float previous = 0.0f;
		float current = 0.0f;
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
		    notifyListeners(current, previous);
		}
		
		return current;
	}
	
	/**
	 * Sets the value for all clients, using the current mode.
	 * <p>
	 * @return the resulting composed float value
	 * @throws IllegalStateException if no clients have yet been set
	 */
	public float setAll(float value) {
		boolean notifyListeners = mListeners != null;

	    float previous = 0.0f;
		float current = 0.0f;
		synchronized (this) {
			if (mDisabled) {
				return get(); // Return without setting any value
			}

			// This comes after the disabled check, so a disabled instance with no clients returns
			// instead of throwing.
			if (mNbrClients == 0) {
				throw new IllegalStateException("SharedFloat does not have any clients yet.");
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
	 * @return the resulting composed float value
	 */
	public float unset() {
		return unset(null);
	}
	
	/**
	 * Unsets a value for a particular client. If there are no more clients it is then equals to
	 * the default value.
	 * <p>
	 * @param client the client
	 * @return the resulting composed float value
	 */
	public float unset(Object client) {
		boolean notifyListeners = mListeners != null;

	    float previous = 0.0f;
		float current = 0.0f;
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
					// Shifts the tail left to keep insertion order. Removing index 0 of three
					// clients moves two elements.
					System.arraycopy(mClients, i + 1, mClients, i, mNbrClients - (i + 1));
					System.arraycopy(mValues, i + 1, mValues, i, mNbrClients - (i + 1));
				}
				mNbrClients--;
				// Clears the vacated slot so the array keeps no reference to the removed client.
				mClients[mNbrClients] = null;
				mValues[mNbrClients] = 0;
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
	 * @return the resulting composed float value
	 */
	public float unsetAll() {
		boolean notifyListeners = mListeners != null;
		    
		float previous = 0.0f;
		float current = 0.0f;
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
                mValues[i] = 0;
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
	 * Sets the mode.
	 * @see #MODE_ADD
	 * @see #MODE_AVERAGE
	 * @see #MODE_INVERSE_MULTIPLY
	 * @see #MODE_MAX
	 * @see #MODE_MIN
	 * @see #MODE_MULTIPLY
	 */
	synchronized public void setMode(int mode) {
		mMode = mode;
		mCached = false;
	}

	/**
	 * Enables the SharedFloat after being {@link #disable()}d. The default behavior after creation is to be enabled.
	 */
	synchronized public void enable() {
		mDisabled = false;
	}
	
	/**
	 * Disables the SharedFloat, preventing it from changing its state by calling {@link #set(Object, float)} or
	 * {@link #unset(Object)}.
	 */
	synchronized public void disable() {
		mDisabled = true;
	}

    /**
     * Disables the SharedFloat and removes all clients, without notifying listeners.
     */
    public void disableAndUnsetAll() {
        // Listeners are not told, even when the composed value falls back to the default.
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
     * @return true if this SharedFloat is enabled, otherwise false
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
			throw new IllegalStateException("SharedFloat does not have " + (index + 1) + " clients.");
		}
		
		return mClients[index];
	}
	
	/**
	 * Checks if a client has been registered through a previous call to {@link #set(Object, float)}
	 * or {@link #setAll(float)}.
	 */
	synchronized public boolean hasClient(Object client) {
		for (int i = 0; i < mNbrClients; i++) {
			if (client == mClients[i] || (client != null && client.equals(mClients[i]))) {
				return true;
			}
		}
		
		return false;
	}
	
	private void ensureCapacity(int minCapacity) {
		int capacity = mClients.length;
		if (minCapacity > capacity) {
			// Growth example: from 4 slots, max(5, 4*3/2+3) gives 9, and from 9 it gives 16.
			int newCapacity = Math.max(minCapacity, (capacity * 3) / 2 + 3);
			Object[] oldClients = mClients;
			float[] oldValues = mValues;
			mClients = new Object[newCapacity];
			mValues = new float[newCapacity];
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
			mListeners = new CopyOnWriteArrayList<Listener>();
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
	 * If the {@link Listener#onValueChanged} should be called when sync lock is acquired.
	 */
	synchronized public void setNotifySynchronized(boolean notifySynchronized) {
	    mNotifySynchronized = notifySynchronized;
	}
	
	private void notifyListeners(float newValue, float prevValue) {
		// Uses exact float comparison, so any tiny difference notifies. NaN is unequal to itself,
		// so a NaN result notifies on every call.
		if (mListeners != null && newValue != prevValue) {
			for (Listener listener : mListeners) {
				listener.onValueChanged(this, newValue);
			}
		}
	}
	
	/**
	 * Creates a String representation of this SharedFloat.
	 * <p>
	 * Example:<br>
	 * com.velnenor.flix.util.SharedFloat@phm2dk = 0.5 [ null=1, this=0 ]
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
