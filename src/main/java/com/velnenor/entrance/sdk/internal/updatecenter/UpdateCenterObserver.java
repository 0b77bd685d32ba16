/*
 * Keeps one shared registry of listeners for update-center items and for the count of pending
 * application updates, and keeps a content observer on the application-update URI registered only
 * while at least one listener exists. The watch methods add a listener before asking for
 * registration, and the unwatch methods remove it before asking for unregistration, because both
 * helpers decide by whether any listener remains. Change notifications run on a dedicated
 * HandlerThread. There the list of application updates is re-read, each item's listeners get its
 * state and sizes, and count listeners get the number of updates not yet installed and not
 * ignored. A per-id user-initiated flag recorded through setUserInitiatedInstall is passed along
 * with each state callback.
 */
package com.velnenor.entrance.sdk.internal.updatecenter;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.sonyericsson.updatecenter.UpdateContract;
import com.velnenor.entrance.data.EntranceDataHandler;
import com.velnenor.entrance.sdk.data.ApplicationUpdateItem;
import com.velnenor.entrance.sdk.data.Item;
import com.velnenor.entrance.sdk.data.UpdateCenterItem;
import com.velnenor.entrance.sdk.internal.DataSources;
import com.velnenor.flix.debug.Logx;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class UpdateCenterObserver {

    private static final boolean DEBUG = true;
    /**
     * The first context given to create is the one kept; later calls return the same instance and
     * ignore their argument.
     */
    private static volatile UpdateCenterObserver sInstance;
    private static final String TAG = UpdateCenterObserver.class.getSimpleName();

    private EntranceDataHandler mDataHandler;
    private Context mContext;
    /**
     * Keyed by item id, with copy-on-write lists so onChange can iterate while listeners are added
     * or removed; unWatchItem drops a key once its list becomes empty.
     */
    private Map<String, List<ItemObserver>> mItemObservers = new ConcurrentHashMap<String, List<ItemObserver>>();
    /**
     * An id with no entry yields null, which onChange passes to listeners unchanged.
     */
    private Map<String, Boolean> mUserInitiatedInstalls = new ConcurrentHashMap<String, Boolean>();
    private List<ItemObserver> mNbrItemsObservers = new CopyOnWriteArrayList<ItemObserver>();
    /**
     * One content observer per URI; an entry exists only after registration with the resolver
     * succeeded.
     */
    private HashMap<Uri, UpdateCenterContentObserver> mContentObservers
            = new HashMap<Uri, UpdateCenterContentObserver>();
    /**
     * Shared by every content observer; started on the first registration and quit once the last
     * observer is unregistered.
     */
    private HandlerThread mThread;

    private UpdateCenterObserver(Context context) {
        mContext = context;
    }

    public static UpdateCenterObserver create(Context context) {
        if (sInstance == null) {
            sInstance = new UpdateCenterObserver(context);
        }
        return sInstance;
    }

    public interface ItemObserver {
        void onStateChanged(int state, long curSize, long totSize, Boolean isUserInitiatedInstall);

        void onNbrItemsChanged(int updatableApps);
    }

    /**
     * Only the first listener for an id creates the list and may trigger registration, and only
     * ApplicationUpdateItem maps to a URI, so other item types are stored but never cause
     * registration on their own.
     */
    public void watchItem(UpdateCenterItem updateCenterItem, ItemObserver itemObserver) {
        List<ItemObserver> itemObservers = mItemObservers.get(updateCenterItem.getId());

        if (itemObservers == null) {
            itemObservers = new CopyOnWriteArrayList<ItemObserver>();
            itemObservers.add(itemObserver);
            // The list must be in the map before registering, since registration is skipped while
            // isObserversAvailable reports no listeners.
            mItemObservers.put(updateCenterItem.getId(), itemObservers);

            Uri contentUri = null;
            if (updateCenterItem instanceof ApplicationUpdateItem) {
                contentUri = UpdateContract.ApplicationUpdate.CONTENT_URI;
            }
            if (contentUri != null) {
                registerContentObserverIfNecessary(contentUri);
            }
        } else {
            itemObservers.add(itemObserver);
        }
    }

    /**
     * The id is dropped and unregistration attempted only when this removal succeeds and empties
     * the list; the content observer still stays if any other item or count listener remains.
     */
    public void unWatchItem(UpdateCenterItem updateCenterItem, ItemObserver itemObserver) {
        List<ItemObserver> itemObservers = mItemObservers.get(updateCenterItem.getId());
        if (itemObservers != null && itemObserver != null && itemObservers.remove(itemObserver)
                && itemObservers.isEmpty()) {
            mItemObservers.remove(updateCenterItem.getId());

            Uri contentUri = null;
            if (updateCenterItem instanceof ApplicationUpdateItem) {
                contentUri = UpdateContract.ApplicationUpdate.CONTENT_URI;
            }
            if (contentUri != null) {
                unRegisterContentObserverIfNecessary(contentUri);
            }
        }

    }

    /**
     * The list allows duplicates, so adding the same listener twice makes it receive each count
     * twice until it is removed twice.
     */
    public void watchNbrItemsChanged(ItemObserver itemObserver) {
        mNbrItemsObservers.add(itemObserver);
        registerContentObserverIfNecessary(UpdateContract.ApplicationUpdate.CONTENT_URI);
    }


    public void unWatchNbrItemsChanged(ItemObserver itemObserver) {
        mNbrItemsObservers.remove(itemObserver);
        unRegisterContentObserverIfNecessary(UpdateContract.ApplicationUpdate.CONTENT_URI);
    }

    /**
     * Bound to a single URI; its callbacks run on the looper of mThread.
     */
    private class UpdateCenterContentObserver extends ContentObserver {

        private Uri mUri;

        public UpdateCenterContentObserver(final Handler handler, final Uri uri) {
            super(handler);
            mUri = uri;
        }

        /**
         * Only logs; all notification work is in the two-argument overload.
         */
        @Override
        public void onChange(boolean selfChange) {
            Logx.d("UPDATE_CENTER: Something changed");
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {

            // A change can still arrive after the last listener left but before unregistration
            // ran.
            if (!isObserversAvailable()) {
                return;
            }

            // The whole unfiltered list is re-read on every change; the uri argument is used only
            // for the warning below.
            UpdateCenterListProvider listProvider
                    = DataSources.updateCenter(mContext);
            if (UpdateContract.ApplicationUpdate.CONTENT_URI.equals(mUri)) {
                List<Item> applicationUpdates = listProvider.getUnfilteredApplicationUpdates()
                        .getItems();

                // Number of application updates that are neither installed nor ignored
                int uninstalledItems = 0;

                // For example, with three updates where one is STATE_INSTALLATION_SUCCESS, one is
                // ignored and one is downloading, the count ends at 1.
                for (Item item : applicationUpdates) {
                    UpdateCenterItem updateCenterItem = (UpdateCenterItem)item;

                    if (updateCenterItem instanceof ApplicationUpdateItem
                            && updateCenterItem.getState() != UpdateContract.State.STATE_INSTALLATION_SUCCESS
                            && !isAppUpdateIgnored(updateCenterItem)) {
                        uninstalledItems++;
                    }

                    Logx.d(
                            "UC update received for: " + updateCenterItem.getId()
                                    + " state:" + updateCenterItem.getState()
                                    + " curSize:" + updateCenterItem.getSumCurSize()
                                    + " totSize:" + updateCenterItem.getSumTotSize());

                    // Items nobody watches still feed the count but produce no state callback.
                    List<ItemObserver> itemObservers =
                            mItemObservers.get(updateCenterItem.getId());
                    if (itemObservers != null) {
                        String itemId = updateCenterItem.getId();
                        Boolean isUserInitiatedInstall = mUserInitiatedInstalls.get(itemId);
                        if (DEBUG) {
                            Log.d(TAG, "itemObserver.onStateChanged itemId=" + itemId
                                    + " state=" + updateCenterItem.getState()
                                    + " curSize=" + updateCenterItem.getSumCurSize()
                                    + " totSize=" + updateCenterItem.getSumTotSize()
                                    + " isUserInitiatedInstall=" + isUserInitiatedInstall
                            );
                        }
                        for (ItemObserver itemObserver :itemObservers) {
                            // The state is recomputed per listener, so the substitution below
                            // never leaks into the item itself.
                            int state = updateCenterItem.getState();
                            // A user-initiated install still in state 0 is reported as state 301
                            if (state == UpdateContract.State.STATE_IDLE
                                    && isUserInitiatedInstall != null
                                    && isUserInitiatedInstall) {
                                state = UpdateContract.State.STATE_DOWNLOAD_PENDING;
                            }
                            itemObserver.onStateChanged(state,
                                    updateCenterItem.getSumCurSize(), updateCenterItem.getSumTotSize(),
                                    isUserInitiatedInstall);
                        }
                    }
                }
                // Count listeners are called even when the count is 0, after every item's state
                // callbacks.
                if (UpdateContract.ApplicationUpdate.CONTENT_URI.equals(mUri)
                        && mNbrItemsObservers.size() > 0) {
                    for (ItemObserver itemObserver : mNbrItemsObservers) {
                        itemObserver.onNbrItemsChanged(uninstalledItems);
                    }
                }
            } else {
                Logx.w("Receiving onChange for unknown content uri => unhandled: " + uri);
            }
        }
    };

    /**
     * Does nothing when no listener exists or the URI already has an observer. If registration
     * throws, nothing is stored, so the next watch call tries again.
     */
    private void registerContentObserverIfNecessary(Uri uri) {
        UpdateCenterContentObserver contentObserver = mContentObservers.get(uri);

        if (isObserversAvailable() && contentObserver == null) {
            if (mThread == null) {
                mThread = new HandlerThread("Update Center Observer");
                mThread.start();
            }

            // HandlerThread.getLooper waits for a started thread to prepare its looper and returns
            // null only if the thread is not alive.
            Looper looper = mThread.getLooper();
            if (looper == null) {
                throw new IllegalStateException(
                        "Thread looper is null.");
            }
            contentObserver = new UpdateCenterContentObserver(new Handler(looper), uri);
            try {
                // With notifyForDescendants false, only changes reported for this exact URI reach
                // the observer.
                mContext.getContentResolver()
                        .registerContentObserver(uri, false, contentObserver);
                mContentObservers.put(uri, contentObserver);
            } catch (RuntimeException e) {
                Logx.Short.w("Cannot register content observer:");
                Logx.Short.w(e);
            }
        }
    }

    private boolean isObserversAvailable() {
        return !mItemObservers.isEmpty() || !mNbrItemsObservers.isEmpty();
    }

    /**
     * Unregisters only when no listener of either kind remains.
     */
    private void unRegisterContentObserverIfNecessary(Uri uri) {
        UpdateCenterContentObserver contentObserver = mContentObservers.get(uri);

        if (!isObserversAvailable() && contentObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(contentObserver);
            mContentObservers.remove(uri);
            if (mContentObservers.isEmpty()) {
                mThread.quit();
                mThread = null;
            }
        }
    }

    public void setUserInitiatedInstall(UpdateCenterItem updateCenterItem,
            boolean userInitiatedInstall) {
        String itemId = updateCenterItem.getId();
        mUserInitiatedInstalls.put(itemId, userInitiatedInstall);
    }

    public Boolean isUserInitiatedInstall(UpdateCenterItem updateCenterItem) {
        String itemId = updateCenterItem.getId();
        return mUserInitiatedInstalls.get(itemId);
    }

    /**
     * The data handler is created lazily on first use, which happens on the observer thread inside
     * onChange.
     */
    private boolean isAppUpdateIgnored(UpdateCenterItem updateCenterItem) {
        if (mDataHandler == null) {
            mDataHandler = new EntranceDataHandler(mContext);
        }
        return mDataHandler.isAppUpdateIgnored(updateCenterItem);
    }
}
