/*
 * A detail-view button whose click launches the promo item through ItemLauncher.triggerGetIntent;
 * subclasses can change this by overriding onLaunchActivity. The constructor picks one of two
 * listeners, once. When preventLeavingApp is set and personal data is not allowed, clicks go
 * through a consent dialog; otherwise they launch directly and also report the click position to
 * ExploreCompetition.
 */
package com.velnenor.entrance.detailview;

import com.velnenor.entrance.data.ItemLauncher;
import com.velnenor.entrance.data.PromoItem;
import com.velnenor.entrance.dialogs.PersonalDataDialog;
import com.velnenor.entrance.mainview.MainView;
import com.velnenor.entrance.minigames.ExploreCompetition;
import com.velnenor.entrance.settings.EntrancePreferences;
import com.velnenor.entrance.view.ActivityLaunchButtonListener;
import com.velnenor.entrance.view.ViewStack;
import com.velnenor.entrance.view.ViewStackView;
import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Scene;

public class GetButton extends DetailViewButton {

    public GetButton(Scene scene, int resTextId, final PromoItem item,
            boolean preventLeavingApp) {
        this(scene, scene.getContext().getResources().getString(resTextId),
                      item, preventLeavingApp);
    }

    public GetButton(Scene scene, String buttonLabel, final PromoItem item,
            boolean preventLeavingApp) {
        super(scene, buttonLabel);

        // The preference is read here only to choose the listener; the dialog path checks it again
        // on every click.
        if (preventLeavingApp && !EntrancePreferences.usePersonalData()) {
            addOpenPersonalDataDialogListener(item);
        } else {
            mRippleButton.addButtonListener(new ActivityLaunchButtonListener(getScene()) {

                @Override
                protected boolean onLaunchActivity() {
                    return GetButton.this.onLaunchActivity(item);
                }

                @Override public void onClick(Button button, float atX, float atY) {
                    super.onClick(button, atX, atY);
                    // Reports the raw source event coordinates, not the atX and atY passed to
                    // onClick.
                    ExploreCompetition.registerClickedDetailViewButton(GetButton.this.getScene(),
                            button.getSourceEvent().getX(),
                            button.getSourceEvent().getY());
                }
            });
        }
    }

    protected boolean onLaunchActivity(PromoItem item) {
        return ItemLauncher.triggerGetIntent(getScene(), item);
    }

    /**
     * On click, launches at once if personal data has become allowed since construction. Otherwise
     * it pushes a PersonalDataDialog onto the main view stack and launches only after that dialog
     * has been hidden and accepted. The boolean returned by onLaunchActivity is not used on this
     * path.
     */
    private void addOpenPersonalDataDialogListener(final PromoItem item) {
        mRippleButton.addButtonListener(new ButtonListener.Adapter() {

            @Override
            public void onClick(Button button, float atX, float atY) {
                if (EntrancePreferences.usePersonalData()) {
                    GetButton.this.onLaunchActivity(item);
                } else {
                    PersonalDataDialog dialog = new PersonalDataDialog(GetButton.this.getScene()) {

                        @Override
                        public void onHideView(ViewStack viewStack, ViewStackView.ViewChange viewChange,
                                ViewStackView viewTop,
                                ViewStackView.ViewChangeCallback viewChangeCallback) {
                            super.onHideView(viewStack, viewChange, viewTop,
                                    viewChangeCallback);
                            // Launching is deferred until the hide change reports that it has
                            // finished.
                            viewChangeCallback
                                    .addListener(new ViewStackView.ViewChangeFinishedListener() {

                                        @Override
                                        public void onViewChangeFinished() {
                                            if (hasAcceptedDialog()) {
                                                GetButton.this.onLaunchActivity(item);
                                            }
                                        }
                                    });
                        }
                    };
                    MainView.getViewStack(GetButton.this.getScene()).push(dialog);

                }
            }

        });
    }
}
