package com.velnenor.entrance.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import com.velnenor.entrance.R;

/**
 * Class use to calculate a dynamic tile size depending on the number of cells
 * and the given maxwidth and maxheight.
 */
public class DynamicTileSizeCalculator implements TileCalculator {
    private static final String TAG = DynamicTileSizeCalculator.class.getSimpleName();
    private static final boolean DEBUG = false;

    @Override
    public void getMetrics(TileMetrics info, Context ctx, Bundle options, boolean isPortrait) {
        Resources res = ctx.getResources();
        float density = res.getDisplayMetrics().density;

        boolean forcePortraitWidth = res.getBoolean(R.bool.widget_port_force_fit_width);
        boolean forcePortraitHeight = res.getBoolean(R.bool.widget_port_force_fit_height);
        boolean forceLandscapeWidth = res.getBoolean(R.bool.widget_land_force_fit_width);
        boolean forceLandscapeHeight = res.getBoolean(R.bool.widget_land_force_fit_height);

        // The appWidgetMaxWidth/-Height values are misleading and they
        // actually return the sizes for the other orientation. We don't handle
        // this quite yet, instead we compensate for it in the calculation,
        // by mixing up the constants in the getInt() and the override preference.

        // We add one extra space here because the widget may be resized
        // later on, and if so, we may be able to fit one more cell.
        // Actually this adds one space for each column and for each row.
        int spacing = (int) (ctx.getResources().getDimension(R.dimen.widget_cell_spacing_2) * 2);

        int tileWidth = res.getDimensionPixelSize(isPortrait
                ? R.dimen.widget_port_preferred_tile_width : R.dimen.widget_land_preferred_tile_width);
        // A tile is its width plus the text field, so the image area is square with the label
        // below.
        int tileHeight = tileWidth + res.getDimensionPixelSize(R.dimen.widget_text_field_height);

        // Option sizes are in dp and are converted to pixels with density. Portrait reads min
        // width and max height, and landscape the reverse, as described above.
        int availableWidth = (int) (options.getInt(isPortrait
                ? AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH
                : AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH)
                * density) + spacing;
        // The header height is taken from the height only.
        int availableHeight = (int) (options.getInt(isPortrait
                ? AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT
                : AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
                * density)
                - res.getDimensionPixelSize(isPortrait
                        ? R.dimen.widget_port_header_height : R.dimen.widget_land_header_height)
                + spacing;

        // A widget with no usable area gets all-zero metrics.
        if (availableWidth <= 0 || availableHeight <= 0) {
            info.numCols = 0;
            info.numRows = 0;
            info.smallTileWidthPx = 0;
            info.smallTileHeightPx = 0;
            info.largeTileWidthPx = 0;
            info.largeTileHeightPx = 0;
            info.leftOverHeightPx = 0;
            info.leftOverWidthPx = 0;
            return;
        }

        // We first fit at most the minimum number of cells at the minimum size.
        // Note that the cells may be resized larger below in order to fill all space.
        int widthWithSpacing = tileWidth + spacing;
        int heightWithSpacing = tileHeight + spacing;

        // There is at least one column and one row even if a tile does not fit; emptyWidth or
        // emptyHeight is then negative and the stretch below shrinks the cell.
        int numColsInit = Math.max(1, availableWidth / widthWithSpacing);
        int numRowsInit = Math.max(1, availableHeight / heightWithSpacing);

        int emptyWidth =
                availableWidth
                - numColsInit * widthWithSpacing;
        int emptyHeight =
                availableHeight
                    - numRowsInit * heightWithSpacing;

        int finalCellWidth;
        int finalCellHeight;

        if ((isPortrait && forcePortraitWidth) || (!isPortrait && forceLandscapeWidth)) {
            // Spread the leftover width over the columns and keep the same height-minus-width
            // difference. Example: available 1000, cell 300 gives 3 columns, 100 empty, cell 333
            // and 1 px left over.
            finalCellWidth = widthWithSpacing + emptyWidth / numColsInit;
            finalCellHeight = finalCellWidth + (heightWithSpacing - widthWithSpacing);
        } else if ((isPortrait && forcePortraitHeight) || (!isPortrait && forceLandscapeHeight)) {
            // Spread the leftover height over the rows and grow the width by the same amount.
            finalCellWidth = widthWithSpacing + emptyHeight / numRowsInit;
            finalCellHeight = heightWithSpacing + emptyHeight / numRowsInit;
        } else {
            // Here we compare which stretch alternative is the best, either
            // stretching width first or height first.
            int finalCellWidth1 = widthWithSpacing + emptyWidth / numColsInit;
            int finalCellHeight1 = finalCellWidth1 + (heightWithSpacing - widthWithSpacing);

            int finalCellWidth2 = widthWithSpacing + emptyHeight / numRowsInit;
            int finalCellHeight2 = heightWithSpacing + emptyHeight / numRowsInit;

            // Check which is best by calculating the empty space left
            int emptySpace1 = (availableWidth - numColsInit * finalCellWidth1) *
                    (availableHeight - numRowsInit * finalCellHeight1);
            int emptySpace2 = (availableWidth - numColsInit * finalCellWidth2) *
                    (availableHeight - numRowsInit * finalCellHeight2);

            if (emptySpace1 < emptySpace2) {
                finalCellWidth = finalCellWidth1;
                finalCellHeight = finalCellHeight1;
            } else {
                finalCellWidth = finalCellWidth2;
                finalCellHeight = finalCellHeight2;
            }
        }

        // Counts are recomputed with the stretched cells and may differ from the initial ones.
        int finalNumCols = Math.max(1, availableWidth / finalCellWidth);
        int finalNumRows = Math.max(1, availableHeight / finalCellHeight);

        info.numCols = finalNumCols;
        info.numRows = finalNumRows;
        info.smallTileWidthPx = finalCellWidth - spacing;
        info.smallTileHeightPx = finalCellHeight - spacing;
        // A large tile spans 2x2 cells including the inner spacing: 2 * cell - spacing.
        info.largeTileWidthPx = finalCellWidth * 2 - spacing;
        info.largeTileHeightPx = finalCellHeight * 2 - spacing;
        info.leftOverWidthPx = availableWidth - finalCellWidth * finalNumCols;
        info.leftOverHeightPx = availableHeight - finalCellHeight * finalNumRows;
    }
}
