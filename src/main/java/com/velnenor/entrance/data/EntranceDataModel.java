package com.velnenor.entrance.data;

import java.util.List;

/**
 * Model providing promo card data to registered listeners.
 *
 */
public interface EntranceDataModel {

    /**
     * Add listener.
     *
     * @param listener The listener to add.
     */
    void addModelListener(EntranceDataListener listener);

    /**
     * Removes listener.
     *
     * @param listener The listener to remove.
     */
    void removeModelListener(EntranceDataListener listener);

    /**
     * Interface for handling model callbacks.
     *
     */
    public interface EntranceDataListener {

        /** Returns the filter this listener shows data for. */
        PromoFilter getFilter();

        /**
         * Refresh of data is initiated.
         */
        void onDataRequested();

        /**
         * Subclasses should implement this method and update the views according to
         * content of <code>data</code> list.
         *
         * @param data list with PromoCard items.
         * @param filter Content filter.
         */
        void onDataUpdated(List<PromoCard> data, PromoFilter filter);
    }

    /**
     * Requests data to be refreshed from storage or from server. Listeners are notified
     * through onDataUpdated as soon as relevant data is fetched.
     *
     * @param forceFetchData
     *            Set to <code>true</code> to always fetch from repository.
     * @param filter
     *            filter setting for current screen.
     */
    void requestDataForFilter(boolean forceFetchData, PromoFilter filter);

}
