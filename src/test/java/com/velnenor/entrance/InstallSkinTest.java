/*
 * Fills Robolectric's package manager with the skinning core package and its SkinManagerService,
 * one package that requests the runtime skin permission and one that requests only INTERNET. It
 * checks that RuntimeSkinningHelper tells the skin package from the other one. It then checks that
 * RuntimeSkinningUtil builds a change-skin intent carrying the skin's package name and the flags
 * it was given. An activity answering the change action is registered under the core package
 * before that intent is built.
 */
package com.velnenor.entrance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.velnenor.runtimeskinning.RuntimeSkinningHelper;
import com.velnenor.runtimeskinning.RuntimeSkinningUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Runtime skins: with the skin manager on the device, a package asking for the runtime skin permission is
 * a skin, and applying it sends the change intent to the skin manager.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallSkinTest {

    /**
     * Package of the skin manager; its service and its change-skin activity are both registered
     * under this name.
     */
    private static final String CORE = "com.velnenor.runtimeskinning.core";

    @Test
    public void skinPackageIsRecognisedAndApplied() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        ShadowPackageManager spm = shadowOf(pm);
        spm.installPackage(packageInfo(CORE));
        spm.addServiceIfNotPresent(new ComponentName(CORE,
                "com.velnenor.runtimeskinning.manager.SkinManagerService"));
        spm.installPackage(packageInfo("com.example.skin",
                "com.velnenor.permission.RUNTIME_SKIN"));
        // A control package with an ordinary permission, which isSkin must reject.
        spm.installPackage(packageInfo("com.example.app", "android.permission.INTERNET"));

        RuntimeSkinningHelper helper = new RuntimeSkinningHelper();
        // Initialised only after all three fake packages are installed.
        helper.init(app);

        assertTrue(helper.isSkin(app,
                pm.getPackageInfo("com.example.skin", PackageManager.GET_META_DATA)));
        assertFalse(helper.isSkin(app,
                pm.getPackageInfo("com.example.app", PackageManager.GET_META_DATA)));

        // Registers an activity in the core package that answers the change action, so the intent
        // has a target to resolve to.
        Intent change = new Intent(RuntimeSkinningUtil.ACTION_CHANGE_CURRENT_SKIN_AND_RESOURCES);
        change.setPackage(CORE);
        ResolveInfo skinPicker = new ResolveInfo();
        skinPicker.activityInfo = new ActivityInfo();
        skinPicker.activityInfo.packageName = CORE;
        skinPicker.activityInfo.name = CORE + ".ChangeSkinActivity";
        spm.addResolveInfoForIntent(change, skinPicker);

        // The value 980 is passed in as flags and must come back unchanged in EXTRA_FLAGS.
        Intent intent = RuntimeSkinningUtil.newChangeCurrentSkinAndResourcesIntent(app,
                pm.getPackageInfo("com.example.skin", PackageManager.GET_META_DATA), 980);

        assertEquals("com.example.skin",
                intent.getStringExtra(RuntimeSkinningUtil.EXTRA_SKIN_PACKAGE));
        assertEquals(980, intent.getIntExtra(RuntimeSkinningUtil.EXTRA_FLAGS, 0));
    }

    private static PackageInfo packageInfo(String name, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        // Called with no permissions, the helper leaves requestedPermissions null instead of
        // setting an empty array.
        info.requestedPermissions = permissions.length > 0 ? permissions : null;
        return info;
    }
}
