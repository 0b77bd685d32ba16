/*
 * Reacts to a package broadcast by resolving the uid extra to a name through PackageManager. For
 * fresh installs only, it forwards that name to PackageInstallationService.
 */
package com.velnenor.entrance.logging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

/**
 * Receives broadcasts when new applications are installed
 */
public class PackageInstallationReceiver extends BroadcastReceiver {

    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // -1 marks a missing uid extra.
        int uid = intent.getIntExtra(Intent.EXTRA_UID, -1);
        boolean hasUid = uid != -1;
        // Updates that replace an existing package are skipped, so only first installs are
        // reported.
        boolean isReplacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
        PackageManager pm = context.getPackageManager();

        if (hasUid && !isReplacing && pm != null) {
            String packageName = pm.getNameForUid(uid);
            // An empty or null name from the lookup starts nothing.
            if (!TextUtils.isEmpty(packageName)) {
                PackageInstallationService.startForPackageInstalled(context, packageName);
            }
        }
    }
}
