/*
 * Tracks which observers want progress for which item and turns Update Center content changes into
 * per-item state callbacks. Observer lists are keyed by item id. While at least one item is
 * watched, a single content observer is registered on the Update Center contract URI and runs on a
 * dedicated handler thread. On each change it reads every Update Center update, maps each update's
 * package to an install record to find the item id, and passes state and byte counts to that id's
 * observers. When the last watched item is removed, the content observer is unregistered and the
 * thread is stopped.
 */
package com.velnenor.entrance.sdk.internal.install;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.sonyericsson.updatecenter.api.UpdateContractExtensions;
import com.velnenor.entrance.install.DebugLog;
import com.velnenor.entrance.install.InstallElement;
import com.velnenor.entrance.sdk.data.Item;
import com.velnenor.entrance.sdk.internal.DataSources;
import com.velnenor.entrance.sdk.internal.updatecenter.UpdateCenterListProvider;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Observes Update Center progress for installed items and notifies the registered
 * {@link ItemObserver observers} about state changes.
 */
public class InstallElementObserver {

    public static interface ItemObserver {

        /**
         * This is called any time a state update is detected
         *
         * @param state           Update Center state
         * @param currentBytes    the current position in number of bytes of the file download.
         * @param totalBytes      the total size in bytes of the file being downloaded.
         */
        public void onStateChanged(int state, long currentBytes, long totalBytes);
    }

    /*
     LOG TAG
    */
    private static final String TAG = "Entrance/Install";

    private static final boolean DEBUG = false;

    /**
     * Maps item id to its observers. Copy-on-write lists let onChange iterate on the handler
     * thread while watchItem or unWatchItem add and remove entries. Whether this map is empty
     * decides if the content observer stays registered.
     */
    private Map<String, List<ItemObserver>> mItemObservers = new ConcurrentHashMap<>();

    /*
     Singleton instance
     */
    private static volatile InstallElementObserver sInstance;

    /*
     Content observer
     */
    private InstallContentObserver mContentObserver = null;

    private Context mContext;

    private HandlerThread mThread;

    /**
     * The first call creates the instance with its context; later calls return that instance and
     * ignore their context argument.
     */
    public static InstallElementObserver getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new InstallElementObserver(context);
        }
        return sInstance;
    }

    private InstallElementObserver(Context context) {
        super();
        mContext = context;
    }

    public void watchItem(Item item, ItemObserver observer) {
        String itemId = item.getId();
        List<ItemObserver> observers = mItemObservers.get(itemId);
        if (observers == null) {
            observers = new CopyOnWriteArrayList<>();
            observers.add(observer);
            // The list is stored before registering because registerContentObserverIfNecessary
            // does nothing while the map is empty; registering first would skip registration.
            mItemObservers.put(itemId, observers);
            Uri uri = UpdateContractExtensions.CONTENT_URI;
            registerContentObserverIfNecessary(uri);
        } else {
            // Adding the same observer twice stores it twice, so it is called twice per change;
            // each unWatchItem removes one copy.
            observers.add(observer);
        }
    }

    /**
     * An unknown id or a null observer changes nothing. Removing an id's last observer drops the
     * id, and the content observer is unregistered only when no other ids remain.
     */
    public void unWatchItem(Item item, ItemObserver observer) {
        String itemId = item.getId();
        List<ItemObserver> observers = mItemObservers.get(itemId);
        if (observers == null) {
            return;
        }
        if (observer != null) {
            if (observers.remove(observer)) {
                if (observers.isEmpty()) {
                    mItemObservers.remove(itemId);
                    Uri uri = UpdateContractExtensions.CONTENT_URI;
                    unRegisterContentObserverIfNecessary(uri);
                }
            }
        }
    }

    /**
     * Registers at most once: it is skipped when nothing is watched or an observer already exists.
     * The handler thread is created on first need and reused, and getLooper waits for the started
     * thread to prepare its looper. If registerContentObserver throws, the failure is logged and
     * mContentObserver stays assigned, so later calls do not try again.
     */
    private void registerContentObserverIfNecessary(Uri uri) {
        if (isObserversAvailable() && mContentObserver == null) {
            if (null == mThread) {
                mThread = new HandlerThread("Install Observer");
                mThread.start();
            }
            Looper looper = mThread.getLooper();

            if (looper != null) {
                mContentObserver = new InstallContentObserver(new Handler(looper), uri);
                try {
                    mContext.getContentResolver().registerContentObserver(uri, true,
                            mContentObserver);
                } catch (RuntimeException e) {
                    DebugLog.e(TAG, "Cannot register content observer", e);
                }
            } else {
                throw new IllegalStateException("Thread looper is null.");
            }
        }
    }

    private boolean isObserversAvailable() {
        return !mItemObservers.isEmpty();
    }

    private void unRegisterContentObserverIfNecessary(Uri uri) {
        // Clearing both fields lets the next watchItem start a new thread and register again.
        if (!isObserversAvailable() && mContentObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mContentObserver);
            if (mThread != null) {
                mThread.quit();
                mThread = null;
            }
            mContentObserver = null;
        }
    }

    /**
     * Its callbacks run on the handler thread's looper because of the handler passed to super.
     */
    private class InstallContentObserver extends ContentObserver {
        private Uri mUri;

        public InstallContentObserver(Handler handler, Uri uri) {
            super(handler);
            mUri = uri;
        }

        @Override
        public void onChange(boolean selfChange) {
            // Only changes delivered with a uri are handled.
        }

        /**
         * The uri is not inspected; every notification rescans all Update Center updates. Example:
         * an update for package p reports state s with 40 of 100 bytes, and p's install record has
         * itemId "x"; each observer of "x" receives onStateChanged(s, 40, 100). Updates without an
         * install record or without observers are skipped.
         */
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Returns early when nothing is watched, such as for a notification that was already
            // queued before the last unwatch.
            if (mItemObservers == null || mItemObservers.size() == 0) {
                return;
            }
            UpdateCenterListProvider ucProvider = DataSources.updateCenter(mContext);
            InstallElementProvider installProvider = DataSources.installs(mContext);
            List<UpdateCenterListProvider.GenericUpdate> updateCenterItems = ucProvider.getGenericUpdates();

            for (UpdateCenterListProvider.GenericUpdate ucElement : updateCenterItems) {
                String packageName = ucElement.getPackageName();
                InstallElement installElement = installProvider.getInstallItemByPackage(packageName);

                if (installElement != null) {
                    String itemId = installElement.getItemId();
                    int state = ucElement.getState();
                    long currentBytes = ucElement.getSumCurSize();
                    long totalBytes = ucElement.getSumTotSize();

                    List<ItemObserver> observers = mItemObservers.get(itemId);
                    if (observers != null) {
                        for (ItemObserver observer : observers) {
                            observer.onStateChanged(state, currentBytes, totalBytes);
                        }
                    }
                }
            }
        }

    }
}
