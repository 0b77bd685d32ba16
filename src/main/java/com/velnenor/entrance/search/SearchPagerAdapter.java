/*
 * ViewPager adapter with one page per searchable content type, the types being fetched from the
 * data handler once when the adapter is built. Each page is a SearchResultView, inflated on first
 * request and cached by position. destroyItem only detaches a page, so an instantiateItem call at
 * the same position reattaches the same view with its state. Page titles come from each content
 * type's name resource.
 */
package com.velnenor.entrance.search;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnenor.entrance.R;
import com.velnenor.entrance.data.EntranceDataHandler;
import com.velnenor.entrance.data.PromoItem;

import java.util.List;

/**
 * An adapter for search result view that caches views
 * Also holds the list of available searchable content types
 */
public class SearchPagerAdapter extends PagerAdapter {

    private SparseArray<SearchResultView> mViews = new SparseArray<SearchResultView>();
    private final List<PromoItem.ContentType> mSearchableContentTypes;
    private EntranceDataHandler mDataHandler;
    private Context mContext;

    public SearchPagerAdapter(Context context, EntranceDataHandler dataHandler) {
        mContext = context;
        mDataHandler = dataHandler;
        // Page count, titles and per-page content types all come from this list.
        mSearchableContentTypes = mDataHandler.getSearchableContentTypes();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mContext.getText(mSearchableContentTypes.get(position).getNameId());
    }

    @Override
    public int getCount() {
        return mSearchableContentTypes.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The view is added back to the container; destroyItem removed it, so a cached view has no
        // parent at this point.
        View view = getView(position);
        container.addView(view);
        return view;
    }

    /**
     * Get the SearchResultView for a position, creating and caching it if needed
     * @param position the position of the view
     * @return the search result view
     */
    public View getView(int position) {
        SearchResultView view = mViews.get(position);
        if (view == null) {
            // Each new page gets the shared data handler and its position's content type before it
            // is cached.
            view = (SearchResultView) LayoutInflater.from(mContext).inflate(R.layout.search_result, null);
            view.setDataHandler(mDataHandler);
            view.setContentType(mSearchableContentTypes.get(position));
            mViews.put(position, view);
        }
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The view stays in mViews, so it is never rebuilt for that position.
        if (mViews.get(position) != null) {
            container.removeView(mViews.get(position));
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        // instantiateItem returns the page view itself as the key, so a reference comparison is
        // enough.
        return view == obj;
    }
}
