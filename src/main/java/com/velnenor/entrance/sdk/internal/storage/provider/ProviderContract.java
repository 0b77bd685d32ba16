/*
 * Column names and the call method shared by the helper and the provider. The provider passes
 * projections and selections built from these strings straight to SQLite, so each value must equal
 * the matching DbContract column name.
 */
package com.velnenor.entrance.sdk.internal.storage.provider;

/**
 * Contract class for Entrance provider
 *
 */
public interface ProviderContract {

    interface KeyValue {
        String KEY_FIELD = "key";
        String VALUE_FIELD = "value";
    }

    interface List {
        String CREATED_FIELD = "created";
        String SERVICE_ID_FIELD = "service_id";
        String LIST_TYPE_FIELD = "type";
        String LIST_ID_FIELD = "list_id";
        String VALID_UNTIL_FIELD = "valid_until";
        String URL_FIELD = "url";
        String JSON_FIELD = "json";
    }

    class SearchService {
        public static final String SERVICE_ID_FIELD = "service_id";
        public static final String JSON_SEARCH_LINK_FIELD = "json_search_link";
    }

    class SeenItems {
        public static final String SERVICE_ID_FIELD = "service_id";
        public static final String ITEM_ID = "item_id";
    }

    interface CallMethod {
        /**
         * Passed as the method argument of ContentResolver.call; the provider resets the database
         * only when it receives exactly this string.
         */
        public static final String CLEAR = "clear";
    }

}
