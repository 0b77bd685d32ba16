/*
 * Shows either an action button or a progress display for one PromoItem on the detail view,
 * depending on that item's install state. The constructor registers a state listener with
 * EntranceDataHandler. Each callback is queued as a scene task that calls setState. setState
 * stores mState, picks the label text and switches between the action button and the progress bar,
 * progress label, percentage label and cancel button. The click handlers read mState to decide
 * whether to open the app, start the get flow (after a permission dialog when needed) or cancel a
 * download. The listener is unregistered in onRemovedFromScene.
 */
package com.velnenor.entrance.detailview;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.velnenor.entrance.R;
import com.velnenor.entrance.data.EntranceDataHandler;
import com.velnenor.entrance.data.ItemLauncher;
import com.velnenor.entrance.data.PromoItem;
import com.velnenor.entrance.dialogs.PermissionDialog;
import com.velnenor.entrance.dialogs.ViewDialog;
import com.velnenor.entrance.mainview.MainView;
import com.velnenor.entrance.utils.EntranceEffects;
import com.velnenor.entrance.utils.EntranceUtils;
import com.velnenor.entrance.utils.Theme;
import com.velnenor.entrance.view.updates.UpdateProgressBar;
import com.velnenor.entrance.view.buttons.CloseButton;
import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.RippleButton;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.components.util.TextAppearance;
import com.velnenor.flix.util.Scheduler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Represents the update center button of the detail view.
 * Takes care of listening to the PromoItem state and update the progress bar, update the label string, etc.
 */
public class UpdateCenterButton extends Component {

    /**
     * The tracked item; it supplies the package name, install type and permission list used for
     * launching, labels and the permission dialog.
     */
    private PromoItem mPromoItem;

    /**
     * Last state applied by setState, read by both click handlers; any state that falls to
     * setState's default branch is stored as NOT_INSTALLED.
     */
    private PromoItem.InstallState mState = PromoItem.InstallState.NOT_INSTALLED;

    private DetailViewButton mButton;

    private UpdateProgressBar mProgress;

    private Label mProgressLabel;

    private Label mPercentageLabel;

    private CloseButton mCancel;

    /**
     * Kept in a field so the same instance can be passed to removeItemStateListener when the
     * component leaves the scene.
     */
    private EntranceDataHandler.ItemStateListener mListener;

    /**
     * Permissions checked before installing and shown in the dialog; for updates this is only the
     * newly requested ones, and it is null when the installed package already requests them all.
     */
    private List<String> mPermissions;

    /**
     * Creates a new UpdateCenterButton object. The required PromoItem is supposed
     * to be already received.
     *
     * @param scene Current scene.
     * @param item The PromoItem to listen to.
     */
    public UpdateCenterButton(Scene scene, PromoItem item) {
        super(scene);
        mPromoItem = item;

        mListener = new EntranceDataHandler.ItemStateListener() {
            @Override
            public void onStateChanged(final PromoItem.InstallState state, final long currentSize, final long totalSize) {
                // The callback's values are captured as finals, and the children are updated from
                // a scene task instead of inside the listener call.
                Scheduler.Task task = new Scheduler.Task() {
                    @Override
                    public boolean onUpdate(long elapsed) {
                        setState(state, currentSize, totalSize);
                        return false;
                    }
                };
                getScene().addTask(task);
            }

            @Override
            public void onItemsChanged(int nbrUninstalledItems) {
            }
        };
        EntranceDataHandler.addItemStateListener(scene.getContext(), item, mListener);

        mPermissions = mPromoItem.getPermissions();
        // For an update only permissions the installed version lacks matter: if the item lists A,
        // B and C and the installed package requests A and B, the list becomes just C.
        if (mPromoItem.getInstallType() == PromoItem.InstallType.UPDATE) {
            mPermissions = getIntroducedPermissions(
                    getScene().getContext(), mPromoItem.getPackageName(), mPermissions);
        }

        // Children are built after mPermissions is set, so the click handlers always see the final
        // list.
        createContent();
    }

