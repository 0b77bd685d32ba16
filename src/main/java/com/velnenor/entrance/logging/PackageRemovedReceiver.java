package com.velnenor.entrance.logging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

/**
 * Receives broadcasts when applications are removed
 */
public class PackageRemovedReceiver extends BroadcastReceiver {

    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        int uid = intent.getIntExtra(Intent.EXTRA_UID, -1);

        // EXTRA_DATA_REMOVED is true when a package has been fully removed and not just temporarily replaced.
        // ACTION_PACKAGE_REMOVED will still be sent, though.
        boolean isRemoving = intent.getBooleanExtra(Intent.EXTRA_DATA_REMOVED, false);

        // A missing uid (-1) or a replacement ends handling here, so updates never remove install
        // elements.
        if (uid == -1 || !isRemoving) {
            return;
        }

        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            return;
        }

        String data = intent.getDataString();
        if (!TextUtils.isEmpty(data)) {
            // The data string has the form package:com.example.app; removing the scheme leaves
            // com.example.app.
            String packageName = data.replace("package:", "");
            PackageInstallationService.startForPackageUninstalled(context, packageName);
        }
    }
}
