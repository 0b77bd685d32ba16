package com.velnenor.entrance.landingpage.cards;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.velnenor.entrance.landingpage.LayoutChangeListener;
import com.velnenor.entrance.mainview.CardListCard;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.util.SharedFloat;
import com.velnenor.flix.util.U;

/**
 * A container for a parallax effect.
 */
public class ParallaxCard extends CardListCard {

    /**
     * One speed per layer index. A speed of 1 keeps the layer fixed to the card, and lower speeds
     * let it lag behind while scrolling. More than four layers would index past this array.
     */
    private final float[] LAYER_SPEEDS = { 0.7f, 0.8f, 0.9f, 1f };
    /**
     * The row used is chosen by layer count (row nbrLayers - 1), so only 1 to 4 layers are
     * handled.
     */
    private final float[][] LAYER_SCALINGS = {
            { 1f },
            { 1f, 1.6f },
            { .9f, 1.15f, 1.6f },
            { .8f, 1.0f, 1.3f, 1.7f }
    };

    protected Component mLayers;
    protected float[] mLayerSpeeds;
    protected SharedFloat mZoomFactor;

    /**
     * Creates a new parallax card instance.
     *
     * @param scene The scene of the card.
     * @param layoutChangeListener The object that should be notified about layout change events.
     */
    public ParallaxCard(Scene scene, LayoutChangeListener layoutChangeListener) {
        super(scene, layoutChangeListener);
        mLayers = new Component(scene);
        addChild(mLayers);
        mLayers.setPivotPoint(0.5f, 0);
        mZoomFactor = new SharedFloat(4, 1f);

        setCullingEnabled(true);
        // No list spacing, so adjacent cards meet the parallax edges directly.
        setListSpacingAbove(0);
        setListSpacingBelow(0);
        setPivotPoint(0.5f, 0);

        prepareForDrawing();
        mLayerSpeeds = LAYER_SPEEDS;
    }

    @Override
    public void onLayout(float width, float height) {
        super.onLayout(width, height);
    }

    /**
     * Gets all layers of this parallax card.
     * @return Layers as a component.
     */
    public Component getLayers() {
        return mLayers;
    }

    /**
     * Gets the layer with given index.
     * @param index The index of the requested layer.
     * @return The requested layer.
     */
    public Component getLayer(int index) {
        return mLayers.getChild(index);
    }

    public int getNbrLayers() {
        return mLayers.getNbrChildren();
    }

    /**
     * Sets the zoom factor of this parallax card.
     * @param factor The zoom factor to zoom to.
     */
    public void setZoomFactor(float factor) {
        setZoomFactor(null, factor);
    }

    /**
     * Sets the zoom factor of this parallax card.
     * @param factor The zoom factor to zoom to.
     * @param client The caller which sets the zoom factor. Useful to control whose factor is applied
     * in case of several callers for SharedFloat {@code mZoomFactor}.
     */
    public void setZoomFactor(Object client, float factor) {
        final float zoom = mZoomFactor.set(client, factor);
        final int nbrLayers = mLayers.getNbrChildren();
        for (int i = 0; i < nbrLayers; i++) {
            // A zoom of 1 always gives scaling 1. Above 1, layers with larger entries grow faster.
            final float zoomFactor = LAYER_SCALINGS[nbrLayers - 1][i];
            Component layer = mLayers.getChild(i);
            layer.setScaling(1 + (zoom - 1) * zoomFactor);
        }
    }

    @Override
    protected boolean cull(float left, float top, float right, float bottom, RectF cullingArea) {
        boolean culled;
        if (cullingArea == null) {
            culled = false;
        } else {
            // The card counts as culled only when it is outside the area and every layer is culled
            // as well.
            culled = left > cullingArea.right
                    || top > cullingArea.bottom
                    || right < cullingArea.left
                    || bottom < cullingArea.top;
            int nbrLayers = mLayers.getNbrChildren();
            for (int i = 0; i < nbrLayers; i++) {
                culled &= mLayers.getChild(i).isCulled();
            }
        }

        // Listeners are notified only when the result differs from mCulled.
        if (culled != mCulled) {
            cullingChanged(culled);
            dispatchCullingChanged(culled);
        }

        return culled;
    }

    public void updateOnDraw() {
        if (mLayers.hasChildren()) {
            final float offset = getListPosition() + mScrollPosition - getY();
            final int nbrLayers = mLayers.getNbrChildren();
            for (int i = 0; i < nbrLayers; i++) {
                final Component layer = mLayers.getChild(i);
                // Shift is (1 - speed) * offset. With offset 100, a 0.7 layer moves 30 px and a
                // 1.0 layer stays put.
                layer.setY((1f - mLayerSpeeds[i]) * offset, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c) {
        // Layer positions are refreshed before each draw so they match the current scroll.
        updateOnDraw();
        super.onDraw(c);
    }
}
