package com.velnenor.entrance.sdk.internal.updatecenter;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import com.sonyericsson.updatecenter.UpdateContract;
import com.sonyericsson.updatecenter.api.UpdateContractExtensions;
import com.velnenor.entrance.R;
import com.velnenor.entrance.sdk.data.ApplicationUpdateItem;
import com.velnenor.entrance.sdk.data.ExtendedMetaDataInfo;
import com.velnenor.entrance.sdk.data.GamesClubItem;
import com.velnenor.entrance.sdk.data.Item;
import com.velnenor.entrance.sdk.data.ItemList;
import com.velnenor.entrance.sdk.data.UpdateCenterItem;
import com.velnenor.entrance.sdk.internal.model.ListId;
import com.velnenor.entrance.sdk.internal.util.CursorUtil;
import com.velnenor.entrance.sdk.util.GsonUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * List provider for Update Center.
 * <p/>
 * This class handles fetching data from update center app via content providers.
 */
public class UpdateCenterListProvider {
    private static final String LOG_TAG = UpdateCenterListProvider.class.getSimpleName();

    private final Context mContext;
    private SeenUpdatesTracker mSeenUpdates;
    private IgnoredUpdatesTracker mIgnoredUpdates;

    public UpdateCenterListProvider(Context context) {
        mContext = context;
        // Both trackers read their stored sets at this point, so each provider works from a
        // snapshot taken at creation.
        mSeenUpdates = new SeenUpdatesTracker(context);
        mIgnoredUpdates = new IgnoredUpdatesTracker(context);
    }

    /**
     * Same as <code>getApplicationUpdateList()</code> but without filtering.
     *
     * @return an unfiltered application update list.
     */
    ItemList getUnfilteredApplicationUpdates() {
        List<Item> items = getItems(UpdateContract.ApplicationUpdate.CONTENT_URI);

        String listName = mContext.getResources().getString(R.string.item_type_id_app_update);

        // Unlike getApplicationUpdateList, this keeps items in state 400 and both operator and
        // non-operator apps.
        return new ItemList("updatecenter", listName, items, false);
    }

    /**
     * Retrieves the application update list for the given list id.
     *
     * @return An ItemList of type ApplicationUpdateItem, or null if the service id is not
     * handled by this provider.
     */
    public ItemList getList(ListId listId) {
        ItemList itemList = null;
        String providerId = listId.getServiceId();
        // Any other service id returns null rather than an empty list.
        if ("updatecenter".equals(providerId)) {
            itemList = getApplicationUpdateList(listId);
        }
        return itemList;
    }

    /**
     * @param listId The listid of the requested list. Should be "operator", "non_operator"
     *               or <code>null</code> to retrieve all updates.
     * @return The application update list with the given list id.
     */
    public ItemList getApplicationUpdateList(ListId listId) {
        List<Item> items = getItems(UpdateContract.ApplicationUpdate.CONTENT_URI);
        UpdateCenterAppFilter filter = UpdateCenterAppFilter.ALL;
        // A null listId, or any list type other than "operator" and "non_operator", leaves the
        // filter at ALL.
        String listType = listId == null ? null : listId.getListId();
        if ("non_operator".equals(listType)) {
            filter = UpdateCenterAppFilter.NON_OPERATOR;
        } else if ("operator".equals(listType)) {
            filter = UpdateCenterAppFilter.OPERATOR;
        }
        if (filter != UpdateCenterAppFilter.ALL) {
            // Walking from the end means removing by index never shifts an element that has not
            // been visited yet.
            for (int i = items.size() - 1; i >= 0; i--) {
                UpdateCenterItem item = (UpdateCenterItem) items.get(i);
                if ((item.isOperatorApp() && filter == UpdateCenterAppFilter.NON_OPERATOR) ||
                        (!item.isOperatorApp() && filter == UpdateCenterAppFilter.OPERATOR)) {
                    items.remove(i);
                }
            }
        }
        // Drop installed items (state 400) and anything not matching the filter
        for (int i = items.size() - 1; i >= 0; i--) {
            UpdateCenterItem item = (UpdateCenterItem) items.get(i);
            if (item.getState() == UpdateContract.State.STATE_INSTALLATION_SUCCESS
                    || (item.isOperatorApp() && filter == UpdateCenterAppFilter.NON_OPERATOR) ||
                    (!item.isOperatorApp() && filter == UpdateCenterAppFilter.OPERATOR)) {
                items.remove(i);
            }
        }
        String listName = mContext.getResources().getString(R.string.item_type_id_app_update);

        // For the operator list, the title comes from the first remaining item's list name. If no
        // items remain, listName still holds the generic resource string, and that string is
        // wrapped in notification_op_apps_text. The fixed English title is used only when the
        // first item reports a null list name.
        if (filter == UpdateCenterAppFilter.OPERATOR) {
            if (items.size() > 0) {
                UpdateCenterItem updateItem = (UpdateCenterItem) items.get(0);
                listName = updateItem.getListName();
            }
            if (listName == null) {
                listName = "Operator Application Updates";
            } else {
                listName = mContext.getString(R.string.notification_op_apps_text, listName);
            }
        }
        return new ItemList("updatecenter", listName, items, false);
    }

