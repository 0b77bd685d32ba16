/*
 * Filter page variant with a back button instead of the drawer button, no floating action button,
 * and a gradient action bar without a badge; it disables the drawer under its own class key.
 */
package com.velnenor.entrance.landingpage.filterpages;

import com.velnenor.entrance.data.EntranceController;
import com.velnenor.entrance.data.EntranceDataModel;
import com.velnenor.entrance.data.PromoFilter;
import com.velnenor.entrance.storage.EntranceImageHandler;
import com.velnenor.entrance.view.EntranceActionBar;
import com.velnenor.entrance.view.ViewStack;
import com.velnenor.flix.components.Scene;

public class GenericFilterPage extends FilterPage implements EntranceDataModel.EntranceDataListener {


    public GenericFilterPage(Scene scene, EntranceController controller, EntranceImageHandler imageHandler, PromoFilter filter) {
        super(scene, controller, imageHandler, filter);
    }

    /**
     * Calls ignore on the drawer under this class key and returns false without handling back
     * itself.
     */
    @Override
    public boolean onBack(ViewStack viewStack) {
        // Here we ignore the drawer so that it doesn't trigger when we press back.
        getDrawer().ignore(GenericFilterPage.class);
        return false;
    }

    // Don't display the FAB in GenericFilterPage.
    @Override
    protected void createFloatingActionButton() {
    }

    /**
     * Unlike the base version, this sets no title and disables the drawer under this class key on
     * each refresh.
     */
    @Override
    protected void updateActionBar() {
        EntranceActionBar actionBar = getActionBar();

        actionBar.useBackButton(true);
        actionBar.showGradientBackground(true);
        actionBar.enableBadge(false);

        actionBar.unlockStates();
        actionBar.show();
        getDrawer().disable(GenericFilterPage.class);
    }
}
