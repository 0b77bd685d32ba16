/*
 * Wraps one content item from the API and derives display text, colors, intents and install status
 * from its type id. The constructor parses the raw type id once into a fine-grained Type and maps
 * that into a coarser ContentType. Almost every query branches on one of these two cached values.
 * Update and install queries act only when the raw item is an UpdateCenterItem,
 * ApplicationUpdateItem or carries installation data, and return defaults otherwise. Named intents
 * are looked up in the raw item's actions. Equality and hashing depend only on the raw item's id,
 * so wrappers with different flags still compare equal.
 */
package com.velnenor.entrance.data;

import android.content.Intent;
import android.text.TextUtils;

import com.velnenor.entrance.EntranceApplication;
import com.velnenor.entrance.R;
import com.velnenor.entrance.install.InstallService;
import com.velnenor.entrance.sdk.data.Action;
import com.velnenor.entrance.sdk.data.ApplicationUpdateItem;
import com.velnenor.entrance.sdk.data.DataUtil;
import com.velnenor.entrance.sdk.data.DetailedUpdateCenterItem;
import com.velnenor.entrance.sdk.data.GamesClubItem;
import com.velnenor.entrance.sdk.data.ImageReference;
import com.velnenor.entrance.sdk.data.Item;
import com.velnenor.entrance.sdk.data.Rating;
import com.velnenor.entrance.sdk.data.UpdateCenterItem;
import com.velnenor.entrance.utils.ResourceUri;

import java.util.List;

/**
 * Entrance specific wrapper for the {@link Item} received from the content API.
 * Provides convenience methods to interact with the content item.
 */
public class PromoItem {
    /**
     * Null when the raw item has no type object; every is* check then fails because it compares by
     * identity, and getSubtitle and getGetIntent return null early.
     */
    private final Type mType;
    /**
     * Never null: ContentType.map returns UNKNOWN for a null or unrecognized Type, so the switches
     * on this field in getPlayIntent and getContentTypeColor cannot fail on it.
     */
    private final ContentType mContentType;
    /**
     * When set, needsAppScaling returns false whatever the type.
     */
    private boolean mOverideScaling;
    /**
     * Returned by getOobImageResourceId; it starts at NO_RATING (-1) until setOobImageResourceId
     * is called.
     */
    private int mMockImageResource = NO_RATING;
    /**
     * Stays NO_ACCENT_COLOR until a caller uses setAccentColor; nothing in this class derives it
     * from the type.
     */
    private int mAccentColor = NO_ACCENT_COLOR;
    /**
     * Compared with >= in needsAgeVerification, so an age limit of 15 qualifies and 14 does not.
     */
    private static final int AGE_VERIFICATION_LIMIT = 15;
    protected final Item mRawItem;
    /**
     * When true, getSubtitle skips its per-type rules and uses getPlatformAndType for every item.
     */
    private boolean mUseTypeAsSubtitle;
    private String mCategoryId;
    private boolean mOutOfTheBox;
    /**
     * Several constants are aliases with shared values: COLOR_BLUE equals COLOR_APPS_AND_GAMES,
     * COLOR_PURPLE is COLOR_MUSIC, COLOR_BOOKS is COLOR_GREEN, COLOR_MOVIES is COLOR_RED,
     * COLOR_GREY is COLOR_MISC, COLOR_PLAYSTATION is COLOR_DARK_BLUE and COLOR_XPERIENCE is
     * COLOR_ORANGE. getContentTypeColor picks among them.
     */
    public static final int COLOR_APPS_AND_GAMES = 0x00019CBD;
    public static final int COLOR_BLUE = 0x00019CBD;
    public static final int COLOR_MUSIC = 0x00B827F2;
    public static final int COLOR_RED = 0x00CC2626;
    public static final int COLOR_ORANGE = 0x00F5781E;
    public static final int COLOR_PURPLE = COLOR_MUSIC;
    public static final int COLOR_GREEN = 0x008EC62D;
    public static final int COLOR_BOOKS = COLOR_GREEN;
    public static final int COLOR_MOVIES = COLOR_RED;
    public static final int COLOR_DARK_BLUE = 0x000F51A5;
    public static final int COLOR_MISC = 0x00C8C8C8;
    public static final int COLOR_GREY = COLOR_MISC;
    public static final int COLOR_PLAYSTATION = COLOR_DARK_BLUE;
    public static final int COLOR_XPERIENCE = COLOR_ORANGE;
    /**
     * Sentinel that getAccentColor returns when no accent color has been set.
     */
    public static final int NO_ACCENT_COLOR = -1;

