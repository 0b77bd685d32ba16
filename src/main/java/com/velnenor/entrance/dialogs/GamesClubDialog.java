/*
 * Builds the body of a titled dialog that shows one block of secondary-coloured text and measures
 * that body once, while creating it. onCreateDialogContent lays out the label and stores the
 * resulting height in mContentHeight. onSetDialogContentSize then applies the width it is given
 * together with that stored height. onShowView records a screen view after the parent has shown
 * the dialog.
 */
package com.velnenor.entrance.dialogs;

import com.velnenor.entrance.R;
import com.velnenor.entrance.logging.GaTrackingUtil;
import com.velnenor.entrance.utils.Theme;
import com.velnenor.entrance.view.ViewStack;
import com.velnenor.entrance.view.ViewStackView;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.components.util.TextAppearance;
import com.velnenor.flix.util.U;

public class GamesClubDialog extends ViewDialog implements ViewStackView {

    /**
     * Holds zero until onCreateDialogContent has run, and is fixed from then on.
     */
    private float mContentHeight;

    public GamesClubDialog(Scene scene) {
        super(scene, R.string.games_club_title2);
    }

    @Override
    public void onShowView(ViewStack stack,
                           ViewChange type,
                           ViewStackView previous,
                           ViewChangeCallback viewChangeCallback) {
        super.onShowView(stack, type, previous, viewChangeCallback);
        GaTrackingUtil.trackScreenView("Games Club info view");
    }

    @Override
    protected void onSetDialogContentSize(float width, float height) {
        // The height argument is ignored, so the body keeps the height measured from its text
        // instead of the height the parent offers.
        mDialogContent.setSize(width, mContentHeight);
    }

    @Override
    protected Component onCreateDialogContent() {
        Scene scene = getScene();
        float grid = U.GRID;
        float gridx2 = grid * 2;
        Component content = new Component(scene);
        content.setInnerMargin(grid);

        Label description = new Label(scene, R.string.games_club_popup, TextAppearance.CHECKBOX);
        description.setTextColor(Theme.DialogSecondaryButtonTextArgb);
        // The text width is the dialog's maximum width minus one grid unit on each side, which
        // matches the inner margin set on the content.
        description.setTextMaxWidth(getDialogMaxWidth() - gridx2);
        description.setTextMaxLines(3);
        content.addChild(description);
        Layouter.place(description, 0, 0, content, 0, 0, EDGE_INNER);

        Layouter.envelopChildren(content);
        // Adds two grid units to the measured height of the children, one for each margin. With a
        // grid of 10 and text 40 high, the content becomes 60 high.
        mContentHeight = content.getHeight() + gridx2;
        content.setHeight(mContentHeight);

        return content;
    }
}
