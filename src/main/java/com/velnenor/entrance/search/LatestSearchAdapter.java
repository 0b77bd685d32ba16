/*
 * Keeps recent search strings newest-first, persisted as a JSON array in the SearchPrefs shared
 * preferences. It also supplies a filter that picks up to five stored searches containing the
 * typed text, ignoring case, for the search box dropdown. add updates the list and preferences,
 * while performFiltering builds a match list that publishResults swaps into mFiltered. The
 * adapter's views show only mFiltered. add and performFiltering both lock on mSearches, because
 * Filter runs filtering off the UI thread.
 */
package com.velnenor.entrance.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velnenor.entrance.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * An adapter holding recently performed search queries.
 * Provides a filter to populate the searchbox dropdown
 */
public class LatestSearchAdapter extends BaseAdapter implements Filterable {
    private static String SEARCH_PREFERENCES = "SearchPrefs";
    private static String LATEST_SEARCHES_KEY = "searches";
    /**
     * Cap on persisted searches; add trims the list to this size.
     */
    private static int MAX_STORED_RESULTS = 100;
    /**
     * Cap on dropdown entries per filtering pass.
     */
    private static int MAX_SHOWN_RESULTS = 5;

    private LayoutInflater mInflater;

    private LinkedList<String> mSearches;
    private List<String> mFiltered;

    private SharedPreferences mSearchPrefs;
    private ContainsFilter mFilter = new ContainsFilter();

    private Gson mGson = new Gson();

    public LatestSearchAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        mSearchPrefs = context.getSharedPreferences(SEARCH_PREFERENCES, Context.MODE_PRIVATE);

        // Any failure, such as malformed JSON or a stored "null" that parses to null, clears every
        // key in SearchPrefs and starts with an empty history.
        try {
            String json = mSearchPrefs.getString(LATEST_SEARCHES_KEY, "[]");
            List<String> searches = mGson.fromJson(json, new TypeToken<List<String>>(){}.getType());
            mSearches = new LinkedList<String>(searches);
        } catch (Exception e) {
            // init local on failure
            mSearchPrefs.edit().clear().apply();
            mSearches = new LinkedList<String>();
        }

        // initialize with nothing
        mFiltered = Collections.emptyList();
    }

    /**
     * Store the string as the latest search query
     * @param search
     */
    public void add(String search) {
        String json;
        // Trimming makes "cat " and "cat" one entry; a null search throws here.
        search = search.trim();
        synchronized (mSearches) {
            // Make sure search is at top of stack
            mSearches.remove(search);
            mSearches.addFirst(search);
            // If stack is full, remove last item
            while (mSearches.size() > MAX_STORED_RESULTS) {
                mSearches.removeLast();
            }

            // Serialized inside the lock so the JSON matches a consistent list; the preference
            // write happens after the lock is released.
            json = mGson.toJson(mSearches);
        }
        mSearchPrefs.edit().putString(LATEST_SEARCHES_KEY, json).apply();

        // This does not refilter, so the dropdown keeps its old matches until the filter runs
        // again.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mFiltered.size();
    }

    @Override
    public Object getItem(int position) {
        return mFiltered.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView;

        // Reuses convertView only when it is already a TextView; otherwise a row is inflated from
        // the layout.
        if (convertView instanceof TextView) {
            textView = (TextView) convertView;
        } else {
            textView = (TextView) mInflater.inflate(R.layout.latest_search_item, null);
        }

        textView.setText(mFiltered.get(position));

        return textView;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    private class ContainsFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<String> queries = new ArrayList<String>(MAX_SHOWN_RESULTS);
            synchronized (mSearches) {
                if (constraint != null) {
                    // LITERAL makes characters such as "." or "(" match themselves; an empty
                    // constraint matches every entry and so yields the five newest, while null
                    // yields none.
                    Pattern pattern = Pattern.compile(constraint.toString(), Pattern.CASE_INSENSITIVE | Pattern.LITERAL);
                    // find up to MAX_SHOWN_RESULTS matching queries
                    Iterator<String> allQueries = mSearches.iterator();
                    // Walks newest to oldest, so the most recent matches fill the five slots
                    // first.
                    while (allQueries.hasNext() && queries.size() < MAX_SHOWN_RESULTS) {
                        String query = allQueries.next();
                        if (pattern.matcher(query).find()) {
                            queries.add(query);
                        }
                    }
                }
            }

            FilterResults results = new FilterResults();
            results.count = queries.size();
            results.values = queries;
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread and replaces the list the getters read, then redraws.
            mFiltered = (List<String>) results.values;
            notifyDataSetChanged();
        }
    }

}
