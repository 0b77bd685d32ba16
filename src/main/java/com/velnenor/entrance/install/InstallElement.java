package com.velnenor.entrance.install;

/**
 * Representing install element in the database.
 */
public class InstallElement extends ChangeUpdater {
    protected String mName;
    private String mItemId;
    protected String mPackageName;
    private String mItemPath;
    protected String mVersionName;
    protected int mVersionCode;
    /**
     * Defaults to -1 and has no setter here, so it is never recorded.
     */
    protected long mExpirationTime = -1;
    private String mDetailsUrl;
    private long mModifiedTime;

    /**
     * Setup a new INSTALL element with initial change detection disabled.
     */
    public InstallElement() {
        // With recording off, setters only fill the fields and leave nothing pending for update().
        this(false);
    }

    /**
     * Setup a new INSTALL element.
     *
     * @param recordChanges If changes should be recorded.
     */
    public InstallElement(boolean recordChanges) {
        super(Installs.InstallRecord.CONTENT_URI, recordChanges);
    }

    /**
     * Set the name of the element.
     *
     * @param name The name to use.
     */
    public void setName(String name) {
        mName = name;
        // Each recordNewValue key must equal a column name of the provider's install table, or the
        // write will not match that column. A null name is not recorded.
        recordNewValue("name", mName);
    }

    /**
     * Get the name of the element.
     *
     * @return The set name.
     */
    public String getName() {
        return mName;
    }

    /**
     * Get the package name of the apk.
     *
     * @return String containing package name of apk.
     */
    public String getPackageName() {
        return mPackageName;
    }

    /**
     * Set package name for the apk.
     *
     * @param packageName Package name.
     */
    public void setPackageName(String packageName) {
        mPackageName = packageName;
        recordNewValue("package", mPackageName);
    }

    /**
     * Set the version name.
     *
     * @param version The version name to use.
     */
    public void setVersionName(String version) {
        mVersionName = version;
        recordNewValue("versionName", version);
    }

    /**
     * Get the version name.
     *
     * @return The set version name.
     */
    public String getVersionName() {
        return mVersionName;
    }

    /**
     * Set the version code.
     *
     * @param version The version code to use.
     */
    public void setVersionCode(int version) {
        mVersionCode = version;
        // The int is boxed to Integer and compared through getAsInteger.
        recordNewValue("versionCode", version);
    }

    /**
     * Get the version code.
     *
     * @return The set version code.
     */
    public int getVersionCode() {
        return mVersionCode;
    }

    /**
     * Set is changes should be recorded.
     *
     * @param recordChanges Whether to record changes or not.
     */
    @Override
    public void setRecordChanges(boolean recordChanges) {
        // The super call also discards any pending changes.
        super.setRecordChanges(recordChanges);
    }

    /**
     * Get the hash code value for this object.
     *
     * @return Hash code of the string representation.
     */
    @Override
    public int hashCode() {
        // Derived from the same string as equals(), so equal objects share a hash code.
        return toString().hashCode();
    }

    /**
     * Get the string representation of this object.
     *
     * @return String listing the members.
     */
    @Override
    public String toString() {
        return Stringifier.getPrintableStringOfMembers(this);
    }

    /**
     * Indicates whether some other object is "equal to" this one.
     *
     * @param obj the reference object with which to compare.
     * @return {@code true} if this object is the same as the obj
     * argument; {@code false} otherwise.
     */
    @Override
    public boolean equals(Object obj) {
        // Any object whose toString() matches counts as equal, even one of another type.
        return obj != null
                && obj.toString().equals(toString());
    }

    /**
     * Get the details url for this element.
     *
     * @return The details url.
     */
    public String getDetailsUrl() {
        return mDetailsUrl;
    }

    /**
     * Set detailsUrl for this element.
     *
     * @param url The details url.
     */
    public void setDetailsUrl(String url) {
        mDetailsUrl = url;
        recordNewValue("detailsUrl", url);
    }

    /**
     * Get the itemId.
     *
     * @return The itemId.
     */
    public String getItemId() {
        return mItemId;
    }

    /**
     * Set itemId for this element.
     *
     * @param itemId Unique string to identify the item.
     */
    public void setItemId(String itemId) {
        mItemId = itemId;
        recordNewValue("itemId", mItemId);
    }

    /**
     * Get the itemPath.
     *
     * @return The itemPath.
     */
    public String getItemPath() {
        return mItemPath;
    }

    /**
     * Set itemPath for this element.
     *
     * @param itemPath the itemPath used.
     */
    public void setItemPath(String itemPath) {
        mItemPath = itemPath;
        recordNewValue("itemPath", mItemPath);
    }

    /**
     * Get last modified time for the download.
     *
     * @return the modifie time.
     */
    public long getModifiedTime() {
        return mModifiedTime;
    }

    /**
     * Set modified time for this element.
     *
     * @param modifiedTime value to modifiedTime used.
     */
    public void setModifiedTime(long modifiedTime) {
        mModifiedTime = modifiedTime;
        // The long is boxed to Long and compared through getAsLong.
        recordNewValue("modifiedTime", modifiedTime);
    }
}
