package com.velnenor.entrance.utils;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a list of listeners and notifies them on the thread of a {@link Handler}.
 *
 * @param <L> the listener type
 */
public class ListenerHandler<L extends Listener> {

    /**
     * Calls one listener; made by the code that fires an event.
     */
    public interface ListenerFirerer<L> {
        void onFire(L listener);
    }

    private final Handler mHandler;
    private final List<L> mListeners = new ArrayList<L>();

    public ListenerHandler(Handler handler) {
        mHandler = handler;
    }

    public void addListener(L listener) {
        synchronized (mListeners) {
            if (listener != null && !mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }
    }

    public void removeListener(L listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    /**
     * Posts one call of the firerer for each listener added at the time of this call.
     */
    public void fire(final ListenerFirerer<L> listenerFirerer) {
        final List<L> listeners;
        synchronized (mListeners) {
            listeners = new ArrayList<L>(mListeners);
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (L listener : listeners) {
                    listenerFirerer.onFire(listener);
                }
            }
        });
    }
}
