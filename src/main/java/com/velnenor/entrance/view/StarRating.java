package com.velnenor.entrance.view;

import android.graphics.Paint;

import com.velnenor.entrance.R;
import com.velnenor.entrance.data.PromoItem;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;

/**
 * Star rating component, displaying the rating as stars.
 */
public class StarRating extends Component {

    public enum StarType {
        FULL, HALF, EMPTY
    }

    /**
     * -1 marks a missing rating or vote count.
     */
    private static final int NO_RATING = -1;

    /**
     * Number of votes needed at least for the rating to be considered valid.
     * */
    private static final int MIN_NBR_OF_VOTES = 10;

    private static final int MAX_STAR_RATING = 5;

    protected final float mRating;
    protected final int mNbrOfVotes;

    protected boolean mHasValidRating;
    protected final boolean mHasValidVote;

    /**
     * Creates a star rating component.
     *
     * @param scene     The scene to add this component to.
     * @param item      The item to create star rating component for, containing the rating data.
     */
    public StarRating(Scene scene, PromoItem item) {
        super(scene);

        mRating = item.getRatingScore();
        mNbrOfVotes = item.getRatingVotes();
        final boolean isAppOrGameItem = item.isAppOrGameItem();
        // Both 0 and -1 count as no rating.
        mHasValidRating = (mRating != NO_RATING && mRating != 0f);
        // For apps and games the number of votes is not checked,
        // the rating is shown as soon as it's not empty.
        if (mNbrOfVotes != NO_RATING && !isAppOrGameItem ) {
            if (mNbrOfVotes < MIN_NBR_OF_VOTES) {
                // Rating with too few votes should not show.
                mHasValidRating = false;
                mHasValidVote = false;
            } else {
                mHasValidVote = true;
            }
        } else {
            mHasValidVote = false;
        }

        // Without a valid rating no stars are created, so layoutStars does nothing.
        if (mHasValidRating) {
            init();
        }
        setVisible(mHasValidRating);
    }

    /**
     * Creates a star rating component.
     *
     * @param scene     The scene to add this component to.
     * @param rating    The rating value, from 0.0-5.0.
     */
    public StarRating(Scene scene, float rating) {
        super(scene);
        // Always shown; the rating's range is not checked.
        mHasValidRating = true;
        mHasValidVote = false; // no vote count available

        mRating = rating;
        mNbrOfVotes = 0;
        setVisible(true);
        init();
    }

    /**
     * Returns true if the rating is valid and should be shown,
     * false if it should not be viewed.
     */
    public boolean hasValidRating() {
        return mHasValidRating;
    }
    
    /**
     * Returns true if this have a valid vote.
     */
    public boolean hasValidVote() {
        return mHasValidVote;
    }

    /**
     * Gets rating score.
     *
     * @return The current rating score for this view component,
     * at a value from 0 to the maximum number of stars.
     */
    public float getRating() {
        return mRating;
    }

    /**
     * Gets number of votes for the rating.
     *
     * @return The number of votes for the rating.
     */
    public int getNbrOfVotes() {
        return mNbrOfVotes;
    }

    /**
     * Sets the paint for all star images.
     *
     * @param paint The star paint to use.
     */
    public void setStarPaint(Paint paint) {
        for (int i=0, n=getNbrChildren(); i<n; ++i) {
            Component child = getChild(i);
            if (child instanceof SharedPaintImage) {
                ((SharedPaintImage)child).setPaint(paint);
            }
        }
    }

    protected void init() {
        StarType[] stars = getStars(mRating);

        for (int i = 0; i < MAX_STAR_RATING; i++) {
            int resourceId;
            if (stars[i] == StarType.FULL) {
                resourceId = R.drawable.rating_full;
            } else if (stars[i] == StarType.HALF) {
                resourceId = R.drawable.rating_half;
            } else {
                resourceId = R.drawable.rating_empty;
            }
            SharedPaintImage star = new SharedPaintImage(getScene(), resourceId);
            addChild(star);
        }
    }

    public static StarType[] getStars(float rating) {
        // A remainder above 0.75 rounds up, above 0.25 gives a half, otherwise it is dropped. 3.8
        // gives 4 full, 3.5 gives 3 full and a half, 3.2 gives 3 full. Ratings above 5 give five
        // full; negative ratings give all empty.
        int fullStarNbr = (int)Math.floor(rating);
        float remainder = rating - fullStarNbr;
        boolean halfStar = false;
        if (remainder > 0.75f) {
            ++fullStarNbr;
        } else if (remainder > 0.25f) {
            halfStar = true;
        }

        StarType[] stars = {StarType.EMPTY, StarType.EMPTY, StarType.EMPTY, StarType.EMPTY, StarType.EMPTY};
        int i = 0;
        while (i < fullStarNbr && i < MAX_STAR_RATING) {
            stars[i++] = StarType.FULL;
        }
        // A half star needs a free slot: 4.5 gives 4 full and a half, 4.9 gives 5 full.
        if (i < MAX_STAR_RATING
                && halfStar) {
            stars[i++] = StarType.HALF;
        }
        return stars;
    }

    /**
     * Layouts the stars with the provided height, placing them in a horizontal line side by side.
     *
     *@param height of a single star
     */
    public void layoutStars(float height) {
        if (hasChildren()) {
            // With height 20, stars sit at x 0, 23, 46, 69 and 92.
            float offset = height * 1.15f; // star height plus some margin between stars

            for (int i = 0, n = getNbrChildren(); i < n; ++i) {
                // init adds only SharedPaintImage children, all of which are Images.
                Image star = (Image)getChild(i);
                star.setSizeToFitHeight(height);
                star.setPosition(i * offset, 0);
            }
            Layouter.envelopDescendants(this);
            // Keeps the star fill order from being flipped by layout mirroring.
            setPreventLayoutMirroringOnChildren(true);
        }
    }

    /**
     * Image class sharing one static paint among all instances, unless another paint has been set.
     */
    protected static class SharedPaintImage extends Image {

        private static Paint sPaint;

        public SharedPaintImage(Scene scene, int resId) {
            super(scene, resId);
        }

        @Override
        public void prepareForDrawing() {
            // The shared paint is used only when no paint was set, so a paint from setStarPaint is
            // kept. It is created once and shared by every instance.
            if (mPaint == null) {
                if (sPaint == null) {
                    sPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                }
                setPaint(sPaint);
            }
        }
    }
}