    /**
     * Sentinel returned by getRatingScore (as -1.0f) and getRatingVotes when there is no usable
     * rating.
     */
    public static final int NO_RATING = -1;

    /**
     * A null item is rejected with IllegalArgumentException, so later methods may dereference
     * mRawItem. An unrecognized type id gives Type.UNKNOWN, while a missing type object gives a
     * null Type; both map to ContentType.UNKNOWN.
     */
    public PromoItem(final Item item, final boolean useTypeAsSubtitle) {
        if (item == null) {
            throw new IllegalArgumentException();
        }
        mRawItem = item;
        mUseTypeAsSubtitle = useTypeAsSubtitle;
        // For example, the id "html5-game" parses to HTML5_GAME, which the next line maps to
        // ContentType.WEB_GAMES.
        mType = mRawItem.getType() != null ? Type.parseType(mRawItem.getType().getId()) : null;
        mContentType = ContentType.map(mType);
    }

    public PromoItem(final Item item) {
        this(item, false);
    }

    public Type getType() {
        return mType;
    }

    public ContentType getContentType() {
        return mContentType;
    }

    public void setOverideScaling(final boolean overideScaling) {
        mOverideScaling = overideScaling;
    }

    /**
     * Covers APP and GAME (through ContentType.APPS_AND_GAMES), HTML5_GAME and UPDATE_APP.
     */
    public boolean needsAppScaling() {
        return (isAppOrGameItem() || isHtml5Game() || isUpdateCenterItem()) && !mOverideScaling;
    }

    public boolean hasTrailerOrPromotionalImage() {
        return hasPromotionalImage() || hasTrailer();
    }

    /**
     * Besides the type check, a matching action must exist: for MOVIE, PLAYSTATION and trailer
     * items getPlayIntent looks up the "trailer" action. TV show types also resolve to "trailer"
     * because they map to ContentType.MOVIES.
     */
    public boolean hasTrailer() {
        return (isMovieItem()
                || isPlaystationItem()
                || isTvShowItem()
                || isTrailerItem()) && hasValidPlayIntent();
    }

    public boolean hasPromotionalImages() {
        return hasPromotionalImage() || hasSuperPromotionalImage();
    }

    /**
     * Requests the URL at size 0 and treats any non-null result as proof that a promotional image
     * exists; other content types report false even when the raw item has one.
     */
    public boolean hasPromotionalImage() {
        return (isAppOrGameItem() || isUpdateCenterItem() || isHtml5Game())
               && getPromotionalImageUrl(0) != null;
    }

    public boolean hasSuperPromotionalImage() {
        return (isAppOrGameItem() || isUpdateCenterItem() || isHtml5Game())
               && getSuperPromotionalImageUrl(0) != null;
    }

    /**
     * Uses ContentType, so APP and GAME match but HTML5_GAME, which maps to WEB_GAMES, does not.
     */
    public boolean isAppOrGameItem() {
        return mContentType == ContentType.APPS_AND_GAMES;
    }

    private boolean isGame() {
        return mType == Type.GAME;
    }

    public boolean isHtml5Game() {
        return mType == Type.HTML5_GAME;
    }

    public boolean isMovieItem() {
       return mType == Type.MOVIE;
    }

    /**
     * Matches all three trailer types (movie, game, song), since ContentType.map folds them into
     * TRAILER.
     */
    public boolean isTrailerItem() {
        return mContentType == ContentType.TRAILER;
    }

    /**
     * Matches SONG, ALBUM and ARTIST.
     */
    public boolean isMusicItem() {
       return mContentType == ContentType.MUSIC;
    }

    public boolean isPlaystationItem() {
       return mType == Type.PLAYSTATION;
    }

    public boolean isUpdateCenterItem() {
        return mType == Type.UPDATE_APP;
    }

    /**
     * Decided by the presence of installation data rather than by type; getCancelIntent,
     * getTotalSize and getPermissions branch on it.
     */
    public boolean isInstallItem() {
        return mRawItem.getInstallation() != null;
    }

    public boolean isXperienceItem() {
       return mType == Type.XPERIENCE;
    }

    public boolean isUnknownItem() {
        return mType == Type.UNKNOWN;
    }

    public boolean isSeriesItem() {
        return mType == Type.SERIES;
    }

    public boolean isSeasonItem() {
        return mType == Type.SEASON;
    }

    public boolean isEpisodeItem() {
        return mType == Type.EPISODE;
    }

