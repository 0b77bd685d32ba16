/*
 * Shows a permission-confirmation dialog in a Flix scene over a dimmed window, and returns
 * RESULT_OK when the user accepts or RESULT_CANCELED when the dialog is dismissed. onCreate reads
 * a comma-separated permission list and an icon URL from the launching intent, then builds the
 * dialog with the scene and an image handler. It ties the dialog to an image preloader and opens
 * the dialog only once the scene reports it has been created. The scene and preloader pause and
 * resume with the activity, and onDestroy releases the image handler and closes the preloader.
 */
package com.velnenor.entrance.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import com.velnenor.entrance.EntranceApplication;
import com.velnenor.entrance.dialogs.PermissionDialog;
import com.velnenor.entrance.dialogs.ViewDialog;
import com.velnenor.entrance.storage.EntranceImageHandler;
import com.velnenor.entrance.utils.preloader.ComponentResourceGroup;
import com.velnenor.entrance.utils.preloader.Preloader;
import com.velnenor.flix.backend.FlixView;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.util.Worker;

import java.util.ArrayList;
import java.util.List;

/**
 * The permission activity shows a dialog for confirming permissions.
 */
public class PermissionActivity extends Activity {

    /**
     * Name given to the preloader's worker.
     */
    private static final String PRELOADER_TAG = "Permissions";

    /**
     * Intent extra for the permissions icon URL.
     */
    public static final String ICON_URL = "iconUrl";

    /**
     * Intent extra for the permissions list.
     */
    public static final String PERMISSIONS = "permissions";

    /**
     * Holds the Scene the dialog is added to, so onPause and onResume can reach it.
     */
    private FlixView mSceneView;

    private PermissionDialog mPermissionDialog;

    private EntranceImageHandler mImageHandler;

    /**
     * The preloader used for the dialog's images.
     */
    protected Preloader mPreloader;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Context context = getApplicationContext();

        // The 0.6 dim amount only takes effect because FLAG_DIM_BEHIND is added next.
        getWindow().getAttributes().dimAmount = 0.6f;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // Setup Flix scene and view
        mSceneView = new FlixView(context);
        mSceneView.setupViewWrappers();
        mSceneView.setupAccessibility();

        final Intent intent = getIntent();
        final List<String> permissions = getPermissionList(intent);
        final Scene scene = mSceneView.getScene();
        final String iconUrl = intent.getStringExtra(ICON_URL);
        final EntranceImageHandler imageHandler = getImageHandler();

        // The dialog shares the lazily obtained image handler that onDestroy later releases.
        mPermissionDialog = new PermissionDialog(scene, permissions, iconUrl, imageHandler);
        mPermissionDialog.addListener(new ViewDialog.Listener() {

            @Override
            public void onDismissedDialog(final ViewDialog dialog) {
                // setResult runs before finish so the calling activity receives the code.
                setResult(RESULT_CANCELED);
                finish();
            }

            @Override
            public void onAcceptedDialog(final ViewDialog dialog) {
                setResult(RESULT_OK);
                finish();
            }
        });

        // Setup the image preloader for the permission dialog
        final Preloader preloader = getImagePreloader();
        if (preloader != null) {
            // The group is not stored; it is created only for its constructor's effect, linking
            // the dialog to the preloader root with 0 as the last argument.
            new ComponentResourceGroup(mPermissionDialog, preloader.getRoot(), 0);
        }

        scene.addChild(mPermissionDialog);

        setContentView(mSceneView);

        scene.addLifeCycleListener(new Scene.LifeCycleListener() {
            @Override
            public void onSceneSizeChanged(final Scene scene, final int oldSceneWidth,
                    final int oldSceneHeight, final int width, final int height) {
            }

            @Override
            public void onSceneCreated(final Scene scene, final int width, final int height) {
                // Opening waits for onSceneCreated rather than happening in onCreate, so the
                // dialog opens once the scene has a width and height.
                mPermissionDialog.open(null);
            }
        });

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing stops preloader work while the activity is hidden, and onResume restarts it; the
        // null check skips this once onDestroy has closed the preloader.
        mSceneView.getScene().pause();

        if (mPreloader != null) {
            mPreloader.stop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mSceneView.getScene().resume();

        if (mPreloader != null) {
            mPreloader.start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mPermissionDialog = null;

        releaseImageHandler();
        releaseImagePreloader();
    }

    /**
     * String.split drops trailing empty entries and does no trimming, so "a,b," gives [a, b] and
     * "a, b" gives [a, " b"].
     */
    private List<String> getPermissionList(final Intent intent) {
        final String tempPermissions = intent.getStringExtra(PERMISSIONS);
        final List<String> permissions = new ArrayList<>();
        final String[] permissionStrings = tempPermissions.split(",");
        for (final String permission : permissionStrings) {
            permissions.add(permission);
        }

        return permissions;
    }

    /**
     * Gets the image handler.
     * @return the image handler.
     */
    private EntranceImageHandler getImageHandler() {
        // Obtained once per activity with this activity passed to EntranceApplication;
        // releaseImageHandler passes the same activity back.
        if (mImageHandler == null) {
            final Context context = getApplicationContext();
            mImageHandler = EntranceApplication.obtainImageHandler(this, context);
        }
        return mImageHandler;
    }

    private void releaseImageHandler() {
        // Resetting to null after release keeps the release to one call and lets getImageHandler
        // obtain a fresh handler later.
        if (mImageHandler != null) {
            EntranceApplication.releaseImageHandler(this);
            mImageHandler = null;
        }
    }

    private Preloader getImagePreloader() {
        if (mPreloader == null) {
            // 4L keeps the product in long arithmetic: 4 * 1024 * 1024 = 4,194,304 bytes.
            mPreloader = new Preloader(4L * 1024 * 1024); // 4MB
            // new Handler() binds to the looper of the calling thread, which is the main thread
            // when called from onCreate, so preloader callbacks run there.
            mPreloader.setHandlerForCallbacks(new Handler());

            Worker worker = mPreloader.getWorker();
            worker.setName(PRELOADER_TAG);
            mPreloader.setContinuousUpdating(false);
            mPreloader.start();
        }
        return mPreloader;
    }

    private void releaseImagePreloader() {
        if (mPreloader != null) {
            // Nulling the field makes onPause and onResume skip the closed preloader, and makes
            // getImagePreloader build a new one if called again.
            mPreloader.close();
            mPreloader = null;
        }
    }

}
