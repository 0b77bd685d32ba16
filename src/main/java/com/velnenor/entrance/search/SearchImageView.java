package com.velnenor.entrance.search;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.velnenor.entrance.storage.EntranceImage;
import com.velnenor.entrance.storage.EntranceImageHandler;

/**
 * Image view of a search hit. While an image loads, the view shows an {@link AsyncDrawable} that
 * holds the requested url and the load job id; the loaded bitmap replaces it only if the view
 * still waits for that url (list views reuse their item views).
 */
public class SearchImageView extends ImageView implements EntranceImageHandler.EntranceImageListener {

    public SearchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @return the url being loaded for this view, or null when no load is pending.
     */
    public String getRequestedUrl() {
        AsyncDrawable drawable = getAsyncDrawable();
        return drawable != null ? drawable.mUrl : null;
    }

    /**
     * @return the id of the pending load job, or -1 when no load is pending.
     */
    public long getJobId() {
        AsyncDrawable drawable = getAsyncDrawable();
        return drawable != null ? drawable.mJobId : -1L;
    }

    private AsyncDrawable getAsyncDrawable() {
        Drawable drawable = getDrawable();
        return drawable instanceof AsyncDrawable ? (AsyncDrawable) drawable : null;
    }

    @Override
    public void onImageLoadedBGThread(String requestedUrl, EntranceImage image, Object clientObject) {
    }

    @Override
    public void onImageLoadedMainThread(String requestedUrl, EntranceImage image, Object clientObject) {
        if (requestedUrl != null && requestedUrl.equals(getRequestedUrl()) && image.getBitmap() != null) {
            setImageBitmap(image.getBitmap());
        }
    }

    /**
     * Placeholder drawable shown while the image of url loads.
     */
    public static class AsyncDrawable extends BitmapDrawable {
        private final String mUrl;
        private long mJobId = -1L;

        public AsyncDrawable(Resources res, Bitmap loading, String url) {
            super(res, loading);
            mUrl = url;
        }

        public void setJobId(long jobId) {
            mJobId = jobId;
        }
    }
}
