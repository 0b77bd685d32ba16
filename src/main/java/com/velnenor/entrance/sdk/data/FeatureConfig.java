/*
 * Holds feature-flag settings as a tree of small per-feature objects that Gson fills from JSON,
 * with most top-level fields bound to a JSON key through @SerializedName. Every field is given a
 * value where it is declared, so when Gson builds an object through its no-argument constructor, a
 * key missing from the JSON leaves that value in place. Most nested types carry only an enabled
 * flag, while the detail-ad, dynamic-logging, post-trailer-ad and welcome-screen types add ad
 * units, placements, intervals, frequencies or name lists. The getters hand back the stored nested
 * instances each time, so within one parsed config they act as shared state.
 */
package com.velnenor.entrance.sdk.data;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The configuration for feature flags.
 */
public class FeatureConfig {

    /**
     * Stays disabled unless the JSON object supplies enabled set to true; the same single-flag
     * shape repeats in most of the types below, differing only in the default.
     */
    public static class AdsConfig {
        private boolean enabled = false;

        public boolean isEnabled() {
            return this.enabled;
        }
    }

    public static class SmallAdsConfig {
        private boolean enabled = false;

        public boolean isEnabled() {
            return this.enabled;
        }
    }

    /**
     * Settings for ads in detail views: an ad unit, a placement list, a position and three
     * content-type switches, all readable only through getters.
     */
    public static class DetailAdsConfig {
        /**
         * Public sentinel that adUnit starts with, so a caller can compare getAdUnit() against it
         * to learn that the JSON carried no ad_unit key.
         */
        public static final String NOTSET = "Ad unit not set";

        private boolean enabled = false;

        @SerializedName("ad_unit")
        private String adUnit = NOTSET;

        /**
         * Starts as null rather than an empty list, so getPlacements() returns null when
         * placements is absent and callers must check for it.
         */
        @SerializedName("placements")
        private List<AdPlacement> placements = null;

        @SerializedName("position")
        private int position = 0;

        /**
         * With none of these three keys present, showForAllTypes() and showForThemes() answer
         * false and showForTrailers() answers true.
         */
        @SerializedName("show_all_types")
        private boolean showForAllTypes = false;

        @SerializedName("show_themes")
        private boolean showForThemes = false;

        @SerializedName("show_trailers")
        private boolean showForTrailers = true;

        public boolean isEnabled() {
            return this.enabled;
        }

        public String getAdUnit() {
            return this.adUnit;
        }

        public int getPosition() {
            return this.position;
        }

        /**
         * These three accessors drop the is prefix and share their names with the fields they
         * read.
         */
        public boolean showForAllTypes() {
            return showForAllTypes;
        }

        public boolean showForThemes() {
            return showForThemes;
        }

        public boolean showForTrailers() {
            return showForTrailers;
        }

        /**
         * Returns the parsed list itself, so a change made through it is seen by every later
         * caller.
         */
        public List<AdPlacement> getPlacements() {
            return placements;
        }
    }

    /**
     * Defaults to true, so this feature stays on unless the JSON turns it off; the next several
     * types follow the same default.
     */
    public static class PersonalDataHintConfig {
        private boolean enabled = true;

        public boolean isEnabled() { return this.enabled; }
    }

    public static class DiscoverHintConfig {
        private boolean enabled = true;

        public boolean isEnabled() { return this.enabled; }
    }

    public static class PromoImagesConfig {
        private boolean enabled = true;

        public boolean isEnabled() { return this.enabled; }
    }

    public static class PlayVideoInLandingPageConfig {
        private boolean enabled = true;

        public boolean isEnabled() { return this.enabled; }
    }

    public static class PromoDetailViewConfig {
        private boolean enabled = true;

        public boolean isEnabled() { return this.enabled; }
    }

    /**
     * Defaults to false, so this card stays off until the JSON enables it.
     */
    public static class MoreCardConfig {
        private boolean enabled = false;

        public boolean isEnabled() { return this.enabled; }
    }

    /**
     * Same single-flag shape as the other configs despite the missing Config suffix in its name.
     */
    public static class FloatingActionButton {
        private boolean enabled = false;

        public boolean isEnabled() { return this.enabled; }
    }

    public static class HideUpdatesConfig {
        private boolean enabled = true;

        public boolean isEnabled() { return this.enabled; }
    }

    public static class PreventLeavingAppConfig {
        private boolean enabled = false;

        public boolean isEnabled() { return this.enabled; }
    }

    public static class WebGamesConfig {
        private boolean enabled = false;

