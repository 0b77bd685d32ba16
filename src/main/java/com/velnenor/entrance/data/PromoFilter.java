/*
 * Defines the promotion filters that narrow the shown PromoItems by content type, each carrying a
 * drawer id, name and icon resources and a server filter key. fromServerFilter maps a server key
 * back to one of the drawer constants, or builds an ad-hoc filter that has no resources and lets
 * every content type through. allows is the check applied per item, and getName resolves a display
 * label.
 */
package com.velnenor.entrance.data;

import android.content.Context;

import com.velnenor.entrance.R;

/**
 * A promotion filter, or a sub-set of the {@link com.velnenor.entrance.data.PromoItem}s.
 */
public class PromoFilter {

    public static final int NO_ID = -1;
    public static final PromoFilter ALL = new PromoFilter(null, R.id.drawer_filter_all,
            R.string.drawer_filter_home, R.drawable.drawer_home, "landingpage");
    public static final PromoFilter APPS_AND_GAMES = new PromoFilter(PromoItem.ContentType.APPS_AND_GAMES,
            R.id.drawer_filter_games_apps, R.string.drawer_filter_games_apps,
            R.drawable.drawer_games_apps, "applications");
    public static final PromoFilter INSTANT_GAMING = new PromoFilter(PromoItem.ContentType.WEB_GAMES,
            R.id.drawer_filter_web_games, R.string.drawer_filter_instant_gaming,
            R.drawable.drawer_web_games, "web_games");
    /**
     * THEMES uses the same content type as APPS_AND_GAMES, so allows passes exactly the same
     * items; only its id, resources and server key differ.
     */
    public static final PromoFilter THEMES = new PromoFilter(PromoItem.ContentType.APPS_AND_GAMES,
            R.id.drawer_filter_themes, R.string.xperia_theme, R.drawable.drawer_themes, "themes");
    public static final PromoFilter MUSIC = new PromoFilter(PromoItem.ContentType.MUSIC,
            R.id.drawer_filter_music, R.string.drawer_filter_music,
            R.drawable.drawer_music, "music");
    public static final PromoFilter MOVIES = new PromoFilter(PromoItem.ContentType.MOVIES,
            R.id.drawer_filter_movies, R.string.drawer_filter_movies,
            R.drawable.drawer_movies, "movies");
    public static final PromoFilter PLAYSTATION = new PromoFilter(PromoItem.ContentType.PLAYSTATION,
            R.id.drawer_filter_playstation, R.string.playstation_games,
            R.drawable.drawer_ps_store, "playstation");
    public static final PromoFilter UPDATES = new PromoFilter(PromoItem.ContentType.UPDATE_APP,
            R.id.drawer_filter_updates, R.string.drawer_filter_updates,
            R.drawable.drawer_uc, "application_updates");
    public static final PromoFilter XPERIENCE = new PromoFilter(PromoItem.ContentType.XPERIENCE,
            R.id.drawer_filter_xperia_lounge, R.string.drawer_filter_xperia_lounge,
            R.drawable.drawer_xperia_lounge, "lounge");
    public static final PromoFilter AUDIO_BOOKS = new PromoFilter(PromoItem.ContentType.AUDIO_BOOKS,
            R.id.drawer_filter_audio_books, R.string.drawer_filter_audio_books,
            R.drawable.drawer_audiobooks, "audio_books");

    /**
     * SPECIAL reuses the THEMES id, name and icon but is absent from DRAWER_FILTERS, so
     * fromServerFilter("reward_themes") yields a new id-less filter, never this constant;
     * isDrawerFilter still returns true for SPECIAL itself.
     */
    public static final PromoFilter SPECIAL = new PromoFilter(PromoItem.ContentType.APPS_AND_GAMES,
            R.id.drawer_filter_themes, R.string.xperia_theme,
            R.drawable.drawer_themes, "reward_themes");


    /**
     * Lookup table for fromServerFilter; a constant left out here can never be returned by it.
     */
    private static final PromoFilter[] DRAWER_FILTERS = new PromoFilter[] {
        ALL,
        APPS_AND_GAMES,
        INSTANT_GAMING,
        THEMES,
        MUSIC,
        MOVIES,
        PLAYSTATION,
        UPDATES,
        XPERIENCE,
        AUDIO_BOOKS
    };

    public static final PromoFilter DEFAULT = ALL;

    private final int mId;
    private final PromoItem.ContentType mContentType;
    private final int mIconId;
    private final int mNameId;
    private final String mServerFilter;
    /**
     * Mutable, and read by getName only when mNameId is NO_ID, which is the case only for
     * server-built filters.
     */
    private String mName = null;

    private PromoFilter(PromoItem.ContentType contentType, int id, int nameId, int iconId,
            String serverFilter) {
        mContentType = contentType;
        mId = id;
        mNameId = nameId;
        mIconId = iconId;
        mServerFilter = serverFilter;
    }

    /**
     * With NO_ID in every resource field, isDrawerFilter returns false and getName skips the
     * resource lookup; the null content type makes allows accept every item.
     */
    private PromoFilter(String serverFilter) {
        mContentType = null;
        mId = NO_ID;
        mNameId = NO_ID;
        mIconId = NO_ID;
        mServerFilter = serverFilter;
    }

    public boolean isDrawerFilter() {
        return mId != NO_ID;
    }

    public int getId() {
        return mId;
    }

    /**
     * Example: MUSIC returns its string resource; a filter from fromServerFilter("sale") returns
     * the text given to setName, or the app name if none was set.
     */
    public CharSequence getName(Context context) {
        if (mNameId != NO_ID) {
            return context.getText(mNameId);
        } else if (mName != null) {
            return mName;
        } else {
            return context.getText(R.string.app_name);
        }
    }

    public int getIconId() {
        return mIconId;
    }

    public String getServerFilter() {
        return mServerFilter;
    }

    /**
     * A null content type, as in ALL or a server-built filter, accepts everything.
     */
    public boolean allows(PromoItem.ContentType contentType) {
        return mContentType == null || mContentType == contentType;
    }

    /**
     * Matching ignores case, so "Music" returns MUSIC; an unknown key gives a fresh instance per
     * call, and a null key gives ALL.
     */
    public static PromoFilter fromServerFilter(String serverFilter) {
        if (serverFilter != null) {
            for (PromoFilter filter : DRAWER_FILTERS) {
                if (serverFilter.equalsIgnoreCase(filter.getServerFilter())) {
                    return filter;
                }
            }
            return new PromoFilter(serverFilter);
        } else {
            return ALL;
        }
    }

    @Override
    public String toString() {
        // equals is not overridden, so this compares identity: a server-built filter prints
        // UNKNOWN, and SPECIAL prints its content type.
        return equals(ALL) ? "ALL" : equals(THEMES) ? "THEMES" :
            ((mContentType != null) ? mContentType.toString() : "UNKNOWN");
    }

    /**
     * Identity test; fromServerFilter("application_updates") returns UPDATES itself, so it passes,
     * while a null argument throws.
     */
    public static boolean isUpdatesFilter(PromoFilter filter) {
        return filter.equals(UPDATES);
    }

    public static boolean isThemeFilter(PromoFilter filter) {
        return filter.equals(THEMES);
    }

    public static boolean isLandingPageFilter(PromoFilter filter) {
        return filter.equals(ALL);
    }

    /**
     * Has a visible effect only on filters without a name resource.
     */
    public void setName(String newName) {
        mName = newName;
    }

}
