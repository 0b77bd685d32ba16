/*
 * Shows a mini game card that loads an ad once the player starts the game, then swaps the game out
 * for that ad. The ad appears only after both the ad has loaded and the game reports completion,
 * in either order, through the two-step mShowAd gate in showAdIfNeeded. A video ad while video ads
 * are turned off, a carousel ad or a failed load is dropped, and the game stays. Clicking the
 * shown ad calls addMiniGame again, which rebuilds the same game in a fresh child scene and, after
 * a delay, removes the ad.
 */
package com.velnenor.entrance.mainview;

import com.velnenor.entrance.ads.MoPubHelper;
import com.velnenor.entrance.data.EntranceController;
import com.velnenor.entrance.minigames.BlocksMiniGame;
import com.velnenor.entrance.minigames.PipeMiniGame;
import com.velnenor.entrance.minigames.TwoClickAdListener;
import com.velnenor.entrance.sdk.data.AdPlacement;
import com.velnenor.entrance.storage.EntranceImageHandler;
import com.velnenor.entrance.utils.EntranceEffects;
import com.velnenor.entrance.view.Shadow;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.BitmapCache;
import com.velnenor.flix.util.U;

import java.util.List;
import java.util.Random;

public class WhatsNewMiniGameItem extends Component {

    protected String mGameName;
    protected Shadow mShadow;
    Component mMiniGame;
    EntranceController mController;
    EntranceImageHandler mImageHandler;
    WhatsNewAdItemBig mAdItem;
    List<AdPlacement> mAdUnit;
    TwoClickAdListener mTwoClickAdListener;
    /**
     * False until the first of the two events (ad ready, game completed) arrives, when
     * showAdIfNeeded sets it; the second event then shows the ad. It is reset whenever the ad is
     * dropped or a replay starts.
     */
    boolean mShowAd;
    /**
     * Child scene added by the last replay, kept so the next replay can remove it before adding
     * its own.
     */
    private Scene mGameScene;

    public WhatsNewMiniGameItem(final Scene scene, final String game, EntranceController controller,
            EntranceImageHandler iconImageHandler, List<AdPlacement> placement) {
        super(scene);
        mController = controller;
        mImageHandler = iconImageHandler;
        mAdUnit = placement;
        mShadow = new Shadow(getScene(), this);
        addChild(mShadow);

        // mAdItem and mGameName are both still null here, so addMiniGame takes its first-build
        // branch.
        addMiniGame(game);
    }


