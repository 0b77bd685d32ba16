/*
 * Builds a hint dialog card for one HintData value and wraps it with a dismiss-enabling plate. The
 * constructor stores its inputs and runs setUpContent once. That method picks a bottom action row
 * by comparing the hint against six known values, then creates the dialog and the plate. Each
 * bottom's button listener starts the hint's follow-up when clicked: it adds an animation area to
 * the scene, opens settings, or asks the main view for the personal data dialog. The plate calls
 * back onDismiss, which calls the EntrancePreferences method matching the hint and then reports
 * the dialog to the dismissable-card listener.
 */
package com.velnenor.entrance.landingpage.cards;

import android.content.res.Resources;

import com.velnenor.entrance.R;
import com.velnenor.entrance.landingpage.DismissEnablingPlate;
import com.velnenor.entrance.landingpage.DismissableCardListener;
import com.velnenor.entrance.landingpage.LayoutChangeListener;
import com.velnenor.entrance.landingpage.cards.dialog.DialogCard;
import com.velnenor.entrance.mainview.MainView;
import com.velnenor.entrance.mainview.MainViewDrawer;
import com.velnenor.entrance.settings.EntrancePreferences;
import com.velnenor.entrance.utils.Theme;
import com.velnenor.entrance.view.buttons.TextButton;
import com.velnenor.entrance.view.hints.DiscoverHintAnimationArea;
import com.velnenor.entrance.view.hints.DismissHintAnimationArea;
import com.velnenor.entrance.view.hints.DrawerHintAnimationArea;
import com.velnenor.entrance.view.hints.HintData;
import com.velnenor.entrance.view.hints.MoreHintAnimationArea;
import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.ScrollContainer;
import com.velnenor.flix.components.accessibility.AccessibleButtonListener;
import com.velnenor.flix.components.modifiers.ResizeModifier;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.U;

/**
 * Creates and holds a dialog as well as a dismiss-enabling plate for the same
 * dialog. The HintCardHolder handles dismissing of the dialog and marking the
 * right preference as read.
 */
public class HintCardHolder implements DismissEnablingPlate.DismissListener {

    /**
     * Both are assigned only in setUpContent. The bottom row is built before either exists, so
     * listeners must read these fields when clicked, not when they are created.
     */
    private DialogCard mDialog;
    private DismissEnablingPlate mDismissPlate;

    private ScrollContainer mScrollView;

    /**
     * May be null. In that case onDismiss does nothing at all, which also skips the preference
     * update.
     */
    private final DismissableCardListener mDismissListener;
    private final LayoutChangeListener mLayoutChangeListener;

    private Scene mScene;
    private HintData mHintData;

    /**
     * Creates the HintCardHolder
     */
    public HintCardHolder(Scene scene, HintData data, ScrollContainer scrollView,
            DismissableCardListener dismissListener,
            LayoutChangeListener layoutChangeListener) {
        // Every field is set before setUpContent runs, because it reads mScene and mHintData right
        // away.
        mLayoutChangeListener = layoutChangeListener;
        mDismissListener = dismissListener;
        mScene = scene;
        mHintData = data;
        mScrollView = scrollView;
        setUpContent();
    }

    private void setUpContent() {
        Resources res = mScene.getContext().getResources();
        String title = res.getString(mHintData.getTitleId());

        // Kept as the bottom when mHintData is none of the six values compared below, so such a
        // dialog gets an empty bottom with no button.
        Component bottom = new Component(mScene);
        if (mHintData == HintData.DRAWER) {
            bottom = getDrawerBottom();
        } else if (mHintData == HintData.DISCOVER) {
            bottom = getDiscoverBottom();
        } else if (mHintData == HintData.MORE) {
            bottom = getMoreBottom();
        } else if (mHintData == HintData.DISMISS) {
            bottom = getDismissCardBottom();
        } else if (mHintData == HintData.CHANGE_THEME) {
            bottom = getThemesCardBottom();
        } else if (mHintData == HintData.PERSONAL_DATA) {
            bottom = getPersonalDataBottom();
        }

        // The title is resolved from the hint's string resource. The bottom chosen above becomes
        // the dialog's action row.
        mDialog = new DialogCard(mScene, title, "", bottom, mLayoutChangeListener);

        // The plate is created after the dialog because it takes the dialog as its target. Passing
        // this holder as the DismissListener is what routes dismissals to onDismiss.
        mDismissPlate = new DismissEnablingPlate(mScene, mDialog, mScrollView, this);
        mDismissPlate.setPivotPoint(0.5f, 0.f);
        mDismissPlate.setBackgroundColor(0xFF1A1A1A);
        mDismissPlate.addModifier(new ResizeModifier(mDialog));
        // Inserted at child index 0, so the plate comes before all other children of the dialog.
        // The ResizeModifier is given the dialog, tying the plate's size to it.
        mDialog.addChildAt(0, mDismissPlate);
    }

    /*
     * Method that returns the bottom part for the drawer hint dialog
     */
    private Component getDrawerBottom() {
        // Each click creates a new animation area and adds it to the scene, so repeated clicks add
        // more than one.
        AccessibleButtonListener listener = new AccessibleButtonListener.Adapter() {
            @Override
            public void onClick(Button button, float x, float y) {
                DrawerHintAnimationArea hintArea = new DrawerHintAnimationArea(mScene);
                mScene.addChild(hintArea);
            }
        };

        return new HintButtonContainer(mScene, listener);
    }

