/*
 * Builds a dialog card with a single choice button from ActionDialogData and wraps it in a plate
 * that can dismiss it. The holder listens both for the choice and for the plate's dismissal. A
 * choice either dismisses the card through the plate or launches the action's activity first.
 * Every dismissal marks the dialog consumed on the controller, then reports the card to the card
 * listener with a flag saying whether removal should wait until an activity resumes.
 */
package com.velnenor.entrance.landingpage.cards;

import android.content.Intent;

import com.velnenor.entrance.data.EntranceController;
import com.velnenor.entrance.data.ItemLauncher;
import com.velnenor.entrance.landingpage.DismissEnablingPlate;
import com.velnenor.entrance.landingpage.DismissableCardListener;
import com.velnenor.entrance.landingpage.LayoutChangeListener;
import com.velnenor.entrance.landingpage.cards.dialog.ChoiceListener;
import com.velnenor.entrance.landingpage.cards.dialog.DialogCard;
import com.velnenor.entrance.landingpage.cards.dialog.SingleChoiceComponent;
import com.velnenor.entrance.sdk.data.ActionDialogData;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.ScrollContainer;
import com.velnenor.flix.components.modifiers.ResizeModifier;

public class ActionDialogCardHolder implements DismissEnablingPlate.DismissListener, ChoiceListener {

    /**
     * A listener that gets notified when the card has been dismissed.
     */
    private DismissableCardListener mDismissableCardListener;

    private Scene mScene;
    private DialogCard mDialog;
    private ActionDialogData mDialogData;
    private EntranceController mController;
    private ScrollContainer mScrollView;
    private Component mChoiceComponent;
    private DismissEnablingPlate mDismissPlate;

    /**
     * Set when the dialog action launched an activity and the card should not be hidden
     * instantly, so that the card can be removed once the activity is resumed.
     */
    private boolean mWaitUntilActivityResume;
    private final LayoutChangeListener mLayoutChangeListener;

    public ActionDialogCardHolder(Scene scene,  ActionDialogData data, ScrollContainer scrollView,
            DismissableCardListener dismissableCardListener, LayoutChangeListener layoutChangeListener,
            EntranceController controller) {
        mDismissableCardListener = dismissableCardListener;
        mLayoutChangeListener = layoutChangeListener;
        mScene = scene;
        mDialogData = data;
        mScrollView = scrollView;
        mController = controller;
        // Runs last because it reads the scene, data, scroll container and layout listener
        // assigned above.
        setUpContent();
    }

    private void setUpContent() {
        mChoiceComponent = new SingleChoiceComponent(mScene, mDialogData.getButtonCaption(), this);
        mDialog = new DialogCard(mScene, mDialogData.getTitle(),
                mDialogData.getDescription(), mChoiceComponent, mLayoutChangeListener);

        // The holder is the plate's dismiss listener, so a dismissal done by the plate ends in
        // onDismiss.
        mDismissPlate = new DismissEnablingPlate(mScene, mDialog, mScrollView, this);
        mDismissPlate.setPivotPoint(0.5f, 0.0f);
        mDismissPlate.setBackgroundColor(0xFF1A1A1A);
        mDismissPlate.addModifier(new ResizeModifier(mDialog));
        // Index 0 puts the plate ahead of the dialog's other children.
        mDialog.addChildAt(0, mDismissPlate);
    }

    public DialogCard getCard() {
        return mDialog;
    }

    @Override
    public void onDismiss() {
        if (mController != null) {
            mController.consumeActionDialog(mDialogData);
        }
        if (mDismissableCardListener != null) {
            mDismissableCardListener.onDismissed(mDialog, mWaitUntilActivityResume);
        }
    }

    @Override
    public void onChoiceSelected(int pos) {
        if (mDialogData.getAction() == null) {
            mWaitUntilActivityResume = false;
            mDismissPlate.performDismiss();
        } else {
            Intent intent = mDialogData.getAction().getIntent();
            if (intent != null) {
                ItemLauncher.launchActivity(
                        mScene.getContext(),
                        intent
                );
                // Example: with shouldHideInstantly false, the flag becomes true and onDismiss is
                // called directly, skipping the plate.
                mWaitUntilActivityResume = !mDialogData.shouldHideInstantly();
                if (mDialogData.shouldHideInstantly()) {
                    mDismissPlate.performDismiss();
                } else {
                    onDismiss();
                }
            }
        }
    }
}