    /**
     * Retrieves a list of downloadable items from update_center
     *
     * @return a list of downloadable items
     */
    private List<Item> getItems(Uri contentUri) {
        List<Item> list = new ArrayList<Item>();

        ContentResolver cr = mContext.getContentResolver();

        Cursor c = null;
        // Any exception inside this block ends the scan. The rows already added are still
        // returned, so a bad row truncates the list instead of failing the call.
        try {
            c = cr.query(contentUri, null, null, null, null);

            if (c == null) {
                return list;
            }

            int packageNameColIdx = c.getColumnIndex("package");
            int nameColIdx = c.getColumnIndex("name");
            int stateColIdx = c.getColumnIndex("state");
            int sumCurSizeColIdx = c
                    .getColumnIndex("sum_current_size");
            int sumTotSizeColIdx = c.getColumnIndex("sum_size");
            int updateTypeColIdx = c.getColumnIndex("update_type");
            int versionColIdx = c.getColumnIndex("version");
            int idColIdx = c.getColumnIndex("_id");
            int extendedMetaDataColIdx = c
                    .getColumnIndex("extended_meta_data");
            int permissionsColIdx = c
                    .getColumnIndex("total_permissions");
            int targetSdkVersionIdx = c
                    .getColumnIndex("target_sdk_version");
            ApplicationUpdateItem.ApplicationUpdateItemFactory factory =
                    ApplicationUpdateItem.ApplicationUpdateItemFactory.getInstance(mContext);
            if (c.moveToFirst()) {
                do {
                    // The _id is read as an int and turned into a decimal string.
                    // getApplicationUpdateItem parses it back with Integer.parseInt, so id 42
                    // becomes "42" and then ".../42".
                    String id = Integer.toString(c.getInt(idColIdx));
                    String name = c.getString(nameColIdx);
                    String packageName = c.getString(packageNameColIdx);
                    int state = c.getInt(stateColIdx);
                    int sumCurSize = c.getInt(sumCurSizeColIdx);
                    int sumTotSize = c.getInt(sumTotSizeColIdx);
                    int updateType = c.getInt(updateTypeColIdx);
                    // getColumnIndex returns -1 for a missing column. Only target_sdk_version is
                    // allowed to be absent, and then it falls back to 1.
                    int targetSdk = 1;
                    if (targetSdkVersionIdx != -1) {
                        targetSdk = c.getInt(targetSdkVersionIdx);
                    }
                    String version = c.getString(versionColIdx);
                    String extendedMetaDataJson = c.getString(extendedMetaDataColIdx);
                    String permissions = c.getString(permissionsColIdx);

                    // A null extended_meta_data string yields a null ExtendedMetaDataInfo.
                    // Malformed JSON throws, which the surrounding catch turns into the end of the
                    // scan.
                    ExtendedMetaDataInfo extendedMetaData = GsonUtil.getGson().fromJson(
                            extendedMetaDataJson, ExtendedMetaDataInfo.class);
                    ApplicationUpdateItem item = factory.createItem(id, name, packageName, state,
                            sumCurSize, sumTotSize,
                            updateType, targetSdk,
                            version, extendedMetaData,
                            permissions);

                    list.add(item);
                } while (c.moveToNext());
            }
        } catch (Exception e) {
        } finally {
            CursorUtil.closeSilently(c);
        }

        return list;
    }

