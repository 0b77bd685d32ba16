/*
 * Shows a vertical scrolling stack of CardListCard components, each placed directly below the
 * previous one from its list position, height and spacing. Cards live in mCards. A card removed
 * with a transition is moved into mBehindCards so its fade-out can play after it has left the
 * list. Adding, showing and removing a card all end by updating the content height and then the
 * scroll bounds, in that order, because the bounds are derived from the height. When a change
 * happens inside the scene, a neighbour absorbs the jump through spring-driven spacing; when it
 * happens above the view, the scroll is shifted by the card's footprint instead.
 */
package com.velnenor.entrance.mainview;

import com.velnenor.entrance.landingpage.cards.ParallaxCard;
import com.velnenor.entrance.utils.EntranceEffects;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.ScrollContainer;
import com.velnenor.flix.components.TouchComponent;
import com.velnenor.flix.components.Typed;
import com.velnenor.flix.components.util.ComponentAnimation;

public class CardList extends ScrollContainer {
    /**
     * mBehindCards is added to the scroll content before mCards and does not dispatch touches to
     * its children, so cards fading out there get no touches. The two offsets widen the scroll
     * range at its start and end.
     */
    protected Typed.Component<CardListCard> mCards; protected float mScrollBoundsBeginOffset; protected float mScrollBoundsEndOffset; protected TouchComponent mBehindCards;
    public CardList(Scene scene) {
        super(scene); mBehindCards = new TouchComponent(scene); mBehindCards.setDispatchTouchToChildren(false); getScrollContent().addChild(mBehindCards); mCards = new Typed.Component<>(scene, CardListCard.class); getScrollContent().addChild(mCards);
    }
    protected void onLayout(float width,float height) {
        // Each card is laid out at the list's full size and then placed; the loop must run in
        // index order because placeCard reads the previous card's final position and height.
        setSize(width,height); mCards.setY(getPointY(0f)); int nbrCards=mCards.getNbrChildren(); for (int i=0;i<nbrCards;i++) { CardListCard card=mCards.getChild(i); layoutCard(i,card); placeCard(i,card); }
        updateHeight(); updateScrollBounds();
    }
    public void setVisible(boolean visible) {
        super.setVisible(visible);
    }
    public Typed.Component<CardListCard> getCards() { return mCards; }
    public boolean hasCards() { return mCards.hasChildren(); }
    public int getNbrCards() { return mCards.getNbrChildren(); }
    /**
     * The index is not range-checked; null is returned only when the list is empty.
     */
    public CardListCard getCard(int index) { return mCards.hasChildren()?mCards.getChild(index):null; }
    public CardListCard getFirstCard() { return mCards.hasChildren()?mCards.getFirstChild():null; }
    public CardListCard getLastCard() { return mCards.hasChildren()?mCards.getLastChild():null; }
    public void addCard(CardListCard card) {
        // placeCard(card) assumes the new card is the last child, which holds right after
        // addChild.
        synchronized(mCards) { mCards.addChild(card); placeCard(card); updateHeight(); updateScrollBounds(); }
    }
    public void onShowCard(CardListCard cardToShow) {
        synchronized(mCards) {
            if (isInsideScene(cardToShow)) {
                int numCards = mCards.getNbrChildren(); int cardIndex = getCards().getChildIndex(cardToShow);
                // Lowering the next card's above-spacing target by the shown card's height makes
                // its spacing start that much smaller and spring back to base, e.g. base 0 and
                // height 200 goes from -200 toward 0.
                if ((cardIndex + 1) < numCards) { CardListCard nextCard = getCards().getChild(cardIndex + 1); nextCard.addSpringControlledAboveSpacing(-cardToShow.getHeight()); }
                // Animate add card
                ComponentAnimation addAnimation = new ComponentAnimation(cardToShow, 250L, 100L);
                addAnimation.setInterpolator(EntranceEffects.DECELERATE);
                // The card scales up from 90% and fades in from 0. The alpha track has its
                // interpolator cleared, so it does not use DECELERATE.
                addAnimation.setScaling(0.9f, 1f); addAnimation.setAlpha(0f, 1f); addAnimation.getAlpha().setInterpolator(null);
                addAnimation.setVisibleOnStart();
                getScene().addTask(addAnimation);
            } else if (isAboveVisibleArea(cardToShow)) {
                // Compensate scroll for the card added above the view
                getScrollHelper().move(cardToShow.getHeight() + cardToShow.getListSpacingAbove() + cardToShow.getListSpacingBelow());
                // placeAllCards then re-stacks the cards from the top so that positions include
                // the newly visible card.
                cardToShow.setVisible(true); placeAllCards();
            } else { cardToShow.setVisible(true); placeAllCards(); }
            // Height comes first because updateScrollBounds reads the height of mCards.
            updateHeight(); updateScrollBounds();
        }
    }
    public void removeCard(CardListCard cardToRemove, boolean transition) {
        synchronized(mCards) {
            if (isInsideScene(cardToRemove)) {
                int numCards = mCards.getNbrChildren(); int cardIndex = getCards().getChildIndex(cardToRemove);
                if ((cardIndex + 1) < numCards) {
                    CardListCard nextCard = getCards().getChild(cardIndex + 1);
                    // The following card's above spacing grows by the removed card's whole
                    // footprint and springs back, e.g. height 200, above 0, below 24 adds 224.
                    nextCard.addSpringControlledAboveSpacing(cardToRemove.getHeight() + cardToRemove.getListSpacingAbove() + cardToRemove.getListSpacingBelow());
                } else if ((cardIndex == numCards - 1) && (numCards > 1)) {
                    CardListCard prevCard = getCards().getChild(cardIndex - 1);
                    prevCard.addSpringControlledBelowSpacing(cardToRemove.getHeight() + cardToRemove.getListSpacingAbove() + cardToRemove.getListSpacingBelow());
                }
                if (transition) {
                    cardToRemove.onRemoving();
                    // onRemoving runs while the card is still in mCards, and onRemoved runs after
                    // it has been reparented into mBehindCards.
                    mCards.removeChild(cardToRemove); mBehindCards.addChild(cardToRemove); cardToRemove.onRemoved();
                    // The card is shifted by the offset between the two containers so that it
                    // keeps its place after the change of parent.
                    cardToRemove.move(mCards.getX() - mBehindCards.getX(),mCards.getY() - mBehindCards.getY());
                    ComponentAnimation removeAnimation = new ComponentAnimation(cardToRemove, 250L);
                    removeAnimation.setInterpolator(EntranceEffects.DECELERATE);
                    // The card shrinks to 90% and fades out, and the animation removes the card
                    // when it ends.
                    removeAnimation.setScaling(1f, 0.9f); removeAnimation.setAlpha(1f, 0f);
                    removeAnimation.getAlpha().setInterpolator(null);
                    removeAnimation.setRemoveOnEnd();
                    getScene().addTask(removeAnimation);
                } else mCards.removeChild(cardToRemove);
            } else if (isAboveVisibleArea(cardToRemove)) {
                // Compensate scroll for the card removed above the view
                getScrollHelper().move(-cardToRemove.getHeight() - cardToRemove.getListSpacingAbove() - cardToRemove.getListSpacingBelow());
                mCards.removeChild(cardToRemove); placeAllCards();
            } else { mCards.removeChild(cardToRemove); placeAllCards(); }
            updateHeight(); updateScrollBounds();
        }
        // This runs after the lock is released and brings the scroll back inside bounds that may
        // have shrunk.
        getScrollHelper().snapToBounds();
    }
    private void placeAllCards() {
        // Move all cards to correct position
        int numCards = getNbrCards(); int start = (getFirstCard() instanceof ParallaxCard)?1:0; // A leading ParallaxCard is not moved
        for (int i = start; i < numCards; i++) { CardListCard card = getCards().getChild(i); placeCard(i, card); }
    }
    private boolean isAboveVisibleArea(CardListCard card) {
        // This compares the card's bottom edge, so a card that is partly in view does not count as
        // above.
        Scene scene = getScene(); float bottom=card.getWorldY()+card.getPointY(1f), sceneTop=scene.getWorldY()+scene.getPointY(0f);
        return bottom < sceneTop;
    }
    private boolean isInsideScene(Component component) {
        Scene scene = component.getScene(); float left=component.getWorldX()+component.getPointX(0f), top=component.getWorldY()+component.getPointY(0f);
        float sceneLeft=scene.getWorldX()+scene.getPointX(0f), sceneTop=scene.getWorldY()+scene.getPointY(0f);
        // The comparisons are strict, so a component that only touches an edge, e.g. top equal to
        // the scene's bottom, counts as inside.
        if (top > (sceneTop + scene.getHeight())) return false; // Below bottom
        if ((top + component.getHeight()) < sceneTop) return false; // Above top
        if (left > (sceneLeft + scene.getWidth())) return false; // Right of right edge
        if ((left + component.getWidth()) < sceneLeft) return false; // Left of left edge
        return true;
    }
    public void layoutCard(CardListCard card) { layoutCard(0,card); }
    /**
     * The index is ignored; every card gets the list's full width and height.
     */
    public void layoutCard(int index,CardListCard card) { card.layout(getWidth(),getHeight()); }
    public void placeCard(CardListCard card) { placeCard(mCards.getNbrChildren()-1,card); }
    public void placeCard(int index,CardListCard card) {
        // Place card directly below the previous one
        if (index == 0) card.setListPosition(0f+card.getListSpacingAbove());
        else {
            CardListCard prevCard=mCards.getChild(index-1);
            // Example: previous card at 0, height 200, below spacing 24, and this card's above
            // spacing 0 gives 224.
            card.setListPosition(prevCard.getListPosition()+prevCard.getHeight()+prevCard.getListSpacingBelow()+card.getListSpacingAbove());
        }
        card.setY(card.getListPosition());
    }
    public void updateHeight() {
        synchronized(mCards) {
            if (mCards.hasChildren()) {
                CardListCard lastCard = mCards.getChild(mCards.getNbrChildren() - 1);
                // The height ends at the last card's bottom and excludes its below spacing. An
                // empty list keeps its previous height.
                mCards.setHeight(lastCard.getListPosition() + lastCard.getHeight());
            }
        }
    }
    public void setScrollBoundsOffset(float beginOffset,float endOffset) { mScrollBoundsBeginOffset=beginOffset; mScrollBoundsEndOffset=endOffset; }
    /**
     * Example: content 1000, view 600, offsets 0 and 50 give bounds 0 to 450. Content shorter than
     * the view gives a negative end.
     */
    public void updateScrollBounds() { setScrollBounds(mScrollBoundsBeginOffset,mCards.getHeight()-getHeight()+mScrollBoundsEndOffset); }
    public void onUpdate(float position) {
        super.onUpdate(position);
        synchronized(mCards) {
            int nbrCards = mCards.getNbrChildren();
            // This forwards the scroll position to each card under the same lock that add, show
            // and remove use.
            for (int i = 0; i < nbrCards; i++) (mCards.getChild(i)).onUpdate(position);
        }
    }
    private void createLayouts() {
    }
    public CardListCard findCardInFocus(float screenY) {
        CardListCard nearest=null; float nearestDist=Float.POSITIVE_INFINITY, dist;
        for (CardListCard card:getCards().iteratorTyped()) {
            if (card.isVisibleOnScreen()) {
                // Cards below screenY score at face value and cards above score four times their
                // distance, so a top 20 above scores 80 and loses to one 50 below. Only visible
                // cards count, ties keep the earlier card, and the result is null when none is
                // visible.
                dist=card.getDrawnTop()-screenY; if (dist<0f) dist=-dist*4f; // Small bias for next cards
                if (dist<nearestDist) { nearest=card; nearestDist=dist; }
            }
        }
        return nearest;
    }
    public void layoutCardAndFollowers(CardListCard card) {
        // Move the changed card and all following cards to correct position
        int numCards = getNbrCards(); int changedCardIndex = getCards().getChildIndex(card);
        // A card that is not in the list (index -1) changes nothing.
        if (changedCardIndex >= 0) {
            for (int i = changedCardIndex; i < numCards; i++) {
                CardListCard card1 = getCards().getChild(i); placeCard(i, card1);
            }
            updateHeight(); updateScrollBounds();
        }
    }
}
