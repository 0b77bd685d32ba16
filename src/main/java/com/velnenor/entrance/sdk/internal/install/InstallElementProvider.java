/*
 * Reads and deletes install records through the content resolver at the install record content
 * URI. Each lookup builds a one-column equality selection with a bound argument and passes it to
 * getItem. getItem maps the first matching row onto a new InstallElement, or returns null. The
 * delete methods remove every matching row and log how many were removed.
 */
package com.velnenor.entrance.sdk.internal.install;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.velnenor.entrance.install.DebugLog;
import com.velnenor.entrance.install.InstallElement;
import com.velnenor.entrance.install.Installs;
import com.velnenor.entrance.sdk.internal.util.CursorUtil;

/**
 * This class provides access to information about installations made by Entrance.
 */
public class InstallElementProvider {

    /*
     LOG TAG
     */
    private static final String LOG_TAG;

    static {
        LOG_TAG = InstallElementProvider.class.getSimpleName();
    }

    /*
     Context
     */
    private final Context mContext;

    /**
     * @param context the context
     */
    public InstallElementProvider(Context context) {
        mContext = context;
    }

    /**
     * Returns null when the query gives no cursor or no rows. Any exception thrown while querying
     * or reading is swallowed, so null also covers failures. When several rows match, only the
     * first is read. The null projection requests all columns.
     */
    private InstallElement getItem(Uri uri, String whereClause, String[] whereParams) {

        InstallElement result = null;

        final ContentResolver resolver = mContext.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, null, whereClause, whereParams, null);
            if (cursor == null) {
                return null;
            }
            // Each column index is looked up by name once, before the row is read.
            final int idColIdx = cursor.getColumnIndex("_id");
            final int detailsUrlColIdx = cursor.getColumnIndex("detailsUrl");
            final int itemIdColIdx = cursor.getColumnIndex("itemId");
            final int itemPathColIdx = cursor.getColumnIndex("itemPath");
            final int nameColIdx = cursor.getColumnIndex("name");
            final int pkgColIdx = cursor.getColumnIndex("package");
            final int versionNameColIdx = cursor.getColumnIndex("versionName");
            final int versionCodeColIdx = cursor.getColumnIndex("versionCode");
            final int modifiedTimeIdx = cursor.getColumnIndex("modifiedTime");

            if (cursor.moveToFirst()) {
                final int id = cursor.getInt(idColIdx);
                final String detailsUrl = cursor.getString(detailsUrlColIdx);
                final String itemId = cursor.getString(itemIdColIdx);
                final String itemPath = cursor.getString(itemPathColIdx);
                final String name = cursor.getString(nameColIdx);
                final String pkg = cursor.getString(pkgColIdx);
                final String versionName = cursor.getString(versionNameColIdx);
                final int versionCode = cursor.getInt(versionCodeColIdx);
                final long modifiedTime = cursor.getLong(modifiedTimeIdx);
                InstallElement item = new InstallElement();
                item.setProviderId(id);
                item.setDetailsUrl(detailsUrl);
                item.setName(name);
                item.setItemId(itemId);
                item.setItemPath(itemPath);
                item.setPackageName(pkg);
                item.setVersionName(versionName);
                item.setVersionCode(versionCode);
                item.setModifiedTime(modifiedTime);
                result = item;
            }
        } catch (Exception e) {
            // ignore
        } finally {
            // Runs on every path after the query, including the early return and the exception
            // path, so the cursor is released either way.
            CursorUtil.closeSilently(cursor);
        }

        return result;
    }

    /**
     * @param packageName the package identity
     * @return InstallElement or null if it or database does not exist
     */
    public InstallElement getInstallItemByPackage(String packageName) {

        String whereClause = "package=?";
        String[] whereParams = new String[]{packageName};

        return getItem(Installs.InstallRecord.CONTENT_URI, whereClause, whereParams);
    }

    /**
     * @param id
     * @return InstallElement or null if it or database does not exist
     */
    public InstallElement getInstallItemById(long id) {

        String whereClause = "_id=?";
        // Selection arguments are strings, so the id is passed in decimal form; for example, 42
        // becomes "42".
        String[] whereParams = new String[]{Long.toString(id)};

        return getItem(Installs.InstallRecord.CONTENT_URI, whereClause, whereParams);
    }

    /**
     * @param itemId a provider item id
     * @return InstallElement or null if it or database does not exist
     */
    public InstallElement getInstallItemByItemId(String itemId) {

        String whereClause = "itemId=?";
        String[] whereParams = new String[]{itemId};

        return getItem(Installs.InstallRecord.CONTENT_URI, whereClause, whereParams);
    }

    /**
     * Remove all of the entries with the specified package name in the InstallDatabaseProvider.
     *
     * @param packageName the specified package.
     */
    public void removeInstallItemsWithPackageName(String packageName) {
        String where = "package = ?";
        String[] whereArgs = {packageName};

        ContentResolver resolver = mContext.getContentResolver();
        // delete returns the number of rows removed, which is 0 when nothing matches; that count
        // is only logged.
        int iRet = resolver.delete(Installs.InstallRecord.CONTENT_URI, where, whereArgs);

        DebugLog.d(LOG_TAG, "onHandleIntent deleting install elements"
                + " package=" + packageName + " # " + iRet);
    }

    /**
     * Remove all of the entries with the specified detailsUrl in the InstallDatabaseProvider.
     *
     * @param detailsUrl the specified detailsUrl.
     */
    public void removeInstallItemsWithDetailsUrl(String detailsUrl) {
        String where = "detailsUrl = ?";
        String[] whereArgs = {detailsUrl};

        ContentResolver resolver = mContext.getContentResolver();
        int iRet = resolver.delete(Installs.InstallRecord.CONTENT_URI, where, whereArgs);

        DebugLog.d(LOG_TAG, "onHandleIntent deleting install elements"
                + " detailsUrl=" + detailsUrl + " # " + iRet);
    }
}
