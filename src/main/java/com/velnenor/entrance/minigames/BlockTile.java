/*
 * Holds the state of one puzzle grid cell: a row and column that the setters can change, an index
 * fixed at construction and a type that decides whether the tile can be dragged.
 */
package com.velnenor.entrance.minigames;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;

public class BlockTile extends Component {
    public static final int TYPE_BLOCK = 0;
    public static final int TYPE_WALL = 1;

    private int mRow;
    private int mCol;
    private final int mIndex;
    private int mType;

    public BlockTile(Scene scene, int row, int col, int index, int type) {
        super(scene);
        mRow = row;
        mCol = col;
        mIndex = index;
        mType = type;
    }

    public int getType() {
        return mType;
    }

    /**
     * Only TYPE_BLOCK returns true; TYPE_WALL and any other type value return false.
     */
    public boolean canDrag() {
        return mType == TYPE_BLOCK;
    }

    public int getIndex() {
        return mIndex;
    }

    public int getRow() {
        return mRow;
    }

    public void setRow(int row) {
        mRow = row;
    }

    public int getCol() {
        return mCol;
    }

    public void setCol(int col) {
        mCol = col;
    }
}
