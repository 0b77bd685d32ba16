/*
 * Arranges its children row by row, in the row shape declared through addRow, filling each row
 * left to right in child order. onLayout splits the width left after the horizontal border margins
 * evenly among a row's cells and rounds cell edges to whole pixels. It lays out each child at its
 * cell width and lets the tallest child in a row set that row's height. The row shape does not
 * depend on the child count: placement stops once the children run out.
 */
package com.velnenor.entrance.landingpage.cards;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays out its children in rows of cells.
 */
public class MediaGridLayout extends Component {

    protected List<Integer> mRows;
    protected int mNbrCells;
    protected float mBorderMarginX;
    protected float mBorderMarginY;
    protected float mCellMarginX;
    protected float mCellMarginY;

    public MediaGridLayout(Scene scene) {
        super(scene);

        setPivotPoint(0.5f, 0);

        mRows = new ArrayList<Integer>();
    }

    public void setBorderMargin(float border) {
        setBorderMargin(border, border);
    }

    public void setBorderMargin(float borderX, float borderY) {
        mBorderMarginX = borderX;
        mBorderMarginY = borderY;
    }

    public void setCellMargin(float cellMargin) {
        setCellMargin(cellMargin, cellMargin);
    }

    public void setCellMargin(float cellMarginX, float cellMarginY) {
        mCellMarginX = cellMarginX;
        mCellMarginY = cellMarginY;
    }

    public float getCellMarginX() {
        return mCellMarginX;
    }

    public float getCellMarginY() {
        return mCellMarginY;
    }

    public void addRow(int nbrCells) {
        mRows.add(nbrCells);
        // Counts declared cells, not children, so it can differ from getNbrChildren.
        mNbrCells += nbrCells;
    }

    public int getNbrRows() {
        return mRows.size();
    }

    public int getNbrCells() {
        return mNbrCells;
    }

    public int getNbrCellsFor(int row) {
        return mRows.get(row);
    }

    /**
     * Walks running row totals; for example, rows of 3 and 2 put cell 4 in row 1, and any cell
     * from 5 up returns -1.
     */
    public int getRowFor(int cell) {
        int sum = 0;
        int nbrRows = getNbrRows();
        for (int i = 0; i < nbrRows; i++) {
            sum += getNbrCellsFor(i);
            if (sum > cell) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected void onLayout(float parentWidth, float parentHeight) {
        int nbrCells = getNbrChildren();
        int nbrRows = getNbrRows();

        setWidth(parentWidth);

        float maxWidth = parentWidth - mBorderMarginX * 2;

        int index = 0;

        float yPos = 0;
        for (int row = 0; row < nbrRows; row++) {
            int nbrCellsInRow = getNbrCellsFor(row);

            float xPos = getPointX(0) + mBorderMarginX;

            // Example: width 360 with border 8 leaves 344; three cells with a 4 px gap give (344 -
            // 8) / 3 = 112 each.
            float cellWidth = (maxWidth - mCellMarginX * (nbrCellsInRow - 1)) / nbrCellsInRow;

            float maxHeight = 0;
            for (int cell = 0; cell < nbrCellsInRow; cell++) {
                if (index == nbrCells) {
                    break;
                }
                Component child = getChild(index++);
                float nextXPos = xPos + cellWidth + mCellMarginX;

                // Round off the cell position to whole pixels
                xPos = Math.round(xPos);

                // The unrounded next position is kept, so rounding never accumulates. With cells
                // 112.5 wide, a gap of 4 and a start at x 8, the widths come out 113 at x 8, then
                // 112 at x 125.
                child.layout(Math.round(nextXPos - xPos - mCellMarginX), 0);
                child.setPosition(xPos, yPos, 0, 0);

                xPos = nextXPos;

                float height = Math.round(child.getHeight());
                if (height > maxHeight) {
                    maxHeight = height;
                }
            }
            // Each row adds its tallest rounded child height plus the vertical cell gap; the last
            // gap is taken off when the height is set below.
            yPos += maxHeight + mCellMarginY;

        }

        setHeight(yPos - mCellMarginY);
    }

}
