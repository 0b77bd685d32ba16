package com.velnenor.entrance.detailview.cards;

import com.velnenor.entrance.detailview.DetailViewDialog;
import com.velnenor.entrance.storage.EntranceImageHandler;
import com.velnenor.entrance.utils.EntranceEffects;
import com.velnenor.entrance.utils.EntranceUtils;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.Scene;

/**
 * Displays a title (optional) and a body (mandatory) on a form which might be placed on a detail
 * view.
 */
public class DetailViewCard extends Component {

    public static final String CARD_CONTENT = "CardContent";
    public static final String CARD_TITLE = "CardTitle";

    /**
     * All card insets derive from the dialog's grid margin, so changing it moves every card's
     * title and body together.
     */
    protected static final int GRID = DetailViewDialog.GRID_MARGIN;

    protected static final int TITLE_MARGIN = GRID;

    protected static final int TITLE_TOP_MARGIN = GRID;


    protected static final int BODY_MARGIN = GRID;

    /**
     * The cast truncates to whole pixels. For example, a GRID of 16 gives 2.6f * 16 = 41.6, stored
     * as 41.
     */
    protected static final int BODY_TOP_MARGIN = (int)(2.6f * GRID);

    /**
     * With a GRID of 16 this is 1.8f * 16 = 28.8, truncated to 28.
     */
    protected static final int BODY_TOP_MARGIN_TABLET = (int)(1.8f * GRID);
    protected static final int BODY_BOTTOM_MARGIN = GRID;

    protected Component mContent;

    protected boolean mIsBidi;

    /**
     * @param scene this scene.
     * @param width the width of the card.
     * @param height the height of the card
     */
    public DetailViewCard(Scene scene, float width, float height) {
        // A border color of 0 is passed on.
        this(scene, width, height, 0);
    }

    /**
     * @param scene this scene.
     * @param width the width of the card.
     * @param height the height of the card
     */
    public DetailViewCard(Scene scene, float width, float height, int borderColor) {
        super(scene);

        // Read only once, at construction. The RTL-specific branches below all depend on this
        // value.
        mIsBidi = EntranceUtils.isBidi(scene.getContext());

        setSize(width, height);
        setPivotPoint(0, 0);

        mContent = new Component(scene);
        mContent.setName(CARD_CONTENT);
        addChild(mContent);
        mContent.setSize(width, height);
        mContent.setPivotPoint(0, 0);
        // No title exists yet at this point, so the body top uses only TITLE_TOP_MARGIN.
        // setCardTitleText moves the content down once a title is added.
        mContent.setPosition(getBodyLeft(), getBodyTop());
    }

    /**
     * @see com.velnenor.flix.components.Component#onLayout(float, float)
     */
    @Override
    protected void onLayout(float w, float h) {
        super.onLayout(w, h);
    }

    public int getTitleLeft() {
        return Math.round(getPointX(0) + TITLE_MARGIN);
    }

    public int getTitleTop() {
        return Math.round(getPointY(0) + TITLE_TOP_MARGIN);
    }

    public int getTitleWidth() {
        return Math.round(getWidth() - (TITLE_MARGIN * 2));
    }

    public int getBodyLeft() {
        return Math.round(getPointX(0) + getBodyHorizontalMargin());
    }

    public int getBodyTop() {
        return Math.round(getPointY(0) + getBodyTopMargin());
    }

    public int getBodyWidth() {
        return Math.round(getWidth() - (getBodyHorizontalMargin() * 2));
    }

    /**
     * Not clamped; this is negative when the card is shorter than its top and bottom margins.
     */
    public int getBodyHeight() {
        return Math.round(getHeight() - getBodyTopMargin() - getBodyBottomMargin());
    }

    public int getBodyHorizontalMargin() {
        return BODY_MARGIN;
    }

    /**
     * The result depends on whether a CARD_TITLE child exists, so it changes after the first
     * setCardTitleText call. With a GRID of 16, this is 16 without a title, 16 + 28 = 44 on a
     * large tablet, and 16 + 41 = 57 otherwise.
     */
    public int getBodyTopMargin() {
        if (getTitle() != null) {
            if (EntranceUtils.isLargeTablet(getScene().getContext())) {
                return TITLE_TOP_MARGIN + BODY_TOP_MARGIN_TABLET;
            }
            return TITLE_TOP_MARGIN + BODY_TOP_MARGIN;
        }
        return TITLE_TOP_MARGIN;
    }

    public int getBodyBottomMargin() {
        return BODY_BOTTOM_MARGIN;
    }

    public Component getCardContent() {
        return mContent;
    }

    protected Component getTitle() {
        return findByName(CARD_TITLE);
    }

    /**
     * Setup the card with the given title.
     *
     * @param title The title string.
     * @param color The text color of the Title.
     */
    public void setCardTitleText(String title, int color) {
        // Any child named CARD_TITLE must be a Label, or this cast throws.
        Label title_ = (Label)(getTitle());

        // The label is created only on the first call. Later calls change only the text, so color
        // and max width keep their first values.
        if (title_ == null) {
            title_ = new Label(getScene(), false, EntranceEffects.TITLE2);
            title_.setName(CARD_TITLE);
            title_.setPivotPoint(0, 0);
            title_.setTextColor(color);

            title_.setTextMaxWidth(getTitleWidth());
            addChild(title_);
            title_.setPosition(getTitleLeft(), getTitleTop());
        }
        title_.setText(title);

        title_.setAutoRefreshLayout(true);

        // The title now exists, so the body top margin has grown and the content must be moved
        // down.
        mContent.setPosition(getBodyLeft(), getBodyTop());
        if (mIsBidi) {
            // For RTL, the title is right-aligned inside the title area using the label's current
            // text width.
            title_.setPosition(getTitleLeft() + getTitleWidth() - title_.getWidth(), getTitleTop());
        }
    }

    /**
     * Should be called after content has been changed.
     */
    protected void updateHeight() {
        // Reads the content height, so call this after the content has been sized.
        setHeight(getBodyTopMargin() + mContent.getHeight() + getBodyBottomMargin());
    }

    /**
     * Load resources that are updated separately delayed after the card is first acquired. E.g. View on
     * Map Images, calendar regions or textures.
     */
    public void loadResources() {
    };

    /**
     * Abort all jobs for this card.
     * @param imageHandler image handler responsible for loading resources
     */
    public void abortJobs(EntranceImageHandler imageHandler) {
    }

}
