package com.velnenor.entrance.sdk.data;

import android.content.Context;

/**
 * These item is representing an application within the UpdateCenter ListRef as application update
 * or new application.
 */
public class ApplicationUpdateItem extends UpdateCenterItem {
    private final int mUpdateType;

    /**
     * Private, so items are only built through the factory, which chooses the category and reason.
     */
    private ApplicationUpdateItem(String id, String name, String packageName, int state, int sumCurSize,
                                  int sumTotSize, int updateType, int targetSdkVersion, String version,
                                  ExtendedMetaDataInfo metaData,
                                  String permissions, String reason, String category) {
        // Every item gets the update center service and the app-update type. Only the category
        // tells an update from a new app.
        super(id, new ItemType(Constants.ServiceId.UPDATECENTER, Constants.Type.ITEM_APP_UPDATE, category),
                name, packageName, state, sumCurSize, sumTotSize, targetSdkVersion, version, metaData,
                permissions, reason);
        mUpdateType = updateType;
    }



    public int getUpdateType() {
        return mUpdateType;
    }


    /**
     * ApplicationUpdateItemFactory produces ApplicationUpdateItem according to feature set.
     */
    public static class ApplicationUpdateItemFactory extends UpdateCenterItemFactory {

        private static ApplicationUpdateItemFactory instance = null;

        /**
         * Get the singleton instance.
         * @param c Context is needed to read the translated category name
         * @return ApplicationUpdateItemFactory
         */
        public static ApplicationUpdateItemFactory getInstance(Context c) {
            // The first caller's context is kept. Later calls return the same instance and ignore
            // their argument.
            if (instance == null) {
                instance = new ApplicationUpdateItemFactory(c);
            }
            return instance;
        }


        private ApplicationUpdateItemFactory(Context c) {
            super(c);
        }

        /**
         * Instantiate ApplicationUpdateItem based on feature set
         * @return ApplicationUpdateItem
         */
        public ApplicationUpdateItem createItem(String id, String name, String packageName, int state, int sumCurSize,
                                                int sumTotSize, int updateType, int targetSdkVersion, String version,
                                                ExtendedMetaDataInfo metaData, String permissions) {
            // Only 0 counts as an update. Any other updateType value is treated as a new
            // application.
            String category = (updateType == 0) ? mCategoryAppUpdate : mCategoryAppNew;

            // Operator applications get an empty reason so they are not tagged as "NEW".
            String reason = (metaData != null && "operator".equals(metaData.getAppType())) ? "" : mReason;

            return new ApplicationUpdateItem(id, name, packageName, state, sumCurSize, sumTotSize, updateType,
                    targetSdkVersion, version, metaData, permissions, reason, category);

        }
    }
}
