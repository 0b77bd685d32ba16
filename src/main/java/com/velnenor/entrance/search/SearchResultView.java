/*
 * A FrameLayout page that only stores the data handler and content type given to it through two
 * setters; both stay null until set, and the class adds no drawing or layout of its own.
 */
package com.velnenor.entrance.search;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.velnenor.entrance.data.EntranceDataHandler;
import com.velnenor.entrance.data.PromoItem;

/**
 * The search result page of one content type (layout search_result), created by
 * {@link SearchPagerAdapter}.
 */
public class SearchResultView extends FrameLayout {

    private EntranceDataHandler mDataHandler;
    private PromoItem.ContentType mContentType;

    public SearchResultView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDataHandler(EntranceDataHandler dataHandler) {
        mDataHandler = dataHandler;
    }

    public void setContentType(PromoItem.ContentType contentType) {
        mContentType = contentType;
    }
}