    private void createContent() {
        mButton = new DetailViewButton(getScene(), "");
        addChild(mButton);

        mButton.addButtonListener(new RippleButton.RippleButtonListener.Adapter() {
            @Override
            public void onClickAfterRipple(RippleButton button) {
                // INSTALLED opens the package; every other stored state starts the get flow, going
                // through the permission dialog first when isInstallPermitted is false.
                switch (mState) {
                    case INSTALLED:
                        ItemLauncher.launchPackage(getScene().getContext(), mPromoItem.getPackageName());
                        break;
                    default:
                        if (isInstallPermitted()) {
                            ItemLauncher.triggerGetIntent(getScene(), mPromoItem);
                        } else {
                            showPermissionDialog(mPromoItem);
                        }
                        break;
                }
            }
        });

        mProgress = new UpdateProgressBar(getScene());
        addChild(mProgress);
        // The progress widgets start hidden and are shown only by setState for the downloading,
        // waiting and installing states.
        mProgress.setVisible(false);

        mProgressLabel = new Label(getScene(), TextAppearance.CAPTION);
        // Bottom-left pivot so layoutForSize can stand the label on top of the progress bar.
        mProgressLabel.setPivotPoint(0f, 1f);
        mProgressLabel.setTextColor(Theme.LightSecondaryColorArgb);
        addChild(mProgressLabel);
        mProgressLabel.setVisible(false);

        mPercentageLabel = new Label(getScene(), TextAppearance.CAPTION);
        mPercentageLabel.setPivotPoint(1.0f, 1.0f);
        mPercentageLabel.setTextColor(Theme.LightSecondaryColorArgb);
        addChild(mPercentageLabel);
        mPercentageLabel.setVisible(false);

        mCancel = new CloseButton(getScene());
        // This 50 xdpi width also sets how much of the row the progress bar leaves free in
        // layoutForSize.
        mCancel.setSize(EntranceEffects.xdpi(50), EntranceEffects.xdpi(50));
        mCancel.addButtonListener(new ButtonListener.Adapter() {
            @Override
            public void onClick(Button button, float x, float y) {
                // Cancelling is only sent while waiting for or running a download; other states
                // ignore the tap.
                switch (mState) {
                    case DOWNLOAD_WAITING:
                    case DOWNLOADING:
                        ItemLauncher.triggerUCCancelIntent(getScene().getContext(), mPromoItem);
                        break;
                }
            }
        });
        addChild(mCancel);
        mCancel.setVisible(false);
    }

    /**
     * Returns null when the installed package already requests every listed permission. Otherwise
     * it removes the installed ones from the list it was given and returns that list. The list
     * comes back unchanged when the package is not found or requests nothing.
     */
    private static List<String> getIntroducedPermissions(
            Context context, String packageName, List<String> permissions) {
        if (permissions != null && !permissions.isEmpty() && packageName != null) {
            ArrayList<String> oldPermissions = getPackagePermissions(context, packageName);
            if (oldPermissions != null) {
                if (oldPermissions.containsAll(permissions)) {
                    return null;
                } else {
                    permissions.removeAll(oldPermissions);
                }
            }
        }
        return permissions;
    }

