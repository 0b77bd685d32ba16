/*
 * Stacks the components of added overlays in one column inside a container component that this
 * overlay exposes, and lays the column out again after each addition.
 */
package com.velnenor.flix.debug;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;

import java.util.ArrayList;

public class DebugComponentOverlayList extends Scene.ComponentOverlay {
    private ArrayList<Scene.ComponentOverlay> mOverlays = new ArrayList<Scene.ComponentOverlay>(6);
    private Component mList;

    public DebugComponentOverlayList(Scene scene) {
        mList = new Component(scene);
        setComponent(mList);
    }

    public void addOverlay(Scene.ComponentOverlay overlay) {
        if (overlay.getComponent() == null) {
            // Throwing before any list change leaves the container and list unchanged for an
            // overlay without a component.
            throw new IllegalStateException("ComponentOverlay must have a Component.");
        }
        mList.addChild(overlay.getComponent());
        mOverlays.add(overlay);
        layoutOverlays();
    }

    private void layoutOverlays() {
        final int nbrRows = mOverlays.size();
        float totalHeight = 0;
        float maxWidth = 0;
        for (int i = 0; i < nbrRows; i++) {
            totalHeight = totalHeight + mOverlays.get(i).getComponent().getHeight();
            maxWidth = Math.max(maxWidth, mOverlays.get(i).getComponent().getWidth());
        }
        // Starts half the total height above zero: for heights 20 and 30, the total is 50 and the
        // rows get y = -25 and -5.
        float curY = -totalHeight * 0.5f;
        for (int i = 0; i < nbrRows; i++) {
            Component component = mOverlays.get(i).getComponent();
            component.setPosition(0, curY, 0.5f, 0);
            curY = curY + component.getHeight();
        }
        mList.setSize(maxWidth, totalHeight);
    }
}