    /**
     * Retrieves the <code>ApplicationUpdateItem</code> with a specified <code>id</code>.
     *
     * @param id The id for the <code>ApplicationUpdateItem</code>.
     * @return The <code>ApplicationUpdateItem</code> corresponding to <code>id</code> or
     * <code>null</code> if there is no available item with such <code>id</code>.
     */
    public ApplicationUpdateItem getApplicationUpdateItem(String id) {
        try {
            // Ids that are not decimal or do not fit in an int, such as "abc" or "3000000000",
            // throw NumberFormatException and give null.
            Uri uri = ContentUris.withAppendedId(
                    UpdateContract.ApplicationUpdate.CONTENT_URI, Integer.parseInt(id));
            List<Item> list = getItems(uri);

            if (list.size() > 0) {
                return (ApplicationUpdateItem) list.get(0);
            }
        } catch (NumberFormatException e) {
        }
        return null;
    }

    /**
     * Re-retrieves the specified item from <code>UpdateCenter</code> and
     * returns the newly refreshed <code>UpdateCenterItem</code>
     *
     * @param item The item to be refreshed.
     * @return An <code>UpdateCenterItem</code> of the newly refreshed item in <code>UpdateCenter</code>.
     */
    public UpdateCenterItem getRefreshedUpdateCenterItem(Item item) {
        ApplicationUpdateItem refreshedUpdateCenterItem = null;
        // A null item, or one that is not an ApplicationUpdateItem, gives null without any query.
        if (item != null && item instanceof ApplicationUpdateItem) {
            String id = item.getId();
            refreshedUpdateCenterItem = getApplicationUpdateItem(id);
        }
        return refreshedUpdateCenterItem;
    }

    public UpdateCenterItem.AutomaticDownloadSetting getDownloadSetting() {
        ContentResolver cr = mContext.getContentResolver();
        Cursor c = null;
        // When there is no cursor, no row, or an exception, -1 is what gets handed to map.
        int downloadSetting = -1;
        try {
            c = cr.query(UpdateContract.Settings.CONTENT_URI, null, null, null, null);

            if (c == null) {
                return UpdateCenterItem.AutomaticDownloadSetting.map(downloadSetting);
            }

            if (c.moveToFirst()) {
                int downloadSettingColIdx =
                        c.getColumnIndex("auto_update_setting_for_applications");
                downloadSetting = c.getInt(downloadSettingColIdx);
            }
        } catch (Exception e) {
        } finally {
            CursorUtil.closeSilently(c);
        }

        return UpdateCenterItem.AutomaticDownloadSetting.map(downloadSetting);
    }

    public void setDownloadSetting(UpdateCenterItem.AutomaticDownloadSetting setting) {
        // UNKNOWN is never written back. Errors from the update are swallowed, so the caller gets
        // no signal that the write failed.
        if (setting == UpdateCenterItem.AutomaticDownloadSetting.UNKNOWN) {
            return;
        }

        ContentResolver cr = mContext.getContentResolver();

        ContentValues values = new ContentValues();
        values.put("auto_update_setting_for_applications", setting.getValue());

        try {
            cr.update(UpdateContract.Settings.CONTENT_URI, values, null, null);
        } catch (Exception e) {
        }
    }

    /**
     * Counts items that are not installed and whose package/version key is neither seen nor
     * ignored.
     */
    public int getNrOfUnseenUpdates() {
        int downloadCount = 0;
        List<UpdateCenterItem> updateItems = getNotInstalledItems();

        for (UpdateCenterItem item : updateItems) {
            if (mSeenUpdates.isUnseen(item) && !mIgnoredUpdates.isIgnored(item)) {
                ++downloadCount;
            }
        }
        return downloadCount;
    }

