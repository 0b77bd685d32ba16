/*
 * Lists promo cards for one PromoFilter as a page on the view stack. Pushing the page tells the
 * controller to apply its filter. The controller answers through the data listener, which rebuilds
 * the card list when the data is for this filter. A "LoadingContent" key disables the drawer when
 * data is requested and is released once the data is handled or ignored. Popping the page animates
 * it out, holds the view stack until the animation ends, and unregisters the listener.
 */
package com.velnenor.entrance.landingpage;

import com.velnenor.entrance.data.EntranceController;
import com.velnenor.entrance.data.EntranceDataModel;
import com.velnenor.entrance.data.PromoCard;
import com.velnenor.entrance.data.PromoFilter;
import com.velnenor.entrance.logging.GaTrackingUtil;
import com.velnenor.entrance.mainview.MainView;
import com.velnenor.entrance.storage.EntranceImageHandler;
import com.velnenor.entrance.view.EntranceActionBar;
import com.velnenor.entrance.view.ViewStack;
import com.velnenor.entrance.view.ViewStackView;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.util.Worker;

import java.util.List;

/*
 * The page presenting applications filtered based on the current active filter.
 */
public class FilterPage extends CardPage implements EntranceDataModel.EntranceDataListener {

    /**
     * Compared with equals against the filter of incoming data, so updates for other filters are
     * dropped.
     */
    protected final PromoFilter mFilter;

    public FilterPage(Scene scene, EntranceController controller, EntranceImageHandler imageHandler, PromoFilter filter) {
        super(scene, controller, imageHandler);
        // The page listens from construction on; the listener is removed only when the page is
        // popped.
        controller.addModelListener(this);
        mFilter = filter;
        setVisible(false);
    }

    @Override
    public void onShowView(ViewStack viewStack, ViewStackView.ViewChange viewChange, ViewStackView prevShown, ViewStackView.ViewChangeCallback callback) {
        super.onShowView(viewStack, viewChange, prevShown, callback);
        GaTrackingUtil.trackScreenView("Filter page " + mFilter);
        // Only a push applies this page's filter; other view changes leave the controller's filter
        // as it is.
        if (viewChange == ViewStackView.ViewChange.Push) {
            mController.setFilter(mFilter, null, true);
        }
        updateActionBar();
        getDrawer().enable(FilterPage.class);
        getScene().setProperty("action origin", "from filter page");
    }

    @Override
    public void onHideView(ViewStack viewStack, ViewStackView.ViewChange viewChange, ViewStackView newShown, final ViewStackView.ViewChangeCallback callback) {
        super.onHideView(viewStack, viewChange, newShown, callback);
        if (viewChange == ViewStackView.ViewChange.Pop) {
            // notReady holds the view stack until hideToFront's callback reports ready, so the pop
            // waits for the exit animation.
            callback.notReady();
            hideToFront(new Runnable() {
                @Override
                public void run() {
                    callback.ready();
                }
            });
            mController.removeModelListener(this);
        }
        // The drawer stops treating this page as a reason to be enabled whenever the page hides,
        // pushed over or popped.
        getDrawer().ignore(FilterPage.class);
    }

    @Override
    public boolean onBack(ViewStack viewStack) {
        // Going back resets the controller to ALL without the flag set on push; for the updates
        // filter the main view's updates refresh is also stopped.
        mController.setFilter(PromoFilter.ALL, null, false);
        MainView.getDrawer(getScene()).layout();
        if (mFilter.equals(PromoFilter.UPDATES)) {
            MainView.getMainView(getScene()).stopUpdatesRefresh();
        }
        return super.onBack(viewStack);
    }

    protected void updateActionBar() {
        EntranceActionBar actionBar = getActionBar();
        actionBar.useDrawerButton(true);
        actionBar.setTitleText(mFilter.getName(getScene().getContext()));
        actionBar.setSubtitleText(null);
        actionBar.showGradientBackground(true);
        actionBar.enableBadge(true);
        actionBar.unlockStates();
        actionBar.show();
    }

    /*
     * EntranceDataListener
     */

    @Override
    public void onDataRequested() {
        // The drawer stays disabled under "LoadingContent" until onDataUpdated releases that key
        // on one of its paths.
        getDrawer().disable("LoadingContent");
    }

    @Override
    public void onDataUpdated(final List<PromoCard> promoCards, PromoFilter filter) {
        // Data for another filter changes nothing here, but the loading lock is still released.
        if (!filter.equals(mFilter)) {
            getDrawer().ignore("LoadingContent");
            return;
        }
        // An empty list leaves the existing cards as they are, but the loading lock is released.
        if (!(promoCards.size() > 0)) {
            getDrawer().ignore("LoadingContent");
            return;
        }
        // An existing list is destroyed first, and the rebuild runs only in the destroy callback,
        // so the two lists never overlap.
        if (mCardList != null) {
            destroyCardList(new Runnable() {
                @Override
                public void run() {
                    createCardList();
                    layout();
                    createFilterPageContent(promoCards);
                }
            });
        } else {
            createCardList();
            layout();
            createFilterPageContent(promoCards);
        }
    }

    private void createFilterPageContent(final List<PromoCard> promoCards) {
        // The ad index restarts at 0 for each freshly built list.
        mAdIndex = 0;
        // Cards are added on the worker; after showFromFront the lock release is posted back to
        // the scene.
        getWorker().post(new Worker.Task() {
            @Override
            public void onExecute() {
                for (PromoCard promoCard : promoCards) {
                    addCard(promoCard);
                }
                showFromFront(null);
                getScene().postTask(new Runnable() {
                    @Override
                    public void run() {
                        getDrawer().ignore("LoadingContent");
                    }
                });
            }
        });
    }
}
