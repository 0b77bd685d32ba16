/*
 * Shows the install or open action for a promo item in its detail view, plus a progress bar, size
 * and percentage labels and a cancel button while a download or install runs. onAddedToScene and
 * onRemovedFromScene attach and detach a state listener, whose callbacks are deferred to a scene
 * task and passed to setState. setState maps each install state to a label text and a progress
 * flag, then calls updateProgress and updateUIState, which subclasses may override. Clicks go to
 * handleInstallClick, which either triggers the get intent or shows a permission dialog. Once the
 * item is installed, a click launches the app or applies it as a theme instead.
 */
package com.velnenor.entrance.view.updates;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.LightingColorFilter;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import com.velnenor.entrance.R;
import com.velnenor.entrance.data.EntranceController;
import com.velnenor.entrance.data.EntranceDataHandler;
import com.velnenor.entrance.data.ItemLauncher;
import com.velnenor.entrance.data.PromoItem;
import com.velnenor.entrance.detailview.DetailViewButton;
import com.velnenor.entrance.detailview.DetailViewDialog;
import com.velnenor.entrance.dialogs.PermissionDialog;
import com.velnenor.entrance.dialogs.PersonalDataDialog;
import com.velnenor.entrance.dialogs.ViewDialog;
import com.velnenor.entrance.logging.GaTrackingUtil;
import com.velnenor.entrance.mainview.MainView;
import com.velnenor.entrance.sdk.data.Item;
import com.velnenor.entrance.sdk.data.UpdateCenterItem;
import com.velnenor.entrance.storage.EntranceImageHandler;
import com.velnenor.entrance.storage.ImageSize;
import com.velnenor.entrance.utils.EntranceUtils;
import com.velnenor.entrance.utils.Theme;
import com.velnenor.entrance.view.ViewStack;
import com.velnenor.entrance.view.ViewStackView;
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
import com.velnenor.flix.util.Worker;
import com.velnenor.runtimeskinning.RuntimeSkinningHelper;
import com.velnenor.runtimeskinning.RuntimeSkinningUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * UpdateButton that works for the APK updates a detailed description view.
 */
public class UpdatesButton extends Component {

    private static final float PROGRESSBAR_HEIGHT = 5;
    /**
     * Fraction used as both the progress bar's and this component's vertical anchor when the bar
     * is placed in layoutForSize.
     */
    private static final float PROGRESSBAR_TOP = 0.75f;
    /**
     * Multiple of the cancel button width left free beside the progress bar; with a 50-unit cancel
     * button the bar is 75 units narrower than this component.
     */
    private static final float PROGRESSBAR_SIDE_MARGIN = 1.5f;

    private DetailViewButton mInstallButton;
    private DetailViewButton mHideButton;
    private UpdateProgressBar mProgress;
    private Label mProgressLabel;
    private Label mPercentageLabel;
    private CloseButton mCancel;

    /**
     * Current install state; setState folds every state it has no case for into NOT_INSTALLED, and
     * the click listeners branch on it.
     */
    protected PromoItem.InstallState mState = PromoItem.InstallState.NOT_INSTALLED;
    private EntranceController mController;
    protected PromoItem mPromoItem;
    /**
     * Set after a get intent is triggered so that a NOT_INSTALLED report arriving next is ignored
     * instead of switching the button back to install; the next accepted state clears it.
     */
    protected boolean mPendingInstall = false;
    /**
     * Permissions listed in the permission dialog; for updates only those the installed version
     * lacks, and null when none are new.
     */
    private List<String> mPermissions;
    /**
     * Receives state changes for mPromoItem while this component is in a scene.
     */
    private EntranceDataHandler.ItemStateListener mListener;
    private final EntranceImageHandler mImageHandler;
    private Worker mWorker;
    /**
     * Set by the background theme check; when true, a click on an installed item applies the theme
     * instead of launching the app.
     */
    private boolean mIsTheme;

