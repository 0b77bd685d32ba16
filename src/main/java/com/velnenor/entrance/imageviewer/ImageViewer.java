/*
 * Shows a horizontally scrolling row of images that snaps to one image at a time, with bitmaps
 * loaded lazily by a Preloader. The constructor creates one ImageViewerItem per URL and registers
 * each with the preloader, keyed by that URL. layout sizes the items and places them a fixed gap
 * apart, then points the scroll helper at the selected image. When the viewer is added to the
 * scene, the selected item can first zoom in from a source rectangle, and only then does the
 * preloader start. mSelectedIndex links the constructor, layout and size changes, and destroy must
 * be called to close the preloader.
 */
package com.velnenor.entrance.imageviewer;

import android.app.Activity;
import android.graphics.RectF;

import com.velnenor.entrance.minigames.ExploreCompetition;
import com.velnenor.entrance.storage.EntranceImage;
import com.velnenor.entrance.storage.EntranceImageHandler;
import com.velnenor.entrance.storage.ImageSize;
import com.velnenor.entrance.utils.EntranceEffects;
import com.velnenor.entrance.utils.EntranceUtils;
import com.velnenor.entrance.utils.preloader.Preloader;
import com.velnenor.entrance.utils.preloader.PreloaderResource;
import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.ScrollContainer;
import com.velnenor.flix.components.Typed;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.util.Animation;
import com.velnenor.flix.util.ScrollHelper;
import com.velnenor.flix.util.Utils;

import java.util.ArrayList;

public class ImageViewer extends ScrollContainer implements Scene.LifeCycleListener {

    /**
     * Items take 85% of the scene in each direction, and the gap between item origins is 1.02 item
     * widths: a 1000 px wide scene gives 850 px items and a gap of round(867.0) = 867.
     */
    protected static final float ITEM_SCALING = 0.85f;
    protected static final float ITEM_SPACING = 1.02f;

    protected final Preloader mPreloader;
    protected final RectF mSourceBounds;
    protected final Activity mActivity;

    protected Button mCloseButton;
    protected Typed.Component<ImageViewerItem> mImages;
    /**
     * Holds a position in layout order, so in a right-to-left scene it is the mirrored index
     * rather than the child index.
     */
    protected int mSelectedIndex;
    private boolean mScrollListenerAdded;

    public ImageViewer(Scene scene, ArrayList<String> urls, String thumbnailUrl, int selectedImage,
            int stackDepth, RectF sourceBounds, Activity activity, EntranceImageHandler imageHandler) {
        super(scene, DIRECTION_HORIZONTAL);
        mSelectedIndex = selectedImage;
        mSourceBounds = sourceBounds;

        mActivity = activity;
        // Uses the smaller of 15% of the total heap and half of the free heap, e.g. a 256 MB total
        // with 40 MB free gives min(38.4 MB, 20 MB) = 20 MB.
        int cacheSize = Math.min((int) (Utils.getTotalHeapMemory() * 0.15f),
                (int) (Utils.getFreeHeapMemory() * 0.5f));
        mPreloader = new Preloader(cacheSize);
        mPreloader.getWorker().setName("ImageViewerActivity Preloader");
        // Updates are requested explicitly instead, from the onMove listener added in layout and
        // from ImageViewerItem after each load.
        mPreloader.setContinuousUpdating(false);

        mCloseButton = new Button(scene);
        getContentBehind().addChild(mCloseButton);
        // The button lies behind the scroll content and has an unbounded area, so any tap that
        // reaches it finishes the activity.
        mCloseButton.setInfiniteArea(true);
        mCloseButton.addButtonListener(new ButtonListener.Adapter() {
            @Override
            public void onClick(Button button, float x, float y) {
                mActivity.finish();
            }
        });

        mImages = new Typed.Component<ImageViewerItem>(scene, ImageViewerItem.class);
        getScrollContent().addChild(mImages);

        if (urls != null) {
            ImageViewerItem item;
            for (int i = 0; i < urls.size(); ++i) {
                item = new ImageViewerItem(scene, stackDepth, imageHandler);
                mImages.addChild(item);
                // Only the selected item gets a synchronous thumbnail, so it has something to show
                // during the zoom animation; the other items stay placeholders until the preloader
                // loads them.
                if (i == selectedImage && thumbnailUrl != null) {
                    EntranceImage ei = imageHandler.loadImage(thumbnailUrl,
                            ImageSize.MEDIUM, ImageSize.MEDIUM, 1000);
                    item.setBitmap(ei.getBitmap());
                }
                // The item is both the resource and its loader, and the URL rides along as the
                // extra that onLoadResource reads back.
                PreloaderResource<ImageViewerItem> res =
                        new PreloaderResource<ImageViewerItem>(item, item, urls.get(i));
                mPreloader.add(res);
            }
        }

        // Mirrors the index to match the reversed positions in layout: with 5 images and
        // selectedImage 1, mSelectedIndex becomes 3.
        if (EntranceUtils.isBidi(getScene().getContext())) {
            mSelectedIndex = mImages.getNbrChildren() - 1 - selectedImage;
        }
    }

