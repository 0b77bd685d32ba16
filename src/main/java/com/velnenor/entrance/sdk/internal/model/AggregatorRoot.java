package com.velnenor.entrance.sdk.internal.model;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The aggregator root: the configuration, the services and the values the server wants sent with
 * later requests.
 */
public class AggregatorRoot {

    private RootConfiguration configuration;
    private List<ServiceRef> services = Collections.emptyList();
    @SerializedName("request_values")
    private Map<String, String> requestValues = Collections.emptyMap();

    public AggregatorRoot() {
    }

    public RootConfiguration getConfiguration() {
        return configuration;
    }

    public List<ServiceRef> getServiceReferences() {
        return services;
    }

    /**
     * @return values to put into the sync context, such as the country code
     */
    public Map<String, String> getRequestValues() {
        return requestValues;
    }
}