    /*
     * Method that returns the bottom part for the discover hint dialog
     */
    private Component getDiscoverBottom() {
        AccessibleButtonListener listener = new AccessibleButtonListener.Adapter() {
            @Override
            public void onClick(Button button, float x, float y) {
                DiscoverHintAnimationArea hintArea = new DiscoverHintAnimationArea(mScene);
                mScene.addChild(hintArea);
            }
        };

        // Uses the hint_button2 label instead of the hint_button default of the two-argument
        // container constructor.
        return new HintButtonContainer(mScene, listener,
                R.string.hint_button2);
    }

    /*
     * Method that returns the bottom part for the more hint dialog
     */
    private Component getMoreBottom() {
        AccessibleButtonListener listener = new AccessibleButtonListener.Adapter() {
            @Override
            public void onClick(Button button, float x, float y) {
                // mDialog is read when the click happens, by which time setUpContent has assigned
                // it.
                MoreHintAnimationArea hintArea = new MoreHintAnimationArea(mScene, mDialog);
                mScene.addChild(hintArea);
            }
        };

        return new HintButtonContainer(mScene, listener);
    }

    /*
     * Method that returns the bottom part for the dismiss hint dialog
     */
    private Component getDismissCardBottom() {
        AccessibleButtonListener listener = new AccessibleButtonListener.Adapter() {
            @Override
            public void onClick(Button button, float x, float y) {
                // getDismissPlate() is called at click time. When this listener is built,
                // mDismissPlate is still null, because setUpContent creates the plate only after
                // the bottom.
                DismissHintAnimationArea hintArea = new DismissHintAnimationArea(mScene, mDialog,
                        getDismissPlate());
                mScene.addChild(hintArea);
            }
        };

        return new HintButtonContainer(mScene, listener);
    }

    /*
     * Method that returns the bottom part for the theme changing hint dialog
     */
    private Component getThemesCardBottom() {
        AccessibleButtonListener listener = new AccessibleButtonListener.Adapter() {
            @Override
            public void onClick(Button button, float x, float y) {
                // Opens settings through the drawer's static helper, using the scene's context.
                MainViewDrawer.startSettings(mScene.getContext());
            }
        };

        return new HintButtonContainer(mScene, listener,
                R.string.hint_button2);
    }

    /*
     * Method that returns the bottom part for the personal data hint dialog
     */
    private Component getPersonalDataBottom() {
        AccessibleButtonListener listener = new AccessibleButtonListener.Adapter() {
            @Override
            public void onClick(Button button, float x, float y) {
                MainView main = MainView.getMainView(mScene);
                // Passes this holder itself to the main view's personal data dialog.
                main.openPersonalDataDialog(HintCardHolder.this);
            }
        };

        return new HintButtonContainer(mScene, listener,
                R.string.recommendations_yes_please);
    }

    /**
     * Gets the dismiss plate
     * @return this dialog card's dismiss enabling plate
     */
    public DismissEnablingPlate getDismissPlate() {
        return mDismissPlate;
    }

    /**
     * Get the hint card
     * @return the hint card created and handled by instance of this holder
     */
    public DialogCard getCard() {
        return mDialog;
    }

    @Override
    public void onDismiss() {
        if (mDismissListener != null) {
            // Exactly one branch matches a known hint. Personal data uses a register call rather
            // than a prevent call.
            if (mHintData == HintData.DRAWER) {
                EntrancePreferences.preventDrawerHint();
            } else if (mHintData == HintData.DISCOVER) {
                EntrancePreferences.preventDiscoverHint();
            } else if (mHintData == HintData.MORE) {
                EntrancePreferences.preventMoreHint();
            } else if (mHintData == HintData.DISMISS) {
                EntrancePreferences.preventDismissHint();
            } else if (mHintData == HintData.CHANGE_THEME) {
                EntrancePreferences.preventThemeHint();
            } else if (mHintData == HintData.PERSONAL_DATA) {
                EntrancePreferences.registerPersonalDataDismissed();
            }

            // Reached only for a non-null listener, after the preference has been written.
            mDismissListener.onDismissed(mDialog, false);
        }
    }

    /**
     * A bottom row holding one text button in the card's positive button color, with its inner
     * margin leaving space on the right and bottom.
     */
    private static class HintButtonContainer extends Component {
        TextButton mButton;

        public HintButtonContainer(Scene scene, ButtonListener listener) {
            this(scene, listener, R.string.hint_button);
        }

        public HintButtonContainer(Scene scene, ButtonListener listener, int textId) {
            super(scene);
            Resources res = scene.getContext().getResources();
            String buttonText = res.getString(textId);

            mButton = new TextButton(scene, buttonText, Theme.CardPositiveButtonTextArgb);
            mButton.addButtonListener(listener);
            mButton.setAutoSizeToText(true);

            addChild(mButton);

            // The argument order matches its use elsewhere (left, top, right, bottom), so this
            // gives 16 adpi on the right and 12 adpi at the bottom.
            setInnerMargin(0, 0, U.adpi(16.f), U.adpi(12.f));
        }

        @Override
        protected void onLayout(float width, float height) {
            super.onLayout(width, height);
            // The height is the button height plus the top margin (0) and the bottom margin. For
            // example, a 36-pixel button with a 12-pixel bottom margin gives 48. The width is the
            // one passed in by the parent.
            float buttonHeight = mButton.getHeight() + getInnerMargin().top + getInnerMargin().bottom;
            setSize(width, buttonHeight);
            // Aligns the button's bottom-right corner with the container's bottom-right, which
            // keeps the button at the trailing edge.
            Layouter.place(mButton, 1, 1, this, 1, 1, 2);
        }
    }
}
