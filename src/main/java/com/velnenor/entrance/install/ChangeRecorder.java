package com.velnenor.entrance.install;

import android.content.ContentValues;
import android.util.Log;

/**
 * Class for saving changed values.
 */
public class ChangeRecorder {
    /**
     * All classes in this package log under this same tag.
     */
    private static final String TAG = "Entrance/Install";
    private ContentValues mValues;
    private boolean mRecordChanges;

    /**
     * @param values The values to use.
     * @param recordChanges If changes should be recorded.
     */
    private ChangeRecorder(ContentValues values, boolean recordChanges) {
        if (values != null) {
            mValues = new ContentValues(values);
        } else {
            mValues = new ContentValues();
        }
        mRecordChanges = recordChanges;
    }

    /**
     * Create a new ChangeRecorder instance.
     *
     * @param recordChanges If changes should be recorded.
     */
    public ChangeRecorder(boolean recordChanges) {
        this(new ContentValues(), recordChanges);
    }

    /**
     * Check if any values have been changed.
     *
     * @return True if anything has been changed.
     */
    public boolean isChanged() {
        // True while any change is pending. The map holds only changes recorded since the last
        // toContentValues() or setRecordChanges() call.
        return mValues.size() > 0;
    }

    /**
     * Set is changes should be recorded.
     *
     * @param recordChanges Whether to record changes or not.
     */
    public void setRecordChanges(boolean recordChanges) {
        mRecordChanges = recordChanges;
        // Switching recording on or off discards every pending change. Values set before recording
        // was enabled are never reported.
        mValues.clear();
    }

    /**
     * Add a new value.
     *
     * @param key The key to use.
     * @param newValue The value to use.
     */
    public void recordNewValue(String key, Object newValue) {
        // With recording off, setters only update their own fields and nothing is queued.
        if (mRecordChanges) {
            if (newValue instanceof Integer) {
                Integer intValue = (Integer) newValue;
                Integer theOldValue = mValues.getAsInteger(key);
                // The put is skipped only when an equal value is already pending under the key.
                // The check is against pending changes, not what the provider stores.
                if (theOldValue == null || !intValue.equals(theOldValue)) {
                    mValues.put(key, intValue);
                }
            } else if (newValue instanceof Long) {
                Long longValue = (Long) newValue;
                Long theOldValue = mValues.getAsLong(key);
                if (theOldValue == null || !longValue.equals(theOldValue)) {
                    mValues.put(key, longValue);
                }
            } else if (newValue instanceof String) {
                String stringValue = (String) newValue;
                String theOldValue = mValues.getAsString(key);
                if (theOldValue == null || !stringValue.equals(theOldValue)) {
                    mValues.put(key, stringValue);
                }
            } else if (newValue instanceof Boolean) {
                Boolean boolValue = (Boolean) newValue;
                Boolean theOldValue = mValues.getAsBoolean(key);
                if (theOldValue == null || !boolValue.equals(theOldValue)) {
                    mValues.put(key, boolValue);
                }
            } else {
                // Null values and other types, such as Double or byte[], are dropped with only a
                // debug log. Setting a field to null therefore never records a change.
                Log.d(TAG, "Unsupported type or null value. Column and value ["
                        + key + "," + newValue + "]");
            }
        }
    }

    /**
     * Get the recoded changes as ContentValues.
     *
     * @return ContentValues of the changes.
     */
    public ContentValues toContentValues() {
        // Hands the caller a copy and empties the recorder. If the following write fails, these
        // changes are not kept for a retry.
        ContentValues returnValues = new ContentValues(mValues);
        mValues.clear();
        return returnValues;
    }
}