    public boolean isAudioBookItem() {
        return mType == Type.AUDIO_BOOK;
    }

    /**
     * Decided by the raw item's runtime class, not by its type id.
     */
    public boolean isGamesClubItem() {
        return mRawItem instanceof GamesClubItem;
    }

    /**
     * Only update center items know their install state, so other items report false.
     */
    public boolean isInstalled() {
        // Passing false selects the non-user-initiated mapping, in which only the raw state 400
        // yields INSTALLED and every intermediate state reads as NOT_INSTALLED.
        return getState(false) == InstallState.INSTALLED;
    }

    public boolean isOutOfTheBox() {
        return mOutOfTheBox;
    }

    public void setOutOfTheBox(final boolean outOfTheBox) {
        mOutOfTheBox = outOfTheBox;
    }

    public String getPackageName() {
        return mRawItem.getPackageName();
    }

    public int getMinSdkVersion() {
        return mRawItem.getMinSdkVersion();
    }

    /**
     * Items without an icon get null, except update center items, which fall back to a URI for the
     * bundled tile_application drawable.
     */
    public String getImageUrl(final int requestedSize) {
        ImageReference icon = mRawItem.getIcon();
        return icon != null ? icon.getImageUrlSized(requestedSize)
                : isUpdateCenterItem() ? ResourceUri.create(R.drawable.tile_application) : null;
    }

    public String getPromotionalImageUrl(final int requestedSize) {
        ImageReference promotionalImage = mRawItem.getPromotionalImage();
        return promotionalImage == null ? null : promotionalImage.getImageUrlSized(requestedSize);
    }

    public String getSuperPromotionalImageUrl(final int requestedSize) {
        ImageReference promotionalImage = mRawItem.getSuperPromotionalImage();
        return promotionalImage == null ? null : promotionalImage.getImageUrlSized(requestedSize);
    }

    public List<String> getParallaxImageUrls() {
        throw new UnsupportedOperationException();
    }

    /**
     * A season shows its series name, while series and episodes show their own name.
     */
    public String getTitle() {
        return isTvShowItem() ? getTvShowTitle() : mRawItem.getName();
    }

    public String getGenre() {
        return mRawItem.getGenre();
    }

    public String getArtist() {
        return mRawItem.getArtist();
    }

    /**
     * Examples: a SONG yields its artist, a MOVIE its year from getYear, and a SEASON with no
     * season name and number "2" yields the type name followed by " 2". ARTIST, UNKNOWN and any
     * other unlisted type fall through to the raw subtitle.
     */
    public String getSubtitle() {
        String retVal;
        if (mUseTypeAsSubtitle) {
            retVal = getPlatformAndType();
        } else if (mType == null) {
            retVal = null;
        } else {
            switch (mType) {
            case APP:
            case GAME:
            case HTML5_GAME:
                retVal = mRawItem.getGenre();
                break;
            case UPDATE_APP:
                retVal = getPlatformAndType();
                break;
            case SONG:
            case ALBUM:
                retVal = mRawItem.getArtist();
                break;
            case MOVIE:
            case TRAILER_MOVIE:
            case TRAILER_GAME:
            case TRAILER_SONG:
                retVal = getYear();
                break;
            case SERIES:
            case SEASON:
            case EPISODE:
                retVal = getTvShowSubtitle();
                break;
            case PLAYSTATION:
                retVal = getPlatformAndType();
                break;
            case XPERIENCE:
                retVal = mRawItem.getVendor();
                break;
            case AUDIO_BOOK:
                retVal = mRawItem.getAuthor();
                break;
            default:
                retVal = mRawItem.getSubTitle();
                break;
            }
        }
        return retVal;
    }

    /**
     * For a PLAYSTATION item with platforms ["A", "B"] the result is "A, B " followed by the type
     * name. With no platforms it is the type name alone. TV show items reuse getTvShowSubtitle.
     */
    public String getPlatformAndType() {
        String theSubtitle;
        if (isTvShowItem()) {
            theSubtitle = getTvShowSubtitle();
        } else if (mType == Type.PLAYSTATION) {
            final StringBuffer subtitle = new StringBuffer();
            String platform = getPlatform();
            if (!TextUtils.isEmpty(platform)) {
                subtitle.append(platform).append(" ");
            }
            subtitle.append(getContentTypeName());
            theSubtitle = subtitle.toString();
        } else {
            theSubtitle = getContentTypeName();
        }

        return theSubtitle;
    }