    /**
     * Everything currently not installed becomes "seen", so getNrOfUnseenUpdates returns 0 until
     * new versions appear.
     */
    public void markUpdatesAsOld() {
        List<UpdateCenterItem> items = getNotInstalledItems();
        mSeenUpdates.setSeenItems(items);
    }

    private List<UpdateCenterItem> getNotInstalledItems() {
        List<Item> list = getItems(UpdateContract.ApplicationUpdate.CONTENT_URI);
        List<UpdateCenterItem> items = new ArrayList<UpdateCenterItem>(list.size());
        for (Item item : list) {
            UpdateCenterItem uItem = (UpdateCenterItem) item;
            // Uses the same state 400 test as getApplicationUpdateList, so counts and lists agree
            // on what is installed.
            if (uItem.getState() != UpdateContract.State.STATE_INSTALLATION_SUCCESS) {
                items.add(uItem);
            }
        }
        return items;
    }

    public UpdateCenterItem getItemByPackage(String packageName) {
        Uri uri = Uri.withAppendedPath(
                UpdateContract.ApplicationUpdate.CONTENT_URI, packageName);

        List<Item> items = getItems(uri);

        // Only the first row is used if the path matches several.
        return items.size() > 0 ? (UpdateCenterItem) items.get(0) : null;
    }

    /**
     * Adds the given application update item to the ignored updates list.
     *
     * @param item The item to add to the list.
     */
    public void addIgnoredAppUpdate(UpdateCenterItem item) {
        mIgnoredUpdates.addIgnoredItem(item);
    }

    /**
     * Returns true if given update item is in the ignored updates list.
     *
     * @param item The update item to check if it is in the list.
     * @return True if the <code>item</code> is in the ignored list, false otherwise.
     */
    public boolean isAppUpdateIgnored(UpdateCenterItem item) {
        return mIgnoredUpdates.isIgnored(item);
    }

    /**
     * Removes all ignored app updates.
     */
    public void removeAllIgnoredAppUpdates() {
        mIgnoredUpdates.removeAll();
    }

    /**
     * @return The number of ignored updates.
     */
    public int getNbrIgnoredAppUpdates() {
        return mIgnoredUpdates.getCount();
    }

    /**
     * Get a generic update item from UpdateCenter based on
     * the package name of the file to update.
     *
     * @param pkgName Package name of the file
     * @return The generic update of the file or null if the update is not available
     * in UpdateCenter.
     */
    public GenericUpdate getGenericUpdate(String pkgName) {
        Uri uri = Uri.withAppendedPath(
                UpdateContractExtensions.CONTENT_URI, "WhatsNew");
        return getGenericUpdate(uri, pkgName);
    }

    /**
     * Get a generic update item from UpdateCenter based on its id.
     *
     * @param id the id of a feature
     * @return The generic update of a feature or null if the update does not exist
     * in UpdateCenter.
     */
    public GenericUpdate getGenericUpdate(long id) {
        Uri uri = Uri.withAppendedPath(
                UpdateContractExtensions.CONTENT_URI, "WhatsNew");
        return getGenericUpdate(uri, id);
    }

    /**
     * Retrieves the generic update item with a specified package name.
     *
     * @param contentUri the Uri to retrieve generic update from
     * @param pkgName    The package name.
     * @return The <code>GenericUpdate</code> corresponding to <code>pkgName</code> or
     * <code>null</code> if there is no available item with such package name.
     */
    private GenericUpdate getGenericUpdate(Uri contentUri, String pkgName) {
        // The package name is bound as a selection argument, not concatenated into the selection
        // text.
        String selection = "package = ?";
        String[] selectionArgs = {
                pkgName
        };
        return getGenericUpdate(contentUri, selection, selectionArgs);
    }

