/*
 * Shows the cards for one promo filter and rebuilds them when the data model reports new cards.
 * The page registers as a model listener when built and requests data for its filter once, either
 * when prepared in the back or when first shown. onDataUpdated destroys any old card list, then
 * cards are added on a worker and shown from the scene thread. The drawer is disabled under the
 * "LoadingContent" key while data loads, and ignore is called with that key when loading ends.
 */
package com.velnenor.entrance.landingpage.filterpages;

import com.velnenor.entrance.data.EntranceController;
import com.velnenor.entrance.data.EntranceDataModel;
import com.velnenor.entrance.data.PromoCard;
import com.velnenor.entrance.data.PromoFilter;
import com.velnenor.entrance.landingpage.CardPage;
import com.velnenor.entrance.mainview.MainView;
import com.velnenor.entrance.storage.EntranceImageHandler;
import com.velnenor.entrance.view.EntranceActionBar;
import com.velnenor.entrance.view.ViewStack;
import com.velnenor.entrance.view.ViewStackView;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.util.Worker;

import java.util.List;

public class FilterPage extends CardPage implements EntranceDataModel.EntranceDataListener {

    /**
     * Set after the first requestDataForFilter call; onShowView and prepareToShowInBack share it,
     * so the filter is requested only once per page.
     */
    protected boolean mHasRequestedData;

    /**
     * The listener is added here and removed only on a pop, so onDataUpdated can arrive for any
     * filter while the page lives.
     */
    public FilterPage(Scene scene, EntranceController controller, EntranceImageHandler imageHandler, PromoFilter filter) {
        super(scene, controller, imageHandler);
        controller.addModelListener(this);
        mFilter = filter;
    }

    @Override
    public void onShowView(ViewStack viewStack, ViewStackView.ViewChange viewChange, ViewStackView prevShown,
            ViewStackView.ViewChangeCallback callback) {
        super.onShowView(viewStack, viewChange, prevShown, callback);
        if (!mHasRequestedData) {
            mController.requestDataForFilter(false, mFilter);
            mHasRequestedData = true;
        }

        updateActionBar();
        updateDrawerFilter(viewChange);
        // The drawer is enabled under this class key on each show and ignored under it on each
        // hide.
        getDrawer().enable(FilterPage.class);

        getScene().setProperty("action origin", "from filter page");

        updateAllNewBadges();
    }

    // Prefetch data for faster loading time.
    @Override
    public void prepareToShowInBack() {
        super.prepareToShowInBack();

        // Shares the flag with onShowView, so a page prefetched here does not request again when
        // shown.
        if (!mHasRequestedData) {
            mController.requestDataForFilter(false, mFilter);
            mHasRequestedData = true;
        }
    }

    @Override
    public void onHideView(ViewStack viewStack, ViewStackView.ViewChange viewChange, ViewStackView newShown,
            final ViewStackView.ViewChangeCallback callback) {
        super.onHideView(viewStack, viewChange, newShown, callback);

        if (viewChange == ViewStackView.ViewChange.Pop) {
            callback.notReady();

            // Hide cards by the time the transition is done
            hideToFront(new Runnable() {
                @Override
                public void run() {
                    callback.ready();
                }
            });
            // For other hide changes the listener stays registered, so a page hidden by a push
            // still gets updates.
            mController.removeModelListener(this);
        }
        getDrawer().ignore(FilterPage.class);
    }

    /**
     * Uses a drawer button, the filter name as title, no subtitle, a gradient background and the
     * badge on.
     */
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

    /**
     * Tells the drawer the current filter by its toString value; after a pop, the drawer is also
     * laid out again.
     */
    protected void updateDrawerFilter(ViewStackView.ViewChange viewChange) {
        MainView.getDrawer(getScene()).setCurrentFilter(mFilter.toString());
        // Lay out the drawer again if this was a pop back to the page
        if (viewChange == ViewStackView.ViewChange.Pop) {
            MainView.getDrawer(getScene()).layout();
        }
    }

    @Override
    public PromoFilter getFilter() {
        return mFilter;
    }

    /**
     * Paired with the ignore calls on the same key in onDataUpdated and createFilterPageContent.
     */
    @Override
    public void onDataRequested() {
        // Disable the drawer while content is loading.
        getDrawer().disable("LoadingContent");
    }

    @Override
    public void onDataUpdated(final List<PromoCard> promoCards, final PromoFilter filter) {
        // Updates for other filters, or with no cards, build nothing and only call ignore for the
        // loading key.
        if (filter.equals(mFilter) && promoCards.size() > 0) {
            // An existing card list is destroyed first, and the new one is built in its completion
            // callback; without a list, the build runs at once.
            if (mCardList != null) {
                // Destroy the previous data.
                destroyCardList(new Runnable() {
                    @Override
                    public void run() {
                        // Hide the cards until ready
                        hideCardsUntilReady();

                        // Create new.
                        createCardList();
                        layout();
                        createFilterPageContent(promoCards);
                    }
                });
            } else {
                hideCardsUntilReady();
                createCardList();
                layout();
                createFilterPageContent(promoCards);
            }

        } else {
            getDrawer().ignore("LoadingContent");
        }
    }

    /**
     * Cards are added on the worker; only afterwards, on the scene thread, is the loading key
     * released and readyToShowCards called.
     */
    protected void createFilterPageContent(final List<PromoCard> promoCards) {
        mAdIndex = 0;
        // Start creating the content
        getWorker().post(new Worker.Task() {
            @Override
            public void onExecute() {
                addCards(promoCards);
                getScene().postTask(new Runnable() {
                    @Override
                    public void run() {
                        getDrawer().ignore("LoadingContent");
                        // Show the cards
                        readyToShowCards();
                    }
                });
            }
        });
    }

    /**
     * Same show path as the category page: the base class handles the back case, otherwise cards
     * show from the front over opaque loading content.
     */
    @Override
    protected void showCards() {
        if (mShowInBack) {
            // Do the default thing.
            super.showCards();
        } else {
            // Make sure the loading content is showing.
            setContentAlpha(LOADING_CONTENT, 1.0f);

            // Show the cards
            showFromFront(new Runnable() {
                @Override
                public void run() {
                    onCardsShown();
                }
            });
        }
    }
}
