/*
 * Draws a component's children inside one or more offscreen canvas layers, each of which can be
 * clipped to its own rectangle. DrawingArea objects describe these layers; they hang off the layer
 * through mAreas rather than the child list, and each one's apply pushes a saveLayer. When
 * drawChildren runs it records the save count, applies either the added areas or the built-in main
 * area, and draws the children. It then restores to the recorded count, so every pushed layer is
 * composited back at once.
 */
package com.velnenor.flix.components;

import android.graphics.Canvas;

import java.util.ArrayList;

/**
 * A component that saves one or more canvas layers (drawing areas) before drawing its children.
 */
public class DrawingLayer extends Component {
    /**
     * Used only while mAreas is empty; setSize keeps its size equal to the layer's own size.
     */
    protected final DrawingArea mMainArea;
    protected final ArrayList<DrawingArea> mAreas;
    /**
     * When false, drawChildren draws the children directly and saves no layer.
     */
    protected boolean mEnabled;

    /**
     * An area that is saved as a canvas layer before the children of the layer are drawn.
     */
    public static class DrawingArea extends Component {
        /**
         * Holds either 0 or Canvas.CLIP_TO_LAYER_SAVE_FLAG; 0 makes apply save an unbounded layer.
         */
        protected int mClipChildrenToArea;

        public DrawingArea(Scene scene) {
            this(scene, 0, 0, false);
        }

        public DrawingArea(Scene scene, boolean clipChildrenToArea) {
            this(scene, 0, 0, clipChildrenToArea);
        }

        public DrawingArea(Scene scene, float width, float height) {
            this(scene, width, height, false);
        }

        public DrawingArea(Scene scene, float width, float height, boolean clipChildrenToArea) {
            super(scene);

            prepareForDrawing();
            setSize(width, height);
            setClipChildrenToArea(clipChildrenToArea);
        }

        /**
         * Assigns the parent field without touching any child list, so the area is reached only
         * through the owning layer's mAreas.
         */
        protected void setParent(Component parent) {
            mParent = parent;
        }

        public void setClipChildrenToArea(boolean clipChildrenToArea) {
            mClipChildrenToArea = (clipChildrenToArea ? Canvas.CLIP_TO_LAYER_SAVE_FLAG : 0);
        }

        /**
         * apply builds its rectangle from position, size, pivot and padding alone, so camera,
         * rotation and scaling calls throw instead.
         */
        @Override
        public void setCameraProjection(int projection) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setCameraPerspective(float zNormalizedViewPosition) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setRotation(float rotationZ) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setRotation(float rotationX, float rotationY, float rotationZ) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setScaling(float scaleX, float scaleY) {
            throw new UnsupportedOperationException();
        }

        /**
         * Pushes at most one layer, and none when the area is not set to visible; the caller's
         * restoreToCount pops whatever was pushed.
         */
        protected void apply(Canvas canvas, float worldX, float worldY) {
            if (mSetToVisible) {
                float positionX = mX;
                float positionY = mY;
                float pivotOffX;
                float pivotOffY;
                if (mPadding != null) {
                    // With padding, the pivot offset shifts by the left and top padding: width
                    // 100, pivot 0.5 and left padding 8 give -50 + 8 = -42.
                    pivotOffX = -(getWidth() * mPivotX) + mPadding.left;
                    pivotOffY = -(getHeight() * mPivotY) + mPadding.top;
                } else {
                    pivotOffX = -mWidth * mPivotX;
                    pivotOffY = -mHeight * mPivotY;
                }


                // round the drawing offset to whole pixels
                if (!mDrawOnSubPixels) {

                    float x = worldX + positionX;
                    float y = worldY + positionY;
                    float dx = x - (float) Math.floor(x);
                    float dy = y - (float) Math.floor(y);

                    // Snaps the world position to the nearest whole pixel: 10.7 has dx 0.7, so
                    // positionX gains 0.3 and lands on 11, while 10.2 loses 0.2 and lands on 10.
                    positionX -= ((dx < 0.5f) ? dx : dx - 1.0f);
                    positionY -= ((dy < 0.5f) ? dy : dy - 1.0f);

                    // Rounds half away from zero, so -42.5 becomes -43 and 12.5 becomes 13.
                    pivotOffX = pivotOffX < 0 ? ((int) (pivotOffX - 0.5f)) : ((int) (pivotOffX + 0.5f));
                    pivotOffY = pivotOffY < 0 ? ((int) (pivotOffY - 0.5f)) : ((int) (pivotOffY + 0.5f));
                }

                // save a layer covering the area (with padding and pivot applied); since Android P
                // every layer clips to its bounds, so an area that must not clip covers the clip
                if (mClipChildrenToArea == 0) {
                    canvas.saveLayer(null, null);
                } else {
                    // The rectangle starts at the pivot-adjusted position and spans getWidth by
                    // getHeight.
                    canvas.saveLayer(positionX + pivotOffX, positionY + pivotOffY, positionX + pivotOffX + getWidth(), positionY + pivotOffY + getHeight(), null, Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | mClipChildrenToArea);
                }
            }

        }
    }