    /**
     * Retrieves the generic update item with a specified id.
     *
     * @param contentUri the Uri to retrieve generic update from
     * @param id         The id of the generic update item.
     * @return The <code>GenericUpdate</code> corresponding to <code>id</code> or
     * <code>null</code> if there is no available item with such <code>id</code>.
     */
    private GenericUpdate getGenericUpdate(Uri contentUri, Long id) {
        // The id is passed as its decimal string, for example 7 becomes "7".
        String selection = "_id = ?";
        String[] selectionArgs = {
                Long.toString(id)
        };
        return getGenericUpdate(contentUri, selection, selectionArgs);
    }

    /**
     * Retrieves the generic update item based on the selection query.
     *
     * @param contentUri          the Uri to retrieve generic update from
     * @param selection           The selection query
     * @param joinedSelectionArgs The selection arguments to the query
     * @return The first <code>GenericUpdate</code> matching the selection or
     * <code>null</code> if there is no such item.
     */
    private GenericUpdate getGenericUpdate(Uri contentUri, String selection,
                                           String[] joinedSelectionArgs) {
        GenericUpdate item = null;
        ContentResolver cr = mContext.getContentResolver();
        Cursor c = null;
        try {
            c = cr.query(contentUri, null, selection, joinedSelectionArgs, null);

            if (c == null) {
                return item;
            }

            int idColIdx = c.getColumnIndex("_id");
            int nameColIdx = c.getColumnIndex("name");
            int packageNameColIdx = c.getColumnIndex("package");
            int stateColIdx = c.getColumnIndex("state");
            int sumCurSizeColIdx = c.getColumnIndex("sum_current_size");
            int sumTotSizeColIdx = c.getColumnIndex("sum_size");
            int versionColIdx = c.getColumnIndex("version");
            int permissionsColIdx = c.getColumnIndex("total_permissions");
            int targetSdkVersionIdx = c.getColumnIndex("target_sdk_version");
            int minSdkVersionIdx = c.getColumnIndex("min_sdk_version");
            // Only the first matching row becomes a GenericUpdate; further rows are ignored.
            if (c.moveToFirst()) {
                Long id = c.getLong(idColIdx);
                String name = c.getString(nameColIdx);
                String packageName = c.getString(packageNameColIdx);
                int state = c.getInt(stateColIdx);
                int sumCurSize = c.getInt(sumCurSizeColIdx);
                int sumTotSize = c.getInt(sumTotSizeColIdx);
                // min and target SDK default to 1 when the provider has no such column.
                int targetSdk = 1;
                int minSdk = 1;
                if (targetSdkVersionIdx != -1) {
                    targetSdk = c.getInt(targetSdkVersionIdx);
                }
                if (minSdkVersionIdx != -1) {
                    minSdk = c.getInt(minSdkVersionIdx);
                }
                String version = c.getString(versionColIdx);
                String permissions = c.getString(permissionsColIdx);

                item = new GenericUpdate(id,
                        name,
                        packageName,
                        state,
                        sumCurSize,
                        sumTotSize,
                        minSdk, targetSdk,
                        version,
                        permissions);
            }
        } catch (Exception e) {
        } finally {
            CursorUtil.closeSilently(c);
        }

        return item;
    }

