package com.velnenor.entrance.widget;

import android.content.Context;
import android.os.Bundle;

/**
 * Helper class handling the size of the tiles when populating a
 * {@link RemoteViews}.
 */
interface TileCalculator {
    /**
     * Used to get part of the resource metrics.
     *
     */
    class TileMetrics {
        /** The number of columns to fit. */
        public int numCols;

        /** The number of rows to fit. */
        public int numRows;

        /** The width of the small tile in pixels. */
        public int smallTileWidthPx;

        /** The width of the large tile in pixels. */
        public int largeTileWidthPx;

        /** The height of the small tiles in pixels. */
        public int smallTileHeightPx;

        /** The height of the large tiles in pixels. */
        public int largeTileHeightPx;

        /** The left over height in pixels. */
        public float leftOverHeightPx;

        /** The left over width in pixels. */
        public float leftOverWidthPx;
    }

    /**
     * Get the metrics for the resource.
     *
     * @param info
     *            An instance of {@link TileMetrics}.
     * @param ctx
     *            An instance of {@link Context}.
     * @param options
     *            An instance of {@link Bundle}.
     * @param isPortrait
     *            True if this is calculated for portrait, else False.
     */
    void getMetrics(TileMetrics info, Context ctx, Bundle options, boolean isPortrait);
}
