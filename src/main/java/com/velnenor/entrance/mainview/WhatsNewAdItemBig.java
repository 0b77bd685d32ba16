/*
 * Shows one native ad as a large What's New card. loadAd asks the ad handler for an ad, and its
 * success callback does the rest: it stores the AdItem, flags its kind, watches the icon image,
 * builds the card from the AdvertisementItem through setAdItemData, and lays it out. The ad view
 * sits in a ViewWrapper inside a clipping container, with overlays for click logging, an AdChoices
 * icon and an optional new badge. Registration with the handler waits on the shared flag
 * mRegisterAd, which covers both loading and scene entry. Removal from the scene marks the item
 * removed and destroys the ad.
 */
package com.velnenor.entrance.mainview;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.facebook.ads.MediaView;
import com.velnenor.entrance.R;
import com.velnenor.entrance.ads.AdItem;
import com.velnenor.entrance.ads.AdsLoadedListener;
import com.velnenor.entrance.ads.MoPubHelper;
import com.velnenor.entrance.data.AdvertisementItem;
import com.velnenor.entrance.data.EntranceController;
import com.velnenor.entrance.data.ItemLauncher;
import com.velnenor.entrance.logging.GaTrackingUtil;
import com.velnenor.entrance.logging.UsageLogging;
import com.velnenor.entrance.minigames.BlocksMiniGame;
import com.velnenor.entrance.minigames.ExploreCompetition;
import com.velnenor.entrance.minigames.PipeMiniGame;
import com.velnenor.entrance.minigames.TwoClickAdListener;
import com.velnenor.entrance.sdk.data.AdPlacement;
import com.velnenor.entrance.storage.EntranceImage;
import com.velnenor.entrance.storage.EntranceImageHandler;
import com.velnenor.entrance.storage.ImageSize;
import com.velnenor.entrance.utils.EntranceEffects;
import com.velnenor.entrance.utils.EntranceUtils;
import com.velnenor.entrance.utils.TempBitmap;
import com.velnenor.entrance.utils.preloader.ComponentResourceGroup;
import com.velnenor.entrance.view.ImpressionDetector;
import com.velnenor.entrance.view.PreloaderPicnicImage;
import com.velnenor.entrance.view.buttons.TextButton;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.ClippingContainer;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.ScrollContainer;
import com.velnenor.flix.components.TouchArea;
import com.velnenor.flix.components.accessibility.AccessibleButton;
import com.velnenor.flix.components.modifiers.ResizeModifier;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.components.viewwrapper.ViewWrapper;
import com.velnenor.flix.debug.Logx;
import com.velnenor.flix.util.U;
import com.velnenor.flix.util.SharedBoolean;
import com.velnenor.flix.util.Utils;

import java.util.List;

/**
 * Big What's New item that shows an advertisement of type AdvertisementItem
 */
public class WhatsNewAdItemBig extends WhatsNewItemBig {
    /**
     * Width-to-height ratios for the main content, one per ad kind; layoutMainContent divides the
     * card width by one of them. The carousel ratio is 1.32, so a 660 px wide card gets a 500 px
     * tall area.
     */
    public static final float ASPECT_FAN_VIDEO_AD = 1.9138756f;
    public static final float ASPECT_FAN_AD = 1.9138756f;
    public static final float ASPECT_FAN_CAROUSEL_AD = 132 / 100f;

    /**
     * Substring matched against the runtime class names of views inside a video MediaView, so
     * onViewLayout can find the play/pause control.
     */
    private static final String CLASS_NAME_PLAY_PAUSE_BUTTON = "com.facebook.ads.internal.view.d.b.l";

    /**
     * Interface which will be used to notify when the ad has been loaded, has failed or was clicked
     */
    public interface AdLoadedListener {
        void onAdLoaded(WhatsNewAdItemBig item);

        void onAdFailed(WhatsNewAdItemBig item);

        void onAdClicked(WhatsNewItemBig adItem);

        /**
         * No-op implementation, so a caller can override only the callbacks it needs.
         */
        public static abstract class Adapter implements AdLoadedListener {
            @Override
            public void onAdLoaded(WhatsNewAdItemBig item) {
            }

            @Override
            public void onAdFailed(WhatsNewAdItemBig item) {
            }

            @Override
            public void onAdClicked(WhatsNewItemBig adItem) {
            }
        }
    }

