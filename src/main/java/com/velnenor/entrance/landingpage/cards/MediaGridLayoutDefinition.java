package com.velnenor.entrance.landingpage.cards;

import java.util.ArrayList;

/**
 * Calculates the positions and sizes of items in a grid layout.
 */
public class MediaGridLayoutDefinition {

    /**
     * Positions within an item array of the five-element form. The three-element form keeps its
     * variant at index 2 instead of INDEX_VARIANT.
     */
    protected static final int INDEX_COL = 0;
    protected static final int INDEX_ROW = 1;
    protected static final int INDEX_COLSPAN = 2;
    protected static final int INDEX_ROWSPAN = 3;
    protected static final int INDEX_VARIANT = 4;

    /** An item variant value indicating an item has no special characteristics. */
    public static final int VARIANT_NONE = 0;

    /**
     * A single cell of the layout: its column, row, spans and variant.
     */
    private static class LayoutCell {
        public final int mCol;
        public final int mRow;
        public final int mColSpan;
        public final int mRowSpan;
        public final int mVariant;

        public LayoutCell(int col, int row, int colSpan, int rowSpan, int variant) {
            mCol = col;
            mRow = row;
            mColSpan = colSpan;
            mRowSpan = rowSpan;
            mVariant = variant;
        }
    }

    protected float mCellAspectRatio;
    protected float mCellMargin;
    protected final int mRepeatedRows;
    protected LayoutCell[] mItems;
    /**
     * Set to the largest col + colSpan over all items. An empty layout leaves it 0, and every
     * pixel size derived from it is then not finite.
     */
    protected int mNbrColumns;
    /**
     * Number of items in the last mRepeatedRows rows of the layout array. It must be non-zero
     * before any index past the end is queried, or getItem and getItemRow throw
     * ArithmeticException.
     */
    protected int mRepeatedIndices;

    public MediaGridLayoutDefinition(int[][][] layout) {
        this(layout, 1);
    }

    /**
     * Defines all items in an endless grid layout. The last {@code repeatedRows} rows are
     * repeated indefinitely.
     * <p>
     * Each item must be an array of {col, row}, {col, row, variant} or
     * {col, row, colSpan, rowSpan, variant}.
     */
    public MediaGridLayoutDefinition(int[][][] layout, int repeatedRows) {
        mRepeatedRows = repeatedRows;
        mNbrColumns = 0;
        // The default margin is 5% of the full width, shared out per column in getCellMargin.
        setCellMarginPercent(0.05f);
        setCellAspectRatio(1);

        final ArrayList<LayoutCell> temp = new ArrayList<>();
        for (int i = 0; i < layout.length; i++) {
            int[][] row = layout[i];
            for (int j = 0; j < row.length; j++) {
                int[] data = row[j];
                LayoutCell item;
                switch (data.length) {
                    case 2: item = new LayoutCell(data[INDEX_COL], data[INDEX_ROW], 1, 1, VARIANT_NONE);
                        break;
                    case 3: item = new LayoutCell(data[INDEX_COL], data[INDEX_ROW], 1, 1, data[2]);
                        break;
                    case 5: item = new LayoutCell(data[INDEX_COL], data[INDEX_ROW], data[INDEX_COLSPAN], data[INDEX_ROWSPAN], data[INDEX_VARIANT]);
                        break;
                    default: throw new IllegalArgumentException("Item at row: " + i + " column: " + j + " is invalid.");
                }
                temp.add(item);
                // The right edge of the item sets the column count. For example, {2, 0, 2, 1, 0}
                // means at least 4 columns.
                int col = item.mCol + item.mColSpan;
                if (col > mNbrColumns) {
                    mNbrColumns = col;
                }
                // This goes by the item's position i in the outer array, not by its mRow value.
                if (i >= layout.length - mRepeatedRows) {
                    mRepeatedIndices++;
                }
            }
        }

        // Item indices follow row-major order of the layout arrays, and the getters use those
        // indices.
        mItems = new LayoutCell[temp.size()];
        temp.toArray(mItems);
    }

