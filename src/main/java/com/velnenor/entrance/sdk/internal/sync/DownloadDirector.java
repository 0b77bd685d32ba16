/*
 * Fetches the server's root and aggregator configuration, then downloads each wanted service and,
 * from each downloaded service, each wanted list, recording the results in the shared SyncInfo.
 * Callers must run initialize, then startDownloads, then waitForDownloadsToFinish, because
 * initialize stores the aggregator root that the other two read. Every service or list request
 * raises a CountingLatch before it is sent, and its handler lowers it when the response or error
 * arrives. waitForDownloadsToFinish blocks on that latch, then turns the success and failure
 * counters into a SyncResult.
 */
package com.velnenor.entrance.sdk.internal.sync;

import android.annotation.SuppressLint;

import com.velnenor.entrance.sdk.data.ActionDialogData;
import com.velnenor.entrance.sdk.data.FeatureConfig;
import com.velnenor.entrance.sdk.data.Link;
import com.velnenor.entrance.sdk.internal.entranceserver.EntranceServer;
import com.velnenor.entrance.sdk.internal.entranceserver.ListDownloadHandler;
import com.velnenor.entrance.sdk.internal.entranceserver.ServiceDownloadHandler;
import com.velnenor.entrance.sdk.internal.model.AggregatorRoot;
import com.velnenor.entrance.sdk.internal.model.ListId;
import com.velnenor.entrance.sdk.internal.model.ListRef;
import com.velnenor.entrance.sdk.internal.model.Root;
import com.velnenor.entrance.sdk.internal.model.ServerList;
import com.velnenor.entrance.sdk.internal.model.Service;
import com.velnenor.entrance.sdk.internal.model.ServiceRef;
import com.velnenor.entrance.sdk.internal.util.CountingLatch;

import java.util.List;

public class DownloadDirector {

    private final EntranceServer mServer;
    private final SyncInfo mSyncInfo;
    private CountingLatch mDownloadLatch = new CountingLatch();
    private AggregatorRoot mAggregatorRoot;

    /**
     * Only list downloads add to the success count; failures come from a missing aggregator root,
     * a failed service or a failed list.
     */
    private int mSuccessCount = 0;
    private int mFailedCount = 0;

    public DownloadDirector(SyncInfo syncInfo, EntranceServer server) {
        mSyncInfo = syncInfo;
        mServer = server;
    }

    /**
     * When no aggregator root can be fetched, nothing is stored in SyncInfo and one failure is
     * counted, so without an offline fallback the sync ends as FAILURE.
     */
    public void initialize() {
        mAggregatorRoot = getAggregatorRoot();
        if (mAggregatorRoot != null) {
            mSyncInfo.setRootConfiguration(mAggregatorRoot.getConfiguration());
            mSyncInfo.setFeatureConfig(getFeatureConfig());
            mSyncInfo.setActionDialogs(getActionDialogs());
        } else {
            mFailedCount++;
        }
    }

    /**
     * Does nothing when initialize found no aggregator root; list downloads start later from
     * ServiceHandler as each service arrives.
     */
    public void startDownloads() {
        if (mAggregatorRoot != null) {
            downloadNeededServices(mAggregatorRoot.getServiceReferences());
        }
    }

    /**
     * Only called once initialize has a non-null aggregator root; returns null when the
     * configuration has no action dialog link.
     */
    private List<ActionDialogData> getActionDialogs() {
        List<ActionDialogData> actionDialogs = null;
        Link actionDialogsLink = mAggregatorRoot.getConfiguration().getActionDialogsLink();
        if (actionDialogsLink != null) {
            actionDialogs = mServer.getActionDialogs(actionDialogsLink);
        }
        return actionDialogs;
    }

    /**
     * An offline fallback always counts as SUCCESS; otherwise 0 failures and 0 successes give
     * NO_CHANGE, 2 failures and 0 successes FAILURE, 1 failure and 3 successes PARTIAL_FAILURE,
     * and 0 failures with 3 successes SUCCESS.
     */
    public SyncResult waitForDownloadsToFinish() {
        mDownloadLatch.awaitUninterrupibly();

        return mServer.isOfflineFallbackLoaded() ? SyncResult.SUCCESS : mFailedCount == 0 &&
               mSuccessCount == 0 ? SyncResult.NO_CHANGE : mFailedCount > 0 && mSuccessCount == 0 ?
               SyncResult.FAILURE : mFailedCount > 0 && mSuccessCount > 0 ?
               SyncResult.PARTIAL_FAILURE : SyncResult.SUCCESS;
    }