    /**
     * PLAYSTATION items read the release date and keep the text before the first hyphen, so
     * "YYYY-MM-DD" gives "YYYY", and a date with no hyphen gives null. Other items return the
     * release year unchanged unless it needs the trimming below.
     */
    public String getYear() {
        if (mType == Type.PLAYSTATION) {
            String rawReleasedate = mRawItem.getReleaseDate();
            return extractYearFromDate(rawReleasedate);
        } else {
            String releaseYear = mRawItem.getReleaseYear();
            // The release year may hold a full date; keep only the year part then
            if (!TextUtils.isEmpty(releaseYear) && releaseYear.length() > 4
                    && releaseYear.indexOf('-') != -1) {
                return extractYearFromDate(releaseYear);
            }
            return releaseYear;
        }
    }

    /**
     * Returns null for null, empty or hyphen-free input. A leading hyphen yields an empty string,
     * since substring(0, 0) is taken.
     */
    private String extractYearFromDate(String rawReleasedate) {
        if (!TextUtils.isEmpty(rawReleasedate)) {
            int yearEnd = rawReleasedate.indexOf('-');
            if (yearEnd != -1) {
                return rawReleasedate.substring(0, yearEnd);
            }
        }
        return null;
    }

    /**
     * App, game and HTML5 game items report their vendor; movies and all trailer types report
     * their studio; PLAYSTATION items report their provider. TV show types and every other type
     * give null.
     */
    public String getStudio() {
        String theStudio = null;
        if (mRawItem != null) {
            if (mType == Type.APP || mType == Type.GAME || mType == Type.HTML5_GAME) {
                theStudio = mRawItem.getVendor();
            } else if (mType == Type.MOVIE || mContentType == ContentType.TRAILER) {
                theStudio = mRawItem.getStudio();
            } else if (mType == Type.PLAYSTATION) {
                theStudio = mRawItem.getProvider();
            }
        }
        return theStudio;
    }

    /**
     * Update center items report their publisher in place of the generic provider field.
     */
    public String getProvider() {
        if (mRawItem instanceof UpdateCenterItem) {
            return ((UpdateCenterItem)mRawItem).getPublisher();
        }

        return mRawItem.getProvider();
    }

    public String getContentTypeName() {
        return mRawItem.getType() != null ? mRawItem.getType().getName() : null;
    }

    public String getReason() {
        return mRawItem.getReason();
    }

    /**
     * showExplicitContent returns true, so validity here depends only on a play intent being
     * found.
     */
    public boolean hasValidPlayIntent() {
        return getPlayIntent() != null && showExplicitContent();
    }

    /**
     * The action name depends on ContentType: video-like and app content look up "trailer", and
     * everything else, including WEB_GAMES, AUDIO_BOOKS and UNKNOWN, looks up "play".
     */
    public Intent getPlayIntent() {
        Intent retVal = null;
        switch (mContentType) {
        case TRAILER:
        case PLAYSTATION:
        case MOVIES:
        case APPS_AND_GAMES:
            retVal = DataUtil.getIntentAction(mRawItem.getActions(), "trailer");
            break;
        case MUSIC:
        case XPERIENCE:
        case UPDATE_APP:
        default:
            retVal = DataUtil.getIntentAction(mRawItem.getActions(), "play");
            break;
        }
        return retVal;
    }

    /**
     * Each Type maps to its own action name, and types not listed (APP, GAME, music, trailers,
     * AUDIO_BOOK, UNKNOWN) use the generic "get" action. A null Type yields null.
     */
    public Intent getGetIntent() {
        Intent retVal;
        if (mRawItem == null || mType == null) {
            retVal = null;
        } else {
            switch (mType) {
            case MOVIE:
            case SERIES:
            case SEASON:
            case EPISODE:
                retVal = DataUtil.getIntent(mRawItem, "get-movie");
                break;
            case PLAYSTATION:
                retVal = DataUtil.getIntent(mRawItem, "get-game");
                break;
            case HTML5_GAME:
                retVal = DataUtil.getIntent(mRawItem, "play-game");
                break;
            case XPERIENCE:
                retVal = DataUtil.getIntent(mRawItem, "get-experience");
                break;
            case UPDATE_APP:
                retVal = DataUtil.getIntent(mRawItem, "install-update");
                break;
            default:
                retVal = DataUtil.getIntent(mRawItem, "get");
                break;
            }
        }
        return retVal;
    }

    public Intent getInstallIntent() {
        if (mRawItem == null) {
            return null;
        }
        return DataUtil.getIntent(mRawItem, "install");
    }