    /**
     * Retrieves the games club items among the generic updates of UpdateCenter.
     *
     * @return An ItemList of GamesClubItem, empty when UpdateCenter has none or cannot be asked.
     */
    public ItemList getGamesClubList() {
        List<Item> list = new ArrayList<Item>();
        ContentResolver cr = mContext.getContentResolver();

        Cursor c = null;
        try {
            c = cr.query(UpdateContractExtensions.CONTENT_URI, null, null, null, null);

            if (c != null && c.moveToFirst()) {
                int idColIdx = c.getColumnIndex("_id");
                int nameColIdx = c.getColumnIndex("name");
                int packageNameColIdx = c.getColumnIndex("package");
                int stateColIdx = c.getColumnIndex("state");
                int sumCurSizeColIdx = c.getColumnIndex("sum_current_size");
                int sumTotSizeColIdx = c.getColumnIndex("sum_size");
                int versionColIdx = c.getColumnIndex("version");
                int extendedMetaDataColIdx = c.getColumnIndex("extended_meta_data");
                int permissionsColIdx = c.getColumnIndex("total_permissions");
                int uepIdColIdx = c.getColumnIndex("uep_id");
                int autoInstallableColIdx = c.getColumnIndex("is_auto_installable");
                GamesClubItem.GamesClubItemFactory factory =
                        GamesClubItem.GamesClubItemFactory.getInstance(mContext);
                do {
                    String id = Long.toString(c.getLong(idColIdx));
                    ExtendedMetaDataInfo extendedMetaData = extendedMetaDataColIdx == -1 ? null :
                            GsonUtil.getGson().fromJson(c.getString(extendedMetaDataColIdx),
                                    ExtendedMetaDataInfo.class);
                    String uepId = uepIdColIdx == -1 ? null : c.getString(uepIdColIdx);
                    Boolean autoInstallable = autoInstallableColIdx == -1
                            || c.isNull(autoInstallableColIdx) ? null
                            : c.getInt(autoInstallableColIdx) != 0;

                    list.add(factory.createItem(id, c.getString(nameColIdx),
                            c.getString(packageNameColIdx), c.getInt(stateColIdx),
                            c.getInt(sumCurSizeColIdx), c.getInt(sumTotSizeColIdx),
                            c.getString(versionColIdx), extendedMetaData,
                            c.getString(permissionsColIdx), uepId, autoInstallable));
                } while (c.moveToNext());
            }
        } catch (Exception e) {
        } finally {
            CursorUtil.closeSilently(c);
        }

        return new ItemList("gamesClub", null, list, false);
    }

    /**
     * Get all available generic updates from UpdateCenter.
     *
     * @return The list of generic updates, or null if the query could not be made.
     */
    public List<GenericUpdate> getGenericUpdates() {
        return getGenericUpdates(UpdateContractExtensions.CONTENT_URI, null, null);
    }

    /**
     * Get all available generic updates from UpdateCenter
     * based on the selection query.
     *
     * @param contentUri          the Uri to retrieve generic updates from
     * @param selection           The selection query
     * @param joinedSelectionArgs The selection arguments to the query
     * @return The list of generic updates that respect the selection query, or null if
     * the query returned no cursor.
     */
    private List<GenericUpdate> getGenericUpdates(Uri contentUri, String selection,
                                                  String[] joinedSelectionArgs) {
        List<GenericUpdate> list = new ArrayList<GenericUpdate>();
        ContentResolver cr = mContext.getContentResolver();

        Cursor c = null;
        try {
            c = cr.query(contentUri, null, selection, joinedSelectionArgs, null);

            // null here means no cursor was returned. An exception after the query instead returns
            // the rows read so far, which may be an empty list.
            if (c == null) {
                return null;
            }

            int idColIdx = c.getColumnIndex("_id");
            int nameColIdx = c.getColumnIndex("name");
            int packageNameColIdx = c.getColumnIndex("package");
            int stateColIdx = c.getColumnIndex("state");
            int sumCurSizeColIdx = c.getColumnIndex("sum_current_size");
            int sumTotSizeColIdx = c.getColumnIndex("sum_size");
            int versionColIdx = c.getColumnIndex("version");
            int permissionsColIdx = c.getColumnIndex("total_permissions");
            int targetSdkVersionIdx = c.getColumnIndex("target_sdk_version");
            int minSdkVersionIdx = c.getColumnIndex("min_sdk_version");
            if (c.moveToFirst()) {
                do {
                    Long id = c.getLong(idColIdx);
                    String name = c.getString(nameColIdx);
                    String packageName = c.getString(packageNameColIdx);
                    int state = c.getInt(stateColIdx);
                    int sumCurSize = c.getInt(sumCurSizeColIdx);
                    int sumTotSize = c.getInt(sumTotSizeColIdx);
                    int targetSdk = 1;
                    int minSdk = 1;
                    if (targetSdkVersionIdx != -1) {
                        targetSdk = c.getInt(targetSdkVersionIdx);
                    }
                    if (minSdkVersionIdx != -1) {
                        minSdk = c.getInt(minSdkVersionIdx);
                    }
                    String version = c.getString(versionColIdx);
                    String permissions = c.getString(permissionsColIdx);

                    GenericUpdate item = new GenericUpdate(id,
                            name,
                            packageName,
                            state,
                            sumCurSize,
                            sumTotSize,
                            minSdk, targetSdk,
                            version,
                            permissions);

                    list.add(item);
                } while (c.moveToNext());
            }
        } catch (Exception e) {
        } finally {
            CursorUtil.closeSilently(c);
        }

        return list;
    }