    /**
     * Sets the ratio for the horizontal margin to the maximum (full screen) width.
     *
     * @param percent the margin as part of fullscreen width [0,1].
     * @see #setCellAspectRatio(float)
     */
    public void setCellMarginPercent(float percent) {
        mCellMargin = percent;
    }

    /**
     * Sets the aspect ratio of the layout cells.
     *
     * @param aspectRatio ratio between the cell width and its height.
     * @see #setCellMarginPercent(float)
     */
    public void setCellAspectRatio(float aspectRatio) {
        mCellAspectRatio = aspectRatio;
    }

    /**
     * Calculate the X position for an item.
     *
     * @param itemIndex index of the item, <em>may</em> be out of range.
     * @param maxSize the maximum width in pixels.
     * @return X position.
     */
    public float getItemX(int itemIndex, float maxSize) {
        int col = getItemColumn(itemIndex);
        // X is measured from the centre of the grid, so column 0 starts at -maxSize / 2. With
        // maxSize 1000, 4 columns and a 0.05 margin, the margin is 12.5 and the cell width
        // 240.625, so column 2 starts at -500 + 2 * 253.125 = 6.25.
        return -maxSize * 0.5f + (col * (getCellWidth(maxSize) + getCellMargin(maxSize)));
    }

    /**
     * Calculate the Y position for an item.
     *
     * @param itemIndex index of the item, <em>may</em> be out of range.
     * @param maxSize the maximum width in pixels.
     * @return Y position.
     */
    public float getItemY(int itemIndex, float maxSize) {
        int row = getItemRow(itemIndex);
        // Y starts at 0 for row 0. Vertical gaps use the same width-based margin as horizontal
        // ones.
        return row * (getCellHeight(maxSize) + getCellMargin(maxSize));
    }

    /**
     * Calculate the layouted width for an item.
     *
     * @param itemIndex index of the item.
     * @param maxSize the maximum width in pixels.
     * @return the width in pixels.
     */
    public float getItemWidth(int itemIndex, float maxSize) {
        return getCellSpanWidth(getItemColSpan(itemIndex), maxSize);
    }

    /**
     * Calculate the layouted height for an item.
     *
     * @param itemIndex index of the item.
     * @param maxSize the maximum width in pixels.
     * @return the height in pixels.
     */
    public float getItemHeight(int itemIndex, float maxSize) {
        return getCellSpanHeight(getItemRowSpan(itemIndex), maxSize);
    }

    /**
     * Get the column for a specific item.
     *
     * @param itemIndex index of the item.
     * @return the column for the item, or the layouted column if out of range.
     */
    public int getItemColumn(int itemIndex) {
        return getItem(itemIndex).mCol;
    }

    /**
     * Get the row for a specific item.
     *
     * @param itemIndex The index of the item.
     * @return The row for the item, or the layouted row if out of range.
     */
    public int getItemRow(int itemIndex) {
        int nbrItems = mItems.length;
        if (itemIndex >= nbrItems) {
            // Each full pass over the repeated items moves down by mRepeatedRows. With 6 items,
            // the last 2 on row 2 and repeatedRows 1, index 6 lands on row 3 and index 8 on row 4.
            int iterationRow = (((itemIndex - nbrItems) / mRepeatedIndices) + 1) * mRepeatedRows;
            return iterationRow + getItem(itemIndex).mRow;
        } else {
            return getItem(itemIndex).mRow;
        }
    }

    /**
     * Get the number of columns an item spans.
     *
     * @param itemIndex index of the item.
     * @return number of spanned columns.
     */
    public int getItemColSpan(int itemIndex) {
        return getItem(itemIndex).mColSpan;
    }

    /**
     * Get the number of rows an item spans.
     *
     * @param itemIndex index of the item.
     * @return number of spanned rows.
     */
    public int getItemRowSpan(int itemIndex) {
        return getItem(itemIndex).mRowSpan;
    }

    /**
     * Get the items variant.
     *
     * @param itemIndex index of the item.
     * @return item variant value.
     */
    public int getItemVariant(int itemIndex) {
        return getItem(itemIndex).mVariant;
    }

    /**
     * Get number of columns.
     *
     * @return the number of columns.
     */
    public int getNbrColumns() {
        return mNbrColumns;
    }

