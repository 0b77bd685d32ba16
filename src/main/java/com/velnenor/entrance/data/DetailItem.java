/*
 * Builds a detail view model over a DetailedItem. The PromoItem constructor handles the shared
 * fields, and the detail cards are converted once, in the constructor. Install state and download
 * sizes come from the raw item only when it is a DetailedUpdateCenterItem; otherwise fixed
 * defaults are returned. Equality and hashing are PromoItem's.
 */
package com.velnenor.entrance.data;

import com.velnenor.entrance.sdk.data.Card;
import com.velnenor.entrance.sdk.data.DetailedItem;
import com.velnenor.entrance.sdk.data.DetailedUpdateCenterItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Normalized ENTRANCE data object.
 */
public class DetailItem extends PromoItem {

    private static final boolean DEBUG = false;

    /**
     * Kept with its DetailedItem type so the content rating can be read without a cast.
     */
    private final DetailedItem mRawDetailItem;
    /**
     * Filled only during construction. getCards returns this live list, so changes made by callers
     * show up here.
     */
    private List<DetailCard> mDetailCards = new ArrayList<DetailCard>();

    public DetailItem(DetailedItem item) {
        super(item);
        mRawDetailItem = item;
        setCards(item);
    }

    public String getContentRatingImageUrl() {
        return mRawDetailItem.getContentRating() != null ? mRawDetailItem.getContentRating().getUrl() : null;
    }

    public String getContentRatingSystem() {
        return mRawDetailItem.getContentRating() != null ? mRawDetailItem.getContentRating().getRatingSystem() : null;
    }

    /**
     * Returns the content rating image URL, the same value as getContentRatingImageUrl.
     */
    public String getContentSourceLogoUrl() {
        return getContentRatingImageUrl();
    }

    public List<DetailCard> getCards() {
        return mDetailCards;
    }

    /**
     * A null card list leaves the list empty. Null cards and cards that DetailCard.create cannot
     * convert are dropped and the order is kept, so [text, null, unrecognised, image] gives two
     * cards.
     */
    private void setCards(DetailedItem item) {
        List<Card> cards = item.getCards();
        if (cards != null) {
            for (Card card : cards) {
                if (card != null) {
                    DetailCard detailCard = DetailCard.create(card);
                    if (detailCard != null) {
                        mDetailCards.add(detailCard);
                    }
                }
            }
        }
    }

    /**
     * Other raw items always report UNKNOWN. Update-center items map their raw state together with
     * the user-initiated flag through InstallState.
     */
    @Override
    public InstallState getState(Boolean isUserInitiatedInstall) {
        return mRawItem instanceof DetailedUpdateCenterItem ?
                InstallState.toInstallState((
                        (DetailedUpdateCenterItem) mRawItem).getState(), isUserInitiatedInstall) :
                InstallState.UNKNOWN;
    }

    /**
     * A result of 0 means either no update-center data or a real zero size, and callers cannot
     * tell which.
     */
    @Override
    public long getCurrentSize() {
        long result = 0;
        if (mRawItem instanceof DetailedUpdateCenterItem) {
            result = ((DetailedUpdateCenterItem) mRawItem).getSumCurSize();
        }
        return result;
    }

    @Override
    public long getTotalSize() {
        long result = 0;
        if (mRawItem instanceof DetailedUpdateCenterItem) {
            result = ((DetailedUpdateCenterItem) mRawItem).getSumTotSize();
        }
        return result;
    }

    /**
     * Delegates to PromoItem, so the detail cards play no part in equality; hashCode below matches
     * this.
     */
    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
