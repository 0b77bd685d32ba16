/*
 * ListView adapter that flattens several PromoCategory lists into one run of PromoItems, each row
 * showing a title, a subtitle and an image. Positions map across categories in list order. Images
 * load asynchronously through EntranceImageHandler. The inner AdapterImageHandler skips a reload
 * when a row already asked for the same URL and cancels the previous job when a recycled row gets
 * a new URL. A shared one-pixel placeholder is shown while a load runs.
 */
package com.velnenor.entrance.search;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velnenor.entrance.R;
import com.velnenor.entrance.data.PromoCategory;
import com.velnenor.entrance.data.PromoItem;
import com.velnenor.entrance.storage.EntranceImageHandler;
import com.velnenor.entrance.storage.ImageSize;
import com.velnenor.flix.util.U;

import java.util.ArrayList;

/**
 * Adapter for inserting search hits into its parent ListView
 */
public class SearchAdapter extends BaseAdapter {

    /**
     * Both request dimensions come from the same value, so images are requested at the same width
     * and height.
     */
    private static final int IMAGE_WIDTH = U.xdpi(300);
    private static final int IMAGE_HEIGHT = U.xdpi(300);

    private static final int[] PLACEHOLDER_PIXEL = new int[] {0xAA1F1F1F};
    /**
     * Single 1x1 bitmap built once from PLACEHOLDER_PIXEL and shared by every loading row.
     */
    private static final Bitmap LOADING = Bitmap.createBitmap(
            PLACEHOLDER_PIXEL, 1, 1, Bitmap.Config.ARGB_8888);

    private final Context mContext;
    private final int mStackDepth;
    private final EntranceImageHandler mImageHandler;

    private AdapterImageHandler mAdapterImageHandler;
    /**
     * The caller's list is held by reference and count and lookups are recomputed on each call, so
     * changes show after a data-set notification.
     */
    private final ArrayList<PromoCategory> mCategoryLists;

    public SearchAdapter(Context context, int stackDepth, EntranceImageHandler imageHandler, ArrayList<PromoCategory> lists) {
        mContext = context;
        mStackDepth = stackDepth;
        mImageHandler = imageHandler;
        mCategoryLists = lists;

        mAdapterImageHandler = new AdapterImageHandler(mContext, mImageHandler);
    }

    @Override
    public int getCount() {
        int count = 0;
        for (PromoCategory cat : mCategoryLists) {
            count += cat.getItems().size();
        }
        return count;
    }

    @Override
    public Object getItem(int index) {
        // Subtracts each category's size until the index falls inside one: sizes 3 and 2 with
        // index 4 give item 1 of the second category; an index past the total returns null.
        for (PromoCategory cat : mCategoryLists) {
            if (index < cat.getItems().size()) {
                return cat.getItems().get(index);
            }
            index -= cat.getItems().size();
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // Inflates only when nothing is recycled; a recycled view is assumed to use the same
        // layout and its child views are looked up again.
        if (convertView == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.search_list_item, null);
        }

        TextView title = (TextView) view.findViewById(R.id.title);
        TextView subTitle = (TextView) view.findViewById(R.id.subtitle);
        SearchImageView imageView = (SearchImageView) view.findViewById(R.id.image);

        PromoItem item = (PromoItem) getItem(position);

        // A null item leaves whatever text and image the recycled row already had.
        if (item != null) {
            title.setText(item.getTitle());

            // PLAYSTATION items show their platform-and-type line in place of the subtitle.
            if (item.getType() == PromoItem.Type.PLAYSTATION) {
                subTitle.setText(item.getPlatformAndType());
            } else {
                subTitle.setText(item.getSubtitle());
            }

            mAdapterImageHandler.loadImage(item.getImageUrl(ImageSize.MEDIUM), imageView);
        }

        return view;
    }

    private static class AdapterImageHandler {
        Context mContext;
        EntranceImageHandler mImageHandler;

        public AdapterImageHandler(Context context, EntranceImageHandler imageHandler) {
            mContext = context;
            mImageHandler = imageHandler;
        }

        public void loadImage(String imageUrl, SearchImageView imageView) {
            if (cancelPotentialWork(imageUrl, imageView)) {
                // The placeholder drawable carries the URL, and later the job id, so a later
                // rebind of this view can compare or cancel the request.
                SearchImageView.AsyncDrawable asyncDrawable = new SearchImageView.AsyncDrawable(mContext.getResources(), LOADING, imageUrl);
                imageView.setImageDrawable(asyncDrawable);
                // The same view is passed as both loader arguments.
                long imageJobId = mImageHandler.loadImageAsync(imageUrl, IMAGE_WIDTH, IMAGE_HEIGHT, imageView, imageView);
                // The job id is attached after the load starts, because loadImageAsync is what
                // returns it.
                asyncDrawable.setJobId(imageJobId);
            }
        }

        /**
         * Returns false only when the view already requested the same URL. Otherwise it cancels
         * the view's existing job when its id is not -1 and returns true; a null URL returns true
         * without cancelling anything.
         */
        public boolean cancelPotentialWork(String newReq, SearchImageView imageView) {
            if (newReq != null) {
                String existingReq = imageView.getRequestedUrl();
                if (newReq.equals(existingReq)) {
                    return false;
                } else {
                    long existingJobId = imageView.getJobId();
                    if (existingJobId != -1L) {
                        mImageHandler.cancelRequest(existingJobId);
                    }
                }
            }
            return true;
        }
    }
}
