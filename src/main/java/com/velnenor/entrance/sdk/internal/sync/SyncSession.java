/*
 * Runs a single sync. It first marks each locally stored list as up to date or not, and stops
 * there if nothing has expired and the sync is not forced. Otherwise it fetches configuration,
 * updates UDL data, downloads through a DownloadDirector and writes successful results to local
 * storage. Last, it configures and requests log dispatch. The SyncInfo created here is shared with
 * the DownloadDirector, which fills it during the download.
 */
package com.velnenor.entrance.sdk.internal.sync;

import android.content.Context;

import com.velnenor.entrance.logging.dispatch.DispatchManager;
import com.velnenor.entrance.sdk.data.FeatureConfig;
import com.velnenor.entrance.sdk.data.Link;
import com.velnenor.entrance.sdk.internal.entranceserver.EntranceServer;
import com.velnenor.entrance.sdk.internal.model.ServerList;
import com.velnenor.entrance.sdk.internal.storage.LocalStorageListProvider;
import com.velnenor.entrance.sdk.internal.udlserver.UdlUpdater;

import java.util.List;

public class SyncSession {
    private final boolean mForceSync;
    private final LocalStorageListProvider mLocalStorage;
    private final EntranceServer mServer;
    private final SyncInfo mSyncInfo;

    /**
     * Stays NO_CHANGE when no sync is needed.
     */
    private SyncResult mResult = SyncResult.NO_CHANGE;
    private DownloadDirector mDownloadDirector;
    private final UdlUpdater mUdlUpdater;

    public SyncSession(boolean forceSync, LocalStorageListProvider localStorage,
                       EntranceServer server, UdlUpdater udlUpdater) {
        mForceSync = forceSync;
        mLocalStorage = localStorage;
        mServer = server;
        mUdlUpdater = udlUpdater;
        mSyncInfo = new SyncInfo();
    }

    public SyncResult sync(Context context) {
        readListInformationFromLocalStorage();

        if (syncIsNeeded()) {
            // Must run before updateUdlPersonalData, since the UDL link comes from the root
            // configuration this step stores.
            initializeConfigurationFromServer();
            updateUdlPersonalData(context);
            downloadNeededDataFromServer();
            updateLocalStorage();

            DispatchManager dispatchManager = DispatchManager.getDispatchManager();
            FeatureConfig featureConfig = mSyncInfo.getFeatureConfig();
            FeatureConfig.DynamicLoggingConfig dynamicLoggingConfig =
                    featureConfig == null ? null : featureConfig.getDynamicLogging();

            if (dynamicLoggingConfig != null) {
                dispatchManager.setConfig(dynamicLoggingConfig.isEnabled(),
                                          dynamicLoggingConfig.getIntervalInMinutes());
            }
            // Dispatch is requested after every sync that ran, even when no dynamic logging
            // settings arrived.
            dispatchManager.requestDispatch(context.getApplicationContext());

        }
        return mResult;
    }

    private void readListInformationFromLocalStorage() {
        List<ServerList> metadataForLists = mLocalStorage.getMetadataForSyncedLists();
        for (ServerList serverList : metadataForLists) {
            // Forcing marks every list stale; otherwise a list is up to date only while its
            // validUntil is later than now, e.g. a validUntil one second ago gives false.
            boolean upToDate = mForceSync ? false :
                    serverList.getValidUntil() > System.currentTimeMillis();
            mSyncInfo.addLocalListStatus(serverList.getId(), upToDate);
        }
    }

    private boolean syncIsNeeded() {
        return mForceSync || mSyncInfo.needsSync();
    }

    private void initializeConfigurationFromServer() {
        mDownloadDirector = new DownloadDirector(mSyncInfo, mServer);
        mDownloadDirector.initialize();
    }

    private void downloadNeededDataFromServer() {
        mDownloadDirector.startDownloads();
        mResult = mDownloadDirector.waitForDownloadsToFinish();
    }

    private void updateLocalStorage() {
        // Storage is written only on SUCCESS or PARTIAL_FAILURE, so FAILURE keeps the previous
        // data and last sync timestamp.
        if (mResult == SyncResult.SUCCESS || mResult == SyncResult.PARTIAL_FAILURE) {
            mLocalStorage.setFilterConfig(mSyncInfo.getFilterConfig());
            mLocalStorage.removeLists(mSyncInfo.getDeletedLists());
            mLocalStorage.storeLists(mSyncInfo.getNewAndUpdatedLists());
            mLocalStorage.setSyncContextValues(mServer.getSyncContext().getValues());
            mLocalStorage.setLastSyncTimestamp(System.currentTimeMillis());
            // Clearing first makes the stored search services replace, not add to, those of the
            // previous sync.
            mLocalStorage.removeAllSearchServices();
            mLocalStorage.setSearchServices(mServer.getSearchServices());
            mLocalStorage.setFeatureConfig(mSyncInfo.getFeatureConfig());
            mLocalStorage.setActionDialogs(mSyncInfo.getActionDialogs());
            mLocalStorage.setFeedbackUrl(mSyncInfo.getFeedbackUrl());
            mLocalStorage.setStartupDialog(mSyncInfo.getStartupDialogConfig());
        }
    }

    private void updateUdlPersonalData(Context context) {
        Link link = mSyncInfo.getUdlLink();
        // With no link, as when no root configuration was fetched, the UDL update is skipped.
        if (link != null) {
            mUdlUpdater.update(link, context);
        }
    }
}
