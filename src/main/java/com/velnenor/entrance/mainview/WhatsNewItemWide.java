/*
 * Builds a wide promo card with no media region. The main content gets zero height, so the icon
 * and an info strip with title, subtitle, star rating and optional votes label make up the card.
 * setItemData adds the stars, plus a second subtitle and an updates button for update-center
 * items, then applies dark text colours under the light theme. onLayout stacks these labels and
 * sizes the card around them. setUpdateCenterText later replaces the second subtitle's text and
 * invalidates the card.
 */
package com.velnenor.entrance.mainview;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.velnenor.entrance.R;
import com.velnenor.entrance.data.EntranceController;
import com.velnenor.entrance.data.PromoCard;
import com.velnenor.entrance.data.PromoItem;
import com.velnenor.entrance.storage.EntranceImageHandler;
import com.velnenor.entrance.utils.Theme;
import com.velnenor.entrance.view.StarRating;
import com.velnenor.entrance.view.buttons.TextButton;
import com.velnenor.entrance.view.updates.UpdatesButtonSmall;
import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.components.util.TextAppearance;
import com.velnenor.flix.util.U;

public class WhatsNewItemWide extends WhatsNewItem {

    /**
     * Icon side length and minimum info strip height, so the strip is never shorter than the icon.
     */
    protected static final int INFO_HEIGHT = U.xdpi(300f);

    protected static final float BOTTOM_INFO_LINE_SPACING = U.xdpi(16f);
    /**
     * Vertical gap added before the second subtitle and before the stars.
     */
    protected static final float BOTTOM_INFO_LINE_SPACING_BIG = U.xdpi(48f);

    private static final WhatsNewItem.LayoutOptions sLayoutOptions
            = new WhatsNewItem.LayoutOptions();
    static {
        sLayoutOptions.mMinHeight = INFO_HEIGHT;
    }

    private StarRating mStarRating;
    private Label mVotesLabel;
    private Label mSecondSubtitle;
    private UpdatesButtonSmall mUpdatesButton;

    /**
     * Creates a WhatsNewItemWide.
     * @param scene scene object
     * @param itemData item data
     * @param imageHandler image handler
     * @param controller the entrance controller
     */
    public WhatsNewItemWide(Scene scene, PromoItem itemData,
            EntranceImageHandler imageHandler, EntranceController controller) {
        this(scene, itemData, null, imageHandler, controller);
    }

    /**
     * Creates a WhatsNewItemWide.
     * @param scene scene object
     * @param itemData item data
     * @param promoCard the promoCard instance
     * @param imageHandler image handler
     * @param controller the entrance controller
     */
    public WhatsNewItemWide(Scene scene, PromoItem itemData, PromoCard promoCard,
            EntranceImageHandler imageHandler, EntranceController controller) {
        super(scene, itemData, promoCard, imageHandler, controller);

        // Move the icon into the info content
        mIcon.removeFromScene();
        mInfoContent.addChild(mIcon);
    }

    @Override
    public void setItemData(PromoItem itemData) {
        super.setItemData(itemData);

        createStarRating(itemData);

        final Scene scene = getScene();

        // For update-center items the provider takes the subtitle line, and the item's subtitle
        // moves to a caption-sized second line.
        if (itemData.isUpdateCenterItem()) {
            mSubtitle.setText(mItemData.getProvider());
            mSecondSubtitle = new Label(scene, mItemData.getSubtitle(), TextAppearance.CAPTION);
            mInfoContent.addChild(mSecondSubtitle);
            mSecondSubtitle.setPivotPoint(0f, 0f);
            mSecondSubtitle.setTextColor(Theme.LightSecondaryColorArgb);

            mUpdatesButton = new UpdatesButtonSmall(scene,
                    itemData, mImageHandler);
            mInfoContent.addChild(mUpdatesButton);
        }

        // Runs last so it can recolour the labels and buttons created above.
        setupLightTheme();
    }

    /**
     * Creates stars.
     * @param itemData item data
     */
    protected void createStarRating(PromoItem itemData) {
        mStarRating = new StarRating(getScene(), mItemData);
        // Converts the caption size from sp to pixels with the display metrics, so the stars match
        // the caption text size.
        DisplayMetrics m = getScene().getContext().getResources().getDisplayMetrics();
        float size = TextAppearance.CAPTION.getSize();
        float sp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, m);
        mStarRating.layoutStars(sp);