        public boolean isEnabled() { return this.enabled; }
    }

    /**
     * Two independent flags, both true by default; isScriptExecutionEnabled() does not look at
     * enabled, so a caller that needs both conditions has to test both.
     */
    public static class NotificationsConfig {
        private boolean enabled = true;
        private boolean scriptExecution = true;

        public boolean isEnabled() { return this.enabled; }

        public boolean isScriptExecutionEnabled() { return this.scriptExecution; }
    }

    public static class WebcardsConfig {
        private boolean enabled = true;

        public boolean isEnabled() { return this.enabled; }
    }

    public static class WebActivityConfig {
        private boolean enabled = true;

        public boolean isEnabled() { return this.enabled; }
    }

    public static class SettingsFeedbackConfig {
        private boolean enabled = false;

        public boolean isEnabled() { return this.enabled; }
    }

    public static class MoreBelowConfig {
        private boolean enabled = false;

        public boolean isEnabled() { return this.enabled; }
    }

    public static class ShowAddToHomeScreenButtonConfig {
        private boolean enabled = false;

        public boolean isEnabled() { return this.enabled; }
    }

    public static class WidgetToDetailConfig {
        private boolean enabled = false;

        public boolean isEnabled() { return this.enabled; }
    }

    public static class VideoAdsConfig {
        private boolean enabled = true;

        public boolean isEnabled() { return this.enabled; }
    }

    public static class CarouselAdsConfig {
        private boolean enabled = true;

        public boolean isEnabled() { return this.enabled; }
    }

    public static class UdlConfig {
        private boolean enabled = false;

        public boolean isEnabled() { return this.enabled; }
    }

    /**
     * Off by default, with a one-day interval and a level that allows by default when the JSON
     * gives none.
     */
    public static class DynamicLoggingConfig {
        private boolean enabled = false;
        /**
         * TimeUnit.DAYS.toMinutes(1) yields the long 1440, which fits in an int, so the cast loses
         * nothing.
         */
        private int intervalInMinutes = (int) TimeUnit.DAYS.toMinutes(1);
        /**
         * Default level has null allow and disallow lists and allowDefault true; only a level
         * object in the JSON replaces it.
         */
        private DynamicLoggingLevel level = new DynamicLoggingLevel(null, null, true);

        public boolean isEnabled() { return enabled; }

        public int getIntervalInMinutes() { return intervalInMinutes; }

        public DynamicLoggingLevel getLevel() { return level; }
    }

    /**
     * Stores two optional name lists and a fallback flag; the class applies no matching rule of
     * its own, leaving that to the code reading it.
     */
    public static class DynamicLoggingLevel {
        private List<String> allow = null;
        private List<String> disallow = null;
        /**
         * Only this field needs a JSON key different from its name; allow and disallow bind by
         * field name.
         */
        @SerializedName("allow_default")
        private boolean allowDefault = true;

        /**
         * Explicit no-argument constructor, so when Gson builds this type the initialisers run and
         * allowDefault stays true if allow_default is absent.
         */
        public DynamicLoggingLevel() {
        }

        /**
         * Keeps the given lists by reference without copying them, so later changes to those lists
         * show through the getters.
         */
        public DynamicLoggingLevel(List<String> allow, List<String> disallow, boolean allowDefault) {
            this.allow = allow;
            this.disallow = disallow;
            this.allowDefault = allowDefault;
        }

        public List<String> getAllow() { return allow; }

        public List<String> getDisallow() { return disallow; }

        public boolean isAllowDefault() { return allowDefault; }
    }

    /**
     * Off by default; the ad unit is read from the JSON key fb_ad_unit, while enabled and freq
     * bind by field name.
     */
    public static class PostTrailerAdConfig {

        private boolean enabled = false;
        @SerializedName("fb_ad_unit")
        private String adUnit = "";
        /**
         * Defaults to Integer.MAX_VALUE, 2147483647, when the JSON has no freq key.
         */
        private int freq = Integer.MAX_VALUE;

        public boolean isEnabled() {
            return this.enabled;
        }

        public String getAdUnit() {
            return this.adUnit;
        }

        public int getFreq() {
            return this.freq;
        }
    }

    /**
     * Declared without static, so each instance keeps a reference to an enclosing FeatureConfig,
     * and code outside this class must create one with an outer instance, as outer.new
     * GetButtonForAdsConfig().
     */
    public class GetButtonForAdsConfig {

        private boolean enabled = false;

        public boolean isEnabled() { return this.enabled; }

    }

