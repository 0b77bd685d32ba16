/*
 * Queues app installs and cancellations by handing them to an external update-center service. An
 * install request first replaces any stored install record for the same details URL or package
 * with a fresh one. A download task then fetches the item's details and fills in the record's id,
 * name, landing-page path, package and version. It saves the record and restarts this service with
 * COMMAND_INSTALL and the record's provider id, and that second start loads the record and sends
 * an install intent for the matching generic update. A cancel request finds the record by item id
 * and sends the matching cancel intent, and the service stops itself after each intent.
 */
package com.velnenor.entrance.install;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.velnenor.entrance.sdk.EntranceSdk;
import com.velnenor.entrance.sdk.data.DetailedItem;
import com.velnenor.entrance.sdk.data.EntranceCard;
import com.velnenor.entrance.sdk.data.Item;
import com.velnenor.entrance.sdk.data.ItemList;
import com.velnenor.entrance.sdk.data.Link;
import com.velnenor.entrance.sdk.internal.DataSources;
import com.velnenor.entrance.sdk.internal.entranceserver.EntranceServerFactory;
import com.velnenor.entrance.sdk.internal.install.InstallElementProvider;
import com.velnenor.entrance.sdk.internal.model.ListId;
import com.velnenor.entrance.sdk.internal.updatecenter.UpdateCenterListProvider;
import com.velnenor.flix.util.Worker;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class InstallService extends IntentService {

    private static final String TAG = "Entrance/Install";
    private static final boolean DEBUG = false;

    public static final String ACTION_INSTALL = "com.velnenor.entrance.action.INSTALL";
    public static final String ACTION_CANCEL = "com.velnenor.entrance.action.CANCEL_INSTALL";

    public static final String COMMAND = "command";
    /**
     * Names the notification tied to this install; it is forwarded unchanged from the install
     * request to the follow-up command and defaults to -1 when absent.
     */
    public static final String NOTIFICATION_ID = "notificationId";

    /**
     * Values of the COMMAND extra, read only when the intent has no action; COMMAND_NONE is the
     * default, so an intent without the extra does nothing.
     */
    public static final int COMMAND_NONE = 0;
    public static final int COMMAND_INSTALL = 3;

    /**
     * Extra carrying the provider row id of the install record; a missing extra is read as -1.
     */
    public static final String INSTALL_ID = "installId";

    private Worker mWorker;

    public InstallService() {
        super(InstallService.class.getName());
    }

    /**
     * Runs the intent straight away on the calling thread instead of through the IntentService
     * queue. It returns START_STICKY so the system may restart the service after it is killed, and
     * such a restart delivers a null intent, which only stops the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            onHandleIntent(intent);
        } else {
            stopSelf();
        }
        return START_STICKY;
    }

    /**
     * Created on first use and reused for every later download task posted by this instance.
     */
    private Worker getWorker() {
        if (mWorker == null) {
            mWorker = new Worker("Entrance installer worker", 10);
        }
        return mWorker;
    }

    private String getItemPath(Item item) {
        String itemPath = null;
        String id = item.getId();
        String serviceId = item.getType().getService();
        if (id == null || serviceId == null) {
            return itemPath;
        }
        Context c = getApplicationContext();
        EntranceSdk sdk = new EntranceSdk(c);
        List<EntranceCard> cards = sdk.getCards();
        for (EntranceCard card : cards) {
            if (card.lists == null) {
                continue;
            }
            for (ListId listId : card.lists) {
                String sId = listId.getServiceId();
                if (sId == null || !sId.equals(serviceId)) {
                    continue;
                }
                ItemList itemList = sdk.getItemList(listId);
                if (itemList != null) {
                    List<Item> items = itemList.getItems();
                    for (Item itemFromList : items) {
                        String currentId = itemFromList.getId();
                        if (currentId != null && currentId.equals(id)) {
                            itemPath = "entrance://app/landingpage/" + card.id + "/" + id;
                            return itemPath;
                        }
                    }
                }
            }
        }
        return itemPath;
    }

    /**
     * Starts an install from a request whose data string is the details URL and whose package
     * extra names the app. Existing records for the same URL and for the same package are removed
     * first, so the new record replaces them rather than duplicating them.
     */
    private void handleActionInstall(Intent intent) {

        Context context = getApplicationContext();
        final InstallElementProvider iep = new InstallElementProvider(context);

        final String detailsUrl = intent.getDataString();
        if (detailsUrl != null) {
            iep.removeInstallItemsWithDetailsUrl(detailsUrl);
        }

        final String packageName = intent.getStringExtra("package");
        if (packageName != null) {
            iep.removeInstallItemsWithPackageName(packageName);
        }

        // The new record holds only what the request knows plus the current time in milliseconds;
        // item id, name, path and version are filled in after the detail download.
        final InstallElement installElement = new InstallElement(true);
        long currentTime = new Date().getTime();

        installElement.setModifiedTime(currentTime);

        if (detailsUrl != null) {
            installElement.setDetailsUrl(detailsUrl);
        }

        if (packageName != null) {
            installElement.setPackageName(packageName);
        }

        // The download is queued only once the record has a provider id, because the follow-up
        // command finds the record by that id. A failed insert is logged and nothing is queued.
        if (installElement.insert(context) != InstallElement.NO_PROVIDER_ID) {
            int notificationId = intent.getIntExtra(NOTIFICATION_ID, -1);
            DownloadDetailedItemTask task = new DownloadDetailedItemTask(installElement, notificationId);
            getWorker().post(task, true);
        } else {
            Log.e(TAG, "Failed to add initial install element: " + detailsUrl);
        }
    }

    /**
     * The intent data must be the item id stored by a finished detail download. The initial insert
     * sets no item id, so a cancel that arrives before the download completes finds no record and
     * is only logged.
     */
    private void handleActionCancel(Intent intent) {

        String itemId = intent.getDataString();

        if (itemId != null) {
            Context context = getApplicationContext();
            InstallElement installElement = DataSources.installs(context).getInstallItemByItemId(itemId);
            if (installElement != null) {
                cancelInstall(installElement);
            } else {
                Log.e(TAG, "Failed to cancel installation for element: " + itemId);
            }
        } else {
            Log.e(TAG, "Unable to cancel install - missing item identifier in intent data: " + intent);
        }
    }

    /**
     * When an action is present it decides the handling and the COMMAND extra is ignored; unknown
     * actions and commands do nothing. The service stops itself after every dispatch, including
     * when work was just posted to the worker.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            switch (action) {
                case ACTION_INSTALL:
                    handleActionInstall(intent);
                    break;
                case ACTION_CANCEL:
                    handleActionCancel(intent);
            }
        } else {
            int command = intent.getIntExtra(COMMAND, COMMAND_NONE);
            switch (command) {
                case COMMAND_INSTALL:
                    handleCommandInstall(intent);
            }
        }

        stopSelf();
    }

    /**
     * Second stage of an install, reached when the download task restarts this service. A missing
     * INSTALL_ID extra makes the lookup use -1, and a failed lookup is logged with nothing
     * installed.
     */
    private void handleCommandInstall(Intent intent) {
        long id = intent.getLongExtra(INSTALL_ID, -1);

        Context context = getApplicationContext();
        InstallElement element = DataSources.installs(context).getInstallItemById(id);
        if (element != null) {
            element.setRecordChanges(true);
            install(element);
        } else {
            Log.e(TAG, "Unable to install after successful download - failed to lookup using install identifier: "
                    + id);
        }
    }

    /**
     * Looks up the generic update for the record's package and sends an explicit intent to the
     * external update-center service, asking it to install that update by id. A null from
     * startService means the target service could not be found or started, which is only logged.
     */
    private void install(InstallElement element) {
        Context context = getApplicationContext();
        String packageName = element.getPackageName();
        UpdateCenterListProvider.GenericUpdate item =
                DataSources.updateCenter(context).getGenericUpdate(packageName);
        if (item != null) {
            Long id = item.getId();
            Intent intent = new Intent("com.sonyericsson.updatecenter.action.INSTALL");
            intent.putExtra("id", id);
            ComponentName comp = new ComponentName("com.sonyericsson.updatecenter",
                    "com.sonyericsson.updatecenter.content.core.ExternalActionService");
            intent.setComponent(comp);
            comp = context.startService(intent);
            if (comp == null) {
                Log.e(TAG, "Failed to start installation: " + intent);
            }
        } else {
            Log.e(TAG, "Failed to lookup generic update for install: " + packageName);
        }
    }

    /**
     * Mirror of install that sends the cancel action instead; the same package lookup and logging
     * apply.
     */
    private void cancelInstall(InstallElement element) {
        Context context = getApplicationContext();
        String packageName = element.getPackageName();
        UpdateCenterListProvider.GenericUpdate item =
                DataSources.updateCenter(context).getGenericUpdate(packageName);
        if (item != null) {
            Long id = item.getId();
            Intent intent = new Intent("com.sonyericsson.updatecenter.action.CANCEL");
            intent.putExtra("id", id);
            ComponentName comp = new ComponentName("com.sonyericsson.updatecenter",
                    "com.sonyericsson.updatecenter.content.core.ExternalActionService");
            intent.setComponent(comp);
            comp = context.startService(intent);
            if (comp == null) {
                Log.e(TAG, "Failed to cancel installation: " + intent);
            }
        } else {
            Log.e(TAG, "Failed to lookup generic update for cancel: " + packageName);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Fetches the item details for one install record in onExecute and completes the record in
     * onFinish; mDetailedItem carries the fetched result between the two steps.
     */
    private class DownloadDetailedItemTask extends Worker.Task {

        private InstallElement mInstallElement;

        private DetailedItem mDetailedItem;

        private int mNotificationId;

        public DownloadDetailedItemTask(InstallElement installElement, int notificationId) {
            super("DownloadDetailedItemTask");
            mInstallElement = installElement;
            mNotificationId = notificationId;
        }

        @Override
        public void onExecute() {
            // The header and query parameter lists hold names only; no values are set for them
            // here.
            ArrayList<String> headerParams = new ArrayList<>();
            headerParams.add("Api-Key");
            ArrayList<String> params = new ArrayList<>();
            params.add("country_code");
            params.add("locale");

            String detailsUrl = mInstallElement.getDetailsUrl();
            Link detailsLink = new Link(detailsUrl, "detailed", headerParams, params);

            Context context = getBaseContext();
            mDetailedItem = EntranceServerFactory.createEntranceServer(context).getDetailedItem(detailsLink);
        }

        @Override
        public void onFinish() {
            super.onFinish();

            // A null detail ends the task without logging and leaves the record with only URL,
            // package and time. Details without installation data are logged and also leave the
            // record incomplete.
            if (mDetailedItem != null) {
                Item.Installation installation = mDetailedItem.getInstallation();
                if (installation != null) {
                    String itemId = mDetailedItem.getId();
                    mInstallElement.setItemId(itemId);

                    String name = mDetailedItem.getName();
                    mInstallElement.setName(name);

                    String itemPath = getItemPath(mDetailedItem);
                    mInstallElement.setItemPath(itemPath);

                    // The package name from the server overwrites any package given in the
                    // request, and it is the name later used to find the generic update.
                    String packageName = installation.getPackageName();
                    mInstallElement.setPackageName(packageName);

                    String versionName = installation.getVersionName();
                    mInstallElement.setVersionName(versionName);

                    int versionCode = installation.getVersionCode();
                    mInstallElement.setVersionCode(versionCode);

                    Context c = getApplicationContext();
                    Intent intent = new Intent(c, InstallService.class);
                    intent.putExtra(COMMAND, COMMAND_INSTALL);
                    // The record is saved before its provider id is read and sent, so the
                    // follow-up command loads the completed fields.
                    mInstallElement.update(c);

                    long id = mInstallElement.getProviderId();
                    intent.putExtra(INSTALL_ID, id);
                    intent.putExtra(NOTIFICATION_ID, mNotificationId);
                    // Restarting this service with COMMAND_INSTALL carries the flow on to
                    // handleCommandInstall.
                    ComponentName comp = c.startService(intent);
                    if (comp == null) {
                        Log.e(TAG, "Failed to start install service!");
                    }
                } else {
                    Log.e(TAG, "Missing installation meta data!");
                }
            }
        }
    }
}