        // The votes label exists only when the rating has a valid vote; onLayout checks it for
        // null before placing it.
        if (mStarRating.hasValidVote()) {
            mVotesLabel = createVotesLabel(mStarRating.getNbrOfVotes());
            mInfoContent.addChild(mVotesLabel);
        }
        mInfoContent.addChild(mStarRating);
    }

    /**
     * Creates votes label.
     * @param votes number of votes
     * @return a Label object
     */
    protected Label createVotesLabel(int votes) {
        String votesString = getScene().getContext().getResources()
                .getString(R.string.number_of_votes, votes);
        Label label = new Label(getScene(), votesString);
        label.setTextSizeSp(TextAppearance.CAPTION.getSize());
        label.setPivotPoint(0, 0.5f);

        return label;
    }

    /**
     * Applies dark text colors when the light theme is active.
     */
    public void setupLightTheme() {
        // Does nothing outside the light theme, so other themes keep the colours set elsewhere.
        if (Theme.isCurrentTheme(Theme.LightTheme.class)) {
            mTitle.setTextColor(Theme.DarkPrimaryColorArgb);
            mSubtitle.setTextColor(Theme.DarkPrimaryColorArgb);
            mStarRating.setStarPaint(Theme.LightTheme.sStarPaint);
            if (mVotesLabel != null) {
                mVotesLabel.setTextColor(Theme.DarkPrimaryColorArgb);
            }
            if (mSecondSubtitle != null) {
                mSecondSubtitle.setTextColor(Theme.DarkPrimaryColorArgb);
            }

            if (mMiniLogo != null && mItemData.isPlaystationItem()) {
                mMiniLogo.setVisible(false);
            }

            // Only TextButton and UpdatesButtonSmall install buttons get their text recoloured.
            if (mInstallButton != null && mInstallButton instanceof TextButton) {
                ((TextButton) mInstallButton).setTextColor(Theme.DarkPrimaryColorArgb);
            }

            if (mInstallButton != null && mInstallButton instanceof UpdatesButtonSmall) {
                ((UpdatesButtonSmall) mInstallButton).setTextColor(Theme.DarkPrimaryColorArgb);
            }

            if (mUpdatesButton != null) {
                mUpdatesButton.setTextColor(Theme.DarkPrimaryColorArgb);
            }

            mRippleEffect.getRipple().setColor(Theme.DetailPageRippleColor);
        }
    }

    @Override
    protected void onLayout(float width, float height) {
        setWidth(width);

        // With zero height the main content takes no vertical space and only serves as the anchor
        // for the info strip and icon.
        mMainContent.setSize(width, 0f);

        float iconSize = INFO_HEIGHT;
        // The info strip gets the width left of the icon and the full height passed in.
        layoutInfoContent(width - iconSize, height, sLayoutOptions);
        Layouter.place(mInfoContent, 1, 0, mMainContent, 1, 1);

        mIcon.setSize(iconSize);
        Layouter.place(mIcon, 0, 0, mMainContent, 0, 1);

        if (mSecondSubtitle != null) {
            mSecondSubtitle.setTextMaxWidth(getAvailableTextWidth());
            // With an empty subtitle the second subtitle goes straight below the title, leaving no
            // blank line.
            if (TextUtils.isEmpty(mSubtitle.getText())) {
                Layouter.place(mSecondSubtitle, 0, 0, mTitle, 0, 1);
            } else {
                Layouter.place(mSecondSubtitle, 0, 0, mSubtitle, 0, 1);
            }
            // Aligns its text start with the title's, then pushes it down by the large spacing.
            Label.alignText(mSecondSubtitle, mTitle);
            mSecondSubtitle.moveY(BOTTOM_INFO_LINE_SPACING_BIG);
        }

        if (mUpdatesButton != null) {
            Layouter.place(mUpdatesButton, 1, 0.5f, mInfoContent, 1, 0.5f,
                    2);
            // Keeps a 16dp gap before the updates button; the second subtitle is narrowed too only
            // when it sits directly below the title.
            float maxWidth = getAvailableTextWidth() - mUpdatesButton.getWidth()
                    - U.xdpi(16f);
            mSubtitle.setTextMaxWidth(maxWidth);
            if (mSecondSubtitle != null && TextUtils.isEmpty(mSubtitle.getText())) {
                mSecondSubtitle.setTextMaxWidth(maxWidth);
            }
        }

        // The stars are placed below the second subtitle when one exists, else below the
        // subtitle.
        Layouter.place(mStarRating, 0, 0,
                mSecondSubtitle != null ? mSecondSubtitle : mSubtitle, 0, 1);
        // Stars sit the large spacing below whichever label they are anchored to.
        mStarRating.move(0, BOTTOM_INFO_LINE_SPACING_BIG);
        if (mVotesLabel != null) {
            // Stars 40 px tall give a 12 px offset, used as the gap after the stars and subtracted
            // from the label's maximum width.
            float offset = mStarRating.getHeight() * 0.3f;
            mVotesLabel.setTextMaxWidth(getAvailableTextWidth() - mStarRating.getWidth() - offset);
            Layouter.place(mVotesLabel, 0, 0, mStarRating, 1, 0);
            mVotesLabel.move(offset, 0);
        }

        // The card takes its wrapped content's size, so its height comes from the stacked labels
        // rather than the height argument.
        Layouter.envelopChildren(mContent, false);
        setSizeTo(mContent);

        layoutNewBadge();

        mButton.setSizeTo(this);
        Layouter.place(mButton, 0.5f, 0.5f, this, 0.5f, 0.5f);

        mRippleEffect.setSizeTo(mButton);
        Layouter.place(mRippleEffect, 0.5f, 0.5f, mButton, 0.5f, 0.5f);
        if (mIsBidi) {
            mContent.mirrorLayout();
        }

        mShadow.layout();
    }

    @Override
    public int createItemImageDefaultColor() {
        return Theme.ItemImageWideArgb;
    }

    @Override
    public int createItemInfoDefaultColor() {
        return Theme.ItemInfoWideArgb;
    }

    @Override
    public int createItemInfoAccentColor(Bitmap promo) {
        // Returns the fixed wide info colour and ignores the promo bitmap.
        return Theme.ItemInfoWideArgb;
    }

    @Override
    protected void setUpdateCenterText(String text) {
        // A null text falls back to the item's subtitle; nothing changes or is invalidated when
        // the text is already shown.
        if (text == null) {
            text = mItemData.getSubtitle();
        }

        // Uses mSecondSubtitle, which setItemData creates only for update-center items.
        if (text != null && !text.equals(mSecondSubtitle.getText())) {
            mSecondSubtitle.setText(text);

            getScene().invalidateComponent(this);
        }
    }
}
