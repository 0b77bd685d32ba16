/*
 * Builds a card that stacks a title, a body text and a caller-supplied bottom component over a
 * shadow and a cropped, darkened background image, with a ripple button spanning the whole card.
 * The constructor creates and orders the children once. onLayout places the text and the bottom
 * component from top to bottom, derives the card height from its children and mirrors the layout
 * for bidi contexts. Only after that does it fit the ripple, background and shadow to the final
 * size. showResponse later swaps the choice area for a response text using fades.
 */
package com.velnenor.entrance.landingpage.cards.dialog;

import android.graphics.Typeface;
import android.text.TextUtils;

import com.velnenor.entrance.R;
import com.velnenor.entrance.landingpage.LayoutChangeListener;
import com.velnenor.entrance.mainview.CardListCard;
import com.velnenor.entrance.utils.EntranceUtils;
import com.velnenor.entrance.utils.Theme;
import com.velnenor.entrance.view.Shadow;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.RippleButton;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.modifiers.LightingModifier;
import com.velnenor.flix.components.modifiers.ResizeModifier;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.components.util.TextAppearance;
import com.velnenor.flix.util.Animation;
import com.velnenor.flix.util.U;
import com.velnenor.flix.util.Utils;

/**
 * A card with a title, a body text and a bottom component, such as a set of choice buttons.
 */
public class DialogCard extends CardListCard {
    protected static final float TITLE_TEXT_SIZE = U.adpi(20);
    /**
     * Also used as the title's bottom padding, so the gap between title and body equals the body
     * text size.
     */
    protected static final float BODY_TEXT_SIZE = U.adpi(16);

    private final RippleButton mRippleButton;
    private Component mBackground;
    private Label mHeadlineLabel;
    private Label mBodyLabel;
    private Shadow mShadow;
    private Component mBottomComponent;

    /**
     * Crops a width-fitted background image to the card: the image is hung from its top centre,
     * and clipping cuts off whatever extends past the container.
     */
    private static class CroppedBackground extends Component {
        private final Image mBgImage = new Image(getScene(), R.drawable.dialog_card_bg2);

        public CroppedBackground(Scene scene) {
            super(scene);

            mBgImage.cacheBitmapIfAbsent();
            mBgImage.setPivotPoint(0.5f, 0);

            mBgImage.setAutoSizeToBitmap(true);
            addChild(mBgImage);
            // Multiplying every channel by 0.91 darkens the bitmap slightly.
            int darkenColor = Utils.ColorUtils.toRgb(0.91f, 0.91f, 0.91f);
            mBgImage.addModifier(new LightingModifier().setMultiply(darkenColor));
            setPivotPoint(0.5f, 0);
            setClippingEnabled(true);
        }

        @Override
        protected void onLayout(float parentWidth, float parentHeight) {
            super.onLayout(parentWidth, parentHeight);
            // Rescaled on every layout so the image tracks the current width it is given.
            mBgImage.setScalingToFitWidth(parentWidth);
            Layouter.place(mBgImage, 0.5f, 0, this, 0.5f, 0);
        }
    }

    /**
     * Creates an instance of this card.
     * @param scene The scene of the card.
     * @param title The title.
     * @param body The body text.
     * @param layoutChangeListener The listener.
     * @param bottomComponent The bottom component. This will be anchored on the bottom of the
     * card.
     */
    public DialogCard(Scene scene, String title, String body, Component bottomComponent,
            LayoutChangeListener layoutChangeListener) {
        super(scene, layoutChangeListener);
        mBottomComponent = bottomComponent;

        setInnerMargin(U.adpi(24));

        // The title goes in first. createContent then inserts the background and the shadow at
        // index 0, giving a draw order of shadow, background, title, body and bottom component,
        // with the ripple button added last on top.
        mHeadlineLabel = createTitleLabel();
        mHeadlineLabel.setText(title);
        addChild(mHeadlineLabel);

        createContent(body);

        mRippleButton = new RippleButton(getScene());
        // The ripple does not consume clicks, which leaves them for the components it covers.
        mRippleButton.setConsumeClicks(false);
        addChild(mRippleButton);

        prepareForDrawing();
    }

    /**
     * This is an overridable hook for styling the title. The pivot at (0, 1) and the bottom
     * padding of BODY_TEXT_SIZE set how far the body, placed under it, sits below the title text.
     */
    protected Label createTitleLabel() {
        Label title = new Label(getScene(), false);
        title.setTextSizeDp(20);
        title.setTextTypeface(TextAppearance.TYPEFACE_LIGHT);
        title.setTextTypefaceStyle(Typeface.ITALIC);
        title.setTextMaxLines(10);
        title.setLayoutLineSpacing(0.9f, 0);
        title.setPivotPoint(0f, 1f);
        title.setPadding(0, 0, 0, BODY_TEXT_SIZE);
        title.setAutoRefreshLayout(true);
        return title;
    }