    public UpdatesButton(Scene scene, PromoItem promoItem, EntranceController controller,
            EntranceImageHandler imageHandler, Worker worker) {
        super(scene);
        mImageHandler = imageHandler;
        mWorker = worker;
        mPromoItem = promoItem;
        mController = controller;

        // Each reported state is wrapped in a task added to the scene, so setState and the view
        // changes it makes run from the scene's task processing rather than directly in
        // onStateChanged.
        mListener = new EntranceDataHandler.ItemStateListener() {

            @Override
            public void onStateChanged(final PromoItem.InstallState state, final long currentSize,
                    final long totalSize) {
                Scheduler.Task task = new Scheduler.Task() {

                    @Override
                    public boolean onUpdate(long timeStamp) {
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

        mPermissions = mPromoItem.getPermissions();
        // For an update, only permissions missing from the installed version are kept, so the
        // dialog lists what is new.
        if (mPromoItem.getInstallType() == PromoItem.InstallType.UPDATE) {
            mPermissions = getIntroducedPermissions(getScene().getContext(),
                    mPromoItem.getPackageName(), mPermissions);
        }
        createContent();
    }

    /**
     * Creates the graphical contents for this item.
     */
    protected void createContent() {
        // Created with empty text; updateUIState sets the label once setState runs.
        mInstallButton = new DetailViewButton(getScene(), "");
        addChild(mInstallButton);

        mInstallButton.addButtonListener(new RippleButton.RippleButtonListener.Adapter() {
            @Override
            public void onClickAfterRipple(RippleButton button) {
                // Once installed, the button opens the app, or applies it when the theme check
                // found a skin; every other state starts installation.
                switch (mState) {
                    case INSTALLED:
                        if (mIsTheme) {
                            applyTheme();
                        } else {
                            ItemLauncher.launchPackage(getScene().getContext(),
                                            mPromoItem.getPackageName());
                        }
                        break;
                    default:
                        handleInstallClick();
                        break;
                }
            }
        });

        // The hide button is offered only for update center items, only when the data handler
        // allows hiding updates, and never for operator apps.
        boolean isOperatorApp = false;
        if (mPromoItem.isUpdateCenterItem()) {
            UpdateCenterItem ueItem = (UpdateCenterItem)mPromoItem.getRawItem();
            isOperatorApp = ueItem.isOperatorApp();
        }
        if (mPromoItem.isUpdateCenterItem()
                && mController.getDataHandler().hideUpdates()
                && !isOperatorApp) {
            mHideButton = new DetailViewButton(getScene(), R.string.hide_button);
            addChild(mHideButton);
            mHideButton.addButtonListener(new RippleButton.RippleButtonListener.Adapter() {

                @Override
                public void onClickAfterRipple(RippleButton button) {
                    // Hiding records the item in the controller's hidden list and then leaves the
                    // detail view by popping the view stack.
                    if (mController != null) {
                        mController.addToHiddenList(mPromoItem);
                        GaTrackingUtil.logHideUCItem(mPromoItem.getPackageName());
                    }
                    MainView.getViewStack(getScene()).back();
                }
            });
        }

        // Progress widgets start hidden; updateUIState shows them for states that have a progress
        // bar.
        mProgress = new UpdateProgressBar(getScene());
        addChild(mProgress);
        mProgress.setVisible(false);

        mProgressLabel = new Label(getScene(), TextAppearance.CAPTION);
        mProgressLabel.setPivotPoint(0.0f, 1.0f);
        mProgressLabel.setTextColor(Theme.LightSecondaryColorArgb);
        addChild(mProgressLabel);
        mProgressLabel.setVisible(false);

        mPercentageLabel = new Label(getScene(), TextAppearance.CAPTION);
        mPercentageLabel.setPivotPoint(1.0f, 1.0f);
        mPercentageLabel.setTextColor(Theme.LightSecondaryColorArgb);
        addChild(mPercentageLabel);
        mPercentageLabel.setVisible(false);

        mCancel = new CloseButton(getScene());
        mCancel.setSize(U.xdpi(50f), U.xdpi(50f));
        mCancel.addButtonListener(new ButtonListener.Adapter() {

            @Override
            public void onClick(Button button, float x, float y) {
                // Cancel acts only during a download or while waiting for one; in any other state
                // the click does nothing.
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
        addChild(mCancel);
        mCancel.setVisible(false);
        // Runs last because it recolours the labels, progress bar and cancel button created above.
        setupLightTheme();
    }

    /**
     * Under the light theme, switches the progress texts and bar to the dark primary colour and
     * sets the cancel button's brightness to 0; other themes keep the colours set in
     * createContent.
     */
    public void setupLightTheme() {
        if (Theme.isCurrentTheme(Theme.LightTheme.class)) {
            mProgressLabel.setTextColor(Theme.DarkPrimaryColorArgb);
            mPercentageLabel.setTextColor(Theme.DarkPrimaryColorArgb);
            mProgress.setColor(Theme.DarkPrimaryColorArgb);
            if (mCancel != null) {
                mCancel.setBrightness(0);
            }
        }
    }

    /**
     * Returns a list of only the permissions that has been introduced in the updated version
     * of an APK compared to a currently installed version of the same APK.
     *
     * @param context The application context.
     * @param packageName The name of the package to be updated.
     * @param allPermissions A list of permissions to check against the installed APK.
     * @return A list of only the permissions introduced.
     */
    private static List<String> getIntroducedPermissions(Context context, String packageName,
            List<String> allPermissions) {
        // The given list is filtered in place and returned, so the caller's list itself loses the
        // permissions already held. Example: requested [A, B, C] with [A, B] installed gives [C];
        // with [A, B, C, D] installed it gives null; if the package is not installed the list
        // comes back unchanged.
        List<String> introducedPermissions = allPermissions;
        if (introducedPermissions != null && !introducedPermissions.isEmpty() && packageName != null) {
            ArrayList<String> currentPermissions = getPackagePermissions(context, packageName);
            if (currentPermissions != null) {
                if (currentPermissions.containsAll(allPermissions)) {
                    introducedPermissions = null;
                } else {
                    allPermissions.removeAll(currentPermissions);
                }
            }
        }
        return introducedPermissions;
    }

    /**
     * Returns the installed package's requested permissions as a new modifiable list, or null when
     * the package is not installed or requests none.
     */
    private static ArrayList<String> getPackagePermissions(Context context, String packageName) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName,
                    PackageManager.GET_PERMISSIONS);
            if (packageInfo != null) {
                if (packageInfo.requestedPermissions != null) {
                    return new ArrayList<String>(Arrays.asList(packageInfo.requestedPermissions));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        return null;
    }

    /**
     * Triggers the install intent if install is permitted else shows the install permission dialog
     */
    protected void handleInstallClick() {
        // A successful trigger moves straight to DOWNLOAD_WAITING before mPendingInstall is set;
        // the order matters because setState clears the flag.
        if (isInstallPermitted()) {
            boolean isTriggered = ItemLauncher.triggerGetIntent(getScene(), mPromoItem);
            if (isTriggered) {
                setState(PromoItem.InstallState.DOWNLOAD_WAITING, -1, -1);
                mPendingInstall = true;
            }
        } else {
            showPermissionDialog(mPromoItem);
        }
    }

    /**
     * Checks if install is permitted
     */
    protected boolean isInstallPermitted() {
        // Installation goes ahead directly when runtime permissions apply or when
        // hasValidPermissions returns false for mPermissions; otherwise handleInstallClick shows
        // the permission dialog first.
        return useRuntimePermissions(mPromoItem.getRawItem())
                || !PermissionDialog.hasValidPermissions(getScene().getContext(), mPermissions);
    }

    /**
     * Checks item target SDK is API23+ and API level of the current system is API23+.
     * @return true if app is compiled with API23+ and device running API level 23+
     */
    private boolean useRuntimePermissions(Item item) {
        // Both the item's target SDK and the device must be at API 23 (M) or higher. Example:
        // target 23 on an API 26 device gives true, while target 22 gives false; a null target SDK
        // in the installation counts as false.
        boolean useRP = false;

        if (item instanceof UpdateCenterItem) {
            UpdateCenterItem ucItem = (UpdateCenterItem) item;
            useRP = ucItem.getTargetSdkVersion() >= Build.VERSION_CODES.M;
        } else if (item.getInstallation() != null) {
            Integer targetVersion = item.getInstallation().getTargetSdkVersion();
            useRP = targetVersion != null && targetVersion >= Build.VERSION_CODES.M;
        }
        return useRP && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Shows permission dialog
     */
    protected void showPermissionDialog(final PromoItem item) {
        // The dialog lists mPermissions with the item's medium-size image; accepting it triggers
        // the get intent for the given item.
        PermissionDialog dialog = new PermissionDialog(getScene(), mPermissions,
                item.getImageUrl(ImageSize.MEDIUM), mImageHandler);
        dialog.addListener(new ViewDialog.Listener.Adapter() {
            @Override
            public void onAcceptedDialog(ViewDialog dialog) {
                ItemLauncher.triggerGetIntent(getScene(), item);
            }
        });
        MainView.getViewStack(getScene()).push(dialog);
    }

    /**
     * Shows personal data dialog
     */
    protected void showPersonalDataDialog() {
        // Waits until the dialog's hide transition has finished, then retries the install only if
        // the dialog was accepted.
        PersonalDataDialog dialog = new PersonalDataDialog(getScene()) {
            @Override
            public void onHideView(ViewStack viewStack, ViewStackView.ViewChange viewChange,
                    ViewStackView newShown, ViewStackView.ViewChangeCallback callback) {
                super.onHideView(viewStack, viewChange, newShown, callback);
                callback.addListener(new ViewStackView.ViewChangeFinishedListener() {
                    @Override
                    public void onViewChangeFinished() {
                        if (hasAcceptedDialog()) {
                            handleInstallClick();
                        }
                    }
                });
            }
        };
        MainView.getViewStack(getScene()).push(dialog);
    }

    /**
     * Sets the state of this component to the specified state.
     */
    public void setState(PromoItem.InstallState state, float currentSize, float totalSize) {
        // While a triggered install is pending, a NOT_INSTALLED report is dropped and the flag
        // stays set; any other state clears it.
        if (mPendingInstall && state == PromoItem.InstallState.NOT_INSTALLED) {
            return;
        }

        mPendingInstall = false;
        mState = state;
        int resTextId = 0;
        boolean showProgressBar = false;
        // States without their own case, including NOT_INSTALLED, show update or install text
        // depending on the install type and are stored as NOT_INSTALLED.
        switch (mState) {
            case INSTALLED:
                resTextId = R.string.open_item;
                break;
            // DOWNLOADING has no text resource, so its label is either the size text built below
            // or empty.
            case DOWNLOADING:
                showProgressBar = true;
                break;
            case DOWNLOAD_WAITING:
                resTextId = R.string.info_downloading;
                showProgressBar = true;
                break;
            case INSTALLING:
                resTextId = R.string.info_installing;
                showProgressBar = true;
                break;
            default:
                if (mPromoItem.getInstallType() == PromoItem.InstallType.UPDATE) {
                    resTextId = R.string.update_app;
                } else {
                    resTextId = R.string.install_app;
                }
                mState = PromoItem.InstallState.NOT_INSTALLED;
                break;
        }

        Context context = getScene().getContext();
        // A resource id of zero means no text, so no lookup is made.
        String s = resTextId == 0 ? "" : context.getResources().getString(resTextId);
        // With both sizes known during a download, the label becomes the current and total size,
        // each formatted by formatFileSize and followed by MB; unknown sizes leave the label
        // empty.
        if (showProgressBar
                && mState == PromoItem.InstallState.DOWNLOADING
                && currentSize >= 0
                && totalSize > 0) {
            s = EntranceUtils.UCUtils.formatFileSize((long) currentSize) + " MB / "
                    + EntranceUtils.UCUtils.formatFileSize((long) totalSize) + " MB";
        }

        // An installed package with no launchable entry hides the install button and triggers the
        // theme check.
        boolean unlaunchable = false;
        if (mState == PromoItem.InstallState.INSTALLED) {
            unlaunchable = !ItemLauncher.isPackageLaunchable(context, mPromoItem.getPackageName());
        }

        // Negative or zero sizes mean unknown. While downloading, the progress values are then left
        // as they were; other states do not use the sizes.
        if ((currentSize >= 0 && totalSize > 0)
                || mState != PromoItem.InstallState.DOWNLOADING) {
            updateProgress(currentSize, totalSize);
        }

        updateUIState(s, showProgressBar, unlaunchable);

        // The theme check runs after updateUIState, so its result can replace the hidden button
        // with the apply-theme text.
        if (mState == PromoItem.InstallState.INSTALLED
                && unlaunchable) {
            checkIfThisIsATheme(context);
        }
    }

    /**
     * Builds a skin change intent for the installed package; any exception leaves the intent null
     * and the click then does nothing. On success the change is started, a toast confirms it, and
     * 500 ms later the home screen is started and this activity finished.
     */
    private void applyTheme() {
        Context context = getScene().getContext();

        final int flags = 980;

        Intent intent = null;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(mPromoItem.getPackageName(), PackageManager.GET_META_DATA);
            intent = RuntimeSkinningUtil.newChangeCurrentSkinAndResourcesIntent(context, info, flags);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } catch (Exception e) {
        }

        if (intent != null) {
            final Activity activity = getScene().getActivity();
            activity.startActivity(intent);
            Toast.makeText(activity, R.string.theme_applied, Toast.LENGTH_SHORT).show();

            // A Handler created without a looper is bound to the calling thread's looper, so the
            // delayed step runs on that thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent i = new Intent(Intent.ACTION_MAIN);
                    i.addCategory(Intent.CATEGORY_HOME);
                    activity.startActivity(i);
                    activity.finish();
                }
            }, 500);
        }
    }

    /**
     * Skipped when theme support is missing or no worker was given. The package lookup and skin
     * check run in onExecute, and any exception counts as not a theme. onFinish copies the result
     * into mIsTheme; only a positive result changes the UI, showing the apply-theme text with the
     * button marked as launchable.
     */
    private void checkIfThisIsATheme(final Context context) {
        if (EntranceUtils.hasThemeSupport(context) && mWorker != null) {
            mWorker.post(new Worker.Task() {
                boolean isTheme = false;

                @Override
                public void onExecute() throws InterruptedException {
                    try {
                        RuntimeSkinningHelper helper = new RuntimeSkinningHelper();
                        helper.init(context);
                        PackageManager pm = context.getPackageManager();
                        PackageInfo info = pm.getPackageInfo(mPromoItem.getPackageName(),
                                PackageManager.GET_META_DATA);
                        isTheme = helper.isSkin(context, info);
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    mIsTheme = isTheme;
                    if (mIsTheme) {
                        String text = context.getResources().getString(
                                R.string.apply_theme);
                        updateUIState(text, false, false);
                    }
                }
            });
        }
    }

    /**
     * Update the state of the graphical progressbar
     */
    protected void updateProgress(float currentSize, float totalSize) {
        // DOWNLOADING divides by totalSize, which setState only lets through when it is positive.
        // Example: 2.5 of 10 gives progress 0.25 and a label of 25%, while 0.996 of 1 rounds to
        // 100%.
        switch (mState) {
            case DOWNLOADING:
                mProgress.setIndeterminate(false);
                mProgress.setProgress(currentSize / totalSize);
                int percent = Math.round(currentSize / totalSize * 100);
                mPercentageLabel.setText(percent + "%");
                break;
            case DOWNLOAD_WAITING:
                mProgress.setIndeterminate(true);
                break;
            case INSTALLING:
                mProgress.setIndeterminate(true);
                break;
            case INSTALLED:
                mProgress.setIndeterminate(false);
                break;
            default:
                break;
        }
    }

    /**
     * Updates the visible controls and texts for the current state.
     */
    protected void updateUIState(String s, boolean showProgressBar, boolean unlaunchable) {
        // In progress mode the install and hide buttons are hidden. The percentage shows only
        // while DOWNLOADING, the cancel button also while DOWNLOAD_WAITING.
        if (showProgressBar) {
            mProgressLabel.setText(s);
            mPercentageLabel.setVisible(mState == PromoItem.InstallState.DOWNLOADING);
            mProgressLabel.setVisible(true);
            mCancel.setVisible(mState == PromoItem.InstallState.DOWNLOADING
                    || mState == PromoItem.InstallState.DOWNLOAD_WAITING);
            mProgress.setVisible(true);
            mInstallButton.setVisible(false);
            if (mHideButton != null) {
                mHideButton.setVisible(false);
            }
        } else {
            mInstallButton.setText(s.toUpperCase(Locale.getDefault()));
            mInstallButton.setVisible(true);
            mProgressLabel.setVisible(false);
            mPercentageLabel.setVisible(false);
            mProgress.setVisible(false);
            mCancel.setVisible(false);
            // When installed, the hide button disappears and the install button moves to the left
            // edge, or to the right edge in bidi layouts.
            if (mHideButton != null) {
                if (mState == PromoItem.InstallState.INSTALLED) {
                    mHideButton.setVisible(false);
                    if (EntranceUtils.isBidi(this.getScene().getContext())) {
                        Layouter.place(mInstallButton, 1f, 0.5f, this, 1f, 0.5f);
                    } else {
                        Layouter.place(mInstallButton, 0f, 0.5f, this, 0f, 0.5f);
                    }
                } else {
                    mHideButton.setVisible(true);
                }
            }
            // If we do not have any app to launch, the install button should be hidden
            if (unlaunchable) {
                mInstallButton.setVisible(false);
            }
        }

        // Requests a redraw of this component after the visibility and text changes.
        getScene().invalidateComponent(UpdatesButton.this);
    }

    /**
     * Each action button gets half the width minus half the gap; for example, w = 600 with a gap
     * of 20 gives 290 each. Without a hide button the install button stays at the left; with one,
     * hide takes the left and install the right.
     */
    public void layoutForSize(float w, float h) {
        setSize(w, h);

        float halfMarginWidth = DetailViewDialog.GRID_MARGIN_BETWEEN_BUTTONS * 0.5f;
        mInstallButton.layoutForSize(w * 0.5f - halfMarginWidth, h);
        Layouter.place(mInstallButton, 0f, 0.5f, this, 0f, 0.5f);

        if (mHideButton != null) {
            mHideButton.layoutForSize(w * 0.5f - halfMarginWidth, h);
            Layouter.place(mHideButton, 0f, 0.5f, this, 0f, 0.5f);
            Layouter.place(mInstallButton, 1f, 0.5f, this, 1f, 0.5f);
        }
        // The progress bar leaves 1.5 cancel-button widths free at the side for the cancel button.
        mProgress.layoutForSize(w - mCancel.getWidth() * PROGRESSBAR_SIDE_MARGIN,
                U.xdpi(PROGRESSBAR_HEIGHT));
        Layouter.place(mProgress, 0f, PROGRESSBAR_TOP, this, 0f, PROGRESSBAR_TOP);
        Layouter.place(mProgressLabel, 0f, 1f, mProgress, 0f, 0f);
        mProgressLabel.move(0, -U.xdpi(10));
        Layouter.place(mPercentageLabel, 1f, 1f, mProgress, 1f, 0f);
        Layouter.place(mPercentageLabel, Float.MIN_VALUE, 1f, mProgressLabel, Float.MIN_VALUE, 1f);
        Layouter.place(mCancel, 1f, Float.MIN_VALUE, this, 1f, Float.MIN_VALUE);
        Layouter.place(mCancel, Float.MIN_VALUE, 1f, mProgress, Float.MIN_VALUE, 0f);

        // In bidi layouts the children are mirrored, then the bar is anchored again to the right
        // edge.
        if (EntranceUtils.isBidi(this.getScene().getContext())) {
            mirrorLayout();
            Layouter.place(mProgress, 1f, PROGRESSBAR_TOP, this, 1f, PROGRESSBAR_TOP);
        }

    }

    @Override
    protected void onAddedToScene(Scene scene) {
        // Registering here and removing in onRemovedFromScene keeps the listener attached only
        // while the component is in a scene; both calls use the same item and listener instance.
        EntranceDataHandler.addItemStateListener(scene.getContext(), mPromoItem, mListener);
    }

    @Override
    public void onRemovedFromScene(Scene scene) {
        EntranceDataHandler.removeItemStateListener(scene.getContext(), mPromoItem, mListener);
    }

    /**
     * Applies the filter to the action buttons only; the progress widgets are not tinted.
     */
    public void setColorFilter(LightingColorFilter colorFilter) {
        mInstallButton.setColorFilter(colorFilter);
        if (mHideButton != null) {
            mHideButton.setColorFilter(colorFilter);
        }
    }
}
