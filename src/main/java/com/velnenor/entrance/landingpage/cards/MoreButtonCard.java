package com.velnenor.entrance.landingpage.cards;

import android.content.res.Resources;

import com.velnenor.entrance.R;
import com.velnenor.entrance.data.PromoCard;
import com.velnenor.entrance.landingpage.LayoutChangeListener;
import com.velnenor.entrance.mainview.CardListCard;
import com.velnenor.entrance.mainview.MainView;
import com.velnenor.entrance.settings.EntrancePreferences;
import com.velnenor.entrance.utils.EntranceUtils;
import com.velnenor.entrance.utils.Theme;
import com.velnenor.entrance.view.Shadow;
import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.Rectangle;
import com.velnenor.flix.components.RippleButton;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.components.util.TextAppearance;
import com.velnenor.flix.util.U;

import java.util.Locale;

/**
 * A card displaying a "More"-button leading to the relative filter or category page of this card.
 */
public class MoreButtonCard extends CardListCard {

    /**
     * Computed once when the class is loaded, not on each layout.
     */
    private static final int MARGIN_WIDTH = U.xdpi(24.0f, 0.2f);
    private static final int CARD_HEIGHT = U.xdpi(156.0f, 0.2f);

    private final boolean mFullWidth;
    private final Rectangle mBackground;
    private final Shadow mShadow;
    private final Label mLabel;
    private final RippleButton mButton;
    private final Image mArrow;

    /**
     * Constructs a MoreButton.
     *
     * @param scene The scene of this card.
     * @param layoutChangeListener The object that should be notified about layout change events.
     * @param card The promo card.
     * @param filterOrCategoryText The text to show in the button.
     * @param color The color of the button.
     * @param fullWidth True to make the button span the whole card.
     */
    public MoreButtonCard(Scene scene, LayoutChangeListener layoutChangeListener,
            final PromoCard card, CharSequence filterOrCategoryText, int color, boolean fullWidth) {

        super(scene, layoutChangeListener);
        mFullWidth = fullWidth;

        mBackground = new Rectangle(getScene(), color);
        addChild(mBackground);

        // The shadow follows mBackground, so it is laid out again in onLayout only after the
        // background has its final size.
        mShadow = new Shadow(getScene(), Theme.SmallShadowAlpha * 0.67f, mBackground);
        addChildFirst(mShadow);

        Resources resources = scene.getContext().getResources();
        String taglineString = resources.getString(R.string.more4);
        String tagline = String.format(taglineString, filterOrCategoryText);
        // Uses the default locale, so case mapping follows the device language.
        tagline = tagline.toUpperCase(Locale.getDefault());
        mLabel = new Label(scene, tagline, TextAppearance.BUTTON);
        // A child of the background, so it moves with it when placed.
        mBackground.addChild(mLabel);

        // The "title" property must be a String, or the cast throws ClassCastException.
        String title = (String) card.getProperty("title");
        mButton = createRippleButton(title, card);
        addChild(mButton);

        mArrow = new Image(scene, R.drawable.actionbar_back_white);
        addChild(mArrow);
    }

    @Override
    public void onLayout(float width, float height) {
        super.onLayout(width, height);

        mBackground.setHeight(CARD_HEIGHT);
        // Border spacing is left on both sides unless the card spans the full width.
        mBackground.setWidth(width - (mFullWidth ? 0 : Theme.BorderSpacing * 2));

        // Leaves room for a margin on each side, the arrow, and three grid units of gap.
        mLabel.setTextMaxWidth(mBackground.getWidth() - MARGIN_WIDTH * 2 - mArrow.getWidth()
                - U.GRID * 3);
        Layouter.place(mLabel, 0, 0.5f, mBackground, 0, 0.5f);
        mLabel.moveX(MARGIN_WIDTH);

        // The back-arrow drawable is flipped horizontally so it points forward.
        mArrow.setScaling(-1, 1);
        Layouter.place(mArrow, 1, 0.5f, mBackground, 1, 0.5f);
        mArrow.moveX(-U.GRID);

        Layouter.envelopChildren(this);
        Layouter.snapDescendantsToPixel(this);
        // Runs after pixel snapping so the button covers exactly the background's final area.
        Layouter.setBoundsTo(mBackground, mButton);
        mShadow.layout();

        // Right-to-left layouts are mirrored, and the arrow flip is then undone so it faces the
        // reading direction.
        if (EntranceUtils.isBidi(getScene().getContext())) {
            mirrorLayout();
            mArrow.setScaling(1, 1);
        }
    }

    /**
     * Creates the Ripple button of this card.
     * @param cardTitle The title of the card.
     * @param card The promo card bound to this card.
     * @return The RippleButton.
     */
    protected RippleButton createRippleButton(String cardTitle, final PromoCard card) {
        RippleButton button = new RippleButton(getScene(), Theme.CardTitleRippleColor);
        button.addButtonListener(new ButtonListener.Adapter() {
            @Override
            public void onClick(Button button, float localX, float localY) {
                EntrancePreferences.registerMoreClicked();
                MainView mainView = MainView.getMainView(MoreButtonCard.this.getScene());
                mainView.openFilterOrCategoryPage(card);
            }
        });
        return button;
    }
}