    /**
     * Yields null both for a package that is not installed and for one that requests no
     * permissions.
     */
    private static ArrayList<String> getPackagePermissions(Context context, String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName,
                            PackageManager.GET_PERMISSIONS);
            if (info != null && info.requestedPermissions != null) {
                return new ArrayList<String>(Arrays.asList(info.requestedPermissions));
            }
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        return null;
    }

    /**
     * Returns the negation of PermissionDialog.hasValidPermissions for mPermissions; when it is
     * false the click shows the dialog first.
     */
    private boolean isInstallPermitted() {
        return !PermissionDialog.hasValidPermissions(getScene().getContext(), mPermissions);
    }

    private void showPermissionDialog(final PromoItem item) {
        // Accepting the dialog starts the same get intent as a direct click; the dialog is pushed
        // on the main view stack.
        final ViewDialog dialog = new PermissionDialog(getScene(), mPermissions, null, null);
        dialog.addListener(new ViewDialog.Listener.Adapter() {
            @Override
            public void onAcceptedDialog(ViewDialog dialog) {
                ItemLauncher.triggerGetIntent(getScene(), item);
            }
        });
        MainView.getViewStack(getScene()).push(dialog);
    }

    /**
     * Set the state of the UpdateCenterButton. This involves setting the state
     * of the UpdateCenterButton's children components.
     */
    protected void setState(PromoItem.InstallState newState, float currentSize, float totalSize) {
        // mState is written before the switch, so the default branch can overwrite it with
        // NOT_INSTALLED.
        mState = newState;
        String text;
        int resTextId = 0;
        boolean showProgressBar = false;
        switch (newState) {
            case INSTALLED:
                mProgress.setIndeterminate(false);
                resTextId = R.string.open_item;
                break;
            case DOWNLOADING:
                mProgress.setIndeterminate(false);
                // The progress is the ratio of the two sizes: 30 of 120 gives 0.25 and the label
                // "25%". With totalSize 0 the float division gives infinity or NaN and does not
                // throw.
                mProgress.setProgress(currentSize / totalSize);
                mPercentageLabel.setText(((int) (currentSize / totalSize * 100)) + "%");
                showProgressBar = true;
                break;
            case DOWNLOAD_WAITING:
                mProgress.setIndeterminate(true);
                resTextId = R.string.info_downloading;
                showProgressBar = true;
                break;
            case INSTALLING:
                mProgress.setIndeterminate(true);
                resTextId = R.string.info_installing;
                showProgressBar = true;
                break;
            default:
                // Covers NOT_INSTALLED and every state not listed above; the text depends on
                // whether the item is an update or a fresh install.
                if (mPromoItem.getInstallType() == PromoItem.InstallType.UPDATE) {
                    resTextId = R.string.update_app;
                } else {
                    resTextId = R.string.install_app;
                }
                mState = PromoItem.InstallState.NOT_INSTALLED;
                break;
        }
        // resTextId stays 0 only for DOWNLOADING, which shows sizes instead of a string resource.
        text = (resTextId == 0 ? "" :
                getScene().getContext().getResources().getString(resTextId));
        if (showProgressBar) {
            if (mState == PromoItem.InstallState.DOWNLOADING) {
                // Both sizes are truncated to long, formatted by formatFileSize and shown as
                // "current MB / total MB".
                mProgressLabel.setText(EntranceUtils.UCUtils.formatFileSize((long) currentSize) + " MB" + " / "
                        + EntranceUtils.UCUtils.formatFileSize((long) totalSize) + " MB");
            } else {
                mProgressLabel.setText(text);
            }
            mPercentageLabel.setVisible(mState == PromoItem.InstallState.DOWNLOADING);
            mProgressLabel.setVisible(true);
            // Cancel is offered while waiting or downloading but hidden during installation.
            mCancel.setVisible(mState != PromoItem.InstallState.INSTALLING);
            mProgress.setVisible(true);
            mButton.setVisible(false);
        } else {
            // The button text is upper-cased with the device's default locale.
            mButton.setText(text.toUpperCase(Locale.getDefault()));
            mButton.setVisible(true);
            mProgressLabel.setVisible(false);
            mPercentageLabel.setVisible(false);
            mProgress.setVisible(false);
            mCancel.setVisible(false);
            // An installed package with no launchable entry gets no button at all, so "open" is
            // never offered for it.
            if (newState == PromoItem.InstallState.INSTALLED &&
                    !ItemLauncher.isPackageLaunchable(getScene().getContext(), mPromoItem.getPackageName())) {
                mButton.setVisible(false);
            }
        }
        // Invalidated after every state change so the new visibility and texts are redrawn.
        getScene().invalidateComponent(this);
    }

    /**
     * Do layout for this UpdateCenterButton.
     */
    public void layoutForSize(float width, float height) {
        setSize(width, height);

        // The action button takes half the width and sits at the left edge, centred vertically.
        mButton.layoutForSize(width * 0.5f, height);
        Layouter.place(mButton, 0f, 0.5f, this, 0f, 0.5f);

        // The bar leaves one and a half cancel-button widths free at the right and is 5 xdpi high,
        // placed at three quarters of the height.
        mProgress.layoutForSize(width - mCancel.getWidth()*1.5f, EntranceEffects.xdpi(5));
        Layouter.place(mProgress, 0f, 0.75f, this, 0f, 0.75f);
        // The progress label's bottom-left meets the bar's top-left and is then raised a further
        // 10 xdpi.
        Layouter.place(mProgressLabel, 0f, 1f, mProgress, 0f, 0f);
        mProgressLabel.move(0f, -EntranceEffects.xdpi(10));
        Layouter.place(mPercentageLabel, 1f, 1f, mProgress, 1f, 0f);
        // The percentage label is first aligned with the bar's right end, then placed again
        // against the progress label's bottom, with Float.MIN_VALUE passed for the horizontal
        // anchors.
        Layouter.place(mPercentageLabel, Float.MIN_VALUE, 1f, mProgressLabel, Float.MIN_VALUE, 1f);
        Layouter.place(mCancel, 1f, Float.MIN_VALUE, this, 1f, Float.MIN_VALUE);
        Layouter.place(mCancel, Float.MIN_VALUE, 1f, mProgress, Float.MIN_VALUE, 0f);

        // In bidirectional layouts the whole layout is mirrored, and the progress bar is then
        // shifted by the full width.
        if (EntranceUtils.isBidi(getScene().getContext())) {
            mirrorLayout();
            mProgress.move(width, 0f);
        }
    }

    // Remove the ItemStateListener from the PromoItem.
    @Override
    public void onRemovedFromScene(Scene scene) {
        EntranceDataHandler.removeItemStateListener(scene.getContext(), mPromoItem, mListener);
    }
}
