/*
 * Filter page that adds a link card only for the matching link entry in its data: the discover
 * link in deep-link mode, the themes link otherwise, and nothing for other entries. The discover
 * card opens the filter page for all items. The themes card starts an external activity and logs
 * the tap. Each card is built and laid out on the calling thread, then added on the scene thread.
 */
package com.velnenor.entrance.landingpage.filterpages;

import android.content.Intent;

import com.velnenor.entrance.data.EntranceController;
import com.velnenor.entrance.data.EntranceDataModel;
import com.velnenor.entrance.data.PromoCard;
import com.velnenor.entrance.data.PromoFilter;
import com.velnenor.entrance.landingpage.cards.LinkCard;
import com.velnenor.entrance.landingpage.cards.LinkData;
import com.velnenor.entrance.logging.GaTrackingUtil;
import com.velnenor.entrance.mainview.MainView;
import com.velnenor.entrance.storage.EntranceImageHandler;
import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Scene;

public class ThemesFilterPage extends FilterPage implements EntranceDataModel.EntranceDataListener {

    /**
     * Set at construction; decides which of the two link cards addLink creates.
     */
    private boolean mIsDeepLink;

    public ThemesFilterPage(Scene scene, EntranceController controller, EntranceImageHandler imageHandler,
            PromoFilter filter) {
        // The four-argument form is the non-deep-link case.
        this(scene, controller, imageHandler, filter, false);
    }

    public ThemesFilterPage(Scene scene, EntranceController controller, EntranceImageHandler imageHandler,
            PromoFilter filter, boolean isDeepLink) {
        super(scene, controller, imageHandler, filter);
        mIsDeepLink = isDeepLink;
    }

    /**
     * Expects the card data to be a LinkData, or the cast throws. Mismatched pairs, such as the
     * themes link in deep-link mode, add no card.
     */
    @Override
    protected void addLink(PromoCard promoCard) {
        LinkData data = (LinkData)promoCard.getData();
        // A deep link shows the discover link, otherwise the themes link is shown.
        if (mIsDeepLink && data.equals(LinkData.DISCOVER_LINK)) {
            addDiscoverLink();
        } else if (!mIsDeepLink && data.equals(LinkData.THEMES_LINK)) {
            addThemesLink();
        }
    }

    private void addDiscoverLink() {
        final Scene scene = getScene();
        final LinkCard card = new LinkCard(scene, LinkData.DISCOVER_LINK.getBackgroundResId(),
                LinkData.DISCOVER_LINK.getIconResId(), this);

        card.setTitleText(LinkData.DISCOVER_LINK.getTitleResId());
        card.setButtonText(LinkData.DISCOVER_LINK.getButtonResId());

        // Layout and the click listener are set up here; addCard itself runs later on the scene
        // thread.
        this.layoutCard(card);
        card.getCardButton().addButtonListener(new ButtonListener.Adapter() {
            @Override
            public void onClick(Button button, float x, float y) {
                // Opens the filter page for PromoFilter.ALL through the scene's main view.
                MainView root = MainView.getMainView(ThemesFilterPage.this.mScene);
                root.openFilterPage(PromoFilter.ALL);
            }
        });

        scene.postTask(new Runnable() {
            @Override
            public void run() {
                addCard(card);
            }
        });
    }

    private void addThemesLink() {
        final Scene scene = getScene();
        final LinkCard card = new LinkCard(scene, LinkData.THEMES_LINK.getBackgroundResId(),
                LinkData.THEMES_LINK.getIconResId(), this);

        card.setTitleText(LinkData.THEMES_LINK.getTitleResId());
        card.setButtonText(LinkData.THEMES_LINK.getButtonResId());

        this.layoutCard(card);
        card.getCardButton().addButtonListener(new ButtonListener.Adapter() {
            @Override
            public void onClick(Button button, float x, float y) {
                Intent intent = new Intent("com.sonyericsson.theme.intent.action.SET_RUNTIME_THEME");
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a context that is not an
                // Activity; CLEAR_TOP is set with it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Any exception from startActivity, such as no activity handling the action, is
                // caught and dropped; the themes link is logged only when the start returns
                // normally.
                try {
                    mScene.getContext().startActivity(intent);
                    GaTrackingUtil.logThemesLink();
                } catch (Exception e) {
                }
            }
        });

        scene.postTask(new Runnable() {
            @Override
            public void run() {
                addCard(card);
            }
        });
    }

}
