/*
 * Shows a landing page reached through a deep link and bound to one promo filter. While the page
 * is shown, the drawer marks that filter as current and the action bar shows the filter's name.
 * Going back resets the drawer to the all-items filter. A push lets the view stack keep two
 * background pages. A pop restores one once the change finishes, and the page stops listening to
 * the model as it leaves.
 */
package com.velnenor.entrance.landingpage;

import com.velnenor.entrance.data.EntranceController;
import com.velnenor.entrance.data.EntranceDataModel;
import com.velnenor.entrance.data.PromoFilter;
import com.velnenor.entrance.logging.GaTrackingUtil;
import com.velnenor.entrance.mainview.MainView;
import com.velnenor.entrance.storage.EntranceImageHandler;
import com.velnenor.entrance.utils.Theme;
import com.velnenor.entrance.view.EntranceActionBar;
import com.velnenor.entrance.view.ViewStack;
import com.velnenor.entrance.view.ViewStackView;
import com.velnenor.entrance.widget.WidgetDataDownloader;
import com.velnenor.flix.components.Scene;

public class DeepLinkLandingPage extends LandingPage implements EntranceDataModel.EntranceDataListener {

    public DeepLinkLandingPage(final Scene scene,
                               final EntranceController controller,
                               final EntranceImageHandler imageHandler,
                               final WidgetDataDownloader widgetDataDownloader,
                               final PromoFilter filter) {
        super(scene, controller, imageHandler, widgetDataDownloader);
        // mFilter is declared by the parent class and is assigned only after the parent
        // constructor returns.
        mFilter = filter;
    }

    @Override
    public void onShowView(ViewStack stack, ViewChange type, ViewStackView previous,
                           ViewChangeCallback callback) {
        super.onShowView(stack, type, previous, callback);

        if (type == ViewChange.Push) {
            // The limit is raised only on a push. onHideView lowers it back to 1 after a pop, so
            // the two calls pair up over the page's time on the stack.
            mViewStack.setBackgroundMaxPageCount(2);
        }

        // This runs for both push and pop, so returning to this page selects its filter in the
        // drawer again.
        MainView.getDrawer(getScene()).setCurrentFilter(mFilter.toString());
    }

    @Override
    protected void onCardsShown() {
        // Intentionally does nothing.
    }

    @Override
    protected void handleLogging() {
        // The filter's string form is added to the screen name, giving each filter its own screen
        // view.
        GaTrackingUtil.trackScreenView("Deep link landing page " + mFilter);
        Scene scene = getScene();
        scene.setProperty("action origin", "from deep link landing page");
    }

    @Override
    public void onHideView(ViewStack stack, ViewChange type, ViewStackView next,
                           final ViewChangeCallback callback) {
        super.onHideView(stack, type, next, callback);

        if (type == ViewChange.Pop) {
            // notReady holds the view change until the runnable given to hideToFront calls ready.
            callback.notReady();
            hideToFront(new Runnable() {

                @Override
                public void run() {
                    callback.ready();
                }
            });

            // After a pop this page no longer receives data model callbacks.
            mController.removeModelListener(this);
            callback.addListener(new ViewStackView.ViewChangeFinishedListener() {
                @Override
                public void onViewChangeFinished() {
                    // The limit is lowered only once the pop has finished, which undoes the value
                    // set on push.
                    mViewStack.setBackgroundMaxPageCount(1);
                }
            });
        }
    }

    @Override
    public boolean onBack(ViewStack stack) {
        // The drawer is laid out again right after its filter changes, before the parent handles
        // back.
        MainView.getDrawer(getScene()).setCurrentFilter(PromoFilter.ALL.toString());
        MainView.getDrawer(getScene()).layout();
        return super.onBack(stack);
    }

    @Override
    protected void showActionBar() {
        EntranceActionBar actionBar = getActionBar();
        actionBar.useDrawerButton(true);
        CharSequence title = mFilter.getName(mScene.getContext());
        // A null or empty filter name falls back to the ALL filter's name.
        if (title != null && title.length() > 0) {
            actionBar.setTitleText(title, false);
        }
        else {
            actionBar.setTitleText(PromoFilter.ALL.getName(getScene().getContext()));
        }
        actionBar.setSubtitleText(null);
        // An ActionBarStyle of 0 gives a solid background, and any other value gives a gradient.
        if (Theme.ActionBarStyle == 0) {
            actionBar.showSolidBackground(true);
        }
        else {
            actionBar.showGradientBackground(true);
        }
        actionBar.enableBadge(true);
        actionBar.unlockStates();
        actionBar.show();
    }
}
