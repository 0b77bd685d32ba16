/*
 * Implements the entrance server by fetching JSON through the request factory inherited from
 * AbstractJsonServer and parsing it with Gson into model objects. When the connection fails, the
 * root and aggregator root requests can fall back to files packaged with the application, and they
 * record that a fallback was used in a flag. The aggregator root also copies its request values
 * into the sync context. getService and getList report to handler callbacks on the calling thread,
 * while the other getters return null or an empty result instead of throwing. Services that expose
 * a search link are remembered for getSearchServices.
 */
package com.velnenor.entrance.sdk.internal.entranceserver;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.velnenor.entrance.logging.UsageLogging;
import com.velnenor.entrance.sdk.data.ActionDialogData;
import com.velnenor.entrance.sdk.data.DetailedItem;
import com.velnenor.entrance.sdk.data.DialogData;
import com.velnenor.entrance.sdk.data.FeatureConfig;
import com.velnenor.entrance.sdk.data.ItemList;
import com.velnenor.entrance.sdk.data.Link;
import com.velnenor.entrance.sdk.data.Operator;
import com.velnenor.entrance.sdk.data.OperatorLink;
import com.velnenor.entrance.sdk.data.SearchResult;
import com.velnenor.entrance.sdk.data.SearchServiceInfo;
import com.velnenor.entrance.sdk.data.SearchStatus;
import com.velnenor.entrance.sdk.internal.model.ActionDialogList;
import com.velnenor.entrance.sdk.internal.model.AggregatorRoot;
import com.velnenor.entrance.sdk.internal.model.ListId;
import com.velnenor.entrance.sdk.internal.model.Root;
import com.velnenor.entrance.sdk.internal.model.ServerList;
import com.velnenor.entrance.sdk.internal.model.Service;
import com.velnenor.entrance.sdk.internal.net.AbstractJsonServer;
import com.velnenor.entrance.sdk.internal.net.EntranceRequest;
import com.velnenor.entrance.sdk.internal.net.EntranceRequestFactory;
import com.velnenor.entrance.sdk.internal.net.EntranceResponse;
import com.velnenor.entrance.sdk.internal.net.EntranceSyncContext;
import com.velnenor.entrance.settings.EntrancePreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The default implementation of an entrance server. This reads data from an entrance server
 * using JSON over http
 */
public class DefaultEntranceServer extends AbstractJsonServer implements EntranceServer {

    /**
     * Fixed at construction; when false, connection failures in getRoot and getAggregatorRoot
     * return null without trying the fallback assets.
     */
    private boolean mOfflineFallbackEnabled;
    /**
     * Becomes true the first time either root fallback asset is parsed and is never reset, so it
     * stays true even if a later online fetch succeeds.
     */
    private boolean mOfflineFallbackLoaded;
    /**
     * The same object is handed to the request factory in the constructor, and getAggregatorRoot
     * writes server-supplied request values into it.
     */
    private final EntranceSyncContext mSyncContext;
    /**
     * Keyed by service id and filled only by getService; a later service with the same id replaces
     * the earlier entry.
     */
    private Map<String, SearchServiceInfo> mSearchServiceInfo = new HashMap<>();
    private Context mContext;

    /**
     * Creates a server.
     *
     * <p>The context is needed for caching.</p>
     * @param context The context to use for caching.
     * @param syncContext The synchronisation context.
     * @param gson The Gson instance used for parsing the server response in JSON
     * @param offlineFallbackEnabled Set to true if offline fallback files should be tried if the
     *                               server is not available.
     */
    public DefaultEntranceServer(Context context, EntranceSyncContext syncContext, Gson gson,
            boolean offlineFallbackEnabled) {
        super(new EntranceRequestFactory(syncContext), gson);
        mSyncContext = syncContext;
        mOfflineFallbackEnabled = offlineFallbackEnabled;
        mOfflineFallbackLoaded = false;
        mContext = context;
    }


    @Override
    public Root getRoot() {
        Root root = null;
        // Only an IOException leads to the offline fallback; a JSON parse error on the live
        // response returns null without trying the asset.
        try {
            String rootLink = mSyncContext.getRootUrl();
            root = getLinkAs(new Link(rootLink), Root.class, false, mContext);
        } catch (IOException e) {
            //connection failed
            if (mOfflineFallbackEnabled) {
                try {
                    root = getAssetAs("default_root.json", Root.class, mContext);
                    // Set only after the asset parses, so a missing asset leaves the flag
                    // unchanged and the method returns null.
                    mOfflineFallbackLoaded = true;
                } catch (IOException ioe) {
                    //No offline file present
                }
            }
        } catch (JsonParseException jpe) {
            //Can't get content without root; null is returned.
        }
        return root;
    }


