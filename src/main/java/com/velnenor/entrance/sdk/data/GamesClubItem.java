/*
 * Defines an update-center item whose type id and name are both "gamesClub", and which also
 * carries a UEP id and an auto-install flag. The constructor is private, so items come only from
 * the nested singleton factory. The factory supplies reason and category from its inherited
 * mReason and mCategoryAppNew fields, not from the caller.
 */
package com.velnenor.entrance.sdk.data;

import android.content.Context;

public class GamesClubItem extends UpdateCenterItem {

    private String mUepId;
    /**
     * Boxed Boolean stored as given, so isAutoInstallable can return null.
     */
    private Boolean mIsAutoInstallable;

    private GamesClubItem(String id, String name, String packageName, int state,
            int sumCurSize, int sumTotSize, String version, ExtendedMetaDataInfo extendedMetaData,
            String permissions, String reason, String category, String uepId, Boolean isAutoInstallable) {
        // XgcUtils.getProvisionedItems keeps only items whose type id equals "gamesClub", which
        // this fixed id satisfies.
        super(id, new ItemType("gamesClub", "gamesClub", category), name, packageName,
                state, sumCurSize, sumTotSize, version, extendedMetaData, permissions, reason);
        mUepId = uepId;
        mIsAutoInstallable = isAutoInstallable;
    }

    @Override
    public String getUepId() {
        return mUepId;
    }

    public Boolean isAutoInstallable() {
        return mIsAutoInstallable;
    }

    public static class GamesClubItemFactory extends UpdateCenterItemFactory {

        private static GamesClubItemFactory sInstance = null;

        /**
         * Creates the single factory on the first call, and only that first call's context is
         * kept; contexts passed later are ignored.
         */
        public static GamesClubItemFactory getInstance(Context context) {
            if (sInstance == null)
                sInstance = new GamesClubItemFactory(context);

            return sInstance;
        }

        private GamesClubItemFactory(Context context) {
            super(context);
        }

        public GamesClubItem createItem(String id,
                String name, String packageName, int state, int sumCurSize, int sumTotSize,
                String version, ExtendedMetaDataInfo extendedMetaData, String permissions, String uepId,
                Boolean isAutoInstallable) {
            // Callers cannot choose reason or category; every item gets the factory's current
            // mReason and mCategoryAppNew.
            return new GamesClubItem(id, name, packageName, state,
                    sumCurSize, sumTotSize, version, extendedMetaData, permissions, mReason, mCategoryAppNew, uepId,
                    isAutoInstallable);
        }

    }

}
