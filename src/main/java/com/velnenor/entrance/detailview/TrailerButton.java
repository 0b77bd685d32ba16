package com.velnenor.entrance.detailview;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.velnenor.entrance.ads.DummyActivityForInterstitialAds;
import com.velnenor.entrance.ads.MoPubHelper;
import com.velnenor.entrance.data.EntranceController;
import com.velnenor.entrance.data.ItemLauncher;
import com.velnenor.entrance.data.PromoItem;
import com.velnenor.entrance.logging.GaTrackingUtil;
import com.velnenor.entrance.logging.UsageLogging;
import com.velnenor.flix.components.Scene;

/**
 * Special button for trailer items. Will trigger an ad if an ad is at disposal.
 */
public class TrailerButton extends GetButton {

    protected final EntranceController mController;

    /**
     * Create a TrailerButton.
     *
     * @param scene The component's scene.
     * @param buttonLabel The text string to display.
     * @param item The promo item associated with this button.
     * @param preventLeavingApp True to prevent the app from leaving the entrance application
     *        on click, false to allow leaving.
     * @param controller The main controller.
     */
    public TrailerButton(Scene scene, String buttonLabel, PromoItem item,
            boolean preventLeavingApp, EntranceController controller) {
        super(scene, buttonLabel, item, preventLeavingApp);
        mController = controller;
    }

    /**
     * Create an TrailerButton with the provided label as a text resource.
     *
     * @param scene The component's scene.
     * @param resTextId a string resource id for the label
     * @param item The promo item associated with this button.
     * @param preventLeavingApp True to prevent the app from leaving the entrance application
     *        on click, false to allow leaving.
     * @param controller The main controller.
     */
    public TrailerButton(Scene scene, int resTextId, PromoItem item,
            boolean preventLeavingApp, EntranceController controller) {
        // The resource string is resolved before delegating, so both constructors share one path.
        this(scene, scene.getContext().getResources().getString(resTextId), item,
                preventLeavingApp, controller);
    }

    @Override
    protected boolean onLaunchActivity(PromoItem item) {
        boolean isHandled;
        MoPubHelper mopub = mController.getAdsHandler();
        // The ad route is taken only for trailer items when the ads helper says the next trailer
        // shows an ad. Everything else uses the normal play launch.
        if (item.isTrailerItem() && mopub.shouldNextTrailerShowAd()) {

            // Within this method, play is logged only on the ad route.
            UsageLogging.logPlay(item, (String) getScene().getProperty("action origin"));
            GaTrackingUtil.logPlay(item);

            Context context = getScene().getContext();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            ComponentName componentName = new ComponentName(context,
                                                            DummyActivityForInterstitialAds.class);
            intent.setComponent(componentName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            // The play intent and the post-trailer ad unit are handed to the ad activity as
            // extras.
            intent.putExtra("com.velnenor.entrance.EXTRA_PLAY_INTENT", item.getPlayIntent());
            intent.putExtra("com.velnenor.entrance.EXTRA_AD_UNIT",
                    mController.getDataHandler().getPostTrailerAdConfig().getAdUnit());
            context.startActivity(intent);
            // The ad route always reports handled. The other route returns the launcher's result.
            isHandled = true;
        } else {
            isHandled = ItemLauncher.triggerPlayIntent(getScene(), item);
        }
        return isHandled;
    }
}
