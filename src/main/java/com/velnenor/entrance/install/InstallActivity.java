/*
 * Handles an install request that arrives as an intent. On first creation it cancels the
 * notification named in the extras. It then either opens PermissionActivity for a result or, when
 * no prompt is needed, starts InstallService with the details URL and relaunches EntranceActivity.
 * onActivityResult repeats that start sequence only after RESULT_OK and finishes otherwise. The
 * launching intent, read back through getIntent(), carries the install data across the permission
 * round trip.
 */
package com.velnenor.entrance.install;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.velnenor.entrance.EntranceActivity;
import com.velnenor.entrance.permission.PermissionActivity;

/**
 * Activity for starting install.
 */
public class InstallActivity extends Activity {

    private static final String TAG = "Entrance/Install";

    /** To identify if a target sdk value has not been specified */
    private static final int NO_TARGET_SDK_VERSION = -1;
    private static final int NOTIFICATION_ID_NONE = -1;
    private static final int PERMISSION_REQUEST = 2;

    /**
     * Intent extra key for sending notifications bundle.
     */
    public static final String NOTIFICATION_INSTALLATION = "notificationInstallation";

    /* Intent extra keys for install */
    public static final String PACKAGE_NAME = "package";
    public static final String ICON_URL = "iconUrl";
    public static final String USES_PERMISSIONS = "usesPermissions";
    public static final String DETAILS_URL = "detailsUrl";
    public static final String TARGET_SDK_VERSION = "targetSdkVersion";
    public static final String NOTIFICATION_ID = "notificationId";
    public static final String ITEM_PATH = "itemPath";

    /** Action string for installation of packages (Instant Install). */
    public static final String ACTION_INSTALL =
            "com.velnenor.entrance.action.INSTANT_INSTALL";

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only on first creation, so a recreated activity does not cancel the notification,
        // show the permission screen or start the install a second time.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            // Without the extra the value is NOTIFICATION_ID_NONE and nothing is cancelled.
            int notificationId = intent.getIntExtra(NOTIFICATION_ID, NOTIFICATION_ID_NONE);
            if (notificationId != NOTIFICATION_ID_NONE) {
                cancelNotification(notificationId);
            }
            intent.getStringExtra("notification-id-extra");
            // When the permission screen is needed, the activity stays open and the flow continues
            // in onActivityResult.
            if (isPermissionsDialogNeeded(intent)) {
                String permissions = intent.getStringExtra(USES_PERMISSIONS);
                String iconUrl = intent.getStringExtra(ICON_URL);
                showPermissionDialog(permissions, iconUrl);
            } else {
                // The service starts before the entrance screen. overridePendingTransition(0, 0)
                // after finish() removes this activity's exit animation.
                startInstallation(intent);
                startEntrance(intent);
                finish();
                overridePendingTransition(0, 0);
            }
        }
    }

    private void cancelNotification(int notificationId) {
        NotificationManager nm = (NotificationManager)
                getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(notificationId);
    }

    /**
     * Example: usesPermissions "a,b" with targetSdkVersion 22 needs the dialog. With 23 on an
     * Android M or later device it does not. A missing usesPermissions extra never needs it.
     */
    private boolean isPermissionsDialogNeeded(Intent intent) {
        final String permissions = intent.getStringExtra(USES_PERMISSIONS);
        final int targetSdk = intent.getIntExtra(TARGET_SDK_VERSION, NO_TARGET_SDK_VERSION);
        String[] permissionsArray = null;
        boolean dialogNeeded = false;
        if (permissions != null) {
            // String.split returns at least one element, even for an empty string, so for any
            // non-null extra only the runtime-permission check decides.
            permissionsArray = permissions.split(",");
            if (permissionsArray.length > 0 && !isUsingRuntimePermissions(targetSdk)) {
                dialogNeeded = true;
            } else {
                dialogNeeded = false;
            }
        }
        return dialogNeeded;
    }

    /**
     * The permissions are passed on as the raw comma-separated string. The result returns to
     * onActivityResult under PERMISSION_REQUEST.
     */
    private void showPermissionDialog(String permissions, String iconUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        ComponentName comp = new ComponentName(getApplicationContext(),
                PermissionActivity.class);
        intent.setComponent(comp);
        intent.putExtra("permissions", permissions);
        intent.putExtra(ICON_URL, iconUrl);
        startActivityForResult(intent, PERMISSION_REQUEST);
    }

    /**
     * CLEAR_TASK together with NEW_TASK clears the task EntranceActivity would join before it
     * starts. fillIn with flags 0 copies the origin's action, data and extras only into fields
     * still unset here, and the component stays EntranceActivity. NOTIFICATION_INSTALLATION is put
     * afterwards, so it is always true.
     */
    private void startEntrance(Intent originIntent) {
        Intent entranceIntent = getEntranceIntent();
        entranceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        entranceIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        entranceIntent.fillIn(originIntent, 0);
        entranceIntent.putExtra(NOTIFICATION_INSTALLATION, true);
        startActivity(entranceIntent);
    }

    /**
     * Without a details URL only an error is logged, and callers still go on to start the entrance
     * screen.
     */
    private void startInstallation(Intent intent) {
        String detailsUrl = intent.getStringExtra(DETAILS_URL);
        if (detailsUrl != null) {
            Uri detailsUri = Uri.parse(detailsUrl);
            if (detailsUri != null) {
                Intent installIntent = getInstallIntent(detailsUri);
                if (installIntent != null) {
                    intent.getStringExtra("notification-id-extra");
                    startService(installIntent);
                }
            }
        } else {
            DebugLog.e(TAG, "install intent missing details url: " + intent);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        getIntent().getStringExtra("notification-id-extra");
        if (requestCode == PERMISSION_REQUEST) {
            // Install data comes from the launching intent, not from the returned data. Any other
            // result code finishes without installing.
            if (resultCode == Activity.RESULT_OK) {
                Intent intent = getIntent();
                startInstallation(intent);
                startEntrance(intent);
                finish();
                overridePendingTransition(0,0);
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * Checks is an app is using runtime permissions. This method does not check for a running app
     * with given package name, but rather checks if running platform is running Android M+ and if
     * the apps target SDK version is 23+
     * @param targetSdkVersion The version the app targets.
     * @return if using runtime permissions (true) or not (false).
     */
    private boolean isUsingRuntimePermissions(int targetSdkVersion) {
        // A missing target SDK (-1) counts as not using runtime permissions. Both the target and
        // the running platform must be M (API 23) or higher.
        return targetSdkVersion != NO_TARGET_SDK_VERSION
                && targetSdkVersion >= Build.VERSION_CODES.M
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * @return New intent created for current activity and Entrance.
     */
    protected Intent getEntranceIntent() {
        // Subclasses can override this. startEntrance adds its flags and extras to whatever is
        // returned.
        return new Intent(this, EntranceActivity.class);
    }

    /**
     * @param detailsUri Uri String identifying which item to install.
     * @return Intent for the service to be run.
     */
    private Intent getInstallIntent(Uri detailsUri) {
        Context context = getApplicationContext();
        // The explicit InstallService component decides the receiver. The action and the details
        // URI travel as the intent's action and data.
        return new Intent("com.velnenor.entrance.action.INSTALL",
                detailsUri, context, InstallService.class);
    }
}
