package com.velnenor.entrance.sdk.internal.storage.db;

/**
 * Defines the contract for the database.
 *
 */
public class DbContract {

    /**
     * The table containing a service identifier and server json representation of the url used to search
     * that service.
     */
    public static class SearchServiceTable {

        /**
         * The provider exposes this table under the path "searchservices", not under this name, so
         * renaming the table does not change the URI clients use.
         */
        public static final String NAME = "searchservice";

        public static class Column {
            public static final String SERVICE_ID = "service_id";
            public static final String JSON_SEARCH_LINK = "json_search_link";
        }

    }

    /**
     * The table containing a list id, list type, the url to the list and the json of the list.
     */
    public static class ListTable {

        public static final String NAME = "lists";

        /**
         * These names must stay equal to the ProviderContract.List fields. The helper builds its
         * projections and selections from those fields, and the provider passes them to SQLite
         * unchanged.
         */
        public static class Column {
            public static final String CREATED = "created";
            public static final String SERVICE_ID = "service_id";
            public static final String TYPE = "type";
            public static final String LIST_ID = "list_id";
            public static final String VALID_UNTIL = "valid_until";
            public static final String URL = "url";
            public static final String JSON = "json";
        }

    }

    /**
     * The table containing key value pairs.
     */
    public static class KeyValueTable {

        public static final String NAME = "keyvalue";

        /**
         * These must match ProviderContract.KeyValue, which the helper uses to build its
         * selections.
         */
        public static class Column {
            public static final String KEY = "key";
            public static final String VALUE = "value";
        }

    }

    /**
     * The table containing item ids and their corresponding service ids that someone has seen.
     */
    public static class SeenItemTable {

        public static final String NAME = "seenitems";

        /**
         * SERVICE_ID and ITEM_ID must match ProviderContract.SeenItems, which the helper uses for
         * reads and writes.
         */
        public static class Column {
            public static final String ID = "_id";
            public static final String SERVICE_ID = "service_id";
            public static final String ITEM_ID = "item_id";
        }

    }

}
