/*
 * Wraps raw SDK cards in detail cards that the detail screen can read directly. The static create
 * picks a subclass from the raw card's runtime type, and each subclass later casts the stored raw
 * card back to that same type to read its image URLs, text body or string list. Item list cards
 * are handed to DetailIntentItemListCard, and cards that match no branch are logged. Either path
 * can give null, so callers must skip null results.
 */
package com.velnenor.entrance.data;

import android.content.Context;
import android.util.Log;

import com.velnenor.entrance.sdk.data.Card;
import com.velnenor.entrance.sdk.data.ImageListCard;
import com.velnenor.entrance.sdk.data.ImageReference;
import com.velnenor.entrance.sdk.data.ItemListCard;
import com.velnenor.entrance.sdk.data.PromoDetailImageCard;
import com.velnenor.entrance.sdk.data.TextCard;
import com.velnenor.entrance.sdk.data.TextListCard;

import java.util.ArrayList;
import java.util.List;

public abstract class DetailCard {

    private static final String TAG = DetailCard.class.getSimpleName();

    /**
     * Set once by the constructor. Each subclass casts it to the type that create matched, so
     * building a subclass around a card of another type fails with a ClassCastException on first
     * access.
     */
    protected final Card mRawCard;

    protected DetailCard(Card card) {
        mRawCard = card;
    }

    public String getName(Context context) {
        return mRawCard.getName(context);
    }

    /**
     * A null card gives null. The checks run in order, and a TextCard whose text is null is not
     * made into a TextBodyCard. Unless it also matches a later type, it is logged and null is
     * returned.
     */
    static public DetailCard create(Card card) {
        DetailCard detailCard = null;
        if (card == null) {
            return null;
        }

        if (card instanceof ItemListCard) {
            // This can be null, for example when every item is null. In that case create returns
            // null without logging.
            detailCard = DetailIntentItemListCard.create((ItemListCard) card);
        } else if (card instanceof TextListCard) {
            detailCard = new BulletListCard(card);
        } else if (card instanceof TextCard && ((TextCard)card).getText() != null) {
            detailCard = new TextBodyCard(card);
        } else if (card instanceof ImageListCard) {
            detailCard = new ImageCard(card);
        } else if (card instanceof PromoDetailImageCard) {
            detailCard = new PromoImageCard(card);
        } else {
            Log.w(TAG, "Card not recognized: " + card);
        }

        return detailCard;
    }

    public static class PromoImageCard extends DetailCard {

        protected PromoImageCard(Card card) {
            super(card);
        }

        /**
         * Returns null when there is no raw card or no image reference. Otherwise it returns the
         * reference's URL for the requested size.
         */
        public String getImageUrl(int size) {
            String url = null;
            if (mRawCard != null) {
                PromoDetailImageCard tempCard = (PromoDetailImageCard) mRawCard;
                ImageReference ref = tempCard.getImage();
                if (ref != null) {
                    url = ref.getImageUrlSized(size);
                }
            }
            return url;
        }
    }

    public static class ImageCard extends DetailCard {

        protected ImageCard(Card card) {
            super(card);
        }

        /**
         * Returns null, not an empty list, when there is no raw card or the image list is null.
         * Null references and null URLs are skipped, so three references where one is null and one
         * yields no URL give a one-element list.
         */
        public List<String> getImageUrls(int size) {
            List<String> urls = null;
            if (mRawCard != null) {
                ImageListCard tempCard = (ImageListCard) mRawCard;
                List<ImageReference> refs = tempCard.getImages();
                if (refs != null) {
                    urls = new ArrayList<String>(refs.size());
                    for (ImageReference ref : refs) {
                        if (ref != null) {
                            String url = ref.getImageUrlSized(size);
                            if (url != null) {
                                urls.add(url);
                            }
                        }
                    }
                }
            }
            return urls;
        }
    }

    public static class TextBodyCard extends DetailCard {

        protected TextBodyCard(Card card) {
            super(card);
        }

        /**
         * create only builds this card when the text is non-null, but the text is read again on
         * each call.
         */
        public String getTextBody() {
            return ((TextCard) mRawCard).getText();
        }
    }

    public static class BulletListCard extends DetailCard {

        protected BulletListCard(Card card) {
            super(card);
        }

        /**
         * The raw card's strings are returned as they are, without filtering.
         */
        public List<String> getTextList() {
            return ((TextListCard) mRawCard).getStrings();
        }
    }

}
