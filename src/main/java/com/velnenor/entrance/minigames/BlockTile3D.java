/*
 * Draws a tile as a cube made of four image buttons (front, two sides, bottom) plus a translucent
 * shadow strip. A press on any face goes to the BlockTileListener with the raw screen coordinates
 * of the touch. On every resize the faces are made square, and layout3D then rotates and shifts
 * them in depth to form the cube.
 */
package com.velnenor.entrance.minigames;

import android.view.MotionEvent;

import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentListeners;
import com.velnenor.flix.components.ImageButton;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;

public class BlockTile3D extends BlockTile {
    ImageButton mLeft;
    ImageButton mRight;
    ImageButton mBottom;
    ImageButton mFront;
    Component mShadow;

    private final BlockTileListener mBlockTileListener;

    public BlockTile3D(Scene scene, int front, int side, int bottom, int row, int col, int index,
            int type, final BlockTileListener tileListener) {
        super(scene, row, col, index, type);
        mBlockTileListener = tileListener;
        // One shared listener serves all four faces, so a press anywhere on the cube is reported
        // as a press on this tile.
        ButtonListener listener = new ButtonListener.Adapter() {
            @Override
            public void onPress(Button component, float localX, float localY) {
                MotionEvent e = component.getSourceEvent();
                mBlockTileListener.onTilePressed(BlockTile3D.this, e.getRawX(), e.getRawY());
            }
        };
        mLeft = new ImageButton(mScene, side);
        mLeft.addButtonListener(listener);
        // Faces do not consume touches, so the event also passes on to whatever else handles it.
        mLeft.setConsumeTouchEvents(false);
        addChild(mLeft);
        mRight = new ImageButton(mScene, side);

        mRight.addButtonListener(listener);
        mRight.setConsumeTouchEvents(false);
        addChild(mRight);
        mBottom = new ImageButton(mScene, bottom);
        mBottom.addButtonListener(listener);
        mBottom.setConsumeTouchEvents(false);
        addChild(mBottom);
        mFront = new ImageButton(mScene, front);
        mFront.addButtonListener(listener);
        mFront.setConsumeTouchEvents(false);
        addChild(mFront);

        mShadow = new Component(mScene);
        // ARGB colour, a translucent black.
        mShadow.setBackgroundColor(0x29000000);
        addChild(mShadow);

        getListeners().addListener(new ComponentListeners.BoundsChangeListener() {
            @Override
            public void onSizeChanged(Component component, float width, float height) {
                // Each face takes the smaller of width and height, so a 120 by 80 tile gets
                // 80-unit faces.
                mBottom.setSize(width < height ? width : height);
                mLeft.setSize(width < height ? width : height);
                mRight.setSize(width < height ? width : height);
                mFront.setSize(width < height ? width : height);
                // The shadow is as wide as the front face and 30% of its height, e.g. 80 by 24 for
                // an 80-unit face.
                mShadow.setSize(mFront.getWidth(), mFront.getHeight() * 0.3f);
                layout3D();
            }
        });
    }

    public void layout3D() {
        // s is the face edge length set in onSizeChanged, so this must run after the faces are
        // sized.
        float s = mBottom.getWidth();
        mBottom.setPivotPointZ(s / 2);
        mBottom.setZ(s / 2);
        mLeft.setPivotPointZ(-s / 2);
        mLeft.setZ(s / 2);
        mRight.setPivotPointZ(s / 2);
        mRight.setZ(s / 2);
        // The bottom is turned 90 degrees about the x axis, and both sides 90 degrees about the y
        // axis about pivots at opposite depths (-s/2 and s/2), so the two sides end up on opposite
        // edges.
        mBottom.setRotation(90, 0, 0);
        mLeft.setRotation(0, 90, 0);
        mRight.setRotation(0, 90, 0);
        // The front sits a full edge (s) in depth, in front of the others; for s = 80, the bottom
        // and sides sit at 40 and the front at 80.
        mFront.setZ(s);

        // The shadow's top centre is pinned to the tile's bottom centre, so it hangs just below
        // the cube.
        mShadow.setPivotPoint(0.5f, 0);
        Layouter.place(mShadow, 0.5f, 0, this, 0.5f, 1);
    }
}
