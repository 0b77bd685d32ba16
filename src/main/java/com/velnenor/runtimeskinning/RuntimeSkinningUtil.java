package com.velnenor.runtimeskinning;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

/**
 * Intents to the skin manager (com.velnenor.runtimeskinning.core).
 */
public class RuntimeSkinningUtil {

    public static final String SKIN_MANAGER_PACKAGE = "com.velnenor.runtimeskinning.core";
    public static final String ACTION_CHANGE_CURRENT_SKIN_AND_RESOURCES =
            "com.velnenor.runtimeskinning.intent.action.CHANGE_CURRENT_SKIN_AND_RESOURCES";
    public static final String EXTRA_SKIN_PACKAGE =
            "com.velnenor.runtimeskinning.intent.extra.SKIN_PACKAGE";
    public static final String EXTRA_FLAGS = "com.velnenor.runtimeskinning.intent.extra.FLAGS";

    /**
     * Makes the activity intent that asks the skin manager to make the given skin the current
     * one and to apply its resources.
     *
     * @param skin  the skin package
     * @param flags passed on to the skin manager unchanged
     * @throws ActivityNotFoundException if the device has no skin manager to take it
     */
    public static Intent newChangeCurrentSkinAndResourcesIntent(Context context, PackageInfo skin,
            int flags) {
        Intent intent = new Intent(ACTION_CHANGE_CURRENT_SKIN_AND_RESOURCES);
        intent.setPackage(SKIN_MANAGER_PACKAGE);
        intent.putExtra(EXTRA_SKIN_PACKAGE, skin.packageName);
        intent.putExtra(EXTRA_FLAGS, flags);
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            throw new ActivityNotFoundException("No skin manager for " + intent);
        }
        return intent;
    }
}