    /**
     * Reads the action straight from the raw item; returns null when no "play-game" action exists.
     */
    public Intent getPlayGameIntent() {
        Intent intent;
        if (mRawItem == null) {
            intent = null;
        } else {
            final Action playAction = mRawItem.getAction("play-game");
            intent = (playAction != null) ? playAction.getIntent() : null;
        }
        return intent;
    }

    /**
     * Install items use the "cancel-install" action, and other items use "cancel-update".
     */
    public Intent getCancelIntent() {
        Intent intent = null;
        if (mRawItem != null) {
            if (isInstallItem()) {
                intent = DataUtil.getIntent(mRawItem, "cancel-install");
                // The null check must come first. setClass then points the intent at
                // InstallService using the application context, so the cancel is delivered to that
                // service.
                if (intent != null) {
                    intent.setClass(EntranceApplication.getAppContext(), InstallService.class);
                }

            } else {
                intent = DataUtil.getIntent(mRawItem, "cancel-update");
            }
        }
        return intent;
    }

    public Intent getExternalDetailIntent() {
        return mRawItem != null ? DataUtil.getIntentAction(mRawItem.getActions(), "detail")
                : null;
    }

    public void setOobImageResourceId(final int resourceId) {
        mMockImageResource = resourceId;
    }

    public int getOobImageResourceId() {
        return mMockImageResource;
    }

    /**
     * With no rating the result is -1.0f, so callers can tell it apart from a real score of 0.
     */
    public float getRatingScore() {
        float retVal = NO_RATING;
        Rating itemRating = getRawRating();
        if (itemRating != null) {
            retVal = itemRating.getScore();
        }
        return retVal;
    }

    /**
     * Negative totals are treated like a missing rating: a total of -5 gives -1, while a total of
     * 0 is returned as 0.
     */
    public int getRatingVotes() {
        int retVal = NO_RATING;
        Rating itemRating = getRawRating();
        if (itemRating != null && itemRating.getTotal() >= 0) {
            retVal = itemRating.getTotal();
        }
        return retVal;
    }

    private Rating getRawRating() {
        return mRawItem == null ? null : mRawItem.getRating();
    }

    /**
     * UPDATE_APP shares the apps-and-games color. WEB_GAMES, TRAILER, AUDIO_BOOKS and UNKNOWN fall
     * to grey.
     */
    public int getContentTypeColor() {
        int retVal;
        switch (mContentType) {
        case MOVIES:
            retVal = COLOR_MOVIES;
            break;
        case MUSIC:
            retVal = COLOR_MUSIC;
            break;
        case APPS_AND_GAMES:
        case UPDATE_APP:
            retVal = COLOR_APPS_AND_GAMES;
            break;
        case PLAYSTATION:
            retVal = COLOR_PLAYSTATION;
            break;
        case XPERIENCE:
            retVal = COLOR_XPERIENCE;
            break;
        default:
            retVal = COLOR_GREY;
        }
        return retVal;
    }

    public Item getRawItem() {
        return mRawItem;
    }

    public void setCategoryId(final String categoryId) {
        mCategoryId = categoryId;
    }

    public void setUseTypeAsSubtitle(final boolean useTypeAsSubtitle) {
        mUseTypeAsSubtitle = useTypeAsSubtitle;
    }

    public String getCategoryId() {
        return mCategoryId;
    }

    public String getPrice() {
        return mRawItem.getPrice();
    }

    /**
     * Only APP and GAME items can be free. A null or empty price, or "FREE" in any letter case,
     * qualifies, so "free" on a GAME gives true, but the same price on a MOVIE or HTML5_GAME gives
     * false.
     */
    public boolean isFree() {
        String price = mRawItem.getPrice();
        return isAppOrGameItem() && (TextUtils.isEmpty(price) || price.equalsIgnoreCase("FREE"));
    }

    /**
     * Joins the platform list with ", ", so ["a", "b", "c"] becomes "a, b, c". A null or empty
     * list yields null.
     */
    public String getPlatform() {
        String retVal = null;
        if (mRawItem.getPlatform() != null && !mRawItem.getPlatform().isEmpty()) {
            List<String> platforms = mRawItem.getPlatform();
            StringBuffer platformString = new StringBuffer(platforms.get(0));
            for (int i = 1; i < platforms.size(); i++) {
                platformString.append(", ");
                platformString.append(platforms.get(i));
            }
            retVal = platformString.toString();
        }
        return retVal;
    }

