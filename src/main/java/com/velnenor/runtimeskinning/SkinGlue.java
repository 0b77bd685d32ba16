/*
 * Defines the calls RuntimeSkinningHelper makes on the device's skinning platform, together with
 * DISABLED, a no-op implementation for devices that lack one. A SkinGlueFactory that finds its
 * platform present builds the real glue, and the Rev3 factory hands back DISABLED. The query and
 * set calls may throw RemoteException, but the calls about what the platform supports and its
 * default skin do not, so callers can ask those without handling a remote failure. reset drops
 * what a glue holds, and the helper then asks the factories again.
 */
package com.velnenor.runtimeskinning;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.RemoteException;

/**
 * The calls RuntimeSkinningHelper makes on the skinning platform of the device.
 */
interface SkinGlue {

    /**
     * Used when no platform is present: nothing is a skin, no skin is active and nothing can be
     * set.
     */
    SkinGlue DISABLED = new SkinGlue() {
        @Override
        public boolean isSkin(Context context, PackageInfo packageInfo, int userId) {
            return false;
        }

        @Override
        public boolean isVerified(Context context, PackageInfo packageInfo, int userId) {
            return false;
        }

        @Override
        public boolean isTrusted(Context context, PackageInfo packageInfo, int userId) {
            return false;
        }

        @Override
        public boolean isResourceOverlaid(Context context, Resources resources, int apkInt,
                int resId) {
            return false;
        }

        @Override
        public boolean isSkinConfigurationChanged(Context context, int diff) {
            return false;
        }

        @Override
        public boolean setSkin(Context context, PackageInfo packageInfo, int userId,
                int[] filteredVisibilities) {
            return false;
        }

        @Override
        public String getSkin(Context context, int userId) {
            return null;
        }

        // With no platform there is no user to ask, so this reports user 0.
        @Override
        public int myUserId(Context context) {
            return 0;
        }

        @Override
        public boolean supportsInstallableSkins(Context context) {
            return false;
        }

        @Override
        public boolean supportsSelectiveOverlaying() {
            return false;
        }

        @Override
        public boolean isUserSkinningAvailable() {
            return false;
        }

        @Override
        public String getDefaultSkin(Context context) {
            return null;
        }

        // DISABLED holds nothing, so there is nothing to let go of here.
        @Override
        public void reset() {
        }
    };

    /**
     * Declared to throw RemoteException so implementations can reach the platform across
     * processes, while callers must handle a lost connection.
     */
    boolean isSkin(Context context, PackageInfo packageInfo, int userId) throws RemoteException;

    boolean isVerified(Context context, PackageInfo packageInfo, int userId)
            throws RemoteException;

    boolean isTrusted(Context context, PackageInfo packageInfo, int userId) throws RemoteException;

    boolean isResourceOverlaid(Context context, Resources resources, int apkInt, int resId)
            throws RemoteException;

    boolean isSkinConfigurationChanged(Context context, int diff) throws RemoteException;

    /**
     * Reports whether the skin was set; DISABLED always answers false.
     */
    boolean setSkin(Context context, PackageInfo packageInfo, int userId,
            int[] filteredVisibilities) throws RemoteException;

    /**
     * @return the package name of the active skin, or null if none
     */
    String getSkin(Context context, int userId) throws RemoteException;

    int myUserId(Context context) throws RemoteException;

    /**
     * These four calls declare no RemoteException except isUserSkinningAvailable.
     */
    boolean supportsInstallableSkins(Context context);

    boolean supportsSelectiveOverlaying();

    boolean isUserSkinningAvailable() throws RemoteException;

    String getDefaultSkin(Context context);

    /**
     * Lets go of what the glue holds; the helper asks the factories again afterwards.
     */
    void reset();
}