    private void addMiniGame(final String game) {
        // The listener is rebuilt on every call and handed to the new game, so each game drives ad
        // loading and the completion signal for this card.
        mTwoClickAdListener = new TwoClickAdListener() {

            @Override
            public void onMiniGameCompleted() {
                if (mAdItem != null) {
                    showAdIfNeeded();
                }

            }

            @Override
            public void onGameStarted() {
                // Only the first start with no ad item pending builds one; later starts reuse it
                // until a failure, a rejected ad type or a replay sets mAdItem back to null.
                if (mAdItem == null) {

                    final MoPubHelper adsHandler = mController.getAdsHandler();
                    mAdItem = new WhatsNewAdItemBig(getScene(), mController, mImageHandler);
                    mAdItem.setAdListener(new WhatsNewAdItemBig.AdLoadedListener() {
                        @Override
                        public void onAdLoaded(final WhatsNewAdItemBig adItem) {
                            // The loaded ad is checked on a posted scene task, and it is either
                            // dropped or laid out to the card's current size and passed through
                            // the show gate.
                            getScene().postTask(new Runnable() {
                                @Override
                                public void run() {
                                    if (adItem.isVideoAd()
                                            && !mController.getDataHandler().shouldShowVideoAds()) {
                                        removeChild(mAdItem);
                                        mAdItem = null;
                                        mShowAd = false;
                                    } else if (adItem.isCarouselAd()) {
                                        removeChild(mAdItem);
                                        mAdItem = null;
                                        mShowAd = false;
                                    } else {
                                        mAdItem.layout(mWidth, mHeight);
                                        showAdIfNeeded();
                                    }

                                }
                            });
                        }

                        @Override
                        public void onAdFailed(final WhatsNewAdItemBig adItem) {
                            removeChild(mAdItem);
                            mAdItem = null;
                            mShowAd = false;
                        }

                        @Override
                        public void onAdClicked(WhatsNewItemBig adItem) {
                            // With mAdItem and mGameName both set, this call takes the replay
                            // branch, so clicking the ad restarts the same game.
                            addMiniGame(game);

                        }
                    });

                    mAdItem.setAdIndexForLogging(1337);
                    mAdItem.setOriginFilterForLogging(mGameName);
                    getScene().postTask(new Runnable() {
                        @Override
                        public void run() {
                            // Loading runs on a posted task, and the item is attached, hidden,
                            // only when loadAd returns true, so the later fadeIn can reveal it in
                            // place.
                            if (mAdItem.loadAd(adsHandler, mAdUnit)) {
                                addChild(mAdItem);
                                mAdItem.setVisible(false);
                                mAdItem.layout(mWidth, mHeight);
                            }
                        }
                    });
                }

            }
        };

        final Scene scene = new Scene(getScene());
        // Each game gets its own child scene with a separate bitmap cache.
        scene.setBitmapCache(new BitmapCache(0.01f), U.dpi(256f * 1024f));

        // The game is picked and attached directly on the first build or when no ad is pending;
        // otherwise this is a replay after an ad click.
        if (mAdItem == null || mGameName == null) {
            // "spacetube" and "arctic" pick a fixed game, and any other value picks one of the two
            // at random; the chosen name is stored for replays and ad logging.
            switch (game) {
            case "spacetube":
                createSpaceTubeMiniGame(scene);
                mGameName = "Space Tube";
                break;
            case "arctic":
                createArcticRescueMiniGame(scene);
                mGameName = "Artic Rescue";
                break;
            default:
                Random rand = EntranceEffects.getRandom();
                if (rand.nextBoolean()) {
                    createArcticRescueMiniGame(scene);
                    mGameName = "Artic Rescue";
                } else {
                    createSpaceTubeMiniGame(scene);
                    mGameName = "Space Tube";
                }
            }
            addChild(mMiniGame);
        } else {
            // A replay rebuilds the game recorded in mGameName, so the player gets the same game
            // again.
            switch (mGameName) {
            case "Space Tube":
                createSpaceTubeMiniGame(scene);
                break;
            case "Artic Rescue":
                createArcticRescueMiniGame(scene);
                break;
            default:
                break;
            }
            mShowAd = false;
            mAdItem.setAdListener(null);
            // After 1000 ms the ad is removed, the shadow is made opaque and visible again after
            // the fade-out that showed the ad, and the new scene replaces any earlier replay
            // scene.
            getScene().postDelayedTask(new Runnable() {
                @Override
                public void run() {
                    removeChild(mAdItem);
                    mAdItem = null;
                    mShadow.setAlpha(255);
                    mShadow.setVisible(true);
                    if (mGameScene != null) {
                        removeChild(mGameScene);
                    }
                    mGameScene = scene;
                    addChild(scene);
                    scene.addChild(mMiniGame);
                    mMiniGame.layout(mWidth, mHeight);
                }
            }, 1000);
        }
    }

    private void showAdIfNeeded() {
        if (mShowAd) {
            // The game fades out and is removed over 250 ms, and mMiniGame is cleared only once
            // that animation finishes; meanwhile the shadow fades out and the ad fades in.
            ComponentAnimation a = EntranceEffects.fadeOutRemove(mMiniGame, 250);
            a.addListener(new ComponentAnimation.Listener.Adapter() {
                @Override
                public void onFinish(ComponentAnimation animation) {
                    mMiniGame = null;
                }
            });
            EntranceEffects.fadeOut(mShadow, 250);
            EntranceEffects.fadeIn(mAdItem, 250, 250);
        } else {
            // The first of the two events only arms the gate.
            mShowAd = true;
        }
    }

    @Override
    protected void onLayout(float width, float height) {
        // mMiniGame is null once the ad has replaced the game, so then only the other children are
        // laid out.
        if (mMiniGame != null) {
            mMiniGame.layout(width, height);
        }
        Layouter.envelopChildren(this);
        mShadow.layout();
    }

    private void createArcticRescueMiniGame(Scene scene) {
        mMiniGame = new BlocksMiniGame(scene, mTwoClickAdListener);
    }

    private void createSpaceTubeMiniGame(Scene scene) {
        mMiniGame = new PipeMiniGame(scene, mTwoClickAdListener);
    }
}