    /**
     * Only ApplicationUpdateItem carries an update type: raw 2 becomes NEW_APP, 0 becomes UPDATE,
     * and anything else, or any other item class, is UNKNOWN.
     */
    public InstallType getInstallType() {
        return mRawItem instanceof ApplicationUpdateItem
                ? InstallType.parse(((ApplicationUpdateItem)mRawItem).getUpdateType())
                : InstallType.UNKNOWN;
    }

    public String getVersion() {
        String result = null;
        if (mRawItem instanceof UpdateCenterItem) {
            result = ((UpdateCenterItem)mRawItem).getVersion();
        }
        return result;
    }

    /**
     * Returns 0 for items that are not update center items.
     */
    public long getCurrentSize() {
        long result = 0;
        if (mRawItem instanceof UpdateCenterItem) {
            result = ((UpdateCenterItem)mRawItem).getSumCurSize();
        }
        return result;
    }

    /**
     * The update center check runs first, so an update center item that also has installation data
     * reports its summed total size, not the installation size. Other items give 0.
     */
    public long getTotalSize() {
        long result = 0;
        if (mRawItem instanceof UpdateCenterItem) {
            result = ((UpdateCenterItem)mRawItem).getSumTotSize();
        } else if (isInstallItem()){
            result = mRawItem.getInstallation().getSize();
        }
        return result;
    }

    /**
     * Checked in order: update center item, then detailed update center item, then installation
     * data. The first match supplies the list, and null means no source applies.
     */
    public List<String> getPermissions() {
        List<String> result = null;

        if (mRawItem instanceof UpdateCenterItem) {
            result = ((UpdateCenterItem)mRawItem).getPermissions();
        } else if (mRawItem instanceof DetailedUpdateCenterItem) {
            result = ((DetailedUpdateCenterItem)mRawItem).getPermissions();
        } else if (mRawItem.getInstallation() != null) {
            result = mRawItem.getInstallation().getPermissions();

        }
        return result;
    }

    /**
     * The flag may be null and is then treated like false. Non-update-center items get UNKNOWN,
     * which toInstallState itself never returns.
     */
    public InstallState getState(Boolean isUserInitiatedInstall) {
        InstallState result = InstallState.UNKNOWN;
        if (mRawItem instanceof UpdateCenterItem) {
            result = InstallState.toInstallState(((UpdateCenterItem)mRawItem)
                    .getState(), isUserInitiatedInstall);
        }
        return result;
    }

    /**
     * Does nothing for other items. For update center items the state must be non-null.
     * NOT_INSTALLED, DOWNLOAD_WAITING and UNKNOWN are all written as raw 0, which reads back as
     * NOT_INSTALLED.
     */
    public void setState(InstallState state) {
        if (mRawItem instanceof UpdateCenterItem) {
            ((UpdateCenterItem)mRawItem).setState(state.toRawState());
        }
    }

    /**
     * Computed as 17 * 37 plus the hash of the raw item's id, matching equals, which compares ids
     * only. The id must be non-null.
     */
    @Override
    public int hashCode() {
        int hashCodeResult = 17;
        int hashMul = 37;

        hashCodeResult = hashCodeResult * hashMul + mRawItem.getId().hashCode();

        return hashCodeResult;
    }

    /**
     * A null or foreign object fails the instanceof test and gives false. Type, flags, category
     * and colors are ignored, so two wrappers for the same id are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PromoItem)) {
            return false;
        }

        PromoItem comparable = (PromoItem)obj;

        return comparable.mRawItem.getId().equals(mRawItem.getId());
    }

    public String getPublisherLogoUrlDetailed() {
        return mRawItem.getPublisherLogoUrlDetailed();
    }

    public String getPublisherLogoUrlSimple() {
        return mRawItem.getPublisherLogoUrlSimple();
    }

    /**
     * typeHasAgeLimit returns false, so the && short-circuits and this yields false for every item
     * without reading the age limit.
     */
    public boolean needsAgeVerification() {
        return typeHasAgeLimit() && mRawItem.getAgeLimit() >= AGE_VERIFICATION_LIMIT;
    }

    private boolean typeHasAgeLimit() {
        return false;
    }

    public boolean showExplicitContent() {
        return true;
    }

    public int getAgeLimit() {
        return mRawItem.getAgeLimit();
    }

    /**
     * A series item is its own series, so its name is returned; other items use the raw series
     * name field.
     */
    public String getSeriesName() {
        if (isSeriesItem()) {
           return mRawItem.getName();
        }
        return mRawItem.getSeriesName();
    }