    public DrawingLayer(Scene scene) {
        this(scene, 0, 0, false);
    }

    public DrawingLayer(Scene scene, boolean clipChildrenToLayer) {
        this(scene, 0, 0, clipChildrenToLayer);
    }

    public DrawingLayer(Scene scene, float width, float height) {
        this(scene, width, height, false);
    }

    public DrawingLayer(Scene scene, float width, float height, boolean clipChildrenToLayer) {
        super(scene);

        // The main area starts with the same clip choice and is resized by setSize below.
        mMainArea = new DrawingArea(getScene(), clipChildrenToLayer);
        mAreas = new ArrayList<DrawingArea>();
        mEnabled = true;

        prepareForDrawing();
        setSize(width, height);
        setClipChildrenToLayer(clipChildrenToLayer);
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);
        mMainArea.setSize(width, height);
    }

    public void setClipChildrenToLayer(boolean clipChildrenToLayer) {
        mMainArea.setClipChildrenToArea(clipChildrenToLayer);
    }

    @Override
    public int addChild(Component child) {
        // Areas must go through addArea so they never enter the child list.
        if (child instanceof DrawingArea) {
            throw new IllegalArgumentException("DrawingAreas must be added using addArea().");
        }
        return super.addChild(child);
    }

    @Override
    public int addChildAt(int index, Component child) {
        if (child instanceof DrawingArea) {
            throw new IllegalArgumentException("DrawingAreas must be added using addArea().");
        }
        return super.addChildAt(index, child);
    }

    /**
     * No duplicate check: adding the same area twice makes it push two layers.
     */
    public void addArea(DrawingArea area) {
        mAreas.add(area);
        area.setParent(this);
    }

    /**
     * Removes only the first occurrence and detaches the area's parent.
     */
    public void removeArea(DrawingArea area) {
        mAreas.remove(area);
        area.setParent(null);
    }

    public DrawingArea getArea(int index) {
        return mAreas.get(index);
    }

    @Override
    protected void drawChildren(Canvas canvas, float worldX, float worldY, Component.DrawingState drawingState) {
        if (!mEnabled) {
            super.drawChildren(canvas, worldX, worldY, drawingState);
            return;
        }

        float alpha = getAlpha();
        // Children are skipped entirely when the combined alpha is below ARGB_PRECISION, as with
        // 0.5 times 0.5 = 0.25 only if that falls under it.
        if ((alpha * drawingState.mAlpha) >= ARGB_PRECISION) {
            // Taken before any layer is saved, so the final restoreToCount pops every layer the
            // areas pushed, however many.
            int restoreCount = canvas.getSaveCount();

            if (mAreas.isEmpty()) {
                // no areas added, use the main area
                mMainArea.apply(canvas, worldX, worldY);
                super.drawChildren(canvas, worldX, worldY, drawingState);
            } else {
                // apply every added area, then draw the children
                for (int i = 0, count = mAreas.size(); i < count; i++) {
                    DrawingArea area = mAreas.get(i);
                    // Each area pushes its layer on top of the previous one, so later areas nest
                    // inside earlier ones.
                    area.apply(canvas, worldX, worldY);
                }
                super.drawChildren(canvas, worldX, worldY, drawingState);
            }

            canvas.restoreToCount(restoreCount);
        }
    }
}