    /**
     * Static, so every instance shares it: it holds the result of whichever ad load finished last,
     * and starts as true until a load fails.
     */
    private static boolean sSuccessOfLatestAdLoad = true;
    private AdLoadedListener mAdListener;

    private Component mAdChoicesIcon;
    private AdItem mNativeAd;
    private AdvertisementItem mAdItemData;
    private ViewWrapper mAdsViewWrapper;
    private int mAdIndexForLogging;
    private String mOriginFilterForLogging;
    private boolean mIsCarouselAd;
    private boolean mIsVideoAd;
    private boolean mIsFANAd;
    private int mAccentColor;
    /**
     * Main image width over height. It stays 0 when either dimension is 0, and layoutMainContent
     * then uses the height derived from the card instead.
     */
    private float mAdAspect;
    private MoPubHelper mAdsHandler;
    /**
     * Set on scene removal. isReadyForAd reads it, so a request still pending can decline the ad.
     */
    private boolean mRemoved;
    private ScrollContainer.ScrollBlocker mScrollBlocker;
    /**
     * Registration gate keyed by "AddedToScene" and "AdLoaded"; the constructor sets both entries
     * to false.
     */
    private SharedBoolean mRegisterAd = new SharedBoolean(1);
    /**
     * Clips the ads view, which can be taller than the main content when its image aspect differs
     * from the card aspect.
     */
    private TouchArea mMainClippingArea;

    public WhatsNewAdItemBig(Scene scene, EntranceController controller,
            EntranceImageHandler imageHandler) {
        // No item is passed to the base class; the content comes later from setAdItemData, once an
        // ad loads.
        super(scene, null, imageHandler, controller);

        // The ad is registered once it is both loaded and added to the scene
        mRegisterAd.set("AddedToScene", false);
        mRegisterAd.set("AdLoaded", false);
        // The listener acts only on a true value and removes itself before registering, so it
        // registers the ad view at most once. By then mAdsHandler, mNativeAd and mAdItemData must
        // be set, which loadAd and its callback do.
        mRegisterAd.addListener(new SharedBoolean.Listener() {
            @Override
            public void onValueChanged(SharedBoolean sharedBoolean, boolean value) {
                if (value) {
                    sharedBoolean.removeListener(this);
                    mAdsHandler.registerNativeAd(mNativeAd, mAdItemData.getAdsView());
                }
            }
        });

        mMainClippingArea = new ClippingContainer(scene);
        mMainContent.addChild(mMainClippingArea);
    }

    public void setAdListener(AdLoadedListener listener) {
        mAdListener = listener;
    }

    public void setAdIndexForLogging(int index) {
        mAdIndexForLogging = index;
    }

    public void setOriginFilterForLogging(String filterForLogging) {
        mOriginFilterForLogging = filterForLogging;
    }

    /**
     * Stores the handler, which the registration listener and onRemovedFromScene use later, and
     * starts the request. Always returns true; results arrive through the callbacks below.
     */
    public boolean loadAd(MoPubHelper adsHandler, List<AdPlacement> adUnit) {
        mAdsHandler = adsHandler;
        adsHandler.requestNativeAd(adUnit, new AdsLoadedListener() {
            @Override
            public boolean isReadyForAd() {
                return !mRemoved;
            }

            @Override
            public void onAdLoaded(AdvertisementItem item, AdItem ad) {
                // Order matters here. setAdItemData and its helpers read mNativeAd and the kind
                // flags, and the ad is marked loaded for registration only after the card is built
                // and laid out.
                mNativeAd = ad;

                setSuccessOfLatestAdLoad(true);

                // Provider "AN" selects the bundled AdChoices drawable and skips the icon resizing
                // and the 10 dp offset in onLayout.
                mIsFANAd = mNativeAd.getProvider().equals("AN");
                mIsCarouselAd = ad.isCarouselAd();
                mIsVideoAd = ad.isVideoAd();
                // Runs before setAdItemData, so only images that already exist at this point join
                // the loaded-resources group.
                listenToAdResources();
                setAdItemData(item);

                layout();

                mRegisterAd.set("AdLoaded", true);
            }

            @Override
            public void onAdFailed(AdItem ad) {
                // Records the failure in the shared static flag and leaves any fallback to the
                // listener.
                setSuccessOfLatestAdLoad(false);

                if (mAdListener != null) {
                    mAdListener.onAdFailed(WhatsNewAdItemBig.this);
                }
            }

            // Clicks reported by the handler are logged to both analytics paths, with the
            // provider. They also drop the new badge and report the card's world position to
            // ExploreCompetition before the listener is told.
            @Override
            public void onAdClicked() {
                // Track the ad click
                GaTrackingUtil.logAdClicked(mAdIndexForLogging,
                        mOriginFilterForLogging);
                UsageLogging.logAdClicked(getName(),
                        mAdIndexForLogging,
                        mOriginFilterForLogging,
                        mNativeAd.getProvider());
                removeNewBadge();

                ExploreCompetition.registerClickedAd(WhatsNewAdItemBig.this, getWorldX(),
                        getWorldY());

                if (mAdListener != null) {
                    mAdListener.onAdClicked(WhatsNewAdItemBig.this);
                }
            }

            @Override
            public void onInterstitialDisplayed() {
            }

            @Override
            public void onInterstitialDismissed() {
            }
        });
        return true;
    }