    @Override
    public AggregatorRoot getAggregatorRoot(Link aggregatorRootLink) {
        AggregatorRoot aggregatorRoot = null;
        // A null link skips both the request and the sync context update and returns null.
        if (aggregatorRootLink != null) {
            try {
                aggregatorRoot =
                        getLinkAs(aggregatorRootLink, AggregatorRoot.class, false, mContext);
            } catch (IOException e) {
                //connection failed
                if (mOfflineFallbackEnabled) {
                    try {
                        aggregatorRoot = getAssetAs("default_aggregator_root.json",
                                AggregatorRoot.class, mContext);
                        mOfflineFallbackLoaded = true;
                    } catch (IOException ioe) {
                        //No offline file present
                    }
                }
            } catch (JsonParseException jpe) {
                //Can't get content without root; null is returned.
            }
            if (aggregatorRoot != null) {
                // Each key and value the aggregator root supplies is put into the sync context,
                // whether it came from the server or from the fallback asset.
                Map<String, String> requestValues = aggregatorRoot.getRequestValues();
                for (Map.Entry<String, String> requestEntry : requestValues.entrySet()) {
                    String key = requestEntry.getKey();
                    String value = requestEntry.getValue();

                    mSyncContext.put(key, value);
                    // For device_set the server value is always saved to preferences, but if a
                    // mocked device set is configured it replaces that value in the sync context,
                    // so requests use the mock while preferences keep the real one.
                    if ("device_set".equals(key)) {
                        EntrancePreferences.setDeviceSet(value);
                        if (EntrancePreferences.hasMockedDeviceSet()) {
                            mSyncContext.put(key, EntrancePreferences.getMockedDeviceSet());
                        }
                    }
                }

            }
        }
        return aggregatorRoot;
    }

    @Override
    public void getService(Link link, ServiceDownloadHandler serviceHandler) {
        try {
            Service service = getLinkAs(link, Service.class, false, mContext);
            // A null parse result is reported as an error with a null cause rather than being
            // passed to handleService.
            if (service != null) {
                // The search link is recorded before the handler runs, so getSearchServices
                // already includes this service when the handler is called.
                if (service.getSearchLink() != null) {
                    mSearchServiceInfo.put(service.getId(),
                            new SearchServiceInfo(service.getId(), service.getSearchLink()));
                }
                serviceHandler.handleService(service);
            } else {
                serviceHandler.handleError(null);
            }
        } catch (IOException e) {
            serviceHandler.handleError(e);
        } catch (JsonParseException jpe) {
            serviceHandler.handleError(jpe);
        }
    }

    @Override
    public void getList(String serviceId, Link link, ListDownloadHandler listHandler) {
        EntranceResponse serverResponse = null;
        EntranceRequest request = null;
        try {
            request = getRequestFactory().createRequest(link, false, mContext);
            serverResponse = request.get(true);
            // A non-success status or an empty body is turned into an IOException carrying the
            // status code and body, so it reaches handleError through the same catch as network
            // failures.
            if (!serverResponse.hasSuccessStatusCode() || !serverResponse.hasContent()) {
                throw new IOException("Unexpected response code: "
                                              + serverResponse.getStatusCode()
                                              + '\n' + serverResponse.getContent());
            }
            ItemList items =
                    getGson().fromJson(serverResponse.getContent(), ItemList.class);
            int cacheTime = serverResponse.getCacheTime();
            // cacheTime is in seconds, and the long literal keeps the multiplication in long
            // arithmetic; for example a cache time of 600 gives validUntil = now + 600000 ms.
            long validUntil = System.currentTimeMillis() + cacheTime * 1000L;
            // The ServerList keeps the raw JSON and the request URL rather than the parsed items;
            // its id pairs the caller's service id with the list id read from the body.
            ServerList serverList = new ServerList(new ListId(serviceId, items.getId()),
                                                   request.getUrl(),
                                                   validUntil, serverResponse.getContent());
            // The list type is taken from the first item only; an empty or missing item list
            // leaves the type unset.
            if(items.getItems() != null && items.getItems().size() > 0) {
                serverList.setType(items.getItems().get(0).getType());
            }
            listHandler.handleList(serverList);
        } catch (IOException e) {
            listHandler.handleError(e);
        } catch (JsonParseException e) {
            // request is still null here if createRequest itself threw, in which case there is no
            // URL to log.
            if (request != null) {
                UsageLogging.logFailedParseJson(request.getUrl());
            }
            listHandler.handleError(e);
        }
    }