    /**
     * Returns null when the root cannot be fetched, or when the aggregator root behind its
     * aggregator link cannot.
     */
    private AggregatorRoot getAggregatorRoot() {
        AggregatorRoot aggregatorRoot = null;
        Root root = mServer.getRoot();
        if (root != null) {
            Link link = root.getAggregatorLink();
            aggregatorRoot = mServer.getAggregatorRoot(link);
        }
        return aggregatorRoot;
    }

    private void downloadNeededServices(List<ServiceRef> serviceRefs) {
        for (ServiceRef service : serviceRefs) {
            // A service is requested only if the filter config names it and its link's href starts
            // with http, case ignored.
            if (mSyncInfo.shouldServiceBeDownloaded(service.getId()) && isHttpLink(service
                    .getLink())) {
                ServiceHandler serviceHandler = new ServiceHandler(service.getId());
                // The latch is raised before the request is sent, so the count already covers it
                // even if the handler runs at once.
                registerDownloadStarted();
                mServer.getService(service.getLink(), serviceHandler);
            }
        }
    }

    @SuppressLint("DefaultLocale")
    private boolean isHttpLink(Link link) {
        return (link != null && link.getHref() != null) &&
               (link.getHref().toLowerCase().startsWith("http"));
    }

    private void downloadNeededLists(Service service) {
        List<ListRef> lists = service.getListRefs();
        for (ListRef list : lists) {
            ListId listId = new ListId(service.getId(), list.getId());
            // Every list the server offers is marked as found, even one already up to date, so
            // getDeletedLists keeps it.
            mSyncInfo.markListAsFoundOnServer(listId);
            if (mSyncInfo.shouldListBeDownloaded(listId)) {
                ListHandler listHandler = new ListHandler(listId);
                registerDownloadStarted();
                mServer.getList(service.getId(), list.getLink(), listHandler);
            }
        }
    }

    private void registerDownloadStarted() {
        mDownloadLatch.increment();
    }


    private void registerDownloadFinished() {
        mDownloadLatch.decrement();
    }

    /**
     * Never returns null: a missing link and a null server response both yield a new
     * FeatureConfig.
     */
    private FeatureConfig getFeatureConfig() {
        FeatureConfig featureConfig = null;
        Link featureRefLink = mAggregatorRoot.getConfiguration().getFeatureRefLink();

        if (featureRefLink != null) {
            featureConfig = mServer.getFeatureConfig(featureRefLink);
        }
        if (featureConfig == null) {
            featureConfig = new FeatureConfig();
        }
        return featureConfig;
    }

    private class ListHandler implements ListDownloadHandler {
        private final ListId mListId;

        public ListHandler(ListId listId) {
            mListId = listId;
        }

        @Override
        public void handleList(ServerList list) {
            // Storing the data is what makes getNewAndUpdatedLists return this list later.
            mSyncInfo.addNewListContent(mListId, list);
            ++mSuccessCount;
            registerDownloadFinished();
        }

        @Override
        public void handleError(Exception e) {
            registerDownloadFinished();
            ++mFailedCount;
        }
    }

    private class ServiceHandler implements ServiceDownloadHandler {
        private final String mServiceId;

        public ServiceHandler(String serviceId) {
            mServiceId = serviceId;
        }

        @Override
        public void handleService(Service service) {
            // The lists are registered before this service's own request is released, so
            // waitForDownloadsToFinish cannot return between the service finishing and its lists
            // being counted.
            downloadNeededLists(service);
            registerDownloadFinished();
        }

        @Override
        public void handleError(Exception e) {
            // Recording the failed service stops getDeletedLists from deleting that service's
            // locally stored lists.
            mSyncInfo.markServiceAsFailed(mServiceId);
            ++mFailedCount;
            registerDownloadFinished();
        }
    }
}
