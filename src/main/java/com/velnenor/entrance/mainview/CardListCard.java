/*
 * A list card: a component pivoted at top centre with a content child, a list position set by
 * CardList, and spacing above and below that springs can offset for a while. Each spacing has a
 * base value and a current value. The getters return the current value, which placement reads.
 * CardList uses the spring offsets to make a neighbour absorb a card's sudden appearance or
 * removal and then ease back. Spring updates notify the layout listener, and the same listener is
 * asked to remove the card.
 */
package com.velnenor.entrance.mainview;

import com.velnenor.entrance.landingpage.LayoutChangeListener;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.util.DynamicsTask;
import com.velnenor.flix.util.SpringDynamics;
import com.velnenor.flix.util.U;

public class CardListCard extends Component {
    public static final float DEFAULT_LIST_SPACING_ABOVE=0f;
    protected static final int GRID=U.GRID; public static final float DEFAULT_LIST_SPACING_BELOW=3*GRID;
    /**
     * The mListSpacing fields are base values. The mCurrentListSpacing fields are the base plus
     * any pending spring offset.
     */
    protected Component mContent; protected float mListPosition; protected float mListSpacingAbove; protected float mListSpacingBelow; protected float mCurrentListSpacingAbove; protected float mCurrentListSpacingBelow;
    protected SpringDynamics mListSpacingAboveSpring; protected SpringDynamics mListSpacingBelowSpring;
    protected DynamicsTask<SpringDynamics> mSpringAboveTask; protected DynamicsTask<SpringDynamics> mSpringBelowTask;
    protected Object mData;
    protected float mScrollPosition; private final LayoutChangeListener mLayoutChangeListener;
    public CardListCard(Scene scene, LayoutChangeListener layoutChangeListener) {
        super(scene); setDrawOnSubpixels(false); setPivotPoint(0.5f,0f);
        mContent=new Component(scene); mContent.setPivotPoint(0.5f,0f); addChild(mContent);
        setCullingEnabled(true);
        setListSpacingAbove(DEFAULT_LIST_SPACING_ABOVE); setListSpacingBelow(DEFAULT_LIST_SPACING_BELOW);
        mLayoutChangeListener = layoutChangeListener;
    }
    protected void onLayout(float width,float height) {
        // Only the width follows the layout; the height is not set here.
        mContent.setWidth(width);
        setWidth(width);
    }
    public Component getContent() { return mContent; }
    public void setListPosition(float position) { mListPosition=position; }
    public float getListPosition() { return mListPosition; }
    /**
     * This resets both base and current. If a spring is still moving, its next update rebuilds
     * current as the new base plus the remaining offset.
     */
    public void setListSpacingAbove(float spacing) { mListSpacingAbove=spacing; mCurrentListSpacingAbove=spacing; }
    public float getListSpacingAbove() { return mCurrentListSpacingAbove; }
    public void setListSpacingBelow(float spacing) { mListSpacingBelow=spacing; mCurrentListSpacingBelow=spacing; }
    public float getListSpacingBelow() { return mCurrentListSpacingBelow; }
    public void addSpringControlledAboveSpacing(float extraSpacing) {
        if (mListSpacingAboveSpring==null) {
            // The spring and its task are created on first use, critically damped (ratio 1) with
            // stiffness 250.
            mListSpacingAboveSpring=new SpringDynamics(); mListSpacingAboveSpring.setDampingRatio(1f); mListSpacingAboveSpring.setStiffness(250f);
            mSpringAboveTask=new DynamicsTask<SpringDynamics>(mListSpacingAboveSpring) {
                public void onUpdate(SpringDynamics dynamics,float value,float delta) {
                    // The offset is target minus value. After adding 224, the spacing starts near
                    // base plus 224 and eases to base as the value reaches the target.
                    mCurrentListSpacingAbove=mListSpacingAbove + dynamics.getTarget() - dynamics.getValue();
                    if (mLayoutChangeListener != null) {
                        mLayoutChangeListener.onComponentSizeChanged(CardListCard.this);
                    }
                }
            };
        }
        // The rest state is read before the target changes. The task is added only when the spring
        // was idle, so a running task is never added twice; calls made while it moves just add to
        // the target.
        boolean isAtRest=mListSpacingAboveSpring.isAtRest();
        mListSpacingAboveSpring.setTarget(mListSpacingAboveSpring.getTarget() + extraSpacing);
        if (isAtRest) getScene().addTask(mSpringAboveTask);
    }
    public void addSpringControlledBelowSpacing(float extraSpacing) {
        if (mListSpacingBelowSpring==null) {
            mListSpacingBelowSpring=new SpringDynamics(); mListSpacingBelowSpring.setDampingRatio(1f); mListSpacingBelowSpring.setStiffness(250f);
            mSpringBelowTask=new DynamicsTask<SpringDynamics>(mListSpacingBelowSpring) {
                public void onUpdate(SpringDynamics dynamics,float value,float delta) {
                    mCurrentListSpacingBelow=mListSpacingBelow + dynamics.getTarget() - dynamics.getValue();
                    if (mLayoutChangeListener != null) {
                        mLayoutChangeListener.onComponentSizeChanged(CardListCard.this);
                    }
                }
            };
        }
        // This works the same way as the above-spacing spring but drives the below spacing.
        boolean isAtRest=mListSpacingBelowSpring.isAtRest();
        mListSpacingBelowSpring.setTarget(mListSpacingBelowSpring.getTarget() + extraSpacing);
        if (isAtRest) getScene().addTask(mSpringBelowTask);
    }
    public void setData(Object data) { mData=data; }
    public Object getData() { return mData; }
    public Component getItemInFocus(float screenY) {
        // By default the card itself is the item in focus.
        return this;
    }
    protected Component findItemInFocus(float screenY,Class<?> type) {
        return findItemInFocusRecursive(screenY,type,this,null,Float.POSITIVE_INFINITY);
    }
    protected static Component findItemInFocus(float screenY,Class<?> type,Component root) {
        return findItemInFocusRecursive(screenY,type,root,null,Float.POSITIVE_INFINITY);
    }
    protected static Component findItemInFocusRecursive(float screenY,Class<?> type,Component root,Component nearest,float nearestDist) {
        int nbrChildren=root.getNbrChildren(); float dist; Component child;
        for (int i=0;i<nbrChildren;i++) { child=root.getChild(i);
            if (child.isVisibleOnScreen()) {
                if (type.isInstance(child)) {
                    dist=child.getDrawnTop()-screenY; if (dist<0f) dist=-dist*4f; // Small bias for next cards
                    if (dist<nearestDist) { nearest=child; nearestDist=dist; }
                } else { nearest=findItemInFocusRecursive(screenY,type,child,nearest,nearestDist);
                    if (nearest!=null) { nearestDist=nearest.getDrawnTop()-screenY; if (nearestDist<0f) nearestDist=-nearestDist*4f; } }
            }
        }
        return nearest;
    }
    /**
     * This stores the scroll position that CardList forwards to each card.
     */
    public void onUpdate(float position) { mScrollPosition=position; }
    protected void onRemovedFromScene(Scene scene) {
        // Stop the spacing springs
        scene.removeTask(mSpringAboveTask); scene.removeTask(mSpringBelowTask);
    }

    public LayoutChangeListener getLayoutChangeListener() {
        return mLayoutChangeListener;
    }

    public void removeCard() {
        // Removal goes through the listener; the card does not detach itself.
        mLayoutChangeListener.onComponentRemovalRequest(this);
    }

    /**
     * CardList.removeCard calls these hooks around moving the card into its fade-out layer; both
     * are empty by default.
     */
    public void onRemoving() { }
    public void onRemoved() { }
}