    public String getSeasonNumber() {
        return mRawItem.getSeasonNumber();
    }

    public String getSeasonName() {
        return mRawItem.getSeasonName();
    }

    public String getEpisodeNumber() {
        return mRawItem.getEpisodeNumber();
    }

    public boolean isTvShowItem() {
        return mType == Type.SERIES || mType == Type.SEASON || mType == Type.EPISODE;
    }

    private String getTvShowTitle() {
        return isSeasonItem() ? mRawItem.getSeriesName() : mRawItem.getName();
    }

    /**
     * A season prefers its season name. Otherwise a season or episode gets the type name plus its
     * number, and a series gets the type name alone.
     */
    private String getTvShowSubtitle() {
        String seasonOrEpisodeNumber = null;
        if (isSeasonItem()) {
            if (mRawItem.getSeasonName() != null) {
                // Shortcut: Return the season name if set.
                return mRawItem.getSeasonName();
            } else {
                seasonOrEpisodeNumber = mRawItem.getSeasonNumber();
            }
        } else if (isEpisodeItem()) {
           seasonOrEpisodeNumber = mRawItem.getEpisodeNumber();
        } else if (isSeriesItem()) {
            return getContentTypeName();
        }

        StringBuffer theSubtitle = new StringBuffer();
        theSubtitle.append(getContentTypeName());
        // A null number or "0" is left off, so season number "0" gives just the type name, while
        // "3" gives the type name followed by " 3".
        if (seasonOrEpisodeNumber != null && !"0".equals(seasonOrEpisodeNumber)) {
            theSubtitle.append(" ");
            theSubtitle.append(seasonOrEpisodeNumber);
        }
        return theSubtitle.toString();
    }

    public String getPrivacyPolicyUrl() {
        return mRawItem.getPrivacyPolicyUrl();
    }

    public int getAccentColor() {
        return mAccentColor;
    }

    public void setAccentColor(int accentColor) {
        mAccentColor = accentColor;
    }

    /**
     * Fine-grained item kinds parsed from the API's type id; UNKNOWN covers ids this code does not
     * recognize.
     */
    public static enum Type {
        GAME,
        HTML5_GAME,
        APP,
        MOVIE,
        SONG,
        ARTIST,
        ALBUM,
        PLAYSTATION,
        XPERIENCE,
        UPDATE_APP,
        SERIES,
        SEASON,
        EPISODE,
        TRAILER_MOVIE,
        TRAILER_GAME,
        TRAILER_SONG,
        AUDIO_BOOK,
        UNKNOWN;

        /**
         * Matching is exact and case-sensitive. A null or unlisted id gives UNKNOWN, and the id
         * "release" maps to ALBUM.
         */
        public static Type parseType(final String type) {
            if ("release".equals(type)) {
                return ALBUM;
            } else if ("app".equals(type)) {
                return APP;
            } else if ("artist".equals(type)) {
                return ARTIST;
            } else if ("game".equals(type)) {
                return GAME;
            } else if ("html5-game".equals(type)) {
                return HTML5_GAME;
            } else if ("movie".equals(type)) {
                return MOVIE;
            } else if ("song".equals(type)) {
                return SONG;
            } else if ("playstation".equals(type)) {
                return PLAYSTATION;
            } else if ("experience".equals(type)) {
                return XPERIENCE;
            } else if ("app-update".equals(type)) {
                return UPDATE_APP;
            } else if ("series".equals(type)) {
                return SERIES;
            } else if ("season".equals(type)) {
                return SEASON;
            } else if ("episode".equals(type)) {
                return EPISODE;
            } else if ("trailer-movie".equals(type)) {
                return TRAILER_MOVIE;
            } else if ("trailer-game".equals(type)) {
                return TRAILER_GAME;
            } else if ("trailer-song".equals(type)) {
                return TRAILER_SONG;
            } else if ("audible".equals(type)) {
                return AUDIO_BOOK;
            }
            return UNKNOWN;
        }

    }

    /**
     * Coarse grouping of Types, each paired with a string resource used as its display name.
     * MOVIES and TRAILER share the same label resource.
     */
    public static enum ContentType {
        APPS_AND_GAMES(R.string.drawer_filter_games_apps),
        MUSIC(R.string.drawer_filter_music),
        WEB_GAMES(R.string.drawer_filter_web_games),
        MOVIES(R.string.drawer_filter_movies),
        PLAYSTATION(R.string.search_playstation),
        XPERIENCE(R.string.drawer_filter_xperia_lounge),
        UPDATE_APP(R.string.drawer_filter_updates),
        TRAILER(R.string.drawer_filter_movies),
        AUDIO_BOOKS(R.string.drawer_filter_audio_books),
        UNKNOWN(R.string.drawer_filter_all);