    private String getAdTypeString() {
        if (mIsCarouselAd) {
            return "Carousel";
        } else if (mIsVideoAd) {
            return "Video";
        } else {
            return "Image";
        }
    }

    /**
     * Builds the card from the ad data. A second call throws, because mAdsViewWrapper is already
     * set. mNativeAd must be set before the call, since the aspect, the AdChoices icon and the
     * click handling all read it.
     */
    public void setAdItemData(AdvertisementItem adItemData) {
        if (mAdsViewWrapper != null) {
            throw new IllegalArgumentException("Item data already set");
        }
        final Scene scene = getScene();

        mAdItemData = adItemData;
        mAdAspect = 0.f;
        setName(adItemData.getHeading());

        if (adItemData.getPromotedLabel() != null) {
            mSubtitle.setText(adItemData.getPromotedLabel());
        }

        createInstallButton();

        final View adView = adItemData.getAdsView();

        if (!mIsCarouselAd) {
            // For carousel ads the carousel will capture touches so we can't count on
            // receiving touches events for ripple effects, etc
            mRippleEffect.setTouchEnabled(true);
        }

        // Both dimensions must be non-zero to avoid dividing by zero; a 1200 x 628 image, for
        // example, gives an aspect of about 1.91.
        if (mNativeAd.getMainImageWidth() != 0 && mNativeAd.getMainImageHeight() != 0) {
            mAdAspect = (float) mNativeAd
                    .getMainImageWidth() / mNativeAd.getMainImageHeight();
        }
        // Create the ads view in a ViewContainer
        final boolean isRTL = EntranceUtils.isBidi(scene.getContext());
        // The wrapper's layout hook moves the video play/pause control after the view has laid out
        // its children.
        mAdsViewWrapper = new ViewWrapper(scene, adView, 0, 0) {
            @Override
            protected void onViewLayout(View view) {
                if (mIsVideoAd && mAdItemData.getAdsView() instanceof MediaView) {

                    // Reposition the play/pause button to be aligned with the title. Also works
                    // for RTL
                    MediaView mv = (MediaView) mAdItemData.getAdsView();
                    // Searches the MediaView tree by class-name substring. If nothing matches, or
                    // the match is not a Button, the layout is left untouched.
                    final View button = findViewByClassName(mv, CLASS_NAME_PLAY_PAUSE_BUTTON);
                    if (button instanceof Button) {
                        // Without a parent, or with a zero-sized parent, the control has not been
                        // laid out yet, so nothing is moved.
                        if (button.getParent() == null) {
                            return;
                        }
                        View buttonParent = (View) button.getParent();
                        int width = buttonParent.getWidth();
                        int height = buttonParent.getHeight();

                        if (height == 0 || width == 0) {
                            return;
                        }

                        float y1 = Layouter.measureBetweenY(mAdsViewWrapper, 0.f, mMainContent,
                                0.f);
                        final int margin = 15;
                        // xOffset is the space left of the button inside its parent, minus a 15 px
                        // margin. Outside RTL the parent's left edge is the main content width,
                        // minus the parent width, plus that offset. For example, widths of 1080
                        // and 200 with a 60 px button give xOffset 125 and x 1005. In RTL the
                        // parent sits at x 0.
                        int xOffset = buttonParent.getWidth() - button.getWidth() - margin;
                        int x = isRTL ? 0 : Math
                                .round(mMainContent.getWidth()) - width + xOffset;
                        // Puts the parent's bottom at the main content height plus y1, the
                        // vertical distance measured from the wrapper to the main content.
                        int y = Math.round(mMainContent.getHeight() + y1) - height;
                        buttonParent.layout(x, y, x + width, y + height);
                    }
                }
            }
        };
        mAdsViewWrapper.setAutoUpdateViewBounds(true);
        // Carousels keep touches during a drag so their own swiping works; other ads cancel on
        // drag. The same carousel flag is passed to the ScrollBlocker.
        mAdsViewWrapper.setCancelOnDrag(!mIsCarouselAd);
        mAdsViewWrapper.updateViewVisibility();
        mMainClippingArea.addChild(mAdsViewWrapper);
        mScrollBlocker = new ScrollContainer.ScrollBlocker(scene, mIsCarouselAd, false);
        mAdsViewWrapper.addChild(mScrollBlocker);

        // Carousel and video ads get an overlay button that ResizeModifier sizes to the wrapper.
        // The button does not consume clicks, so touches still reach the ad view underneath.
        if (mIsCarouselAd || mIsVideoAd) {
            AccessibleButton clickableDummyButton = new AccessibleButton(scene);
            clickableDummyButton.setConsumeClicks(false);
            clickableDummyButton.addModifier(new ResizeModifier(mAdsViewWrapper));
            mAdsViewWrapper.addChild(clickableDummyButton);
            Layouter.place(clickableDummyButton, 0.5f, 0.5f, mAdsViewWrapper, 0.5f, 0.5f);

            clickableDummyButton.addButtonListener(new ButtonListener.Adapter() {
                @Override
                public void onClick(com.velnenor.flix.components.Button component,
                        float touchX, float touchY) {

                    // Only carousel clicks are logged by this overlay; for both kinds the new
                    // badge is dropped.
                    if (mIsCarouselAd) {
                        // Track the ad click
                        GaTrackingUtil.logAdClicked(mAdIndexForLogging,
                                mOriginFilterForLogging);
                        UsageLogging.logAdClicked(getName(),
                                mAdIndexForLogging,
                                mOriginFilterForLogging,
                                mNativeAd.getProvider());
                    }
                    removeNewBadge();
                }
            });
        }
        mButton.addButtonListener(new ButtonListener.Adapter() {
            @Override
            public void onClick(com.velnenor.flix.components.Button component,
                    float touchX, float touchY) {
                // The base class's button forwards its click to the native ad.
                mNativeAd.triggerClick();
            }
        });

        ComponentResourceGroup componentPreloaderGroup = new ComponentResourceGroup(
                this, 1);
        setupIcon();
        setupPromoImage();
        setupTitle();
        createAdChoiceIcon();
        // The badge appears only when both data-handler settings allow it and this heading has not
        // yet been marked shown. The first impression marks the heading, so a later card with the
        // same heading gets no badge.
        if (mController.getDataHandler().isShowNewItemBadgeEnabled() && mController
                .getDataHandler()
                .isShowNewItemAdsEnabled() && !mController.isAdShown(mAdItemData.getHeading())) {
            setupNewBadge();
            addImpressionListener(new ImpressionDetector.ImpressionListener() {
                @Override
                public void onImpression(ImpressionDetector impressionDetector) {
                    mController.setAdShown(mAdItemData.getHeading());
                }
            });
        }
    }

