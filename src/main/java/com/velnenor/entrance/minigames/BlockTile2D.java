/*
 * Draws a flat tile as one image from the given resource, and a size listener stretches that image
 * to the tile's full width and height on every resize.
 */
package com.velnenor.entrance.minigames;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentListeners;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;

public class BlockTile2D extends BlockTile {
    Image mFront;

    public BlockTile2D(Scene scene, int res, int row, int col, int index, int type,
            final BlockTileListener tileListener) {
        super(scene, row, col, index, type);
        mFront = new Image(mScene, res);
        addChild(mFront);
        getListeners().addListener(new ComponentListeners.BoundsChangeListener() {
            @Override
            public void onSizeChanged(Component component, float width, float height) {
                mFront.setSize(width, height);
            }
        });
    }
}
