/*
 * Stands in for the other programs on the device that the app talks to, put into Robolectric: the update
 * center (its provider and ExternalActionService), the system WebView's package and the skin
 * manager (its service binder, its skin-change activity and the default-skin provider). Rows and skins come from the caller, or
 * from the JSON file named by -Dupdatecenter ({"applicationUpdate":[{column:value}],
 * "genericUpdate":[...], "settings":[...], "apiversion":[...], "skin":pkg, "defaultSkin":pkg}; an
 * object value, such as extended_meta_data, is stored as its JSON text).
 * A package that the store or the update center installs gets what the system gives it: its own
 * uid and the PACKAGE_ADDED broadcast.
 */
package com.velnenor.entrance.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Process;

import com.sonyericsson.updatecenter.UpdateContract;
import com.sonyericsson.updatecenter.content.core.ExternalActionService;
import com.velnenor.entrance.R;
import com.velnenor.runtimeskinning.RuntimeSkinningUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;

public final class DeviceStandIns {

    public static final String UPDATE_CENTER_PACKAGE = UpdateContract.PACKAGE_NAME_INTERACTION_SERVICE;
    /** The device's system WebView. */
    public static final String WEBVIEW_PACKAGE = "com.google.android.webview";
    public static final String SKIN_MANAGER_PACKAGE = RuntimeSkinningUtil.SKIN_MANAGER_PACKAGE;
    public static final ComponentName SKIN_MANAGER_SERVICE = new ComponentName(SKIN_MANAGER_PACKAGE,
            "com.velnenor.runtimeskinning.manager.SkinManagerService");
    public static final ComponentName SKIN_CHANGE_ACTIVITY = new ComponentName(SKIN_MANAGER_PACKAGE,
            SKIN_MANAGER_PACKAGE + ".ChangeSkinActivity");

    private static SkinManagerStandIn sSkinManager;
    private static DefaultSkinProvider sDefaultSkin;

    private DeviceStandIns() {
    }

    public static void register(Application app) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());

        pm.installPackage(packageInfo(UPDATE_CENTER_PACKAGE));
        ComponentName actions = new ComponentName(UPDATE_CENTER_PACKAGE,
                UpdateContract.CLASS_NAME_INTERACTION_SERVICE);
        pm.addServiceIfNotPresent(actions);
        // The actions the update center's service takes, so that it resolves for them.
        IntentFilter filter = new IntentFilter(UpdateContract.ACTION_SYNC);
        filter.addAction(UpdateContract.ACTION_INSTALL);
        filter.addAction(UpdateContract.ACTION_CANCEL);
        pm.addIntentFilterForService(actions, filter);
        Robolectric.buildContentProvider(UpdateCenterProvider.class)
                .create(providerInfo(UpdateContract.AUTHORITY));
        ExternalActionService.REQUESTS.clear();

        pm.installPackage(packageInfo(WEBVIEW_PACKAGE));
        pm.installPackage(packageInfo(SKIN_MANAGER_PACKAGE));
        pm.addSystemSharedLibraryName("com.velnenor.runtimeskinning_2");
        pm.addServiceIfNotPresent(SKIN_MANAGER_SERVICE);
        sSkinManager = new SkinManagerStandIn();
        shadowOf(app).setComponentNameAndServiceForBindService(SKIN_MANAGER_SERVICE, sSkinManager);
        pm.addActivityIfNotPresent(SKIN_CHANGE_ACTIVITY);
        IntentFilter change = new IntentFilter(
                RuntimeSkinningUtil.ACTION_CHANGE_CURRENT_SKIN_AND_RESOURCES);
        change.addCategory("android.intent.category.DEFAULT");
        pm.addIntentFilterForActivity(SKIN_CHANGE_ACTIVITY, change);
        sDefaultSkin = Robolectric.buildContentProvider(DefaultSkinProvider.class)
                .create(providerInfo(DefaultSkinProvider.AUTHORITY)).get();

        String file = System.getProperty("updatecenter");
        if (file != null) {
            load(app, new File(file));
        }
    }

    /**
     * Installs a package on the device as the system does: it gets the first free application uid,
     * and PACKAGE_ADDED is broadcast with that uid.
     */
    public static void installPackage(Context context, PackageInfo info) {
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        int uid = Process.FIRST_APPLICATION_UID;
        while (context.getPackageManager().getNameForUid(uid) != null) {
            uid++;
        }
        info.applicationInfo.uid = uid;
        pm.installPackage(info);
        pm.setNameForUid(uid, info.packageName);
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED,
                Uri.fromParts("package", info.packageName, null));
        added.putExtra(Intent.EXTRA_UID, uid);
        // Robolectric registers the manifest's receivers by their actions alone, so the broadcast,
        // which has data, goes to each receiver whose manifest filter the system matches it with.
        for (ResolveInfo receiver : context.getPackageManager().queryBroadcastReceivers(added, 0)) {
            context.sendBroadcast(new Intent(added).setClassName(receiver.activityInfo.packageName,
                    receiver.activityInfo.name));
        }
    }

    /** The skin manager stand-in of the last register call. */
    public static SkinManagerStandIn skinManager() {
        return sSkinManager;
    }

    /** The default-skin provider stand-in of the last register call. */
    public static DefaultSkinProvider defaultSkin() {
        return sDefaultSkin;
    }

    private static void load(Application app, File file) {
        try {
            // {{BASE}} (in extended_meta_data's links) is the content server stand-in at the app's root URL.
            String root = app.getString(R.string.entrance_root_url).replaceAll("/$", "");
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()),
                    StandardCharsets.UTF_8).replace(ContentServer.BASE_TOKEN, root));
            for (String table : new String[] {UpdateContract.ApplicationUpdate.PATH,
                    UpdateContract.GenericUpdate.PATH, UpdateContract.Settings.PATH, "apiversion"}) {
                JSONArray rows = json.optJSONArray(table);
                for (int i = 0; rows != null && i < rows.length(); i++) {
                    app.getContentResolver().insert(Uri.parse("content://"
                            + UpdateContract.AUTHORITY + "/" + table), values(rows.getJSONObject(i)));
                }
            }
            sSkinManager.setSkin(json.isNull("skin") ? null : json.getString("skin"));
            sDefaultSkin.setDefaultSkin(json.isNull("defaultSkin") ? null
                    : json.getString("defaultSkin"));
        } catch (Exception e) {
            throw new IllegalArgumentException("bad update center rows in " + file, e);
        }
    }

    private static ContentValues values(JSONObject row) throws Exception {
        ContentValues values = new ContentValues();
        for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = row.get(key);
            if (value instanceof Number) {
                values.put(key, ((Number) value).longValue());
            } else {
                values.put(key, value == JSONObject.NULL ? null : value.toString());
            }
        }
        return values;
    }

    private static PackageInfo packageInfo(String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        return info;
    }

    private static ProviderInfo providerInfo(String authority) {
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        return info;
    }
}
