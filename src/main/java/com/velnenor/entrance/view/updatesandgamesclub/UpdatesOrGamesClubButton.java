/*
 * Drives the action area of an install or update item. It has a main button whose label and action
 * follow the item's install state, an optional decline or hide button, and a progress bar with
 * text and percentage labels plus a cancel button for work in progress. The item state listener is
 * registered when the component joins a scene and removed when it leaves. Each state change is
 * posted as a scene task that calls setState. setState maps the state to a text, updates the bar
 * through updateProgress, then picks which children are visible through updateUIState.
 */
package com.velnenor.entrance.view.updatesandgamesclub;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.LightingColorFilter;

import com.velnenor.entrance.R;
import com.velnenor.entrance.data.EntranceController;
import com.velnenor.entrance.data.EntranceDataHandler;
import com.velnenor.entrance.data.ItemLauncher;
import com.velnenor.entrance.data.PromoItem;
import com.velnenor.entrance.detailview.DetailViewButton;
import com.velnenor.entrance.detailview.DetailViewDialog;
import com.velnenor.entrance.dialogs.PermissionDialog;
import com.velnenor.entrance.dialogs.ViewDialog;
import com.velnenor.entrance.logging.GaTrackingUtil;
import com.velnenor.entrance.logging.UsageLogging;
import com.velnenor.entrance.mainview.MainView;
import com.velnenor.entrance.sdk.data.UpdateCenterItem;
import com.velnenor.entrance.utils.EntranceUtils;
import com.velnenor.entrance.utils.Theme;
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
import com.velnenor.flix.util.U;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * This class handles the install button, and the different states it can be in.
 */
public class UpdatesOrGamesClubButton extends Component {

    /**
     * The install type chooses install or update wording, and the package name is used for
     * launching and for the permission lookup.
     */
    protected PromoItem mPromoItem;
    /**
     * setState stores any state other than INSTALLED, DOWNLOADING, DOWNLOAD_WAITING and INSTALLING
     * as NOT_INSTALLED.
     */
    protected PromoItem.InstallState mState = PromoItem.InstallState.NOT_INSTALLED;
    private DetailViewButton mInstallButton;
    private EntranceDataHandler.ItemStateListener mListener;
    private EntranceController mController;
    /**
     * This stays null unless createContent decides the item gets a decline or hide button, which
     * is why each use checks for null.
     */
    private DetailViewButton mNoThanksButton;
    private CloseButton mCancel;
    private UpdateOrGamesClubProgressBar mProgress;
    private Label mProgressLabel;
    private Label mPercentageLabel;
    /**
     * These permissions are shown in the dialog and checked before an install. For an update they
     * are cut down to those the installed version does not already request, or null when it
     * already requests them all.
     */
    private List<String> mPermissions;

    /**
     * Constructs an update or games club button
     *
     * @param scene The scene
     * @param promoItem The promotional item
     * @param controller EntranceController
     */
    public UpdatesOrGamesClubButton(Scene scene, PromoItem promoItem, EntranceController controller) {
        super(scene);
        mPromoItem = promoItem;
        mController = controller;
        // Each callback is deferred into a scene task that calls setState, so the UI changes are
        // made from the scene's task queue and not inside the callback itself.
        mListener = new EntranceDataHandler.ItemStateListener() {

            @Override
            public void onStateChanged(final PromoItem.InstallState newState, final long currentSize,
                    final long totalSize) {
                Scheduler.Task setState = new Scheduler.Task() {
                    @Override
                    public boolean onUpdate(long elapsedTime) {
                        setState(newState, currentSize, totalSize);
                        return false;
                    }
                };
                getScene().addTask(setState);
            }

            @Override
            public void onItemsChanged(int nbrUninstalledItems) {
            }
        };
        mPermissions = mPromoItem.getPermissions();
        // Narrowing the list needs the scene's context, which is why it runs after super(scene).
        if (mPromoItem.getInstallType() == PromoItem.InstallType.UPDATE) {
            mPermissions = getIntroducedPermissions(getScene().getContext(),
                    mPromoItem.getPackageName(), mPermissions);
        }
        // createContent is protected and called from the constructor, so an override runs before
        // any subclass field initialisers.
        createContent();
    }