    /**
     * Represents a generic update in UpdateCenter.
     */
    public class GenericUpdate {
        private Long mId;
        private String mName;
        private String mPackageName;
        private int mState;
        private int mSumCurSize;
        private int mSumTotSize;
        private int mMinSdkVersion;
        private int mTargetSdkVersion;
        private String mVersion;
        private String mPermissions;

        /**
         * GenericUpdate is an inner class, so each instance keeps a reference to its enclosing
         * provider, and creating one needs that provider.
         */
        public GenericUpdate(long id,
                             String name,
                             String packageName,
                             int state,
                             int sumCurSize,
                             int sumTotSize,
                             int minSdkVersion,
                             int targetSdkVersion,
                             String version,
                             String permissions) {
            mId = id;
            mName = name;
            mPackageName = packageName;
            mState = state;
            mSumCurSize = sumCurSize;
            mSumTotSize = sumTotSize;
            mMinSdkVersion = minSdkVersion;
            mTargetSdkVersion = targetSdkVersion;
            mVersion = version;
            mPermissions = permissions;
        }

        public Long getId() {
            return mId;
        }

        public String getName() {
            return mName;
        }

        public String getPackageName() {
            return mPackageName;
        }

        /**
         * Returns the state of this <code>GenericUpdate</code> instance.
         *
         * @return state The update state
         */
        public int getState() {
            return mState;
        }

        /**
         * Returns the currently downloaded data size in bytes.
         *
         * @return the currently downloaded data size in bytes.
         */
        public int getSumCurSize() {
            return mSumCurSize;
        }

        /**
         * Returns the total data size in bytes.
         *
         * @return the total data size in bytes.
         */
        public int getSumTotSize() {
            return mSumTotSize;
        }

        /**
         * Gets the minimum Android SDK version this {@code GenericUpdate} item supports.
         *
         * @return the minimum Android SDK version this {@code GenericUpdate} item supports.
         */
        public int getMinSdkVersion() {
            return mMinSdkVersion;
        }

        /**
         * Gets the Android SDK version this {@code GenericUpdate} item targets.
         *
         * @return the Android SDK version this {@code GenericUpdate} item targets.
         */
        public int getTargetSdkVersion() {
            return mTargetSdkVersion;
        }

        /**
         * Gets the version of this {@code GenericUpdate} item.
         *
         * @return the version of this {@code GenericUpdate} item.
         */
        public String getVersion() {
            return mVersion;
        }

        /**
         * @return this GenericUpdate's permissions.
         */
        public String getPermissions() {
            return mPermissions;
        }
    }

    /**
     * ALL keeps operator and non-operator apps alike. Only the other two values cause removals.
     */
    private static enum UpdateCenterAppFilter {
        ALL,
        OPERATOR,
        NON_OPERATOR
    }

    /**
     * Helper class to track which updates has been shown to the user.
     */
    private static class SeenUpdatesTracker {
        /**
         * The seen set is loaded once in the constructor. Later writes by another tracker instance
         * are not picked up by this one.
         */
        private static final String SEEN_UPDATES_KEY = "seen_updates";

        private SharedPreferences mPrefs;
        private Set<String> mSeenUpdates;

        public SeenUpdatesTracker(Context context) {
            // Seen updates live in their own private preferences file, separate from the
            // ignored-updates file.
            mPrefs = context.getSharedPreferences("UpdatePrefs", Context.MODE_PRIVATE);
            Set<String> storedUpdates = mPrefs.getStringSet(SEEN_UPDATES_KEY, null);
            // Keep a copy; the set returned by the preferences must not be modified
            if (storedUpdates != null) {
                mSeenUpdates = new HashSet<String>(storedUpdates);
            }
            if (mSeenUpdates == null) {
                mSeenUpdates = new HashSet<String>();
            }
        }