    /**
     * Same enabled and freq pair as the post-trailer config, without an ad unit; freq again
     * defaults to Integer.MAX_VALUE.
     */
    public static class WelcomScreenResurfaceConfig {

        private boolean enabled = false;
        private int freq = Integer.MAX_VALUE;

        public boolean isEnabled() {
            return this.enabled;
        }

        public int getFreq() {
            return freq;
        }
    }

    /**
     * The only nested type with a setter; because install() returns the stored instance,
     * setEnabled changes what every later install().isEnabled() call sees.
     */
    public static class InstallConfig {

        private boolean enabled = true;

        public boolean isEnabled() {
            return this.enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }

    /**
     * This and the next two badge types default to true, so these items show unless the JSON
     * disables them.
     */
    public static class ShowNewItemBadgeConfig {

        private boolean enabled = true;

        public boolean isEnabled() {
            return this.enabled;
        }
    }

    public static class ShowNewItemAdsConfig {

        private boolean enabled = true;

        public boolean isEnabled() {
            return this.enabled;
        }
    }

    public static class ShowNewItemAllBadgeConfig {

        private boolean enabled = true;

        public boolean isEnabled() {
            return this.enabled;
        }
    }

    /**
     * Default is Arrays.asList with a single entry, a fixed-size list whose add or remove throws
     * UnsupportedOperationException, whereas a list Gson parses from JSON is an ArrayList.
     */
    @SerializedName("ad_providers")
    private List<String> adProviders = Arrays.asList("FAN");

    private AdsConfig ads = new AdsConfig();

    @SerializedName("show_small_ads")
    private SmallAdsConfig smallAds = new SmallAdsConfig();

    @SerializedName("show_detail_ads")
    private DetailAdsConfig detailAds = new DetailAdsConfig();

    @SerializedName("show_personal_data_hint")
    private PersonalDataHintConfig showPersonalDataHint = new PersonalDataHintConfig();

    @SerializedName("show_discover_hint")
    private DiscoverHintConfig showDiscoverHint = new DiscoverHintConfig();

    @SerializedName("show_promo_images")
    private PromoImagesConfig showPromoImages = new PromoImagesConfig();

    @SerializedName("play_video_in_landing_page")
    private PlayVideoInLandingPageConfig playVideoInLandingPage = new PlayVideoInLandingPageConfig();

    @SerializedName("show_promo_in_detail_view")
    private PromoDetailViewConfig showPromoDetailView = new PromoDetailViewConfig();

    @SerializedName("show_more_card_detail_view")
    private MoreCardConfig showMoreCardInDetailView = new MoreCardConfig();

    @SerializedName("show_floating_action_button")
    private FloatingActionButton showFloatingActionButton = new FloatingActionButton();

    @SerializedName("hide_updates")
    private HideUpdatesConfig hideUpdates = new HideUpdatesConfig();

    @SerializedName("prevent_leaving_app")
    private PreventLeavingAppConfig preventLeavingApp = new PreventLeavingAppConfig();

    @SerializedName("show_web_games")
    private WebGamesConfig showWebGames = new WebGamesConfig();

    @SerializedName("show_notifications")
    private NotificationsConfig showNotifications = new NotificationsConfig();

    @SerializedName("show_webcards")
    private WebcardsConfig showWebcards = new WebcardsConfig();

    @SerializedName("webactivity")
    private WebActivityConfig webActivity = new WebActivityConfig();

    @SerializedName("feedback_settings")
    private SettingsFeedbackConfig showFeedbackInSettings = new SettingsFeedbackConfig();

    @SerializedName("show_more_below")
    private MoreBelowConfig showMoreBelow = new MoreBelowConfig();

    @SerializedName("show_add_to_home_screen_button")
    private ShowAddToHomeScreenButtonConfig showAddToHomeScreenButton = new ShowAddToHomeScreenButtonConfig();

    /**
     * Can be initialised here because a field initialiser runs inside a FeatureConfig instance,
     * which supplies the outer reference this inner class needs.
     */
    @SerializedName("get_button_for_ads")
    private GetButtonForAdsConfig getButtonForAds = new GetButtonForAdsConfig();

    @SerializedName("widget_to_detail")
    private WidgetToDetailConfig widgetToDetail = new WidgetToDetailConfig();

    @SerializedName("video_ads")
    private VideoAdsConfig videoAds = new VideoAdsConfig();

    @SerializedName("carousel_ads")
    private CarouselAdsConfig carouselAds = new CarouselAdsConfig();

    @SerializedName("udl")
    private UdlConfig udl = new UdlConfig();