    /**
     * Creates all the UI elements for either install or update.
     */
    protected void createContent() {
        mInstallButton = new DetailViewButton(getScene(), "");
        addChild(mInstallButton);
        mInstallButton.addButtonListener(new RippleButton.RippleButtonListener.Adapter() {
            @Override
            public void onClickAfterRipple(RippleButton button) {
                // INSTALLED opens the app. Every other state, NOT_INSTALLED included, goes through
                // handleInstallClick.
                switch (mState) {
                    case INSTALLED:
                        ItemLauncher.launchPackage(getScene().getContext(),
                                mPromoItem.getPackageName());
                        break;
                    default:
                        handleInstallClick();
                        break;
                }
            }
        });
        // The raw item is cast to UpdateCenterItem only after isUpdateCenterItem has returned
        // true.
        boolean opApp = false;
        if (mPromoItem.isUpdateCenterItem()) {
            opApp = ((UpdateCenterItem)mPromoItem.getRawItem()).isOperatorApp();
        }
        // Every games club item gets the decline button. An update center item gets a hide button
        // only when the data handler allows hiding updates and the item is not an operator app, so
        // an operator app never gets one even with hiding enabled.
        if (mPromoItem.isGamesClubItem() || (mPromoItem.isUpdateCenterItem()
                && mController.getDataHandler().hideUpdates() && !opApp)) {
            int textId = mPromoItem.isGamesClubItem() ? R.string.games_club_more_no_thanks_button
                    : R.string.hide_button;
            mNoThanksButton = new DetailViewButton(getScene(), textId);
            addChild(mNoThanksButton);
            mNoThanksButton.addButtonListener(new RippleButton.RippleButtonListener.Adapter() {
                @Override
                public void onClickAfterRipple(RippleButton button) {
                    if (mPromoItem.isGamesClubItem()) {
                        GaTrackingUtil.logGamesClubItemNoThanks();
                        UsageLogging.logGamesClubItemNoThanks(mPromoItem);
                    } else {
                        GaTrackingUtil.logHideUCItem();
                    }
                    // Games club items go on the no-thanks list and update center items on the
                    // hidden list. The view stack goes back in both cases, even when the
                    // controller is null.
                    if (mController != null) {
                        if (mPromoItem.isGamesClubItem()) {
                            mController.addToNoThanksList(mPromoItem);
                        } else {
                            mController.addToHiddenList(mPromoItem);
                        }
                    }
                    MainView.getViewStack(getScene()).back();
                }
            });
        }

        // The bar, both labels and the cancel button all start hidden, and updateUIState shows
        // them only while progress is being shown.
        mProgress = new UpdateOrGamesClubProgressBar(getScene());
        addChild(mProgress);
        mProgress.setVisible(false);

        mProgressLabel = new Label(getScene(), TextAppearance.CAPTION);
        mProgressLabel.setPivotPoint(0, 1);
        mProgressLabel.setTextColor(Theme.LightSecondaryColorArgb);
        addChild(mProgressLabel);
        mProgressLabel.setVisible(false);

        mPercentageLabel = new Label(getScene(), TextAppearance.CAPTION);
        mPercentageLabel.setPivotPoint(1, 1);
        mPercentageLabel.setTextColor(Theme.LightSecondaryColorArgb);
        addChild(mPercentageLabel);
        mPercentageLabel.setVisible(false);

        mCancel = new CloseButton(getScene());
        mCancel.setSize(U.xdpi(50), U.xdpi(50));
        mCancel.addButtonListener(new ButtonListener.Adapter() {
            @Override
            public void onClick(Button button, float relX, float relY) {
                // Cancel does something only while downloading or waiting to download.
                // updateUIState also shows the button only in those two states.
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

        addChild(mCancel);
        mCancel.setVisible(false);
        // The light theme colours are applied last, so they override the secondary colour set on
        // the labels above.
        setupLightTheme();
    }

    /**
     * Sets up the light theme
     */
    public void setupLightTheme() {
        if (Theme.isCurrentTheme(Theme.LightTheme.class)) {
            mProgressLabel.setTextColor(Theme.DarkPrimaryColorArgb);
            mPercentageLabel.setTextColor(Theme.DarkPrimaryColorArgb);
            mProgress.setColor(Theme.DarkPrimaryColorArgb);
            if (mCancel != null) {
                mCancel.setBrightness(0.0f);
            }
        }
    }

    /**
     * Gets permission that is not existing on device.
     *
     * @param context Our app context
     * @param packageName the app packagename
     * @param defaultReturn the list of permissions
     * @return if returns null all old permission exists on device
     */
    private static List<String> getIntroducedPermissions(Context context, String packageName,
            List<String> defaultReturn) {

        // An empty or null list, or a null package name, returns the input unchanged without any
        // package lookup.
        if (defaultReturn == null || defaultReturn.isEmpty() || packageName == null) {
            return defaultReturn;
        }

        // If the package is not installed or requests nothing, the lookup returns null and the
        // full list is kept.
        ArrayList<String> oldPermissions = getPackagePermissions(context, packageName);
        if (oldPermissions != null) {
            // With new [A, B, C] and old [A, B], the result is [C]. With old [A, B, C, D] it is
            // null, because nothing new is requested. removeAll edits the list that was passed in.
            if (oldPermissions.containsAll(defaultReturn)) {
                return null;
            } else {
                defaultReturn.removeAll(oldPermissions);
                return defaultReturn;
            }
        }
        return defaultReturn;
    }

    /**
     * Helper method to get the permissions requested by an installed package.
     *
     * @param context Our app context
     * @param packageName the app packagename
     * @return Arraylist of old permissions, or null if none are known
     */
    private static ArrayList<String> getPackagePermissions(Context context, String packageName) {
        try {
            // GET_PERMISSIONS fills requestedPermissions, which stays null for a package that
            // requests none; that case falls through to return null.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_PERMISSIONS);
            if (packageInfo != null && packageInfo.requestedPermissions != null) {
                // The fixed-size list from Arrays.asList is copied into a resizable ArrayList.
                return new ArrayList<String>(Arrays.asList(packageInfo.requestedPermissions));
            }
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            // Package not installed, so there are no old permissions to compare against
        }
        return null;
    }

    /**
     * Starts the install, or shows the permission dialog first when needed.
     */
    protected void handleInstallClick() {
        // The direct path and the dialog's accept path both end in the same triggerGetIntent call.
        if (isInstallPermitted()) {
            ItemLauncher.triggerGetIntent(getScene(), mPromoItem);
        } else {
            showPermissionDialog(mPromoItem);
        }
    }

    /**
     * Checks whether the install can start without showing the permission dialog.
     *
     * @return true if the install can start directly.
     */
    protected boolean isInstallPermitted() {
        return !PermissionDialog.hasValidPermissions(getScene().getContext(), mPermissions);
    }

    /**
     * Creates the permission dialog.
     *
     * @param item the item to get
     */
    protected void showPermissionDialog(final PromoItem item) {
        // The dialog lists mPermissions. The install starts only from onAcceptedDialog, so closing
        // the dialog without accepting starts nothing.
        PermissionDialog dialog = new PermissionDialog(getScene(), mPermissions, null, null);
        dialog.addListener(new ViewDialog.Listener.Adapter() {

            @Override
            public void onAcceptedDialog(ViewDialog dialog) {
                ItemLauncher.triggerGetIntent(getScene(), item);
            }
        });
        MainView.getViewStack(getScene()).push(dialog);
    }

    /**
     * Updates the install state.
     *
     * @param state the state
     * @param currentSize the current size
     * @param totalSize the total size
     */
    public void setState(final PromoItem.InstallState state, final float currentSize, final float totalSize) {
        mState = state;
        String text = "";
        // Zero means there is no string resource. DOWNLOADING sets none, so its text comes from
        // the size line further down.
        int actionText = 0;
        boolean indicateProgress = false;
        switch (mState) {
            case INSTALLED:
                actionText = R.string.open_item;
                break;

            case DOWNLOADING:
                indicateProgress = true;
                break;

            case DOWNLOAD_WAITING:
                actionText = R.string.info_downloading;
                indicateProgress = true;
                break;

            case INSTALLING:
                actionText = R.string.info_installing;
                indicateProgress = true;
                break;

            // Any other state shows install or update wording, depending on the install type, and
            // is stored as NOT_INSTALLED.
            default:
                if (mPromoItem.getInstallType() == PromoItem.InstallType.UPDATE) {
                    actionText = R.string.update_app;
                } else {
                    actionText = R.string.install_app;
                }
                mState = PromoItem.InstallState.NOT_INSTALLED;
                break;
        }

        if (actionText == 0) {
            text = "";
        } else {
            text = getScene().getContext().getResources().getString(actionText);
        }

        // The sizes are cut to long before formatting, and the text becomes the current and total
        // sizes joined as "x MB / y MB", shown in the label above the bar.
        if (indicateProgress && mState == PromoItem.InstallState.DOWNLOADING) {
            text = EntranceUtils.UCUtils.formatFileSize((long)currentSize) + " MB / "
                    + EntranceUtils.UCUtils.formatFileSize((long)totalSize) + " MB";
        }
        // An installed package that cannot be launched keeps its text, but updateUIState hides the
        // main button.
        boolean shouldMarkUnlaunchable = mState == PromoItem.InstallState.INSTALLED
                && !ItemLauncher.isPackageLaunchable(getScene().getContext(),
                mPromoItem.getPackageName());

        // Update the progress bars
        updateProgress(currentSize, totalSize);

        // Update visual state
        updateUIState(text, indicateProgress, shouldMarkUnlaunchable);
    }

    /**
     * Updates the progress. Both bar and percentage.
     *
     * @param currentSize the current size
     * @param totalSize the total size
     */
    protected void updateProgress(float currentSize, float totalSize) {
        // NOT_INSTALLED leaves the bar untouched, and updateUIState hides it in that state.
        switch (mState) {
            case INSTALLED:
                mProgress.setIndeterminate(false);
                break;

            case DOWNLOADING:
                mProgress.setIndeterminate(false);
                // For 30 of 120, the bar fills a quarter of the background width and the label
                // reads Math.round(0.25 * 100) = 25%.
                mProgress.setProgress(currentSize / totalSize);
                int percentage = Math.round(currentSize / totalSize * 100);
                mPercentageLabel.setText(percentage + "%");
                break;

            case DOWNLOAD_WAITING:
                // Waiting and installing have no byte count, so the bar switches to full width
                // with a pulsing alpha.
                mProgress.setIndeterminate(true);
                break;

            case INSTALLING:
                mProgress.setIndeterminate(true);
                break;
            default:
                break;
        }
    }

    /**
     * Updates the UI states, makes the right components visible/invisible.
     *
     * @param buttonText the buttons texts
     * @param indicateProgress whether progress is shown
     * @param shouldMarkUnlaunchable whether the installed app can't be launched
     */
    protected void updateUIState(String buttonText, boolean indicateProgress,
            boolean shouldMarkUnlaunchable) {
        // In progress mode the state text moves to the small label above the bar and the buttons
        // are hidden. The percentage shows only while downloading, and the cancel button while
        // downloading or waiting.
        if (indicateProgress) {
            mProgressLabel.setText(buttonText);
            mPercentageLabel.setVisible(mState == PromoItem.InstallState.DOWNLOADING);
            mProgressLabel.setVisible(true);
            mCancel.setVisible(mState == PromoItem.InstallState.DOWNLOADING
                    || mState == PromoItem.InstallState.DOWNLOAD_WAITING);
            mProgress.setVisible(true);
            mInstallButton.setVisible(false);
            if (mNoThanksButton != null) {
                mNoThanksButton.setVisible(false);
            }
        } else {
            // The button text is upper-cased in the device's default locale.
            mInstallButton.setText(buttonText.toUpperCase(Locale.getDefault()));
            mInstallButton.setVisible(true);
            mProgressLabel.setVisible(false);
            mPercentageLabel.setVisible(false);
            mProgress.setVisible(false);
            mCancel.setVisible(false);
            if (mNoThanksButton != null) {
                // Once the app is installed, the decline button is hidden and the open button
                // moves into the spot layoutForSize gave the decline button: the left edge, or the
                // right edge in bidi layouts.
                if (mState == PromoItem.InstallState.INSTALLED) {
                    mNoThanksButton.setVisible(false);
                    if (EntranceUtils.isBidi(getScene().getContext())) {
                        Layouter.place(mInstallButton, 1f, 0.5f, this, 1f, 0.5f);
                    } else {
                        Layouter.place(mInstallButton, 0, 0.5f, this, 0, 0.5f);
                    }
                } else {
                    mNoThanksButton.setVisible(true);
                }
            }
            // This runs after the block above, so it overrides the visibility set at the top of
            // this branch.
            if (shouldMarkUnlaunchable) {
                mInstallButton.setVisible(false);
            }
        }

        getScene().invalidateComponent(this);
    }

    /**
     * Layout according to specific size.
     * @param width The final width
     * @param height The final height
     */
    public void layoutForSize(float width, float height) {
        setSize(width, height);
        // Each button gets half the width minus half the margin, which leaves exactly the margin
        // between two buttons side by side. With width 300 and a margin of 16, that is 8 per side
        // and buttons 142 wide.
        float gap = DetailViewDialog.GRID_MARGIN_BETWEEN_BUTTONS * 0.5f;
        mInstallButton.layoutForSize(width * 0.5f - gap, height);
        Layouter.place(mInstallButton, 0, 0.5f, this, 0, 0.5f);

        if (mNoThanksButton != null) {
            mNoThanksButton.layoutForSize(width * 0.5f - gap, height);
            // With a decline button present, that button takes the left half and the install
            // button moves to the right half.
            Layouter.place(mNoThanksButton, 0, 0.5f, this, 0, 0.5f);
            Layouter.place(mInstallButton, 1f, 0.5f, this, 1f, 0.5f);
        }

        // The bar is 5 xdpi tall and leaves one and a half cancel-button widths free on the right.
        mProgress.layoutForSize(width - mCancel.getWidth() * 1.5f, U.xdpi(5));
        Layouter.place(mProgress, 0, 0.75f, this, 0, 0.75f);
        Layouter.place(mProgressLabel, 0, 1f, mProgress, 0, 0);
        mProgressLabel.move(0, -U.xdpi(10));
        Layouter.place(mPercentageLabel, 1f, 1f, mProgress, 1f, 0);
        // MIN_VALUE leaves an axis unchanged, so this only lines up the percentage label's bottom
        // with the progress label after its 10 xdpi lift.
        Layouter.place(mPercentageLabel, Float.MIN_VALUE, 1, mProgressLabel, Float.MIN_VALUE, 1);
        // Cancel is aligned to the right edge of this component, and its bottom rests on the bar's
        // top.
        Layouter.place(mCancel, 1f, Float.MIN_VALUE, this, 1f, Float.MIN_VALUE);
        Layouter.place(mCancel, Float.MIN_VALUE, 1f, mProgress, Float.MIN_VALUE, 0f);

        // Note: MIN_VALUE means ignore x/y placement
        // Mirror the layout for right-to-left languages
        if (EntranceUtils.isBidi(getScene().getContext())) {
            mirrorLayout();
            mProgress.move(width, 0);
        }
    }

    @Override
    protected void onAddedToScene(Scene scene) {
        // Registration follows scene membership. Removal in onRemovedFromScene passes the same
        // item and the same listener instance.
        EntranceDataHandler.addItemStateListener(scene.getContext(), mPromoItem, mListener);
    }

    @Override
    public void onRemovedFromScene(Scene scene) {
        EntranceDataHandler.removeItemStateListener(scene.getContext(), mPromoItem, mListener);
    }

    /**
     * Sets the color filter
     *
     * @param colorFilter The new color filter
     */
    public void setColorFilter(LightingColorFilter colorFilter) {
        mInstallButton.setColorFilter(colorFilter);
        if (mNoThanksButton != null) {
            mNoThanksButton.setColorFilter(colorFilter);
        }
    }

}
