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

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The interface used to download data from an entrance web server.
 */
public interface EntranceServer {

    /**
     * Gets the root information from the entrance server.
     * @return A root object, or {@code null} if one can not be gotten.
     */
    Root getRoot();


    /**
     * Gets the aggregator root information from the entrance server.
     * @param aggregatorRootLink The link to get the aggregator root from.
     * @return A root object, or {@code null} if one can not be gotten
     */
    AggregatorRoot getAggregatorRoot(Link aggregatorRootLink);


    /**
     * Gets the service information (I.e. links to child services or lists of items).
     * <p>The result is asynchronous. The {@code serviceHandler} callback will be called when
     * the result has been downloaded (or an error is received).</p>
     * @param link The link to gather the service from.
     * @param serviceHandler A callback handler to report the result to.
     */
    void getService(Link link, ServiceDownloadHandler serviceHandler);


    /**
     * Gets the list of items associated with this list.
     * <p>The result is asynchronous. The {@code listHandler} callback will be called when
     * the result has been downloaded (or an error is received).</p>
     * @param serviceId The id of the service this list is associated with.
     * @param link The list to find items for.
     * @param listHandler A callback handler to report the result to.
     */
    void getList(String serviceId, Link link, ListDownloadHandler listHandler);


    /**
     * Gets detailed item information for an item.
     * @param itemLink The link to this detailed item. Should be found through some other list or
     *                 similar.
     * @return The detailed information the server requested for this item, or {@code null} if
     * information can not be gotten.
     */
    DetailedItem getDetailedItem(Link itemLink);


    /**
     * Gets search result for a search service.
     * @param searchService the link to search for.
     * @param searchFields set of fields that should be added to the search request.
     * @return a search result containing a list of matches.
     */
    SearchResult getSearch(Link searchService, Map<String, String[]> searchFields);


    /**
     * @return A synchronisation context, to store internal request values.
     */
    EntranceSyncContext getSyncContext();


    /**
     * @return Search services currently available in the app.
     */
    Collection<SearchServiceInfo> getSearchServices();


    /**
     * Gets feature config object.
     * @param featureConfigLink link to the feature config
     * @return feature config or null if not found
     */
    FeatureConfig getFeatureConfig(Link featureConfigLink);


    /**
     * Gets the operator name for the app.
     * @return The operator name, or {@code null} if it could not be found.
     */
    String getAppOperator();


    /**
     * Gets a list of action dialogs.
     * @param actionDialogListLink the link to the list of action dialogs.
     * @return The list of action dialogs or {@code null} if it could not be found.
     */
    List<ActionDialogData> getActionDialogs(Link actionDialogListLink);

    /**
     * Gets whether the server data was loaded from offline fallback file.
     * @return Whether the server data was loaded from offline fallback file.
     */
    boolean isOfflineFallbackLoaded();

    /**
     * Gets dialog data for a dialog.
     * @param dialogDataLink the link to dialog data.
     * @return the dialog data or {@code null} if it could not be found.
     */
    DialogData getDialogData(Link dialogDataLink);
}
