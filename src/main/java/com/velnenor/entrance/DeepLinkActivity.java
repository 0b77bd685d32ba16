/*
 * Acts as a pass-through screen that reads the incoming intent, builds the intent for the real
 * target screen, starts it and finishes itself with no transition animation. The
 * install-Update-Center-app action takes its own path: it looks up an application update by
 * package name and shows its details, or else opens a fallback URI. Any other intent goes to
 * EntranceActivity in a fresh task. A one-click-install or Update Center deep link adds item data
 * to that intent first; any other intent passes its contents through as they are.
 */
package com.velnenor.entrance;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.velnenor.entrance.data.ItemLauncher;
import com.velnenor.entrance.install.InstallElement;
import com.velnenor.entrance.sdk.EntranceSdk;
import com.velnenor.entrance.sdk.data.UpdateCenterItem;
import com.velnenor.entrance.sdk.internal.updatecenter.UpdateCenterListProvider;
import com.velnenor.entrance.sdk.util.GsonUtil;
import com.velnenor.entrance.utils.DeepLinkUtility;

/**
 * This class is handling deep links from applications that wants
 * to start the Entrance.
 */
public class DeepLinkActivity extends Activity {


    // Activity action to show an application update from the Update Center.
    public static final String ACTION_INSTALL_UC_APP = "com.velnenor.entrance.action.INSTALL_UC_APP";

    /**
     * Read only by handleInstallUCAppAndFinish; the value is the package name used to look up the
     * application update item.
     */
    public static final String EXTRA_INSTALL_UC_APP_PACKAGE_NAME = "EXTRA_INSTALL_UC_APP_PACKAGE_NAME";
    /**
     * A URI string that is viewed with ACTION_VIEW only when no update item exists for the
     * package.
     */
    public static final String EXTRA_INSTALL_UC_APP_FALLBACK_URI = "EXTRA_INSTALL_UC_APP_FALLBACK_URI";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent myIntent = getIntent();
        String action = myIntent.getAction();

        // Calling equals on the constant keeps a null action safe; a null action falls through to
        // the else branch.
        if (ACTION_INSTALL_UC_APP.equals(action)) {
            handleInstallUCAppAndFinish();
        } else {
            Intent myIntentToCall = createStartEntranceIntent();
            // Together with CLEAR_TASK, this starts the Entrance screen as the root of a new task
            // and clears any activities already in that task.
            myIntentToCall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            myIntentToCall.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

            if(DeepLinkUtility.isOneClickInstallDeepLink(myIntent)){
                // The last path segment must be a decimal item id; Long.parseLong throws
                // NumberFormatException for anything else.
                String id = myIntent.getData().getLastPathSegment();
                Long itemId = Long.parseLong(id);
                EntranceSdk entranceSdk = new EntranceSdk(this);
                UpdateCenterListProvider.GenericUpdate genericUpdate = entranceSdk.getGenericUpdate(itemId);
                // install element
                if (genericUpdate != null) {
                    String pkgName = genericUpdate.getPackageName();
                    InstallElement installElement = entranceSdk.getInstallElementbyPackage(pkgName);
                    // If either lookup returns null, the intent is started without item data and
                    // opens Entrance in its default state.
                    if(installElement != null) {
                        String detailsUrl = installElement.getDetailsUrl();
                        if (detailsUrl != null) {
                            myIntentToCall.putExtra("detailsUrl", detailsUrl);
                        }
                        String itemPath = installElement.getItemPath();
                        if (itemPath != null) {
                            Uri localUri = Uri.parse(itemPath);
                            myIntentToCall.setData(localUri);
                        }
                    }
                }
            } else if (DeepLinkUtility.isUpdateCenterDeepLink(myIntent)) {

                // The filter URI is set even when no item is found below, so Entrance still opens
                // on the application updates filter.
                myIntentToCall.setData(DeepLinkUtility.createFilterDeepLinkUri("application_updates"));

                String id = myIntent.getData().getLastPathSegment();
                UpdateCenterItem updateCenterItem = new EntranceSdk(this).getApplicationUpdateItem(id);
                if (updateCenterItem != null) {
                    // The item is serialized to a JSON string with the shared Gson instance so it
                    // can travel as a String extra.
                    String itemString = GsonUtil.getGson().toJson(updateCenterItem);
                    myIntentToCall.putExtra("com.velnenor.entrance.extra.ITEM", itemString);

                    // this one is used to make Entrance launch details only view.
                    myIntentToCall.putExtra("com.velnenor.entrance.extra.SOURCE", true);
                }

            } else {
                // With flags 0, fillIn copies the incoming action, data, type, categories and
                // extras only into fields that are still empty; the EntranceActivity component is
                // not replaced.
                myIntentToCall.fillIn(myIntent, 0);
            }

            startActivity(myIntentToCall);
            finish();
		
            // Turn off the animation
            overridePendingTransition(0, 0);
        }
	}

    /**
     * Creates the intent to start the entrance activity.
     *
     * @return The intent
     */
    protected Intent createStartEntranceIntent() {
        // All non-install branches in onCreate build on this intent, so overriding it changes
        // their target.
        return new Intent(this, EntranceActivity.class);
    }

    /**
     * Handles the App Get 'Go to Update center issue', to present the application update generated
     *  in APPGET
     */
    private void handleInstallUCAppAndFinish() {
        Intent startingIntent = getIntent();
        String packageToInstall = startingIntent.getStringExtra(EXTRA_INSTALL_UC_APP_PACKAGE_NAME);
        EntranceSdk entranceSdk = new EntranceSdk(this);
        UpdateCenterItem updateCenterItem = entranceSdk.getApplicationUpdateItemByPackage(packageToInstall);

        // Stays null only when no item is found and the fallback extra is missing; the activity
        // then just finishes.
        Intent startIntent = null;

        if (updateCenterItem != null) {
            startIntent = getShowUpdateCenterDetailIntent(updateCenterItem);
        } else {
            startIntent = getShowFallbackInfoIntent(startingIntent);
        }

        if (startIntent != null) {
            // Unlike the onCreate path, no NEW_TASK or CLEAR_TASK flags are added here.
            ItemLauncher.launchActivity(this, startIntent);
        }
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Creates the intent to show the Update Center application update detail activity.
     *
     * @return The intent
     */
    private Intent getShowUpdateCenterDetailIntent(UpdateCenterItem updateCenterItem) {
        Intent myIntentToCall = new Intent(this, EntranceActivity.class);
        myIntentToCall.setData(Uri.parse("entrance://app/application_updates"));
        String itemString = GsonUtil.getGson().toJson(updateCenterItem);
        myIntentToCall.putExtra("com.velnenor.entrance.extra.ITEM", itemString);
        myIntentToCall.putExtra("com.velnenor.entrance.extra.SOURCE", true);
        return myIntentToCall;
    }

    /**
     * Creates the intent to show the App Get application installation information activity as
     *  a fallback
     */
    private Intent getShowFallbackInfoIntent(Intent startingIntent) {
        Intent fallbackIntent = null;

        // Fall back to opening the given uri in an external application.
        String fallbackUri = startingIntent.getStringExtra(EXTRA_INSTALL_UC_APP_FALLBACK_URI);
        if (fallbackUri != null) {
            // No component is set, so the system resolves any application that can view the given
            // URI.
            fallbackIntent = new Intent(Intent.ACTION_VIEW);
            fallbackIntent.setData(Uri.parse(fallbackUri));
        }
        return fallbackIntent;
    }
	
}
