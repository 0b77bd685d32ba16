/*
 * A zero-height card with no layout listener, so its only footprint in the list is its below
 * spacing.
 */
package com.velnenor.entrance.mainview;

import com.velnenor.flix.components.Scene;

public class CardListSpacingCard extends CardListCard {
    public CardListSpacingCard(Scene scene,float spacing) {
        super(scene, null);
        setListSpacingBelow(spacing);
    }
    protected void onLayout(float width,float height) {
        super.onLayout(width,height);
        setHeight(0f);
    }
}