    /**
     * Get number of rows.
     *
     * @param lastItemIndex index of the last item being laid out.
     * @return the number of rows.
     */
    public int getNbrRows(int lastItemIndex) {
        // Counts up to the last item's starting row only; its row span is not added.
        return lastItemIndex >= 0 ? getItemRow(lastItemIndex) + 1 : 0;
    }

    /**
     * Calculate the layouted height for a layout up to a specific item.
     *
     * @param lastItemIndex index of the last item being laid out.
     * @param maxSize the maximum width in pixels.
     * @return the height in pixels.
     */
    public float getLayoutHeight(int lastItemIndex, float maxSize) {
        if (lastItemIndex < 0) {
            return 0;
        }

        int row = getItemRow(lastItemIndex);
        float maxBottom = 0;
        float y;

        float itemY = getItemY(lastItemIndex, maxSize);
        float itemHeight = getItemHeight(lastItemIndex, maxSize);
        y = itemY + itemHeight;
        maxBottom = y;

        // Only items on the same row as the last item are scanned, stopping at the first one on
        // another row. Items from earlier rows that span lower are not considered.
        for (int i = lastItemIndex - 1; i >= 0 && getItemRow(i) == row; i--) {
            float iY = getItemY(i, maxSize);
            float iHeight = getItemHeight(i, maxSize);
            y = iY + iHeight;
            if (y > maxBottom) {
                maxBottom = y;
            }
        }

        return maxBottom;
    }

    /**
     * Get the absolute margin between items.
     *
     * @param maxSize the maximum width in pixels
     * @return the margin in pixels.
     */
    protected float getCellMargin(float maxSize) {
        // With maxSize 1000, a 0.05 margin and 4 columns, this gives 12.5 px.
        return maxSize * mCellMargin / mNbrColumns;
    }

    /**
     * Get the absolute width of a cell.
     *
     * @param maxSize the total maximum width in pixels.
     * @return the cell width in pixels.
     */
    protected float getCellWidth(float maxSize) {
        // n cells plus n - 1 margins fill maxSize exactly: (1000 - 3 * 12.5) / 4 = 240.625.
        return (maxSize - (mNbrColumns - 1) * getCellMargin(maxSize)) / mNbrColumns;
    }

    /**
     * Get the absolute height of a cell.
     *
     * @param maxSize the total maximum width in pixels.
     * @return the cell height in pixels.
     */
    protected float getCellHeight(float maxSize) {
        // Height is width times the ratio, so 0.5 gives cells half as tall as wide.
        return getCellWidth(maxSize) * mCellAspectRatio;
    }

    /**
     * Calculate the width of a span for a given amount of columns.
     *
     * @param nbrCols the number of columns to include in the span.
     * @param maxSize the maximum width in pixels.
     * @return the resulting width in pixels.
     */
    protected float getCellSpanWidth(int nbrCols, float maxSize) {
        // A span covers the margins between its cells. Two columns give 2 * 240.625 + 12.5 =
        // 493.75.
        return nbrCols * getCellWidth(maxSize) + (nbrCols - 1) * getCellMargin(maxSize);
    }

    /**
     * Calculate the height of a span for a given amount of rows.
     *
     * @param nbrRows the number of rows to include in the span.
     * @param maxSize the maximum width in pixels.
     * @return the resulting height in pixels.
     */
    protected float getCellSpanHeight(int nbrRows, float maxSize) {
        return nbrRows * getCellHeight(maxSize) + (nbrRows - 1) * getCellMargin(maxSize);
    }

    /**
     * Get an item based on index.
     * If the index is out of range, it is mapped onto the repeated rows.
     *
     * @param index index of the item.
     * @return an item from the layout.
     */
    protected final LayoutCell getItem(int index) {
        int nbrItems = mItems.length;
        if (index >= nbrItems) {
            // Indices past the end wrap around the repeated tail. With 6 items and 2 repeated,
            // index 7 maps to 6 - 2 + 1 = 5. A negative index is not mapped and fails on the array
            // access.
            int repeatedOffset = (index - nbrItems) % mRepeatedIndices;
            index = nbrItems - mRepeatedIndices + repeatedOffset;
        }
        return mItems[index];
    }
}
