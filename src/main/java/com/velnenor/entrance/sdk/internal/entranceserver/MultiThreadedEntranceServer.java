/*
 * Wraps another EntranceServer and moves the two callback-based calls, getService and getList,
 * onto an executor obtained from NetExecutorServiceFactory, so they return at once and their
 * handlers run on an executor thread. Every other method delegates directly and blocks the caller
 * for as long as the wrapped server does. Each submitted task catches and drops any Throwable
 * thrown by the wrapped call.
 */
package com.velnenor.entrance.sdk.internal.entranceserver;

import com.velnenor.entrance.sdk.data.ActionDialogData;
import com.velnenor.entrance.sdk.data.DetailedItem;
import com.velnenor.entrance.sdk.data.DialogData;
import com.velnenor.entrance.sdk.data.FeatureConfig;
import com.velnenor.entrance.sdk.data.Link;
import com.velnenor.entrance.sdk.data.SearchResult;
import com.velnenor.entrance.sdk.data.SearchServiceInfo;
import com.velnenor.entrance.sdk.internal.model.AggregatorRoot;
import com.velnenor.entrance.sdk.internal.model.Root;
import com.velnenor.entrance.sdk.internal.net.EntranceSyncContext;
import com.velnenor.entrance.sdk.internal.net.NetExecutorServiceFactory;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * An implementation of an entrance server that performs asynchronous tasks asynchronously in a
 * background thread. A wrapper around blocking entrance servers.
 */
public class MultiThreadedEntranceServer implements EntranceServer {

    /**
     * The blocking server that does the real work; every call reaches it either directly or
     * through one of the tasks below.
     */
    private EntranceServer mServer;
    private ExecutorService mExecutor;

    public MultiThreadedEntranceServer(EntranceServer server) {
        super();
        mServer = server;
        mExecutor = NetExecutorServiceFactory.getExecutorService();
    }

    @Override
    public Root getRoot() {
        // Runs synchronously on the caller's thread, unlike getService and getList.
        return mServer.getRoot();
    }


    @Override
    public AggregatorRoot getAggregatorRoot(Link aggregatorLink) {
        return mServer.getAggregatorRoot(aggregatorLink);
    }


    @Override
    public void getService(Link link, ServiceDownloadHandler serviceHandler) {
        // Returns before the download starts, and the Future returned by submit is discarded, so
        // the handler is the only way the result comes back.
        mExecutor.submit(new ServiceDownloadTask(link, serviceHandler));
    }


    @Override
    public void getList(String serviceId, Link link, ListDownloadHandler listHandler) {
        // Same pattern as getService: the wrapped getList runs later on an executor thread and
        // reports only through listHandler.
        mExecutor.submit(new ListDownloadTask(serviceId, link, listHandler));
    }


    @Override
    public DetailedItem getDetailedItem(Link itemLink) {
        return mServer.getDetailedItem(itemLink);
    }


    @Override
    public SearchResult getSearch(Link searchService, Map<String, String[]> searchParams) {
        return mServer.getSearch(searchService, searchParams);
    }


    @Override
    public EntranceSyncContext getSyncContext() {
        return mServer.getSyncContext();
    }


    @Override
    public Collection<SearchServiceInfo> getSearchServices() {
        return mServer.getSearchServices();
    }


    @Override
    public FeatureConfig getFeatureConfig(Link featureConfigLink) {
        return mServer.getFeatureConfig(featureConfigLink);
    }


    @Override
    public String getAppOperator() {
        return mServer.getAppOperator();
    }


    @Override
    public List<ActionDialogData> getActionDialogs(Link actionDialogListLink) {
        return mServer.getActionDialogs(actionDialogListLink);
    }


    @Override
    public boolean isOfflineFallbackLoaded() {
        return mServer.isOfflineFallbackLoaded();
    }


    @Override
    public DialogData getDialogData(Link dialogDataLink) {
        return mServer.getDialogData(dialogDataLink);
    }


    /**
     * Carries the arguments of one getList call to the executor thread.
     */
    private class ListDownloadTask implements Runnable {

        private final String mServiceId;
        private final Link mLink;
        private final ListDownloadHandler mListHandler;

        public ListDownloadTask(String serviceId, Link link,
                ListDownloadHandler listHandler) {
            mServiceId = serviceId;
            mLink = link;
            mListHandler = listHandler;
        }

        @Override
        public void run() {
            // Any Throwable from the wrapped call is dropped here; if it is thrown before the
            // wrapped server calls the handler, the handler is never notified.
            try {
                mServer.getList(mServiceId, mLink, mListHandler);
            } catch (Throwable ignored) {
                // Ignored
            }
        }
    }

    /**
     * Carries the arguments of one getService call to the executor thread.
     */
    private class ServiceDownloadTask implements Runnable {

        private final Link mLink;
        private final ServiceDownloadHandler mServiceHandler;

        public ServiceDownloadTask(Link link, ServiceDownloadHandler serviceHandler) {
            mLink = link;
            mServiceHandler = serviceHandler;
        }

        @Override
        public void run() {
            // As in ListDownloadTask, exceptions stop here, and the handler receives only what the
            // wrapped server reports to it.
            try {
                mServer.getService(mLink, mServiceHandler);
            } catch (Throwable ignored) {
                // Ignored
            }
        }
    }

}