    @Override
    public void onSceneCreated(Scene scene, int width, int height) {
        // Do nothing.
    }

    @Override
    public void onAddedToScene(Scene scene) {
        layout(scene.getWidth(), scene.getHeight());
        // With no source rectangle, loading starts at once; otherwise it waits until the zoom
        // animation finishes.
        if (mSourceBounds == null) {
            mPreloader.start();
        } else {
            ImageViewerItem item;

            // Undoes the mirroring from the constructor to find the child: layout index 3 of 5
            // maps back to child 1.
            if (EntranceUtils.isBidi(getScene().getContext())) {
                item = mImages.getChild(mImages.getNbrChildren() - 1 - mSelectedIndex);
            } else {
                item = mImages.getChild(mSelectedIndex);
            }
            ComponentAnimation animation = animateImage(item, mSourceBounds);
            animation.addListener(new Animation.Listener.Adapter() {
                @Override
                public void onFinish(Animation animation) {
                    mPreloader.start();
                }
            });
        }

        ExploreCompetition.registerClickedDetailViewScreenshot(scene);
    }

    @Override
    public void onSceneSizeChanged(Scene scene, int prevWidth, int prevHeight,
            int width, int height) {
        // Takes the current snap position before aborting the scroll, so the relayout at the new
        // gap stays on the same image.
        mSelectedIndex = getScrollHelper().getCurrent();
        getScrollHelper().abort();
        layout(width, height);
    }

    @Override
    public void layout(float width, float height) {
        setSize(width, height);

        float iw = width * ITEM_SCALING;
        float ih = height * ITEM_SCALING;
        mImages.setSize(iw, ih);

        int gap = Math.round(ITEM_SPACING * iw);
        for (int i = 0, n = mImages.getNbrChildren(); i < n; ++i) {
            ImageViewerItem item = mImages.getChild(i);
            // Items without a bitmap get a 16:9 placeholder at full item width, e.g. iw 850 gives
            // a height of 478.125.
            if (item.getImage().getBitmap() != null) {
                item.setSizeToFit(iw, ih, false);
            } else {
                // 16:9
                item.setSize(iw, 1080.0f * iw / 1920.0f);
            }

            if (EntranceUtils.isBidi(getScene().getContext())) {
                // In right-to-left order the first child sits furthest right, at (n - 1) * gap.
                item.setPosition((n - 1 - i) * gap, 0);
            } else {
                item.setPosition(i * gap, 0);
            }
        }

        ScrollHelper helper = getScrollHelper();
        helper.setAutoSnapping(true);
        helper.setSnappingStrategy(new ScrollHelper.PeriodicSnappingStrategy(gap));
        // The scroll range covers exactly one gap per image after the first; with no images the
        // upper bound is -gap.
        helper.setBounds(0, gap * (mImages.getNbrChildren() - 1));
        // layout runs again on every size change, so the flag keeps onMove registered only once.
        if (!mScrollListenerAdded) {
            mScrollListenerAdded = true;
            helper.addListener(new ScrollHelper.Listener.Adapter() {
                @Override
                public void onMove(float x, float vx) {
                    mPreloader.requestUpdate();
                }
            });
        }
        helper.moveTo(mSelectedIndex * gap);
    }

    /**
     * Records the laid-out state, jumps the item to the source rectangle (raised by the status bar
     * height), then animates it back to the recorded state over 300 ms with deceleration.
     */
    private ComponentAnimation animateImage(ImageViewerItem item, RectF sourceBounds) {
        final long detailAnimTime = 300L;
        ComponentAnimation animation = new ComponentAnimation(item, detailAnimTime);
        animation.setDelayedStart(true);
        animation.saveState();
        animation.setInterpolator(EntranceEffects.DECELERATE);
        item.setSize(sourceBounds.width(), sourceBounds.height());
        item.setWorldX(sourceBounds.left);
        item.setWorldY(sourceBounds.top - Utils.getStatusBarHeight());
        animation.setAnimateToSavedState();
        getScene().addTask(animation);
        return animation;
    }

    public void abortResourceLoading() {
        mPreloader.abortResourceLoading();
    }

    public void destroy() {
        mPreloader.close();
    }

}
