/*
 * Shows a compact action control for a promo item as three auto-sized text buttons (install, open
 * and cancel) placed at the same spot. updateUIState uses the inherited mState to choose which of
 * them is visible, then invalidates the component. The open click launches the item's package, and
 * the cancel click sends a cancel intent through ItemLauncher. onLayout sizes the control to the
 * widest of the three buttons. Progress values are ignored here.
 */
package com.velnenor.entrance.view.updatesandgamesclub;

import com.velnenor.entrance.R;
import com.velnenor.entrance.data.ItemLauncher;
import com.velnenor.entrance.data.PromoItem;
import com.velnenor.entrance.utils.EntranceUtils;
import com.velnenor.entrance.view.buttons.TextButton;
import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;

/**
 * Button to be used in games club items.
 */
public class UpdatesOrGamesClubButtonSmall extends UpdatesOrGamesClubButton {

    protected TextButton mInstallButton;

    protected TextButton mOpenButton;

    protected TextButton mCancelButton;

    public UpdatesOrGamesClubButtonSmall(Scene scene, PromoItem promoItem) {
        super(scene, promoItem, null);
    }

    @Override
    protected void createContent() {
        final Scene scene = getScene();
        mInstallButton = new TextButton(scene, R.string.install_app, -1);
        addChild(mInstallButton);
        mInstallButton.setAutoSizeToText(true);
        mInstallButton.addButtonListener(new ButtonListener.Adapter() {
            @Override
            public void onClick(Button button, float x, float y) {
                handleInstallClick();
            }
        });
        mOpenButton = new TextButton(scene, R.string.open_item, -1);
        addChild(mOpenButton);
        // Open and cancel start hidden, so only install shows until updateUIState runs.
        mOpenButton.setVisible(false);
        mOpenButton.setAutoSizeToText(true);
        mOpenButton.addButtonListener(new ButtonListener.Adapter() {
            @Override
            public void onClick(Button button, float x, float y) {
                ItemLauncher.launchPackage(getScene().getContext(), mPromoItem.getPackageName());
            }
        });
        mCancelButton = new TextButton(scene, R.string.update_dialog_button_cancel, -1);
        addChild(mCancelButton);
        mCancelButton.setVisible(false);
        mCancelButton.setAutoSizeToText(true);
        mCancelButton.addButtonListener(new ButtonListener.Adapter() {
            @Override
            public void onClick(Button button, float x, float y) {
                // Cancel acts only while downloading or waiting; updateUIState hides it in the
                // installed and not-installed states.
                switch (mState) {
                    case DOWNLOADING:
                    case DOWNLOAD_WAITING:
                        ItemLauncher.triggerUCCancelIntent(getScene().getContext(), mPromoItem);
                        break;
                    default:
                        break;
                }
            }
        });
        // This must run after all three buttons exist, because onLayout reads the width of each
        // one.
        layout();
    }

    @Override
    protected void updateProgress(float progress, float progressMax) {
    }

    @Override
    protected void updateUIState(String progressText, boolean showProgressBar, boolean unlaunchable) {
        switch (mState) {
            case NOT_INSTALLED:
                mInstallButton.setVisible(true);
                mOpenButton.setVisible(false);
                mCancelButton.setVisible(false);
                break;
            case INSTALLED:
                mInstallButton.setVisible(false);
                // An installed item that can't be launched shows no button at all.
                mOpenButton.setVisible(!unlaunchable);
                mCancelButton.setVisible(false);
                break;
            case DOWNLOADING:
                mInstallButton.setVisible(false);
                mOpenButton.setVisible(false);
                mCancelButton.setVisible(true);
                break;
            case DOWNLOAD_WAITING:
                mInstallButton.setVisible(false);
                mOpenButton.setVisible(false);
                // While a download is waiting, only the cancel button is shown.
                mCancelButton.setVisible(true);
                break;
            default:
                // Other states hide only cancel; install and open keep whatever visibility they
                // had before.
                mCancelButton.setVisible(false);
                break;
        }
        getScene().invalidateComponent(this);
    }

    @Override
    protected void onLayout(float newWidth, float newHeight) {
        // Widths of 80, 60 and 50 give 80, so the control keeps one width whichever button shows;
        // the height comes from the install button alone.
        float width = mInstallButton.getWidth();
        width = Math.max(mCancelButton.getWidth(), width);
        width = Math.max(mOpenButton.getWidth(), width);
        setSize(width, mInstallButton.getHeight());
        // Anchoring (1, 0.5) to (1, 0.5) aligns each button's right edge with this control's right
        // edge and centers it vertically, so narrower buttons sit flush right.
        Layouter.place(mInstallButton, 1f, 0.5f, this, 1f, 0.5f);
        Layouter.place(mOpenButton, 1f, 0.5f, this, 1f, 0.5f);
        Layouter.place(mCancelButton, 1f, 0.5f, this, 1f, 0.5f);
        // In bidi contexts the placement just computed is mirrored.
        if (EntranceUtils.isBidi(getScene().getContext())) {
            mirrorLayout();
        }
    }

    /**
     * Set the install/open/cancel buttons' text color.
     *
     * @param color New color.
     */
    public void setTextColor(int color) {
        mInstallButton.setTextColor(color);
        mOpenButton.setTextColor(color);
        mCancelButton.setTextColor(color);
    }

}