    /**
     * Adds an AdChoices icon to the info row only when the ad provides an icon URL. Providers
     * other than "AN" load the remote icon at 1.1 times the subtitle height and lay out again when
     * its bitmap arrives; "AN" uses a bundled drawable.
     */
    private void createAdChoiceIcon() {
        final String adChoiceIconUrl = mNativeAd.getAdChoiceIconUrl();
        if (Utils.isTextNotEmpty(adChoiceIconUrl)) {

            if (!mIsFANAd) {
                int size = Math.round(mSubtitle.getHeight() * 1.1f);
                PreloaderPicnicImage adChoicesIcon = new PreloaderPicnicImage(
                        getScene(), adChoiceIconUrl, size, size, mImageHandler, 0);
                mAdChoicesIcon = adChoicesIcon;
                adChoicesIcon.setEstimatedLoadedSizeBytes(0);
                adChoicesIcon.setReportEstimatedSize(true);
                adChoicesIcon.setUseMemCache(true);
                adChoicesIcon.addListener(new PreloaderPicnicImage.Listener.Adapter() {
                    @Override
                    public void onBitmapSet(Bitmap bitmap, EntranceImage image) {
                        layout();
                    }
                });
            } else {
                mAdChoicesIcon = new Image(mScene, R.drawable.ic_ad_choice);
            }

            String adChoicesLinkUrl = mNativeAd.getAdChoicesLinkUrl();
            // A clickable overlay the size of the icon opens the link through a view intent; it is
            // added only when a link URL exists.
            if (Utils.isTextNotEmpty(adChoicesLinkUrl)) {
                AccessibleButton clickableButton = new AccessibleButton(getScene());
                clickableButton.setSizeTo(mAdChoicesIcon);
                mAdChoicesIcon.addChild(clickableButton);
                Layouter.place(clickableButton, 0.5f, 0.5f, mAdChoicesIcon, 0.5f, 0.5f);
                clickableButton.addButtonListener(new ButtonListener.Adapter() {
                    @Override
                    public void onClick(com.velnenor.flix.components.Button component,
                            float touchX, float touchY) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // Parse or launch failures are logged as warnings instead of escaping from
                        // the click handler.
                        try {
                            intent.setData(Uri.parse(mNativeAd.getAdChoicesLinkUrl()));
                            ItemLauncher.launchActivity(mScene.getContext(), intent);
                        } catch (Exception e) {
                            Logx.w("Exception when showing adchoice info: " + e);
                        }
                    }
                });
            }
            mInfoContent.addChild(mAdChoicesIcon);
        }
    }

    /**
     * Each tracked image gets an entry that starts false and is set true when its bitmap is set.
     * The group listener calls mAdListener.onAdLoaded only on a true value, so the caller hears
     * about the ad through the images rather than at load time.
     */
    private void listenToAdResources() {
        final SharedBoolean adResourcesLoaded = new SharedBoolean(1);
        adResourcesLoaded.addListener(new SharedBoolean.Listener() {
            @Override
            public void onValueChanged(SharedBoolean self, boolean value) {
                if (value && mAdListener != null) {
                    mAdListener.onAdLoaded(WhatsNewAdItemBig.this);
                }
            }
        });
        adResourcesLoaded.set(mIcon, false);
        mIcon.addListener(new PreloaderPicnicImage.Listener.Adapter() {
            @Override
            public void onBitmapSet(Bitmap bitmap, EntranceImage image) {
                adResourcesLoaded.set(mIcon, true);
            }
        });
        if (mTopScreenshot != null) {
            adResourcesLoaded.set(mTopScreenshot, false);
            mTopScreenshot.addListener(new PreloaderPicnicImage.Listener.Adapter() {
                @Override
                public void onBitmapSet(Bitmap bitmap, EntranceImage image) {
                    adResourcesLoaded.set(mTopScreenshot, true);
                }
            });
        }
    }

    /**
     * Points the icon at the medium logo URL, with a medium desired size, and reloads it so the
     * new URL is fetched.
     */
    protected void setupIcon() {
        mIcon.setName("Icon-" + getName());
        mIcon.setUrl(mAdItemData.getLogoImageUrl(ImageSize.MEDIUM));
        mIcon.setDesiredBitmapSize(ImageSize.MEDIUM, ImageSize.MEDIUM);
        mIcon.reload();
    }

    /**
     * Ads that supply their own view need no promo image. Otherwise a banner image is added to the
     * main content, using the main background color as its default, and the main background is
     * hidden.
     */
    protected void setupPromoImage() {
        if (!mNativeAd.hasOwnView()) {
            Scene scene = getScene();
            mTopScreenshot = new PromotionalImage(scene,
                    mAdItemData.getBannerImageUrl(ImageSize.LARGE), mImageHandler);
            mTopScreenshot.setName("AdPromoImage-" + getName());
            mTopScreenshot.setDefaultColor(mMainContent.getBackgroundColor());
            mMainContent.addChild(mTopScreenshot);
            hideMainContentBackground();
        }
    }

    protected void setupTitle() {
        mTitle.setText(mAdItemData.getHeading());
    }

    /**
     * Creates no button when the caption is null. A data-handler setting replaces the ad's own
     * caption with a fixed string resource. The button does not consume clicks.
     */
    protected void createInstallButton() {
        String buttonCaption = mAdItemData.getButtonCaption();

        if (buttonCaption != null) {
            if (mController.getDataHandler().hasGetButtonForAds()) {
                mInstallButton = new TextButton(getScene(), R.string.get_apps, -1);
            } else {
                mInstallButton = new TextButton(getScene(),
                        mAdItemData.getButtonCaption(), -1);
            }
            ((TextButton) mInstallButton).setAutoSizeToText(true);
            ((TextButton) mInstallButton).setConsumeClicks(false);
            mInfoContent.addChild(mInstallButton);
        }
    }

    /**
     * Sizes and places the AdChoices icon after the base layout. Remote icons are shrunk to 0.8
     * times the subtitle height. With an empty subtitle the icon is anchored to the title;
     * otherwise it sits beside the subtitle, vertically centred, on the side mirrored for bidi
     * text. Remote icons are pushed a further 10 dp outward.
     */
    @Override
    protected void onLayout(float width, float height) {
        super.onLayout(width, height);

        if (mAdChoicesIcon != null) {

            if (!mIsFANAd) {
                mAdChoicesIcon.setSizeToFitHeight(mSubtitle.getHeight() * 0.8f);
            }

            if (TextUtils.isEmpty(mSubtitle.getText())) {
                if (mIsBidi) {
                    Layouter.place(mAdChoicesIcon, 1, 0, mTitle, 1f, 1);
                } else {
                    Layouter.place(mAdChoicesIcon, 0, 0, mTitle, 0f, 1);
                }
            } else {
                if (mIsBidi) {
                    Layouter.place(mAdChoicesIcon, 1, 0.5f, mSubtitle, 0, 0.5f);
                    if (!mIsFANAd) {
                        mAdChoicesIcon.moveX(-U.dpi(10));
                    }
                } else {
                    Layouter.place(mAdChoicesIcon, 0, 0.5f, mSubtitle, 1, 0.5f);
                    if (!mIsFANAd) {
                        mAdChoicesIcon.moveX(U.dpi(10));
                    }
                }
            }
        }
    }

    /**
     * Derives the main content size from the card width and the ad kind, then fits the ads view
     * and the promo image into it.
     */
    @Override
    public void layoutMainContent(float cardWidth, float cardHeight) {
        float aspect;
        if (mIsCarouselAd) {
            aspect = ASPECT_FAN_CAROUSEL_AD;
        } else if (mIsVideoAd) {
            aspect = ASPECT_FAN_VIDEO_AD;
        } else {
            aspect = ASPECT_FAN_AD;
        }
        int w = Math.round(cardWidth);
        // Height is the width divided by the aspect, rounded: a 660 px wide carousel card gives
        // 660 / 1.32 = 500 px.
        int h = Math.round(cardWidth / aspect);
        mMainContent.setSize(w, h);
        mMainClippingArea.setSizeTo(mMainContent);
        if (mAdsViewWrapper != null) {
            if (mIsCarouselAd) {
                mAdsViewWrapper.setSize(w, h);
            } else {
                // Non-carousel ads keep their image aspect when it is known. A 1080 px card with
                // an aspect of 1200/628 gets a wrapper about 565 px tall, and the clipping area
                // trims whatever is taller than the main content.
                mAdsViewWrapper.setSize(w, mAdAspect > 0 ? w / mAdAspect : h);
            }
            // Aligns the point 37.5 % down the wrapper with the point 37.5 % down the clipping
            // area, instead of aligning their centres.
            Layouter.place(mAdsViewWrapper, 0.5f, 0.375f, mMainClippingArea, 0.5f, 0.375f);
        }
        if (mTopScreenshot != null) {
            mTopScreenshot.setSizeTo(mMainContent);
            mTopScreenshot.setDesiredBitmapSizeToSelf();
            mTopScreenshot.layout();
            Layouter.place(mTopScreenshot, 0.5f, 0f, mMainContent, 0.5f, 0f);
        }
        // Snaps the content and its descendants to whole pixels after all the sizes above have
        // been set.
        Layouter.snapToPixel(mMainContent);
        Layouter.snapDescendantsToPixel(mMainContent);
    }

    /**
     * Draws the icon over the background color, using a 0.9 factor, into a bitmap from TempBitmap.
     * For carousels it also takes an accent color from the result. The bitmap is stored in the
     * EntranceImage while holding that image's lock.
     */
    @Override
    protected Bitmap onIconLoaded(Bitmap bitmap, int backgroundColor) {
        Bitmap out = EntranceEffects.addBackground(bitmap, 0.9f, backgroundColor,
                bitmap.getWidth(), bitmap.getHeight(),
                TempBitmap.get(bitmap.getWidth(), bitmap.getHeight()));
        if (mIsCarouselAd && mAdsViewWrapper != null) {
            mAccentColor = EntranceUtils.retrieveAccentColor(out);
        }
        synchronized (mIcon.getEntranceImageLock()) {
            EntranceImage entranceImage = mIcon.getEntranceImage();
            if (entranceImage != null) {
                entranceImage.setBitmap(out);
            }
            return out;
        }
    }

    /**
     * Paints the carousel view's background with the accent color taken in onIconLoaded, so it
     * must run after that method.
     */
    @Override
    protected void onIconSet(Bitmap out) {
        if (mIsCarouselAd && mAdsViewWrapper != null) {
            mAdsViewWrapper.getView().setBackgroundColor(mAccentColor);
        }
    }

    /**
     * Replaces a failed ad with one of two mini-games, picked at random. The game is added hidden,
     * sized to this item, and faded in over 500 ms; its listener ignores every event.
     */
    public void fallbackOnFailedAdItem() {
        TwoClickAdListener miniGameListener = new TwoClickAdListener.Adapter() {
        };
        Component miniGame;
        if (EntranceEffects.getRandom().nextBoolean()) {
            miniGame = new BlocksMiniGame(getScene(), miniGameListener, false);
        } else {
            miniGame = new PipeMiniGame(getScene(), miniGameListener, false);
        }
        addChild(miniGame);
        miniGame.setVisible(false);
        miniGame.layoutToParent();
        EntranceEffects.fadeIn(miniGame, 500L);
    }

    public boolean isCarouselAd() {
        return mIsCarouselAd;
    }

    public boolean isVideoAd() {
        return mIsVideoAd;
    }

    private static View findViewByClass(ViewGroup parent, String className) {
        for (int i = parent.getChildCount() - 1; i >= 0; i--) {
            View childView = parent.getChildAt(i);
            if (childView.getClass().getName().contains(className)) {
                return childView;
            }
        }
        return null;
    }

    /**
     * Returns null for a null class name. Otherwise it checks all direct children, last to first,
     * by class-name substring, and only then recurses depth-first into child groups, also last to
     * first. A match near the top therefore wins over a deeper one.
     */
    public static <T extends View> T findViewByClassName(ViewGroup parent, String className) {
        if (className == null) {
            return null;
        }

        // Check the direct children first
        for (int i = parent.getChildCount() - 1; i >= 0; i--) {
            View childView = parent.getChildAt(i);
            final String childClassName = childView.getClass().getName();
            if (childClassName.contains(className)) {
                @SuppressWarnings("unchecked")
                T view = (T) childView;
                return view;
            }
        }

        // Look deeper
        for (int i = parent.getChildCount() - 1; i >= 0; i--) {
            // Only ViewGroups can hold further children; the first non-null result from a subtree
            // is returned.
            if (parent.getChildAt(i) instanceof ViewGroup) {
                View view = findViewByClassName((ViewGroup) parent.getChildAt(i), className);
                if (view != null) {
                    @SuppressWarnings("unchecked")
                    T returnView = (T) view;
                    return returnView;
                }
            }
        }
        return null;
    }

    /**
     * Nulls the field after removal, so repeated clicks do not remove the badge twice.
     */
    private void removeNewBadge() {
        if (mNewBadge != null) {
            mNewBadge.removeFromScene();
            mNewBadge = null;
        }
    }

    public static boolean getSuccessOfLatestAdLoad() {
        return sSuccessOfLatestAdLoad;
    }

    public static void setSuccessOfLatestAdLoad(boolean value) {
        WhatsNewAdItemBig.sSuccessOfLatestAdLoad = value;
    }

    /**
     * Sets the scene half of the registration gate; the ad registers once the "AdLoaded" entry is
     * also set.
     */
    @Override
    protected void onAddedToScene(Scene scene) {
        mRegisterAd.set("AddedToScene", true);
    }

    /**
     * Marks the item removed so pending requests are declined, and destroys a loaded ad through
     * the handler.
     */
    @Override
    public void onRemovedFromScene(Scene scene) {
        mRemoved = true;
        if (mNativeAd != null) {
            mAdsHandler.destroyNativeAd(mNativeAd);
        }
    }
}
