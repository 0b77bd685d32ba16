package com.velnenor.entrance.sdk.data;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.velnenor.entrance.R;
import com.velnenor.entrance.sdk.internal.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Base class for all types of items from Update Center
 */
public abstract class UpdateCenterItem extends Item {

    /**
     * The mPackageName for this item
     */
    private final String mPackageName;
    /**
     * The state for this item
     */
    private int mState;
    /**
     * The sumCurSize for this item
     */
    private final long mSumCurSize;
    /**
     * The sumTotSize for this item
     */
    private final long mSumTotSize;
    /**
     * The targetSdkVersion for this item
     */
    private final int mTargetSdkVersion;
    /**
     * Human-readable version-string for this item
     */
    private final String mVersion;
    /**
     * Extended meta data for this item
     */
    private ExtendedMetaDataInfo mExtendedMetaData;
    /**
     * Permissions of this item
     */
    private String mPermissions;

    /**
     * Built by getActions on first use and then cached. The inherited actions field is not used
     * for it.
     */
    private List<Action> mActions;
    /**
     * Built by getIcon from the extended metadata icon URL, in place of the inherited icon field.
     */
    private ImageReference mIcon;

    protected static final String OPERATOR_APP_TYPE = "operator";

    /**
     * The application types that can be automatically downloaded
     */
    public enum AutomaticDownloadSetting {

        /**
         * Unknown setting
         */
        UNKNOWN,
        /**
         * Never download apps automatically
         */
        NEVER,
        /**
         * Always download apps automatically
         */
        ALWAYS,
        /**
         * Only download apps automatically over wifi
         */
        OVER_WIFI_ONLY;

        /**
         * Maps int representation of {@link AutomaticDownloadSetting} into the enum.
         */
        public static AutomaticDownloadSetting map(int automaticDownloadSetting) {

            // Only 0 to 2 are mapped to settings, and any other value gives UNKNOWN. Because
            // UNKNOWN's getValue is -1, map(x.getValue()) returns x for every constant.
            switch (automaticDownloadSetting) {
                case 0:
                    return NEVER;
                case 1:
                    return ALWAYS;
                case 2:
                    return OVER_WIFI_ONLY;
                default:
                    return UNKNOWN;
            }
        }

        /**
         * Gets the int representation of this setting
         */
        public int getValue() {
            switch (this) {
                case NEVER:
                    return 0;
                case ALWAYS:
                    return 1;
                case OVER_WIFI_ONLY:
                    return 2;
                case UNKNOWN:
                default:
                    return -1;
            }
        }
    }

    /**
     * Update type constructor
     */
    protected UpdateCenterItem(String id,
                               ItemType type,
                               String name,
                               String packageName,
                               int state,
                               int sumCurSize,
                               int sumTotSize,
                               int targetSdkVersion,
                               String version,
                               ExtendedMetaDataInfo extendedMetaData,
                               String permissions,
                               String reason) {
        // sumCurSize and sumTotSize arrive as int and are widened to long, so only values up to
        // Integer.MAX_VALUE can be passed in.
        super(id, type, name, reason);
        mPackageName = packageName;
        mState = state;
        mSumCurSize = sumCurSize;
        mSumTotSize = sumTotSize;
        mTargetSdkVersion = targetSdkVersion;
        mVersion = version;
        mExtendedMetaData = extendedMetaData;
        mPermissions = permissions;
    }

    /**
     * Update type constructor for items without a target SDK version.
     */
    protected UpdateCenterItem(String id, ItemType type, String name, String packageName,
                               int state, int sumCurSize, int sumTotSize, String version,
                               ExtendedMetaDataInfo extendedMetaData, String permissions,
                               String reason) {
        this(id, type, name, packageName, state, sumCurSize, sumTotSize, 0, version,
                extendedMetaData, permissions, reason);
    }

    @Override
    public List<Action> getActions() {
        // Both actions carry the item id. The list is built on the first call, and every later
        // call returns the same mutable ArrayList.
        if (mActions == null) {
            List<Action> actions = new ArrayList<Action>(2);
            actions.add(new InstallAction("install-update", getId()));
            actions.add(new InstallAction("cancel-update", getId()));
            mActions = actions;
        }
        return mActions;
    }

    /**
     * @return the state of the item
     */
    public int getState() {
        return mState;
    }

    /**
     * Set the state of the item
     */
    public void setState(int state) {
        mState = state;
    }

    /**
     * @return the number of bytes that are already downloaded for this item or 0 if not yet
     * downloaded
     */
    public long getSumCurSize() {
        return mSumCurSize;
    }

    /**
     * @return the total size of the item in bytes
     */
    public long getSumTotSize() {
        return mSumTotSize;
    }

    /**
     * @return the target SDK version of this item
     */
    public int getTargetSdkVersion() {
        return mTargetSdkVersion;
    }

