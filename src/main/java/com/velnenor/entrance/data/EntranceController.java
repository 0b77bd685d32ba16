package com.velnenor.entrance.data;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.ResultReceiver;

import com.velnenor.entrance.ads.MoPubHelper;
import com.velnenor.entrance.sdk.data.ActionDialogData;
import com.velnenor.entrance.sdk.data.Item;
import com.velnenor.entrance.sdk.data.Question;
import com.velnenor.entrance.sdk.data.UpdateCenterItem;
import com.velnenor.entrance.sdk.internal.DataSources;
import com.velnenor.entrance.settings.EntrancePreferences;
import com.velnenor.entrance.utils.EntranceUtils;
import com.velnenor.entrance.view.errors.ErrorData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The Entrance controller provides high level operations that aren't implemented
 * by databases etc.
 *
 */
public class EntranceController implements EntranceDataModel {
    private static final boolean DEBUG = false;

    private static final long HOUR_MS = 60 * 60 * 1000;
    /**
     * 2 * 24 * 3,600,000 = 172,800,000 ms, i.e. 48 hours. A requested sync time further ahead than
     * this is treated as due now in setupNextSync.
     */
    private static final long WAY_PAST_SYNC_PERIOD = 2 * 24 * HOUR_MS;

    private final EntranceDataHandler mDataHandler;
    private final MoPubHelper mAdsHandler;

    private Activity mActivity;
    private Context mContext;

    private final List<EntranceDataListener> mModelListeners;
    private List<DataFetcherAsyncTask> mDataFetcherTasks;
    private SyncReceiver mReceiver;

    private String mFocusCardId;

    private static final String NO_THANKS_PREFS = "noThanksList";
    private static final String NO_THANKS_KEY = "noThanksItems";

    private int mUnseenUpdatesCount;
    /**
     * One worker thread, so fetch tasks run one at a time in the order they were started.
     */
    private Executor mExecutor = Executors.newSingleThreadExecutor();

    /**
     * The activity may be null; getActivityContext then falls back to the plain context.
     */
    public EntranceController(Context context, Activity activity,
            final EntranceDataHandler dataHandler, final MoPubHelper adsHandler) {
        mContext = context;
        mModelListeners = new ArrayList<EntranceDataListener>();
        mDataFetcherTasks = new ArrayList<EntranceController.DataFetcherAsyncTask>();
        mActivity = activity;
        mDataHandler = dataHandler;
        mAdsHandler = adsHandler;
    }

    /**
     * Clean up.
     */
    public void destroy() {
        mModelListeners.clear();
        cancelDataFetcher();
        closeSyncReceiver();
    }

    private void closeSyncReceiver() {
        if (mReceiver != null) {
            mReceiver.close();
        }
        mReceiver = null;
    }

    @Override
    public void addModelListener(final EntranceDataListener listener) {
        mModelListeners.add(listener);
    }

    @Override
    public void removeModelListener(final EntranceDataListener listener) {
        mModelListeners.remove(listener);
    }

    public Activity getActivity() {
        return mActivity;
    }

