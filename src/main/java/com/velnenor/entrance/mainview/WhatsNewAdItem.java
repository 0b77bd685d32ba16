/*
 * A What's New ad entry that first shows a plain WhatsNewItem built from the promo data, while its
 * own content and shadow stay hidden; the superclass gets null item data. A scheduled task listens
 * on the nearest preloader resource. Once an ads view exists and this item's icon resource has
 * loaded, the ad content and shadow fade in and the default item fades out and is then removed.
 * Layout sizes the default item first, and this item then lays itself out at that size.
 */
package com.velnenor.entrance.mainview;

import android.graphics.Bitmap;

import com.velnenor.entrance.ads.MoPubHelper;
import com.velnenor.entrance.data.AdvertisementItem;
import com.velnenor.entrance.data.EntranceController;
import com.velnenor.entrance.data.PromoItem;
import com.velnenor.entrance.storage.EntranceImage;
import com.velnenor.entrance.storage.EntranceImageHandler;
import com.velnenor.entrance.storage.ImageSize;
import com.velnenor.entrance.utils.TempBitmap;
import com.velnenor.entrance.utils.preloader.ComponentResource;
import com.velnenor.entrance.utils.preloader.PreloaderResource;
import com.velnenor.entrance.view.buttons.TextButton;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.components.viewwrapper.ViewWrapper;
import com.velnenor.flix.util.Animation;
import com.velnenor.flix.util.Scheduler;

public class WhatsNewAdItem extends WhatsNewItem {

    /**
     * When null, the swap never happens and the resource listener removes itself on the first load
     * event.
     */
    private ViewWrapper mAdsView;
    /**
     * A placeholder shown until the swap, then removed from the scene after it fades out.
     */
    private WhatsNewItem mDefaultItem;
    private int mAdIndexForLogging;
    private String mOriginFilterForLogging;

    public WhatsNewAdItem(Scene scene, PromoItem itemData, EntranceController controller, EntranceImageHandler icons) {
        // Passes null item data; ad data is applied later through setupIcon, setupTitle and
        // createInstallButton.
        super(scene, null, icons, controller);

        mDefaultItem = new WhatsNewItem(scene, itemData, icons, controller);
        addChild(mDefaultItem);

        // Kept hidden so only the default item shows until the swap fades these in.
        mContent.setVisible(false);
        mShadow.setVisible(false);

        prepareSwapInAd();
    }

    public void setAdIndexForLogging(int adIndexForLogging) {
        mAdIndexForLogging = adIndexForLogging;
    }

    public void setOriginFilterForLogging(String originFilterForLogging) {
        mOriginFilterForLogging = originFilterForLogging;
    }

    /**
     * Ignores both arguments and always returns false.
     */
    public boolean loadAd(MoPubHelper moPubHelper, String adUnitId) {
        return false;
    }

    private void prepareSwapInAd() {
        // The nearest-resource lookup runs inside a scene task rather than in the constructor,
        // after construction has finished.
        getScene().addTask(new Scheduler.Task() {
            @Override
            public boolean onUpdate(long time) {
                //Defer the ad animations until the icon resource has loaded
                ComponentResource.getNearestResource(WhatsNewAdItem.this).addListener(new PreloaderResource.ResourceListener.Adapter() {
                    @Override
                    public void onResourceLoaded(PreloaderResource<?> source, PreloaderResource<?> listeningTo) {
                        // The swap only happens when an ads view exists and the loaded resource is
                        // this item's icon. Without an ads view the listener is removed; otherwise
                        // it stays registered for any other resource.
                        if (mAdsView == null) {
                            listeningTo.removeListener(this);
                        } else {
                            // Other resources leave the listener registered, and it keeps waiting
                            // for the icon.
                            if (mIcon != null && source.equals(mIcon.getResource())) {
                                listeningTo.removeListener(this);

                                com.velnenor.entrance.utils.EntranceEffects.fadeIn(mContent, 250);
                                com.velnenor.entrance.utils.EntranceEffects.fadeIn(mShadow, 250);
                                // After the fade the default item is removed, so the hidden
                                // placeholder does not stay in the scene.
                                Animation fadeOut = com.velnenor.entrance.utils.EntranceEffects.fadeOut(mDefaultItem, 250);
                                fadeOut.addListener(new Animation.Listener.Adapter() {
                                    @Override
                                    public void onFinish(Animation a) {
                                        mDefaultItem.removeFromScene();
                                    }
                                });
                            }
                        }
                    }
                });
                return false;
            }
        });
    }

    /**
     * Names the icon "Icon-" plus this item's name, requests the medium logo at medium bitmap
     * size, and reloads it to pick up the new URL.
     */
    protected void setupIcon(AdvertisementItem itemData) {
        mIcon.setName("Icon-" + getName());
        mIcon.setUrl(itemData.getLogoImageUrl(ImageSize.MEDIUM));
        mIcon.setDesiredBitmapSize(ImageSize.MEDIUM, ImageSize.MEDIUM);
        mIcon.reload();
    }

    protected void setupTitle(AdvertisementItem itemData) {
        mTitle.setText(itemData.getHeading());
    }

    protected void createInstallButton(AdvertisementItem itemData) {
        // No button is created when the caption is null, so mInstallButton keeps its earlier
        // value.
        if (itemData.getButtonCaption() != null) {
            mInstallButton = new TextButton(getScene(), itemData.getButtonCaption(), -1);
            ((TextButton) mInstallButton).setAutoSizeToText(true);
            ((TextButton) mInstallButton).setConsumeClicks(false);
            mInfoContent.addChild(mInstallButton);
        }
    }

    /**
     * Lays out the default item with the incoming size and passes its resulting width and height
     * to the superclass, so both views match. The ads view, if any, is then sized to this item and
     * top-centred on it.
     */
    @Override
    protected void onLayout(float width, float height) {
        mDefaultItem.layout(width, height);

        float w = mDefaultItem.getWidth();
        float h = mDefaultItem.getHeight();
        super.onLayout(w, h);

        // Setup Ad Image Placement
        if (mAdsView != null) {
            mAdsView.setSizeTo(this);
            Layouter.place(mAdsView, 0.5f, 0, this, 0.5f,  0);
        }
    }

    @Override
    protected Bitmap onIconLoaded(Bitmap in, int dominantColor) {
        // Composes the icon onto a background in the dominant colour, using a temporary bitmap the
        // size of the input.
        Bitmap processed = com.velnenor.entrance.utils.EntranceEffects.addBackground(in, 0.9f, dominantColor, in.getWidth(), in.getHeight(), TempBitmap.get(in.getWidth(), in.getHeight()));
        // The image lock is held while the processed bitmap is put into the current texture, if
        // one exists; the same bitmap is then returned.
        synchronized (mIcon.getEntranceImageLock()) {
            EntranceImage texture = mIcon.getEntranceImage();
            if (texture != null) {
                texture.setBitmap(processed);
            }
        }

        return processed;
    }
}
