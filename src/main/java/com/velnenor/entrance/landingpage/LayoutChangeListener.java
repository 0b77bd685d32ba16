package com.velnenor.entrance.landingpage;

import com.velnenor.flix.components.Component;

/**
 * Told by a card of a list when it changes size or asks to be removed, so the list can lay out
 * again.
 */
public interface LayoutChangeListener {
    void onComponentSizeChanged(Component component);

    void onComponentRemovalRequest(Component component);
}
