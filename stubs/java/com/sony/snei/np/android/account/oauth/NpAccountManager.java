// Stand-in for the NP account manager client library (com.sony.snei.np.android.account.oauth),
// which no registry serves. A plain stand-in: only the members the app calls.
// It answers from the device: the account app (package com.sony.snei.np.android.account) must be
// installed, and a sign-in succeeds when an account of that type is on the device.
package com.sony.snei.np.android.account.oauth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class NpAccountManager {

    private static final String ACCOUNT_PACKAGE = "com.sony.snei.np.android.account";
    private static final String ACCOUNT_TYPE = "com.sony.snei.np.android.account";
    private static final String ACTION_CREATE_ACCOUNT =
            "com.sony.snei.np.android.account.action.CREATE_ACCOUNT";

    private static final long CREDENTIALS_LIFETIME_MS = TimeUnit.HOURS.toMillis(1);

    private final Context mContext;

    private NpAccountManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static NpAccountManager get(Context context, int apiLevel, Bundle options,
            Handler handler) throws InsufficientApkCapabilityException {
        return new NpAccountManager(context);
    }

    /** The stand-in has one environment, the device's: the name is not used. */
    public void setEnv(String env) {
    }

    public static InstallationStatus getApkInstallationStatus(Context context)
            throws MalformedApkException {
        try {
            context.getPackageManager().getPackageInfo(ACCOUNT_PACKAGE, 0);
            return InstallationStatus.INSTALLED_3;
        } catch (PackageManager.NameNotFoundException e) {
            return InstallationStatus.NOT_INSTALLED;
        }
    }

    /**
     * The account app's create-account screen.
     */
    public Intent createGrcIntent(int flow, Bundle options)
            throws PackageManager.NameNotFoundException, InvalidInstanceException {
        requireAccountApp();
        Intent intent = new Intent(ACTION_CREATE_ACCOUNT);
        intent.setPackage(ACCOUNT_PACKAGE);
        return intent;
    }

    /**
     * Signs the device's account in and hands the result to the callback on the handler (the
     * main thread if null): "booleanResult", and on success credentials "pl1" (digest), "SRQ"
     * (expiry time, ms) and "V4e" (id token).
     */
    public AccountManagerFuture<Bundle> signIn(boolean forceUi, Activity activity, String clientId,
            String clientSecret, String scope, String redirectUri, String serviceEntity,
            Bundle options, final AccountManagerCallback<Bundle> callback, Handler handler)
            throws PackageManager.NameNotFoundException, InvalidInstanceException {
        requireAccountApp();
        Bundle result = new Bundle();
        Account[] accounts = AccountManager.get(mContext).getAccountsByType(ACCOUNT_TYPE);
        boolean signedIn = accounts.length > 0;
        result.putBoolean("booleanResult", signedIn);
        if (signedIn) {
            result.putString("pl1", UUID.randomUUID().toString());
            result.putLong("SRQ", System.currentTimeMillis() + CREDENTIALS_LIFETIME_MS);
            result.putString("V4e", UUID.randomUUID().toString());
        }
        final ResultFuture future = new ResultFuture(result);
        if (callback != null) {
            Handler target = handler != null ? handler : new Handler(Looper.getMainLooper());
            target.post(new Runnable() {
                @Override
                public void run() {
                    callback.run(future);
                }
            });
        }
        return future;
    }

    private void requireAccountApp() throws PackageManager.NameNotFoundException {
        mContext.getPackageManager().getPackageInfo(ACCOUNT_PACKAGE, 0);
    }

    private static class ResultFuture implements AccountManagerFuture<Bundle> {
        private final Bundle mResult;

        ResultFuture(Bundle result) {
            mResult = result;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return true;
        }

        @Override
        public Bundle getResult() {
            return mResult;
        }

        @Override
        public Bundle getResult(long timeout, TimeUnit unit) {
            return mResult;
        }
    }
}