    @SerializedName("dynamic_logging")
    private DynamicLoggingConfig dynamicLogging = new DynamicLoggingConfig();

    @SerializedName("post_trailer_ad")
    private PostTrailerAdConfig postTrailerAd = new PostTrailerAdConfig();

    @SerializedName("welcome_screen_resurface")
    private WelcomScreenResurfaceConfig welcomScreenResurfaceConfig = new WelcomScreenResurfaceConfig();

    @SerializedName("install")
    private InstallConfig install = new InstallConfig();

    @SerializedName("show_new_item_badge")
    private ShowNewItemBadgeConfig showNewItemBadgeConfig = new ShowNewItemBadgeConfig();

    /**
     * The JSON key show_new_item_badge_ads maps to the ads variant of the new-item badge settings.
     */
    @SerializedName("show_new_item_badge_ads")
    private ShowNewItemAdsConfig showNewItemAdsConfig = new ShowNewItemAdsConfig();

    @SerializedName("show_new_item_all_badge")
    private ShowNewItemAllBadgeConfig showNewItemAllBadgeConfig = new ShowNewItemAllBadgeConfig();

    /**
     * Accessors named show..., hide..., playVideo... or install return the config object, not a
     * boolean; callers read isEnabled() or the other getters on the result.
     */
    public AdsConfig getAds() { return this.ads; }

    public SmallAdsConfig showSmallAds() { return this.smallAds; }

    public DetailAdsConfig showDetailAds() { return this.detailAds; }

    public PersonalDataHintConfig showPersonalDataHint() { return this.showPersonalDataHint; }

    public DiscoverHintConfig showDiscoverHint() { return this.showDiscoverHint; }

    public PromoImagesConfig showPromoImages() { return this.showPromoImages; }

    public PlayVideoInLandingPageConfig playVideoInLandingPage() {
        return this.playVideoInLandingPage;
    }

    public PromoDetailViewConfig showPromoInDetailView() { return this.showPromoDetailView; }

    public MoreCardConfig showMoreCardInDetailView() { return this.showMoreCardInDetailView; }

    public FloatingActionButton showFloatingActionButton() { return this.showFloatingActionButton; }

    public HideUpdatesConfig hideUpdates() { return this.hideUpdates; }

    public PreventLeavingAppConfig preventLeavingApp() { return this.preventLeavingApp; }

    public WebGamesConfig showWebGames() { return this.showWebGames; }

    public NotificationsConfig showNotifications() { return this.showNotifications; }

    /**
     * Reads the field showWebcards, bound to the JSON key show_webcards.
     */
    public WebcardsConfig getWebcardsConfig() { return this.showWebcards; }

    public WebActivityConfig getWebActivity() {
        return this.webActivity;
    }

    public SettingsFeedbackConfig showFeedbackInSettings() { return this.showFeedbackInSettings; }

    public MoreBelowConfig getMoreBelowConfig() {
        return this.showMoreBelow;
    }

    public DynamicLoggingConfig getDynamicLogging() { return dynamicLogging; }

    public ShowAddToHomeScreenButtonConfig getShowAddToHomeScreenButton() {
        return showAddToHomeScreenButton;
    }

    public GetButtonForAdsConfig getGetButtonForAdsConfig() {
        return getButtonForAds;
    }

    /**
     * Method name is spelled getWigetToDetail while the field it returns is widgetToDetail, so
     * searches for one spelling miss the other.
     */
    public WidgetToDetailConfig getWigetToDetail() {
        return widgetToDetail;
    }

    public VideoAdsConfig getVideoAdsConfig() {
        return videoAds;
    }

    public CarouselAdsConfig getCarouselAdsConfig() {
        return carouselAds;
    }

    public UdlConfig getUdlConfig() {
        return udl;
    }

    public PostTrailerAdConfig getPostTrailerAdConfig() { return postTrailerAd; }

    public WelcomScreenResurfaceConfig getWelcomScreenResurfaceConfig() { return welcomScreenResurfaceConfig; }

    public InstallConfig install() { return install; }

    public ShowNewItemBadgeConfig getShowNewItemBadgeConfig() {
        return showNewItemBadgeConfig;
    }

    public ShowNewItemAdsConfig getShowNewItemAdsConfig() { return showNewItemAdsConfig; }

    public ShowNewItemAllBadgeConfig getShowNewItemAllBadgeConfig() { return showNewItemAllBadgeConfig; }

    /**
     * Returns the stored list directly, so with the default value a caller cannot add or remove
     * providers through it.
     */
    public List<String> getAdProviders() { return adProviders; }

}