    public Context getActivityContext() {
        Context activityContext = getActivity();
        if (activityContext == null) {
            activityContext = mContext;
        }
        return activityContext;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Retrieves the actual EntranceDataHandler doing most hard work.
     * @return The EntranceDataHandler.
     */
    public EntranceDataHandler getDataHandler() {
        return mDataHandler;
    }

    @Override
    public void requestDataForFilter(final boolean forceSync, final PromoFilter filter) {
        if (mModelListeners != null) {
            for (EntranceDataListener listener : mModelListeners) {
                listener.onDataRequested();
            }
        }

        // isLanguageChanged runs first and stores the current language as a side effect, so the
        // stored value is updated even when forceSync is set. A language change forces a sync,
        // unless Wi-Fi only mode has no Wi-Fi.
        if (!isLanguageChanged() && !forceSync && mDataHandler.hasSynced()) {
            /* We are fine with using persistent storage. */
            startDataFetcher(true, filter);
        } else if (EntrancePreferences.isWifiOnly()
                && !EntranceUtils.isWifiConnected(mContext)) {
            // No Wi-Fi in Wi-Fi only mode; use stored data without syncing.
            startDataFetcher(false, filter);
        } else {
            // The filter is not used on this path. After the sync, SyncReceiver fetches for each
            // listener's own filter.
            startSync();
        }
    }

    /**
     * Method to be used for deep links
     * @param filter The filter to use
     * @param card The card name
     * @param updateData If to update data before extracting card
     */
    public void requestDataForDeepLink(final PromoFilter filter, final String card,
            final boolean updateData) {
        // The id stays set and is passed to every later fetch until another deep link replaces it.
        mFocusCardId = card;
        requestDataForFilter(updateData, filter);
    }

    /**
     * The first call only records the language and reports no change. A change overwrites the
     * stored value, so each change is reported once.
     */
    private boolean isLanguageChanged() {
        String language = getContext().getResources().getConfiguration()
                .locale.getLanguage();

        String previousLanguage = EntrancePreferences.getLanguage();

        boolean languageChanged;
        if (previousLanguage == null) {
            EntrancePreferences.setLanguage(language);
            languageChanged = false;
        } else if (!previousLanguage.equals(language)) {
            EntrancePreferences.setLanguage(language);
            languageChanged = true;
        } else {
            languageChanged = false;
        }

        return languageChanged;
    }

    /**
     * Start Sync wrapper.
     */
    public void startSync() {
        // Closing the previous receiver clears its controller reference, so only the latest sync
        // triggers fetches. The main-looper handler makes results arrive on the main thread, where
        // listeners are used.
        closeSyncReceiver();
        mReceiver = new SyncReceiver(new Handler(Looper.getMainLooper()), this);
        mDataHandler.requestSync(EntrancePreferences.usePersonalData(),
                EntrancePreferences.showExplicitContent(), true, mReceiver);
    }

    /**
     * Fetches the item detail data for the specified item.
     * @param itemData The item promo data.
     * @return The detail item for the given promo item.
     */
    public DetailItem getDetailItem(final PromoItem itemData) {
        return mDataHandler.getDetailItem(itemData.getRawItem());
    }

    /**
     * Checks if the install update service exists and can be called.
     * @return True if update can be triggered through update service, false if not.
     */
    public boolean canTriggerUpdateCenterSync() {
        // resolveService returns null when no service matches the explicit component.
        return mContext.getPackageManager().resolveService(
                getUpdateCenterSyncIntent(), 0) != null;
    }

    /**
     * Triggers an update discovery on Update Center service.
     */
    public void triggerUpdateCenterSync() {
        try {
            mContext.startService(getUpdateCenterSyncIntent());
        } catch (SecurityException e) {
            // Update Center service not accessible; ignore.
        }
    }

    private Intent getUpdateCenterSyncIntent() {
        Intent intent = new Intent("com.sonyericsson.updatecenter.action.SYNC");
        intent.setComponent(new ComponentName("com.sonyericsson.updatecenter",
                "com.sonyericsson.updatecenter.content.core.ExternalActionService"));
        return intent;
    }

    /**
     * Registers a listener for Update Center sync success.
     * @param listener The listener to register.
     */
    public void registerUpdateCenterSyncListener(final UpdateCenterSyncListener listener) {
        // A listener already holding a receiver is not registered twice. The receiver is stored on
        // the listener so unregister can find it.
        if ((listener != null) && (listener.mBroadcastReceiver == null)) {
            listener.mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    listener.onSyncSuccessful();
                }
            };
            mContext.registerReceiver(
                    listener.mBroadcastReceiver,
                    new IntentFilter("com.sonyericsson.updatecenter.action.SYNC_SUCCESS"));
        }
    }

    /**
     * Remove the update center listener.
     * @param listener The listener registered to update center.
     */
    public void unregisterUpdateCenterSyncListener(final UpdateCenterSyncListener listener) {
        // Nulling the field makes a second unregister a no-op.
        if ((listener != null) && (listener.mBroadcastReceiver != null)) {
            mContext.unregisterReceiver(listener.mBroadcastReceiver);
            listener.mBroadcastReceiver = null;
        }
    }

    /**
     * Clears shown notifications.
     */
    public void clearShownNotifications() {
        DataSources.localStorage(mContext).clearNotificationsShown();
    }

    /**
     * Mark a ad as shown.
     * @param adId The ad id of the shown ad.
     */
    public void setAdShown(final String adId) {
        DataSources.localStorage(mContext).setAdShown(adId);
    }

    /**
     * Check if an ad is shown.
     * @param adId The ad id to check.
     * @return True if it's shown, otherwise false.
     */
    public boolean isAdShown(final String adId) {
        return DataSources.localStorage(mContext).isAdShown(adId);
    }

    /**
     * Resets all ads that has been shown.
     */
    public void clearShownAds() {
        DataSources.localStorage(mContext).clearAdsShown();
    }

    private void cancelDataFetcher() {
        // cancel(false) lets a running background step finish. A cancelled task gets onCancelled
        // instead of onPostExecute, so its result never reaches listeners. The list is emptied
        // whether or not tasks had finished.
        synchronized (mDataFetcherTasks) {
            for (DataFetcherAsyncTask task : mDataFetcherTasks) {
                if (task.getStatus() != AsyncTask.Status.FINISHED) {
                    task.cancel(false);
                }
            }
            mDataFetcherTasks.clear();
        }
    }

    /**
     * Schedules the alarm for the next sync.
     * @param nextSyncTime Next sync time in milliseconds.
     */
    protected void setupNextSync(final long nextSyncTime) {
        // Example: now = 1,000,000. A nextSyncTime of 500,000 is past and becomes 0. A
        // nextSyncTime above 173,800,000 is more than 48 hours ahead and also becomes 0. An RTC
        // alarm at time 0 is already due and fires at once.
        long currentTime = System.currentTimeMillis();
        long nextAlarmTime = nextSyncTime;

        if (currentTime > nextSyncTime) {
            nextAlarmTime = 0;
        } else if (nextSyncTime > currentTime + WAY_PAST_SYNC_PERIOD) {
            nextAlarmTime = 0;
        }

        AlarmManager manager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

        Intent syncIntent = new Intent("ACTION_SCHEDULE_SYNC");
        syncIntent.setClass(mContext, SyncAlarmReceiver.class);
        syncIntent.putExtra("EXTRA_USE_PERSONAL_DATA",
                EntrancePreferences.usePersonalData());
        syncIntent.putExtra("EXTRA_ALLOW_EXPLICIT_CONTENT",
                EntrancePreferences.showExplicitContent());
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras. Setting it again replaces the earlier alarm, so at most one sync alarm is
        // pending.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(mContext, 0, syncIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        manager.set(AlarmManager.RTC, nextAlarmTime, alarmIntent);
    }

    private void startDataFetcher(final boolean startPostSync, final PromoFilter filter) {
        synchronized (mDataFetcherTasks) {
            // Tracked under the lock so cancelDataFetcher can reach it. onPostExecute removes it
            // under the same lock.
            DataFetcherAsyncTask task = new DataFetcherAsyncTask(this, startPostSync, filter);
            task.executeOnExecutor(mExecutor);
            mDataFetcherTasks.add(task);
        }
    }

    /**
     * Retrieves a list of all currently available filters.
     *
     * @return list of filter items in the current repository
     */
    public ArrayList<PromoFilter> getFilterList() {
        ArrayList<PromoFilter> items = new ArrayList<PromoFilter>();
        items.add(PromoFilter.ALL);
        if (hasContentType(PromoItem.ContentType.APPS_AND_GAMES)) {
            items.add(PromoFilter.APPS_AND_GAMES);
        }
        if (getDataHandler().showWebGames()
                && hasContentType(PromoItem.ContentType.WEB_GAMES)) {
            items.add(PromoFilter.INSTANT_GAMING);
        }
        if (hasContentType(PromoItem.ContentType.APPS_AND_GAMES)) {
            items.add(PromoFilter.THEMES);
        }
        if (hasContentType(PromoItem.ContentType.MUSIC)) {
            items.add(PromoFilter.MUSIC);
        }
        if (hasContentType(PromoItem.ContentType.AUDIO_BOOKS)) {
            items.add(PromoFilter.AUDIO_BOOKS);
        }
        if (hasContentType(PromoItem.ContentType.MOVIES)
                || hasContentType(PromoItem.ContentType.TRAILER)) {
            items.add(PromoFilter.MOVIES);
        }
        if (hasContentType(PromoItem.ContentType.PLAYSTATION)) {
            items.add(PromoFilter.PLAYSTATION);
        }
        if (hasContentType(PromoItem.ContentType.XPERIENCE)) {
            items.add(PromoFilter.XPERIENCE);
        }
        items.add(PromoFilter.UPDATES);
        return items;
    }

    /**
     * Retrieves a list of all currently available filters minus the ALL filter and the
     * update filter.
     *
     * @return list of filter items in the current repository
     */
    public ArrayList<PromoFilter> getFilterListWithNewEnabled() {
        // getFilterList builds a new list on each call, so removing entries does not affect other
        // callers.
        ArrayList<PromoFilter> items = getFilterList();
        items.remove(PromoFilter.ALL);
        items.remove(PromoFilter.UPDATES);
        return items;
    }

    private boolean hasContentType(final PromoItem.ContentType contentType) {
        return mDataHandler.hasItemsOfType(contentType);
    }

    /**
     * Retrieve the number of unseen updates (new apps updates) available.
     *
     * @return Number of unseen updates
     */
    public int getNrOfUnseenUpdates() {
        return mUnseenUpdatesCount;
    }

    /**
     * Mark a dialog item as consumed. Consumed dialogs will not be shown again.
     * @param actionDialog The dialog to mark consumed.
     */
    public void consumeActionDialog(final ActionDialogData actionDialog) {
        mDataHandler.consumeActionDialog(actionDialog);
    }

    public List<Question> getActiveQuestions() {
        return mDataHandler.getActiveQuestions();
    }

    public MoPubHelper getAdsHandler() {
        return mAdsHandler;
    }

    /**
     * Abstract class for handling the communication with the update center service. Handle start
     * and close of request.
     */
    public abstract static class UpdateCenterSyncListener {
        private BroadcastReceiver mBroadcastReceiver;

        /**
         * Called when update center has finished it's scan.
         */
        public abstract void onSyncSuccessful();
    }

    /**
     * Holds the controller weakly so a queued or running task does not keep it alive.
     */
    private static class DataFetcherAsyncTask extends AsyncTask<Void, Void, List<PromoCard>> {

        private long mNextSyncTime;
        private PromoFilter mFilter;
        private final WeakReference<EntranceController> mControllerReference;

        public DataFetcherAsyncTask(final EntranceController controller,
                final boolean markAsFresh, final PromoFilter filter) {
            mFilter = filter;
            mControllerReference = new WeakReference<EntranceController>(controller);
        }

        @Override
        protected void onCancelled(final List<PromoCard> result) {
            mControllerReference.clear();
        }

        @Override
        protected List<PromoCard> doInBackground(final Void... params) {
            // Looper.prepare throws if called twice on a thread. The reused executor thread
            // prepares it on the first run only.
            if (Looper.myLooper() == null) {
                Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
                Looper.prepare();
            }
            List<PromoCard> result = null;
            EntranceController controller = mControllerReference.get();
            // If the controller is gone, the result is null and no error card is built.
            if (controller != null && controller.mDataHandler != null) {
                controller.mDataHandler.loadListCache();
                result = controller.mDataHandler.getCards(mFilter, controller.mFocusCardId);
                if (PromoFilter.isUpdatesFilter(mFilter)) {
                    controller.mDataHandler.markUpdatesAsSeen();
                }
                // Written on the worker thread and read later on the main thread.
                controller.mUnseenUpdatesCount = controller.mDataHandler.getNrOfUnseenUpdates();
                mNextSyncTime = controller.mDataHandler.getNextSyncTime();

                // In case we got here without data, lets create an error card
                if (result == null || hasNoItems(result)) {
                    // Returning here skips clearing the new-content flag, so it stays set when no
                    // items were found.
                    return createErrorCardData(controller, result);
                }
            }
            EntrancePreferences.setHasNewContent(false);
            return result;
        }

        /**
         * Only MEDIA_ITEMS cards count. An empty list, or one with no non-empty media card, counts
         * as empty.
         */
        private boolean hasNoItems(final List<PromoCard> result) {
            for (PromoCard card : result) {
                if (card.getType() != PromoCard.Type.MEDIA_ITEMS) {
                    continue;
                }
                List<PromoItem> data = card.getData();
                if (data != null && !data.isEmpty()) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Updates filter gives NO_UPDATES. The landing page gives a network error, the Wi-Fi
         * variant in Wi-Fi only mode. Other filters give NO_CONTENT. The card is added into the
         * given list itself.
         */
        private List<PromoCard> createErrorCardData(final EntranceController controller,
                final List<PromoCard> result) {
            ErrorData errorData;
            Map<String, Object> map = new HashMap<String, Object>();

            if (PromoFilter.isUpdatesFilter(mFilter)) {
                errorData = ErrorData.NO_UPDATES;
            } else {
                if (PromoFilter.isLandingPageFilter(mFilter)) {
                    if (EntrancePreferences.isWifiOnly()) {
                        errorData = ErrorData.NO_WIFI_NETWORK;
                    } else {
                        errorData = ErrorData.NO_NETWORK;
                    }
                } else {
                    errorData = ErrorData.NO_CONTENT;
                }
            }

            List<PromoCard> promoCardData;
            if (result == null) {
                promoCardData = new ArrayList<PromoCard>();
            } else {
                promoCardData = result;
            }
            map.put("data", errorData);
            PromoCard card;
            if (PromoFilter.isUpdatesFilter(mFilter)) {
                // With no background card, pos is -1, so the error card goes to index 0. Otherwise
                // it goes directly after the background card.
                int pos = getBackgroundCardPos(promoCardData);
                card = new PromoCard(PromoCard.Type.ERROR, map);
                promoCardData.add(pos + 1, card);
            } else {
                card = new PromoCard(PromoCard.Type.ERROR, map);
                promoCardData.add(card);
            }
            return promoCardData;
        }

        private int getBackgroundCardPos(final List<PromoCard> data) {
            for (PromoCard card : data) {
                if (card.getType() == PromoCard.Type.BACKGROUND
                        || card.getType() == PromoCard.Type.INFOCUS_BACKGROUND) {
                    return data.indexOf(card);
                }
            }
            return -1;
        }

        @Override
        protected void onPostExecute(final List<PromoCard> data) {
            EntranceController controller = mControllerReference.get();
            if (controller != null) {
                List<EntranceDataListener> listeners = controller.mModelListeners;
                if (listeners != null) {
                    for (EntranceDataListener listener : listeners) {
                        listener.onDataUpdated(data, mFilter);
                    }
                }
                controller.setupNextSync(mNextSyncTime);
                synchronized (controller.mDataFetcherTasks) {
                    controller.mDataFetcherTasks.remove(this);
                }
            }
        }
    }

    /**
     * Receives sync completion on the main thread. close() clears the reference so later results
     * are ignored.
     */
    private static class SyncReceiver extends ResultReceiver {

        private WeakReference<EntranceController> mControllerReference;

        public SyncReceiver(final Handler handler, final EntranceController controller) {
            super(handler);
            mControllerReference = new WeakReference<EntranceController>(controller);
        }

        public void close() {
            mControllerReference.clear();
        }

        @Override
        protected void onReceiveResult(final int resultCode, final Bundle resultData) {
            EntranceController controller = mControllerReference.get();
            if (controller != null) {
                for (EntranceDataListener listener : controller.mModelListeners) {
                    PromoFilter filter = listener.getFilter();
                    if (filter != null) {
                        controller.startDataFetcher(false, filter);
                    }
                }
            }
        }
    }

    /**
     * Adds the given item of the hidden list. Itmes on this list will be hidden in update filter.
     * @param promoItem The item to add.
     */
    public void addToHiddenList(final PromoItem promoItem) {
        Item item = promoItem.getRawItem();
        // Only update-center items can be hidden. Other items are left unchanged.
        if (item != null && item instanceof UpdateCenterItem) {
            UpdateCenterItem ucItem = (UpdateCenterItem) item;
            mDataHandler.addIgnoredAppUpdate(ucItem);
        }
    }

    /**
     * Checks if the given item is in the list of to be hidden items.
     * @param promoItem The item to check.
     * @return True if it's in the hidden list, otherwise false.
     */
    public boolean isPresentInHiddenList(final PromoItem promoItem) {
        Item item = promoItem.getRawItem();
        if (item != null && item instanceof UpdateCenterItem) {
            UpdateCenterItem ucItem = (UpdateCenterItem) item;
            return mDataHandler.isAppUpdateIgnored(ucItem);
        }
        return false;
    }

    /**
     * Adds the given item to the games club "no thanks" list. Items on this list are not offered
     * again.
     * @param promoItem The item to add.
     */
    public void addToNoThanksList(final PromoItem promoItem) {
        SharedPreferences prefs = mContext.getSharedPreferences(NO_THANKS_PREFS,
                Context.MODE_PRIVATE);
        Set<String> ids = new HashSet<String>(prefs.getStringSet(NO_THANKS_KEY,
                Collections.<String>emptySet()));
        ids.add(promoItem.getRawItem().getId());
        prefs.edit().putStringSet(NO_THANKS_KEY, ids).apply();
    }

    /**
     * Checks if the given item is in the games club "no thanks" list.
     * @param promoItem The item to check.
     * @return True if it's in the list, otherwise false.
     */
    public boolean isPresentInNoThanksList(final PromoItem promoItem) {
        SharedPreferences prefs = mContext.getSharedPreferences(NO_THANKS_PREFS,
                Context.MODE_PRIVATE);
        return prefs.getStringSet(NO_THANKS_KEY, Collections.<String>emptySet())
                .contains(promoItem.getRawItem().getId());
    }

    /**
     * Checks if there is items on the hidden list.
     * @return True if there is at least one item, otherwise false.
     */
    public boolean hasItemsInHiddenList() {
        return mDataHandler.getNbrIgnoredAppUpdates() > 0;
    }

    /**
     * Rest the hidden list, thus no item will be hidden.
     */
    public void clearHiddenList() {
        mDataHandler.removeAllIgnoredAppUpdates();
    }

    /**
     * Looks up a promo item.
     * @param cardId The card id the item belongs to.
     * @param itemId The item id of the item.
     * @return The item promo item for the given ids.
     */
    public PromoItem getPromoItem(final String cardId, final String itemId) {
        return mDataHandler.getPromoItem(cardId, itemId);
    }
}