    /**
     * @return the human-readable version string for this item
     */
    public String getVersion() {
        return mVersion;
    }

    @Override
    public ImageReference getIcon() {
        // Built once when the metadata has an icon URL, using a link with a null rel. Without a
        // URL, mIcon stays null and this check runs again on every call.
        if (mIcon == null && mExtendedMetaData != null && mExtendedMetaData.getIconUrl() != null) {
            mIcon = new ImageReference(new ImageReference.ImageLink[]
                    {new ImageReference.ImageLink(mExtendedMetaData.getIconUrl(), null)});
        }
        return mIcon;
    }

    @Override
    public String getPackageName() {
        // Returns the value given to the constructor, not the inherited bundle_id field.
        return mPackageName;
    }

    /**
     * @return a list containing the application permissions
     */
    public List<String> getPermissions() {
        // Splits the comma-joined string into a new mutable list on each call, with no trimming.
        // For example, "a,b" gives [a, b] and "a, b" gives [a, " b"].
        return mPermissions != null ?
                new ArrayList<String>(Arrays.asList(mPermissions.split(","))) :
                Collections.<String>emptyList();
    }

    /**
     * @return the app type (e.g. "operator") if it exists
     */
    public String getAppType() {
        return mExtendedMetaData != null ? mExtendedMetaData.getAppType() : null;
    }

    /**
     * @return the name of the list the item belongs to
     */
    public String getListName() {
        return mExtendedMetaData != null ? mExtendedMetaData.getListName() : null;
    }

    /**
     * @return the publisher
     */
    public String getPublisher() {
        return mExtendedMetaData != null ? mExtendedMetaData.getPublisher() : null;
    }

    /**
     * @return the release notes link from meta data
     */
    public Link getReleaseNotesLink() {
        return mExtendedMetaData != null ? mExtendedMetaData.getReleaseNotesLink() : null;
    }

    @Override
    public String toString() {
        // Uses getName with its fallbacks, so a null name prints as "null".
        return getName() + " " + mVersion;
    }

    /**
     * @return true if the item is an {@link #OPERATOR_APP_TYPE}.
     */
    public boolean isOperatorApp() {
        // The constant is the receiver of equals, so a null app type, including missing metadata,
        // gives false.
        return OPERATOR_APP_TYPE.equals(getAppType());
    }

    /**
     * InstallAction type used for installing updates and cancelling them
     */
    private static class InstallAction extends Action {
        /**
         * Intents name the update center service explicitly by package and class name.
         */
        private static final String CLASS_NAME_INTERACTION_SERVICE =
                "com.sonyericsson.updatecenter.content.core.ExternalActionService";
        private static final String PACKAGE_NAME_INTERACTION_SERVICE =
                "com.sonyericsson.updatecenter";
        public static final String INTENT_ACTION_INSTALL =
                "com.sonyericsson.updatecenter.action.INSTALL";
        public static final String INTENT_ACTION_CANCEL =
                "com.sonyericsson.updatecenter.action.CANCEL";
        private static final String EXTRA_ID = "id";

        private String mActionType;
        private String mId;

        /**
         * InstallAction constructor
         *
         * @param actionType Type describing if the action is an install or a cancel action.
         * @param id         The id of item to install or cancel (both operations use same id
         *                   format)
         */
        public InstallAction(String actionType, String id) {
            mActionType = actionType;
            mId = id;
        }

        @Override
        public String getType() {
            return mActionType;
        }

        @Override
        public Intent getIntent() {
            final String action;
            // Any action type other than "install-update" produces a cancel intent.
            if ("install-update".equals(mActionType)) {
                action = INTENT_ACTION_INSTALL;
            } else {
                action = INTENT_ACTION_CANCEL;
            }
            // The id extra is put as a long, using StringUtils.parseLong with -1 as the fallback
            // argument.
            Intent intent = new Intent(action).putExtra(EXTRA_ID,
                    StringUtils.parseLong(mId, -1L));
            intent.setComponent(new ComponentName(PACKAGE_NAME_INTERACTION_SERVICE,
                    CLASS_NAME_INTERACTION_SERVICE));
            return intent;
        }
    }

    /**
     * Abstract factory to handle different item factories.
     */
    public static abstract class UpdateCenterItemFactory {

        /** The string describing the application update reason. */
        protected String mCategoryAppUpdate;

        /** The string describing the application new reason. */
        protected String mCategoryAppNew;

        /** The string describing the update category. */
        protected String mReason;

        /** @param context used to set resources. */
        public UpdateCenterItemFactory(Context context) {

            // The strings are read once here, so a factory keeps the resource values current at
            // its construction.
            mCategoryAppUpdate = context.getResources().getString(R.string.item_reason_app_update);
            mCategoryAppNew = context.getResources().getString(R.string.item_reason_new_app);
            mReason = context.getResources().getString(R.string.item_reason);

        }
    }
}
