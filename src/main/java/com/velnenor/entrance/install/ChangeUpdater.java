package com.velnenor.entrance.install;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

/**
 * Class for updating or inserting entries in Install database.
 */
public class ChangeUpdater extends ChangeRecorder {
    /**
     * Identifier used to reflect that item has not been inserted into
     * the provider yet.
     */
    public static final long NO_PROVIDER_ID = -1;

    private static final String TAG = "Entrance/Install";
    private static final boolean DEBUG = false;

    private long mProviderId = NO_PROVIDER_ID;
    private final Uri mContentUri;

    /**
     * @param contentUri The ContentUri to use.
     * @param recordChanges If changes should be recorded.
     */
    public ChangeUpdater(Uri contentUri, boolean recordChanges) {
        super(recordChanges);
        mContentUri = contentUri;
    }

    /**
     * Generate an Uri instance from the provider id.
     *
     * @return The generated Uri.
     */
    public Uri getUri() {
        Uri uri = null;
        // Only an id above -1 combined with a known content uri gives a uri. Otherwise null is
        // returned and update() writes nothing.
        if (mProviderId > NO_PROVIDER_ID && mContentUri != null) {
            uri = ContentUris.withAppendedId(mContentUri, mProviderId);
        }
        return uri;
    }

    /**
     * Set the identfier representing this instance in the provider.
     *
     * @param id The unique identifier.
     */
    public void setProviderId(long id) {
        mProviderId = id;
    }

    /**
     * Get the identifier representing this instance in the provider.
     *
     * @return The unique identifier or {@link #NO_PROVIDER_ID} if not
     * inserted yet.
     */
    public long getProviderId() {
        return mProviderId;
    }

    /**
     * Update changed into the provider.
     *
     * @param context to use.
     * @return True if updated successfully, else false.
     */
    public boolean update(Context context) {
        boolean result = false;
        // This check only logs. The real decision is made below.
        if (!isChanged()) {
            if (DEBUG) {
                Log.v(TAG, "No prefs was changed");
            }
        }

        Uri uri = getUri();
        // With nothing pending, false is returned, the same as a failed update.
        if (isChanged() && uri != null) {
            if (DEBUG) {
                Log.v(TAG, "Updating uri " + uri + " : "
                        + this.toString());
            }

            // Pending changes are taken and cleared before the write. If no row matches, they are
            // gone.
            ContentValues contentValues = toContentValues();

            int num = context.getContentResolver().update(uri, contentValues, null, null);

            if (DEBUG) {
                Log.d(TAG, "Updated uri " + uri + " with values " + contentValues
                        + " : result " + num);
            }

            // Success means at least one row was updated. The provider returns -1 when it cannot
            // open the database and 0 for an unknown uri.
            if (num > 0) {
                result = true;
            } else {
                result = false;
            }
        }

        return result;
    }

    /**
     * Insert the element into the database and set provider id.
     *
     * @param context to use.
     * @return The provider id.
     */
    public long insert(Context context) {
        // All pending values go into the new row, and the recorder is emptied whether or not the
        // insert succeeds.
        ContentValues values = toContentValues();

        Uri uri = context.getContentResolver().insert(Installs.InstallRecord.CONTENT_URI,
                values);

        if (uri != null) {
            String lastPathSegment = uri.getLastPathSegment();
            // The provider returns the insert uri with the row id appended. A uri ending in "/42"
            // sets the provider id to 42.
            Long returnedId = Long.parseLong(lastPathSegment);
            mProviderId = returnedId;
        } else { // On failure
            // The provider id keeps its previous value, and the values logged here are already
            // cleared from the recorder.
            Log.e(TAG, "Failed to insert install element: " + values);
        }

        return mProviderId;
    }
}
