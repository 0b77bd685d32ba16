/*
 * Compact form of the updates control that replaces the progress bar and labels with three text
 * buttons for install, open and cancel. All three sit at the same right-centred spot, so only the
 * one matching the state is visible. It reuses the base class's state handling through setState
 * but overrides createContent, updateProgress and updateUIState. Because no controller or worker
 * is passed, the base class's hide button and theme check do not apply.
 */
package com.velnenor.entrance.view.updates;

import com.velnenor.entrance.R;
import com.velnenor.entrance.data.ItemLauncher;
import com.velnenor.entrance.data.PromoItem;
import com.velnenor.entrance.storage.EntranceImageHandler;
import com.velnenor.entrance.utils.EntranceUtils;
import com.velnenor.entrance.view.buttons.TextButton;
import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;

/**
 * Compact variant of UpdatesButton using text buttons only.
 */
public class UpdatesButtonSmall extends UpdatesButton {

    /**
     * These fields are separate from the base class's private buttons of the same names.
     */
    protected TextButton mCancelButton;
    protected TextButton mInstallButton;
    protected TextButton mOpenButton;

    public UpdatesButtonSmall(Scene scene, PromoItem promoItem,
            EntranceImageHandler imageHandler) {
        // Passes no controller or worker, so the base class's theme check is always skipped.
        super(scene, promoItem, null, imageHandler, null);
    }

    @Override
    protected void createContent() {
        final Scene scene = getScene();
        // Install clicks go through the base class's handleInstallClick, keeping its permission
        // and pending-install handling.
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
        mOpenButton.setVisible(false);
        mOpenButton.setAutoSizeToText(true);
        mOpenButton.addButtonListener(new ButtonListener.Adapter() {
            @Override
            public void onClick(Button button, float x, float y) {
                ItemLauncher.launchPackage(getScene().getContext(),
                                mPromoItem.getPackageName());
            }
        });

        mCancelButton = new TextButton(scene, R.string.update_dialog_button_cancel,
                -1);
        addChild(mCancelButton);
        mCancelButton.setVisible(false);
        mCancelButton.setAutoSizeToText(true);
        mCancelButton.addButtonListener(new ButtonListener.Adapter() {
            @Override
            public void onClick(Button button, float x, float y) {
                switch (mState) {
                    case DOWNLOADING:
                    case DOWNLOAD_WAITING:
                        ItemLauncher.triggerCancelIntent(getScene().getContext(),
                                mPromoItem);
                        break;
                    default:
                        break;
                }
            }
        });

        // The control is sized to the widest of the three buttons and the install button's height,
        // so switching between buttons does not change its size.
        float width = mInstallButton.getWidth();
        width = Math.max(mCancelButton.getWidth(), width);
        width = Math.max(mOpenButton.getWidth(), width);
        this.setSize(width, mInstallButton.getHeight());
    }

    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);
        if (mInstallButton.getWidth() > width) {
            mInstallButton.setSize(width, height);
        }

        if (mCancelButton.getWidth() > width) {
            mCancelButton.setSize(width, height);
        }

        if (mOpenButton.getWidth() > width) {
            mOpenButton.setSize(width, height);
        }
        layout();
    }

    @Override
    protected void onLayout(float width, float height) {
        // All three buttons share the right-centre anchor, and the layout is mirrored in bidi
        // layouts.
        Layouter.place(mInstallButton, 1f, 0.5f, this, 1f, 0.5f);
        Layouter.place(mOpenButton, 1f, 0.5f, this, 1f, 0.5f);
        Layouter.place(mCancelButton, 1f, 0.5f, this, 1f, 0.5f);

        if (EntranceUtils.isBidi(this.getScene().getContext())) {
            mirrorLayout();
        }
    }

    @Override
    protected void updateProgress(float currentSize, float totalSize) {
    }

    @Override
    protected void updateUIState(String s, boolean showProgressBar, boolean unlaunchable) {
        // Only the state decides which button is visible; the text and progress flag passed from
        // setState are unused. INSTALLING falls to the default case, which hides only cancel and
        // leaves install and open as they were.
        switch (mState) {
            case DOWNLOADING:
                mInstallButton.setVisible(false);
                mOpenButton.setVisible(false);
                mCancelButton.setVisible(true);
                break;
            case DOWNLOAD_WAITING:
                mInstallButton.setVisible(false);
                mOpenButton.setVisible(false);
                // While waiting, only the cancel button is shown.
                mCancelButton.setVisible(true);
                break;
            case INSTALLED:
                mInstallButton.setVisible(false);
                // An installed package with no launchable entry shows no button at all.
                mOpenButton.setVisible(!unlaunchable);
                mCancelButton.setVisible(false);
                break;
            case NOT_INSTALLED:
                mInstallButton.setVisible(true);
                mOpenButton.setVisible(false);
                mCancelButton.setVisible(false);
                break;
            default:
                mCancelButton.setVisible(false);
                break;
        }

        getScene().invalidateComponent(UpdatesButtonSmall.this);
    }

    public void setTextColor(int argb) {
        mInstallButton.setTextColor(argb);
        mOpenButton.setTextColor(argb);
        mCancelButton.setTextColor(argb);
    }
}
