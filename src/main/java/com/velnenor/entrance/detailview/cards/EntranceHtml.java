/*
 * Turns an HTML string into styled text for a TextView and fills in its images afterwards.
 * setHtmlText parses the HTML with an image getter and trims surrounding whitespace before setting
 * the text. The getter returns an image straight from the cache, or starts an async load and
 * returns null. When a load finishes, the drawable is cached and the same HTML is parsed and set
 * again, so the image now comes from the cache. The cache belongs to one EntranceHtml instance and
 * is shared by every getter it creates, so later texts reuse images loaded for earlier ones.
 */
package com.velnenor.entrance.detailview.cards;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.widget.TextView;

import com.velnenor.entrance.storage.EntranceImage;
import com.velnenor.entrance.storage.EntranceImageHandler;
import com.velnenor.entrance.storage.ImageSize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class handles stylizing of text inserted to the textviews.
 */
public class EntranceHtml {
    /**
     * Maps an image source string from the HTML to its ready drawable; an entry is added only
     * after its bitmap has loaded.
     */
    private HashMap<String, Drawable> mImageCache;

    public EntranceHtml() {
        mImageCache = new HashMap<String, Drawable>();
    }
    /**
     * Sets html text styled to the textview.
     *
     * @param textView Textview to set the styled text to.
     * @param htmlText Html text to format.
     * @param imageHandler The EntranceImageHandler.
     */
    public void setHtmlText(TextView textView, String htmlText,
            EntranceImageHandler imageHandler) {
        // The getter keeps the TextView and the raw HTML so that it can parse and set the text
        // again once an image arrives.
        textView.setText(trim(Html.fromHtml(htmlText,
                new EntranceHtmlImageGetter(textView, htmlText, imageHandler, mImageCache), null)));
    }

    /**
     * Removes whitespaces from beginning and end.
     *
     * @param charSequence CharSequence to trim.
     * @return The CharSequence without whitespaces in beginning and end.
     */
    public static CharSequence trim(CharSequence charSequence) {
        // Null or empty input is returned unchanged.
        if (charSequence != null && charSequence.length() != 0) {
            int start = 0;
            int end = charSequence.length() - 1;
            // Trace for " ab ": start moves from 0 to 1, end moves from 3 to 2, and subSequence(1,
            // 3) gives "ab". Because the loops stop when start meets end, an all-whitespace input
            // keeps its final character.
            while (start < end && Character.isWhitespace(charSequence.charAt(start))) {
                start++;
            }
            while (end > start && Character.isWhitespace(charSequence.charAt(end))) {
                end--;
            }
            charSequence = charSequence.subSequence(start, end + 1);
        }
        return charSequence;
    }


    private static class EntranceHtmlImageGetter implements Html.ImageGetter {
        private final TextView mTextView;
        private final String mText;
        private final EntranceImageHandler mImageHandler;
        private final List<Long> mOngoingImageJobs;
        private HashMap<String, Drawable> mImageCache;

        public EntranceHtmlImageGetter(TextView textView, String text,
                EntranceImageHandler imageHandler, HashMap<String, Drawable> cache) {
            mTextView = textView;
            mText = text;
            mImageHandler = imageHandler;
            mOngoingImageJobs = new ArrayList<Long>();
            mImageCache = cache;
        }

        @Override
        public Drawable getDrawable(final String source) {
            // A source with no cache entry starts a new load on every call, so a URL that appears
            // twice in one text before it has loaded is requested twice.
            Drawable drawable = mImageCache.get(source);
            if (drawable == null) {
                // The load id from loadImageAsync is stored in the list of ongoing jobs.
                mOngoingImageJobs.add(mImageHandler
                        .loadImageAsync(source, ImageSize.LARGE, ImageSize.LARGE,
                        null, new EntranceImageHandler.EntranceImageListener() {
                    @Override
                    public void onImageLoadedBGThread(String requestedUrl, EntranceImage image,
                            Object clientObject) {
                    }

                    @Override
                    public void onImageLoadedMainThread(String requestedUrl, EntranceImage image,
                            Object clientObject) {
                        // When the bitmap is null, nothing is cached and the text stays as it is.
                        Bitmap bitmap = image.getBitmap();
                        if (bitmap != null) {
                            Drawable d = new BitmapDrawable(mTextView.getContext()
                                    .getResources(), bitmap);
                            // Bounds are set to the bitmap's pixel size because a drawable without
                            // bounds is drawn with zero size.
                            d.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                            mImageCache.put(source, d);

                            // Parsing again with this same getter now hits the cache for this
                            // source, so the loaded image is drawn in place.
                            mTextView.setText(trim(Html.fromHtml(mText, EntranceHtmlImageGetter.this,
                                    null)));
                        }
                    }
                }));
                return null;
            }
            return drawable;
        }
    }
}