        /**
         * @param item The item to check if it is unseen.
         * @return true if <code>item</code> is unseen, false otherwise.
         */
        public boolean isUnseen(UpdateCenterItem item) {
            return !mSeenUpdates.contains(getKey(item));
        }

        /**
         * Set the list of items that have already been seen by the user.
         * Items not in this list will be considered unseen.
         *
         * @param items The list of items to set.
         */
        public void setSeenItems(Collection<UpdateCenterItem> items) {
            // The stored set is replaced, not merged, so packages that have dropped off the update
            // list are forgotten instead of piling up.
            mSeenUpdates.clear();
            for (UpdateCenterItem item : items) {
                mSeenUpdates.add(getKey(item));
            }
            // A fresh copy is stored so that preferences never hold the live set, which the next
            // call clears and refills.
            mPrefs.edit().putStringSet(SEEN_UPDATES_KEY, new HashSet<String>(mSeenUpdates)).apply();
        }

        private String getKey(UpdateCenterItem item) {
            // The key is package name plus version, so a newer version of an already seen package
            // counts as unseen again. For example, "pkg::1.0" being seen does not cover
            // "pkg::1.1". IgnoredUpdatesTracker builds keys the same way, and stored entries only
            // match while the two formats agree.
            return item.getPackageName() + "::" + item.getVersion();
        }
    }

    /**
     * Helper class to track the app updates that is ignored by the user.
     */
    private static class IgnoredUpdatesTracker {
        private static final String IGNORED_UPDATES_KEY = "ignoredUpdates";

        private SharedPreferences mPrefs;
        private Set<String> mIgnoredUpdates;

        public IgnoredUpdatesTracker(Context context) {
            // The file name and the key inside it are both "ignoredUpdates". Like the seen set,
            // the in-memory set is read only here, so it reflects the file as it was at
            // construction.
            mPrefs = context.getSharedPreferences(IGNORED_UPDATES_KEY, Context.MODE_MULTI_PROCESS);
            Set<String> storedUpdates = mPrefs.getStringSet(IGNORED_UPDATES_KEY, null);
            // Keep a copy; the set returned by the preferences must not be modified
            if (storedUpdates != null) {
                mIgnoredUpdates = new HashSet<String>(storedUpdates);
            }
            if (mIgnoredUpdates == null) {
                mIgnoredUpdates = new HashSet<String>();
            }
        }

        /**
         * @param item The item to check if it is ignored.
         * @return true if <code>item</code> is ignored, false otherwise.
         */
        public boolean isIgnored(UpdateCenterItem item) {
            return mIgnoredUpdates.contains(getKey(item));
        }

        /**
         * Remove all updates from the Ignored list.
         */
        public void removeAll() {
            mIgnoredUpdates.clear();
            SharedPreferences.Editor editor = mPrefs.edit();
            // An editor's clear() is applied before its puts when the edit is committed, whatever
            // the call order, so the file ends up holding only this one key.
            editor.clear();
            editor.putStringSet(IGNORED_UPDATES_KEY, new HashSet<String>(mIgnoredUpdates));
            editor.apply();
        }

        /**
         * Adds the given update item to the Ignored list.
         *
         * @param item The item to be added to the list.
         */
        public void addIgnoredItem(UpdateCenterItem item) {
            mIgnoredUpdates.add(getKey(item));
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.clear();
            editor.putStringSet(IGNORED_UPDATES_KEY, new HashSet<String>(mIgnoredUpdates));
            editor.apply();
        }

        /**
         * Same key format as SeenUpdatesTracker. An ignored version stays ignored only until the
         * package offers a different version string.
         */
        private String getKey(UpdateCenterItem item) {
            return item.getPackageName() + "::" + item.getVersion();
        }

        /**
         * @return The number of items in the ignored list.
         */
        public int getCount() {
            return mIgnoredUpdates.size();
        }
    }
}
