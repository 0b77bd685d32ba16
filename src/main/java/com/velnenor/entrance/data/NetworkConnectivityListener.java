/*
 * Tracks network connectivity by registering a broadcast receiver for connectivity changes and
 * mapping each broadcast to a State. On each broadcast the previous state is saved and the new one
 * is derived from EntranceUtils' online and Wi-Fi checks. Every registered listener is then given
 * both states. startListening and stopListening guard registration with a flag, so repeated calls
 * are harmless. destroy unregisters the receiver and drops the listeners, context and receiver.
 */
package com.velnenor.entrance.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.velnenor.entrance.utils.EntranceUtils;
import com.velnenor.flix.debug.Logx;

import java.util.ArrayList;
import java.util.List;

public class NetworkConnectivityListener {
    private static final String TAG = "NetworkConnectivityListener";
    private Context mContext;
    private ConnectivityBroadcastReceiver mReceiver;
    /**
     * UNKNOWN until the first broadcast arrives, while mPrevState stays null until then.
     */
    private State mState;
    private State mPrevState;
    private List<Listener> mListeners = new ArrayList<Listener>();
    /**
     * Guards mListeners separately from the object monitor that guards receiver registration.
     */
    private Object mListenerLock = new Object();
    private boolean mReceiverRegistered;
    private static final boolean DEBUG = false;

    public enum State {
        UNKNOWN,
        CONNECTED,
        WIFI,
        NOT_CONNECTED
    }

    public interface Listener {
        public void onConnectionChanged(State newState, State prevState);
    }

    public NetworkConnectivityListener(Context context) {
        mContext = context;
        mState = State.UNKNOWN;
        mReceiver = new ConnectivityBroadcastReceiver();
    }

    public synchronized void startListening() {
        if (!mReceiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            mContext.registerReceiver(mReceiver, filter);
            mReceiverRegistered = true;
        }
    }

    public synchronized void stopListening() {
        if (mReceiverRegistered) {
            mContext.unregisterReceiver(mReceiver);
            mReceiverRegistered = false;
        }
    }

    public State getState() {
        return mState;
    }

    public State getPrevState() {
        return mPrevState;
    }

    /**
     * Unregisters first, then clears the listeners. The object cannot be started again, because
     * its context and receiver are null afterwards.
     */
    public void destroy() {
        stopListening();
        synchronized (mListenerLock) {
            mListeners.clear();
            mListeners = null;
        }
        synchronized (this) {
            mReceiver = null;
            mContext = null;
        }
    }

    /**
     * Recreates the list if destroy has cleared it; a duplicate listener is added again and
     * notified twice.
     */
    public void addListener(NetworkConnectivityListener.Listener listener) {

        synchronized (mListenerLock) {
            if (mListeners == null) {
                mListeners = new ArrayList<Listener>();
            }
            mListeners.add(listener);
        }
    }

    public void removeListener(NetworkConnectivityListener.Listener listener) {
        synchronized (mListenerLock) {
            if (mListeners != null) {
                mListeners.remove(listener);
            }
        }
    }

    private class ConnectivityBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                Logx.w("NetworkConnectivityListener",
                    "onReceived() called with " + mState.toString() + " and "
                     + intent);
                return;
            }
            mPrevState = mState;
            boolean connected = EntranceUtils.isOnline(context);
            boolean connectedWifi = EntranceUtils.isWifiConnected(context);
            // Wi-Fi is only reported when the device is also online; online without Wi-Fi becomes
            // CONNECTED.
            if (connected) {
                if (connectedWifi) {
                    mState = State.WIFI;
                } else {
                    mState = State.CONNECTED;
                }
            } else {
                mState = State.NOT_CONNECTED;
            }

            // Listeners are notified on every connectivity broadcast, even when the state is
            // unchanged; after destroy the null list ends the call.
            synchronized (mListenerLock) {
                if (mListeners == null) {
                    return;
                }
                for (Listener target : mListeners) {
                    target.onConnectionChanged(mState, mPrevState);
                }
            }
        }
    }
}
