/*
 * Item filter that includes only GamesClubItem instances whose state is anything other than 400;
 * every other item is excluded.
 */
package com.velnenor.entrance.sdk.internal.xgc;

import com.velnenor.entrance.sdk.data.GamesClubItem;
import com.velnenor.entrance.sdk.data.Item;
import com.velnenor.entrance.sdk.internal.filter.ItemFilter;

public class UninstalledGamesClubItemFilter implements ItemFilter {

    @Override
    public boolean isIncluded(Item item) {
        boolean result = false;
        // Items of any other class, and null, fail instanceof and keep the default false.
        if (item instanceof GamesClubItem) {
            GamesClubItem xgcItem = (GamesClubItem)item;

            // Uninstalled: only use XGC items when package is NOT installed
            if (xgcItem.getState() != 400) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

}