    private void createContent(String body) {
        mBackground = new CroppedBackground(getScene());
        mBackground.addModifier(new ResizeModifier(this));

        mBodyLabel = new Label(getScene(), body);
        mBodyLabel.setTextMaxLinesUnlimited();
        mBodyLabel.setTextColor(Theme.LightPrimaryColorArgb);
        mBodyLabel.setTextSize(BODY_TEXT_SIZE);

        // Gives the bottom component a size before the first onLayout, measuring it against the
        // current card width with effectively unbounded height.
        mBottomComponent.layout(getWidth(), Integer.MAX_VALUE);

        addChildAt(0, mBackground);
        addChild(mBodyLabel);
        addChild(mBottomComponent);
        mShadow = new Shadow(getScene(), this);
        addChildAt(0, mShadow);
    }

    @Override
    protected void onLayout(float parentWidth, float parentHeight) {
        super.onLayout(parentWidth, parentHeight);

        mHeadlineLabel.setTextMaxWidth(parentWidth -
                getInnerMargin().left - getInnerMargin().right);
        Layouter.place(mHeadlineLabel, 0, 0, 0, this, 0, 0, 2);

        // Both labels wrap to the width left inside the horizontal inner margins.
        mBodyLabel.setTextMaxWidth(parentWidth - getInnerMargin().left - getInnerMargin().right);
        // The body is anchored under the headline, its top-left corner going to the headline's
        // bottom-left corner.
        Layouter.place(mBodyLabel, 0, 0, mHeadlineLabel,
                0, 1, 0);

        // Laid out again with the real parent size, because the constructor pass used an unbounded
        // height.
        mBottomComponent.layout(parentWidth, parentHeight);
        Layouter.place(mBottomComponent, 0, 0, mBodyLabel,
                0, 1);

        // The U.adpi(24) gap appears only when the body has text; with an empty or null body, the
        // bottom component sits right under the body label.
        mBottomComponent.moveY(TextUtils.isEmpty(mBodyLabel.getText()) ? 0 : U.adpi(24));

        // Pins the component to the card's left edge regardless of the inner margin, so its row
        // uses the full parentWidth it was laid out with.
        mBottomComponent.setX(0);

        // Must follow the placement of the children it measures and come before the ripple,
        // background and shadow are fitted, since they take the card's size.
        updateHeight();

        // Mirroring happens after all placement, flipping the finished layout as a whole.
        if (EntranceUtils.isBidi(getScene().getContext())) {
            mirrorLayout();
        }

        mRippleButton.setSizeTo(this);
        Layouter.place(mRippleButton, 0.5f, 0.5f, this, 0.5f, 0.5f);

        mBackground.layout();
        Layouter.place(mBackground, 0.5f, 0.5f, this, 0.5f, 0.5f);
        mShadow.layout();
    }

    /**
     * Updates the height of this component.
     */
    public void updateHeight() {
        // Fits the card's size to its children; it relies on their positions already being set, as
        // onLayout ensures.
        setSizeToChildren(false);

    }

    /**
     * Fades out the bottom component and the title, and then fades in the provided response string.
     * @param responseText A string to display to the user.
     */
    public void showResponse(String responseText) {
        // The bottom component is faded and removed, so its choices cannot be clicked again; the
        // title only fades and stays in the tree.
        com.velnenor.entrance.utils.EntranceEffects.fadeOutRemove(mBottomComponent, 250);
        com.velnenor.entrance.utils.EntranceEffects.fadeOut(mHeadlineLabel, 250);

        // TextUtils.isEmpty treats null as empty, so a null or empty response leaves the body text
        // as it was.
        if (!TextUtils.isEmpty(responseText)) {
            final String finResponse = responseText;

            com.velnenor.entrance.utils.EntranceEffects.fadeOut(mBodyLabel, 250).addListener(new Animation.Listener() {
                @Override public void onStart(Animation animation) {}
                @Override
                public void onFinish(Animation animation) {
                    Layouter.place(mBodyLabel, DialogCard.this, 0.5f, 0.5f);
                    mBodyLabel.setText(finResponse);
                    com.velnenor.entrance.utils.EntranceEffects.fadeIn(mBodyLabel, 250);
                }
            });
        }
    }
}
