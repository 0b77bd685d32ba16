/*
 * A text button that launches a promo item, or first asks the user for personal-data consent. When
 * isNu is set and the personal-data preference is off at construction, a click pushes a
 * PersonalDataDialog onto the main view stack. The launch then runs only if that dialog was
 * accepted, once its hide transition finishes. Otherwise an ActivityLaunchButtonListener drives
 * the launch. Both listeners record the click's source-event coordinates with ExploreCompetition.
 * Every launch goes through onLaunchActivity(PromoItem), which subclasses may override.
 */
package com.velnenor.entrance.view.buttons;

import com.velnenor.entrance.data.ItemLauncher;
import com.velnenor.entrance.data.PromoItem;
import com.velnenor.entrance.dialogs.PersonalDataDialog;
import com.velnenor.entrance.mainview.MainView;
import com.velnenor.entrance.minigames.ExploreCompetition;
import com.velnenor.entrance.sdk.internal.DataSources;
import com.velnenor.entrance.settings.EntrancePreferences;
import com.velnenor.entrance.view.ActivityLaunchButtonListener;
import com.velnenor.entrance.view.ViewStack;
import com.velnenor.entrance.view.ViewStackView;
import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Scene;

public class InstallButton extends TextButton {

    public InstallButton(Scene scene, int label, final PromoItem item, boolean isNu) {
        super(scene, label);

        // The preference is read once, here. A button built while it is off keeps the dialog
        // listener, which reads it again at click time and launches directly if the user has since
        // opted in.
        if (isNu && !EntrancePreferences.usePersonalData()) {
            addOpenPersonalDataDialogListener(item);
        } else {
            addButtonListener(new ActivityLaunchButtonListener(getScene()) {
                @Override
                public void onClick(Button button, float x, float y) {
                    super.onClick(button, x, y);
                    // Coordinates come from the button's source event, not from the x and y passed
                    // to onClick.
                    ExploreCompetition.registerClickedButton(InstallButton.this, button.getSourceEvent().getX(),
                            button.getSourceEvent().getY());
                }

                @Override
                protected boolean onLaunchActivity() {
                    // The outer class must be named because this anonymous listener has its own
                    // no-argument onLaunchActivity.
                    return InstallButton.this.onLaunchActivity(item);
                }
            });
        }

        setAutoSizeToText(true);
        // Clicks are consumed by the inner button, but touch events are left to pass on.
        setConsumeClicks(true);
        setConsumeTouchEvents(false);
        setTextColor(0xFFFFFFFF);
    }

    protected boolean onLaunchActivity(PromoItem item) {
        // The item is added to the local seen cache before the launch, whether or not
        // triggerGetIntent then succeeds.
        DataSources.localSeenItemCache(getScene().getContext()).add(item.getRawItem());
        return ItemLauncher.triggerGetIntent(getScene(), item);
    }

    private void addOpenPersonalDataDialogListener(final PromoItem item) {
        addButtonListener(new ButtonListener.Adapter() {
            @Override
            public void onClick(Button button, float x, float y) {
                ExploreCompetition.registerClickedButton(InstallButton.this, button.getSourceEvent().getX(),
                        button.getSourceEvent().getY());
                if (EntrancePreferences.usePersonalData()) {
                    // The launch result is ignored on this path.
                    InstallButton.this.onLaunchActivity(item);
                } else {
                    PersonalDataDialog dialog = new PersonalDataDialog(InstallButton.this.getScene()) {
                        @Override
                        public void onHideView(ViewStack stack, ViewStackView.ViewChange change,
                                ViewStackView push, ViewStackView.ViewChangeCallback callback) {
                            super.onHideView(stack, change, push, callback);
                            // The launch waits until the view change has finished, and
                            // hasAcceptedDialog decides whether it happens at all.
                            callback.addListener(new ViewStackView.ViewChangeFinishedListener() {
                                @Override
                                public void onViewChangeFinished() {
                                    if (hasAcceptedDialog()) {
                                        InstallButton.this.onLaunchActivity(item);
                                    }
                                }
                            });
                        }
                    };
                    MainView.getViewStack(InstallButton.this.getScene()).push(dialog);
                }
            }
        });
    }
}
