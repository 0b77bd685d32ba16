package com.velnenor.entrance.landingpage.cards;

/**
 * A card that shows a {@link CardTitle}.
 */
public interface HasCardTitle {
    CardTitle getCardTitle();
}
