/*
 * Connects an app to a skin manager service in a fixed external package and answers skin queries
 * through the inner SkinGlueOms. isApplicable checks that the service component resolves and that
 * the hidden user APIs can be found by reflection; init(Context) then builds one SkinGlueOms,
 * whose constructor binds at once, and produceInstance returns it (null before init or after
 * reset). The reflected UserHandle and Context members live in static fields shared by all
 * instances. Calls that reach the service go through getService, which blocks on a latch and a
 * read/write lock until a connection is live.
 */
package com.velnenor.runtimeskinning;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.UserHandle;
import android.util.Log;
import android.util.TypedValue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class OmsSkinGlueFactory implements SkinGlueFactory {
    private static final String CLASS_NAME_USER_HANDLE = "android.os.UserHandle";

    private static final String CLASS_NAME_SKIN_MANAGER_SERVICE =
            "com.velnenor.runtimeskinning.manager.SkinManagerService";

    private static final String OVERLAY_SERVICE = "overlay";
    private static final String DEFAULT_SKIN_METHOD = "getDefaultSkin";
    private static final String DEFAULT_SKIN_TAG = "defaultSkin";
    private static final String DEFAULT_SKIN_URI =
            "content://com.velnenor.runtimeskinning.provider.defaultskin";

    /**
     * Gates every debug log line in the inner class; nothing in this class sets it to true.
     */
    private static boolean DEBUG = false;
    private static Method sMyUserId;
    private static Method sBindServiceAsUser;
    private static Field sCurrentUserHandle;

    private SkinGlueOms mInstance;

    @Override
    public SkinGlueOms produceInstance() {
        return mInstance;
    }

    /**
     * Both conditions must hold: the service component must resolve with no flags, and init() must
     * find all three reflected members; init() is only reached if the resolve succeeds.
     */
    @Override
    public boolean isApplicable(Context context) {
        Intent intent = new Intent();
        ComponentName component = new ComponentName("com.velnenor.runtimeskinning.core",
                CLASS_NAME_SKIN_MANAGER_SERVICE);
        intent.setComponent(component);
        if (context.getPackageManager().resolveService(intent, 0) != null && init()) {
            return true;
        }

        return false;
    }

    @Override
    public void init(Context context) {
        if (mInstance == null) {
            mInstance = new SkinGlueOms(context);
        }
    }

    /**
     * Synchronized because the reflected members are static and shared; each lookup runs only
     * while its field is still null, so a failed lookup is retried on the next call.
     */
    protected synchronized boolean init() {
        if (sMyUserId == null) {
            sMyUserId = ReflectionUtils.getMethod(CLASS_NAME_USER_HANDLE, "myUserId", int.class);
        }
        if (sBindServiceAsUser == null) {
            sBindServiceAsUser = ReflectionUtils.getMethod(Context.class, "bindServiceAsUser",
                    boolean.class, Intent.class, ServiceConnection.class, int.class,
                    UserHandle.class);
        }
        if (sCurrentUserHandle == null) {
            sCurrentUserHandle = ReflectionUtils.getField(UserHandle.class, "CURRENT",
                    UserHandle.class);
        }

        // True only when every reflected member was found, since bindToServiceAsCurrentUser and
        // myUserId use them without further null checks.
        return ((sMyUserId != null) && (sBindServiceAsUser != null) && (sCurrentUserHandle != null));
    }

    private class SkinGlueOms implements SkinGlue {
        private static final String PERMISSION_RUNTIME_SKIN = "com.velnenor.permission.RUNTIME_SKIN";
        private static final String TAG = "SkinGlueOMS";
        /**
         * Volatile because it is written from the connection callbacks and read by the worker
         * threads that call getService.
         */
        private volatile ISkinManager mService;
        private final String[] sUserSharedProcesses = {
            "com.android.systemui"
        };

        /**
         * Counted down once, on the first connection; after that await returns at once, so waiting
         * during a reconnect relies on the write lock instead.
         */
        private final CountDownLatch mConnectionInitialized = new CountDownLatch(1);
        private final ReentrantReadWriteLock mServiceConnectionLock =
                new ReentrantReadWriteLock();
        /**
         * The callbacks and getService share the read/write lock: a disconnect takes the write
         * lock and only the thread holding it can release it in onServiceConnected, so readers in
         * getService block until the rebind completes.
         */
        private final ServiceConnection mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = ISkinManager.Stub.asInterface(service);
                if (DEBUG) Log.d(TAG, "onServiceConnected mService=" + mService);

                // This is to unblock the service connection lock when the connection is complete
                // and the service is ready to receive calls
                if (mServiceConnectionLock.isWriteLockedByCurrentThread()) {
                    mServiceConnectionLock.writeLock().unlock();
                }
                mConnectionInitialized.countDown();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // This is to block the service connection lock when the connection is going down
                // and a new connection is being initiated. Any call to getService prior to
                // onServiceConnected will result waiting for the connection to complete
                mServiceConnectionLock.writeLock().lock();
                mService = null;
                bindToService();
                if (DEBUG) Log.d(TAG, "onServiceDisconnected mService=null");
            }
        };
        private final Context mContext;

        /**
         * Binds from the constructor, so the connection starts as soon as init(Context) creates
         * the instance.
         */
        private SkinGlueOms(Context context) {
            mContext = context;
            bindToService();
        }

        private void unbindService() {
            mContext.unbindService(mServiceConnection);
        }

        // Processes listed in sUserSharedProcesses bind as the current user
        private void bindToService() {
            for (String process : sUserSharedProcesses) {
                if (mContext.getPackageName().equals(process)) {
                    bindToServiceAsCurrentUser();
                    return;
                }
            }

            mContext.bindService(getServiceIntent(),
                    mServiceConnection, Context.BIND_AUTO_CREATE);
        }

        private void bindToServiceAsCurrentUser() {
            UserHandle currentUserHandle = null;
            try {
                // The CURRENT field is static, so it is read with a null target; any reflection or
                // bind failure is logged and not rethrown, leaving mService null.
                currentUserHandle = ReflectionUtils.readField(sCurrentUserHandle, null,
                        UserHandle.class);
                ReflectionUtils.invokeMethod(sBindServiceAsUser, mContext, boolean.class,
                        getServiceIntent(), mServiceConnection,
                        Integer.valueOf(Context.BIND_AUTO_CREATE), currentUserHandle);
            } catch (Exception e) {
                Log.e(TAG, "Unable to bind to service as user " + currentUserHandle, e);
            }
        }

        private Intent getServiceIntent() {
            Intent intent = new Intent();
            ComponentName component = new ComponentName("com.velnenor.runtimeskinning.core",
                    CLASS_NAME_SKIN_MANAGER_SERVICE);
            intent.setComponent(component);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return intent;
        }

        /**
         * A package counts as a skin when it requests the runtime skin permission; if the given
         * PackageInfo lacks permissions it is fetched again with GET_PERMISSIONS, and an unknown
         * package yields false.
         */
        @Override
        public boolean isSkin(Context context, PackageInfo packageInfo, int userId)
                throws RemoteException {
            final boolean isSkin;
            if (packageInfo == null) {
                isSkin = false;
            } else {
                if (packageInfo.requestedPermissions == null) {
                    try {
                        packageInfo = context.getPackageManager()
                                .getPackageInfo(packageInfo.packageName,
                                        PackageManager.GET_PERMISSIONS);
                    } catch (PackageManager.NameNotFoundException e) {
                        return false;
                    }
                }
                if (packageInfo.requestedPermissions != null) {
                    boolean isRuntimeSkin = false;
                    for (String permission : packageInfo.requestedPermissions) {
                        if (PERMISSION_RUNTIME_SKIN.equals(permission)) {
                            isRuntimeSkin = true;
                            break;
                        }
                    }
                    // In safe mode a permission-holding package passes only if its ApplicationInfo
                    // carries FLAG_SYSTEM; outside safe mode the permission alone is enough.
                    if (isRuntimeSkin && context.getPackageManager().isSafeMode()) {
                        // Only system apps should work in safe mode
                        isRuntimeSkin = isSystemApp(packageInfo);
                    }

                    isSkin = isRuntimeSkin;
                } else {
                    isSkin = false;
                }
            }
            return isSkin;
        }

        @Override
        public boolean isVerified(Context context, PackageInfo packageInfo, int userId)
                throws RemoteException {
            throw new RemoteException("Not supported");
        }

        @Override
        public boolean isTrusted(Context context, PackageInfo packageInfo, int userId)
                throws RemoteException {
            boolean isTrusted = true;

            isTrusted = isVerified(context, packageInfo, userId);

            // A non-system package passes only when its signatures match those of the android
            // package; system packages skip the signature check.
            if (isTrusted) {
                if (!isSystemApp(packageInfo)) {
                    if (context.getPackageManager().checkSignatures(packageInfo.packageName,
                            "android")
                            != PackageManager.SIGNATURE_MATCH) {
                        isTrusted = false;
                    }
                }
            }

            return isTrusted;
        }

        private boolean isSystemApp(PackageInfo packageInfo) {
            return (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        }

        /**
         * Compares the asset cookies of the two resolved values: with apkInt resolving to cookie 2
         * and resId to cookie 2 the result is false, while cookie 3 for resId gives true, meaning
         * resId was served from a different asset package.
         */
        @Override
        public boolean isResourceOverlaid(Context context, Resources resources, int apkInt,
                int resId) throws RemoteException {
            boolean result = true;
            try {
                TypedValue apkValue = new TypedValue();
                resources.getValue(apkInt, apkValue, true);
                int apkOverlaidCookie = apkValue.assetCookie;

                TypedValue resValue = new TypedValue();
                resources.getValue(resId, resValue, true);
                int resApkCookie = resValue.assetCookie;

                if (resApkCookie == apkOverlaidCookie) {
                    result = false;
                }
            } catch (Resources.NotFoundException nfe) {
                // Not existing resource equals to not overlaid
                result = false;
            }
            return result;
        }

        @Override
        public boolean isSkinConfigurationChanged(Context context, int diff)
                throws RemoteException {
            throw new RemoteException("Not supported");
        }

        @Override
        public boolean setSkin(Context context, PackageInfo packageInfo, int userId,
                int[] filteredVisibilities) throws RemoteException {
            throw new RemoteException("Not supported");
        }

        /**
         * Returns null when no service is available, for instance after an interrupted wait;
         * otherwise the call is forwarded to the remote service and may throw RemoteException.
         */
        @Override
        public String getSkin(Context context, int userId) throws RemoteException {
            if (DEBUG) Log.d(TAG, "getSkin");
            ISkinManager service = getService();
            if (service == null) {
                return null;
            }
            return service.getSkin();
        }

        @Override
        public int myUserId(Context context) throws RemoteException {
            return myUserId();
        }

        @Override
        public boolean supportsInstallableSkins(Context context) {
            return true;
        }

        @Override
        public boolean supportsSelectiveOverlaying() {
            return true;
        }

        @Override
        public boolean isUserSkinningAvailable() throws RemoteException {
            return true;
        }

        /**
         * Asks the default skin content provider through ContentResolver.call and reads the
         * defaultSkin key; a null resolver or null response yields null.
         */
        @Override
        public String getDefaultSkin(Context context) {
            String defaultSkin = null;
            ContentResolver resolver = context.getContentResolver();
            if (resolver != null) {
                Uri defaultSkinUri = Uri.parse(DEFAULT_SKIN_URI);
                Bundle response =
                        resolver.call(defaultSkinUri, DEFAULT_SKIN_METHOD, null /* arg*/,
                                null /* extras */);
                if (response != null) {
                    defaultSkin = response.getString(DEFAULT_SKIN_TAG);
                }
            }
            return defaultSkin;
        }

        /**
         * Also clears the outer mInstance, so the next init(Context) creates a new SkinGlueOms
         * that binds again, while produceInstance returns null until then.
         */
        @Override
        public void reset() {
            unbindService();
            mService = null;
            mInstance = null;
        }

        /**
         * Refuses the main thread because it may block on the latch or the lock until the service
         * connects.
         */
        ISkinManager getService() throws IllegalStateException {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                throw new IllegalStateException(
                        "getService is not allowed to run on the main thread");
            }
            try {
                // The read lock waits while onServiceDisconnected holds the write lock, so callers
                // cannot see a service that is reconnecting.
                mServiceConnectionLock.readLock().lock();
                // Only the very first connection is waited for here; if the wait is interrupted
                // the interruption is logged and null is returned.
                if (mService == null) {
                    try {
                        mConnectionInitialized.await();
                    } catch (InterruptedException ie) {
                        Log.e(TAG, "Unable to retrieve ISkinManager");
                    }
                }
                return mService;
            } finally {
                mServiceConnectionLock.readLock().unlock();
            }
        }

        /**
         * Calls the static UserHandle.myUserId by reflection with a null target; the handler is
         * passed to the call and reThrow runs after the value is read, before it is returned.
         */
        protected int myUserId() throws RemoteException {
            ExceptionHandler handler = new ExceptionHandler();
            int userId = ReflectionUtils.invokeMethod(sMyUserId, null, handler,
                    Integer.class).intValue();

            handler.reThrow();
            return userId;
        }
    }
}