        private final int mNameId;

        private ContentType(final int nameId) {
            mNameId = nameId;
        }

        public int getNameId() {
            return mNameId;
        }

        /**
         * A null Type maps to UNKNOWN, which keeps PromoItem's content type non-null.
         */
        public static ContentType map(final Type type) {
            if (type == null) {
                return UNKNOWN;
            }
            ContentType retVal;
            switch (type) {
            case APP:
            case GAME:
                retVal = APPS_AND_GAMES;
                break;
            case SONG:
            case ALBUM:
            case ARTIST:
                retVal = MUSIC;
                break;
            case MOVIE:
            case SERIES:
            case SEASON:
            case EPISODE:
                retVal = MOVIES;
                break;
            case HTML5_GAME:
                retVal = WEB_GAMES;
                break;
            case PLAYSTATION:
                retVal = PLAYSTATION;
                break;
            case XPERIENCE:
                retVal = XPERIENCE;
                break;
            case UPDATE_APP:
                retVal = UPDATE_APP;
                break;
            case TRAILER_MOVIE:
            case TRAILER_GAME:
            case TRAILER_SONG:
                retVal = TRAILER;
                break;
            case AUDIO_BOOK:
                retVal = AUDIO_BOOKS;
                break;
            default:
                retVal = UNKNOWN;
                break;
            }
            return retVal;
        }
    }

    public static enum InstallState {
        NOT_INSTALLED,
        DOWNLOAD_WAITING,
        DOWNLOADING,
        INSTALLING,
        INSTALLED,
        UNKNOWN;

        /**
         * Converts a raw numeric install state into an InstallState; this method never returns
         * UNKNOWN. For example, raw 301 becomes DOWNLOAD_WAITING for a user-initiated install but
         * NOT_INSTALLED otherwise, while 400 is INSTALLED in both modes.
         */
        public static InstallState toInstallState(int state, Boolean isUserInitiatedInstall) {
            InstallState newState = null;

            // Written this way so a null Boolean is treated as false rather than failing on
            // unboxing.
            if (isUserInitiatedInstall != null && isUserInitiatedInstall) {
                switch (state) {
                case 200:
                case 600:
                case 700:
                case 900:
                    newState = INSTALLING;
                    break;
                case 300:
                case 302:
                case 303:
                case 304:
                case 305:
                case 306:
                case 307:
                    newState = DOWNLOADING;
                    break;
                case 301:
                    newState = DOWNLOAD_WAITING;
                    break;
                case 400:
                    newState = INSTALLED;
                    break;
                default:
                    newState = NOT_INSTALLED;
                }
            } else {
                // Intermediate states are hidden for installations not started by the user.
                switch (state) {
                case 200:
                case 600:
                case 700:
                case 900:
                    newState = NOT_INSTALLED;
                    break;
                case 300:
                case 301:
                case 302:
                case 303:
                case 304:
                case 305:
                case 306:
                case 307:
                    newState = NOT_INSTALLED;
                    break;
                case 400:
                    newState = INSTALLED;
                    break;
                default:
                    newState = NOT_INSTALLED;
                }
            }
            return newState;
        }

        /**
         * Inverse mapping used by setState. Only DOWNLOADING (300), INSTALLING (700) and INSTALLED
         * (400) have raw values, and all other states become 0. INSTALLING round-trips through 700
         * only when read back as user-initiated.
         */
        public int toRawState() {
            int rawState = 0;
            switch(this) {
            case DOWNLOADING :
                rawState = 300;
                break;
            case INSTALLING :
                rawState = 700;
                break;
            case INSTALLED :
                rawState = 400;
                break;
            default:
                rawState = 0;
            }
            return rawState;
        }


    }

    public static enum InstallType {
        UPDATE,
        NEW_APP,
        UNKNOWN;

        /**
         * Raw 2 is NEW_APP and 0 is UPDATE; any other value is UNKNOWN.
         */
        public static InstallType parse(int type) {
            InstallType installType = UNKNOWN;

            switch (type) {
            case 2:
                installType = NEW_APP;
                break;
            case 0:
                installType = UPDATE;
                break;
            default:
                installType = UNKNOWN;
            }
            return installType;
        }
    }
}
