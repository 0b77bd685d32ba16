/*
 * Shows a count of new items on a Badge and, the first time the badge becomes visible, shrinks it
 * into a small corner marker after a pause. updateNewBadge adds up the new-item counts of every
 * filter on a worker thread and posts the total back to the scene. There, setBadgeValue decides
 * whether to pass the value on to the badge. Without the override flag, a positive count reaches
 * the badge only once per instance, so later refreshes leave the shrunken badge alone.
 */
package com.velnenor.entrance.view;

import android.view.animation.AccelerateDecelerateInterpolator;

import com.velnenor.entrance.data.EntranceController;
import com.velnenor.entrance.data.PromoFilter;
import com.velnenor.entrance.mainview.MainView;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentListeners;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.util.Worker;

import java.util.ArrayList;

public class AnimatingNewBadge extends Component {

    protected Badge mBadge;
    protected EntranceController mController;
    protected boolean mBadgeShown;

    public AnimatingNewBadge(Scene scene, int textSize, int textColor, int backgroundColor, final EntranceController controller) {
        super(scene);
        mController = controller;

        mBadge = new Badge(scene, textSize, textColor, backgroundColor);
        addChild(mBadge);

        // The listener removes itself on the first change to visible, so the shrink animation is
        // scheduled only once per badge.
        mBadge.getListeners().addListener(new ComponentListeners.VisibilityChangeListener() {
            @Override
            public void onVisibilityChanged(Component component, boolean isCurrentlyVisible) {
                if (isCurrentlyVisible) {
                    component.getListeners().removeListener(this);
                    // After 2500 ms the badge scales from 1 to 0.5 over 500 ms while moving left
                    // by 15% of its width and down by 35% of its height. For example, a 40x40
                    // badge at (100, 10) ends at (94, 24). Its label fades out over 300 ms and is
                    // then made invisible.
                    getScene().postDelayedTask(new Runnable() {
                        @Override
                        public void run() {
                            ComponentAnimation animation = new ComponentAnimation(mBadge, 500);
                            animation.setScaling(1f, 0.5f);

                            animation.setPosition(mBadge.getX(), mBadge.getY(),
                                    mBadge.getX() - mBadge.getWidth() * 0.15f,
                                    mBadge.getY() + mBadge.getHeight() * 0.35f);

                            getScene().addTask(animation);
                            animation.setInterpolator(new AccelerateDecelerateInterpolator());

                            animation = new ComponentAnimation(mBadge.getBadgeLabel(), 300);
                            animation.setAlpha(1f, 0f);
                            animation.setInvisibleOnEnd();
                            getScene().addTask(animation);
                        }
                    }, 2500);
                }
            }
        });

    }

    /**
     * Set value to display in badge. A positive value is only shown once for the instance.
     */
    public void setBadgeValue(int value) {
        setBadgeValue(value, false);
    }

    /**
     * Set value to display in badge.
     * @param value
     * @param override if the value should be set regardless
     */
    public void setBadgeValue(int value, boolean override) {
        // Without override, zero goes straight to the badge, negative values are dropped, and a
        // positive value is applied only if no positive value was applied before. With override,
        // every value is applied.
        if (!override && value != 0) {
            if (!mBadgeShown && value > 0) {
                mBadgeShown = true;
                mBadge.setBadgeValue(value);
            }
        } else {
            mBadge.setBadgeValue(value);
        }
    }

    public void updateNewBadge(final boolean override) {
        if (mController.getDataHandler().isShowNewItemBadgeEnabled()) {
            // Nothing is counted when new-item badges are disabled in the data handler or when the
            // scene has no worker.
            Worker worker = MainView.getWorker(mScene);
            if (worker != null) {
                worker.post(new Worker.Task() {
                    @Override
                    public void onExecute() throws InterruptedException {
                        int numberOfNewItems = 0;
                        ArrayList<PromoFilter> filtersWithNew = mController.getFilterListWithNewEnabled();
                        for (PromoFilter filter : filtersWithNew) {
                            numberOfNewItems += mController.getDataHandler().getNumberOfNewItems(filter);
                        }
                        // The counting runs on the worker. The total is posted back through
                        // postTask so the badge is changed from the scene's task queue.
                        final int finalNumberOfNewItems = numberOfNewItems;
                        getScene().postTask(new Runnable() {
                            @Override
                            public void run() {
                                setBadgeValue(finalNumberOfNewItems, override);
                            }
                        });
                    }
                });
            }
        }
    }
}