    @Override
    public DetailedItem getDetailedItem(Link itemLink) {
        DetailedItem item = null;
        try {
            item = getLinkAs(itemLink, DetailedItem.class, true, mContext);
        } catch (IOException | JsonParseException e) {
            //Errors are reported by returning null.
        }
        return item;
    }


    @Override
    public EntranceSyncContext getSyncContext() {
        return mSyncContext;
    }


    @Override
    public Collection<SearchServiceInfo> getSearchServices() {
        // Returns the map's values view, so search services added by later getService calls show
        // up in a collection obtained earlier.
        return mSearchServiceInfo.values();
    }

    @Override
    public SearchResult getSearch(Link serviceLink, Map<String, String[]> parameters) {
        SearchResult searchResult = null;
        // The status starts as NO_NETWORK and keeps that value when the request throws an
        // IOException or parsing fails, since both happen before any other status is set.
        SearchStatus status = new SearchStatus(SearchStatus.StatusCode.NO_NETWORK);
        EntranceRequest request = null;
        try {
            request = getRequestFactory().createRequest(serviceLink, false, parameters, mContext);
            EntranceResponse serverResponse = request.get(true);
            if (serverResponse.hasSuccessStatusCode() && serverResponse.hasContent()) {
                searchResult =
                        getGson().fromJson(serverResponse.getContent(), SearchResult.class);
                // A successful parse is NO_RESULT unless at least one result set has an item; for
                // example result sets with 0 and 2 items give OK, while a single empty set or no
                // sets give NO_RESULT.
                status.set(SearchStatus.StatusCode.NO_RESULT);
                if(searchResult.getResults() != null && searchResult.getResults().size() != 0) {
                    for (SearchResult.ResultSet list : searchResult.getResults()) {
                        if (list.getItems().size() > 0) {
                            status.set(SearchStatus.StatusCode.OK);
                            break;
                        }
                    }
                }
            } else {
                // Reached when the server answers with a non-success code or no content;
                // searchResult stays null.
                status.set(SearchStatus.StatusCode.SERVER_ERROR);
            }
        } catch (IOException e) {
            Log.e("Entrance SDK", "Problem getting search result", e);

        } catch (JsonParseException e) {
            if (request != null) {
                UsageLogging.logFailedParseJson(request.getUrl());
            }
            Log.e("Entrance SDK", "Problem getting search result", e);
        }
        // The method never returns null; any failure yields an empty SearchResult that carries
        // only the status.
        if (searchResult == null) {
            searchResult = new SearchResult();
        }
        searchResult.setStatus(status);
        return searchResult;
    }

    @Override
    public FeatureConfig getFeatureConfig(Link featureConfigLink) {
        FeatureConfig featureConfig = null;
        try {
             featureConfig = getLinkAs(featureConfigLink, FeatureConfig.class, true, mContext);
        } catch (IOException | JsonParseException e) {
            //dont return any feature config.
        }
        return featureConfig;
    }

    @Override
    public String getAppOperator() {
        String operator = null;
        try {
            // The operator comes from a fixed OperatorLink rather than from any argument, and only
            // its title is returned.
            Operator operatorInfo = getLinkAs(new OperatorLink(), Operator.class, false, mContext);
            if (operatorInfo != null) {
                operator = operatorInfo.getTitle();
            }
        } catch (IOException | JsonParseException e) {
            //dont return any operator link.
        }

        return operator;
    }

    @Override
    public List<ActionDialogData> getActionDialogs(Link actionDialogListLink) {
        List<ActionDialogData> actionDialogList = null;
        try {
            ActionDialogList actionDialogListWrapper = getLinkAs(actionDialogListLink,
                    ActionDialogList.class, false, mContext);
            // A response without dialogs yields an empty list, while a failed request or a null
            // response yields null, so callers can tell the two cases apart.
            if (actionDialogListWrapper != null) {
                if (actionDialogListWrapper.getActionDialogs() != null) {
                    actionDialogList = actionDialogListWrapper.getActionDialogs();
                } else {
                    actionDialogList = new ArrayList<>();
                }
            }
        } catch (IOException | JsonParseException e) {
            //dont return any action dialogs.
        }

        return actionDialogList;
    }

    @Override
    public boolean isOfflineFallbackLoaded() {
        return mOfflineFallbackLoaded;
    }

    @Override
    public DialogData getDialogData(Link dialogDataLink) {
        DialogData dialogData = null;
        try {
            dialogData = getLinkAs(dialogDataLink, DialogData.class, false, mContext);
        } catch (IOException | JsonParseException e) {
            //dont return any dialog data.
        }
        return dialogData;
    }

}
