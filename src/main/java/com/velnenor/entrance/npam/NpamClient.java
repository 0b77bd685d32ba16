package com.velnenor.entrance.npam;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

import com.sony.snei.np.android.account.oauth.InstallationStatus;
import com.sony.snei.np.android.account.oauth.InsufficientApkCapabilityException;
import com.sony.snei.np.android.account.oauth.InvalidInstanceException;
import com.sony.snei.np.android.account.oauth.MalformedApkException;
import com.sony.snei.np.android.account.oauth.NpAccountManager;
import com.velnenor.entrance.R;

import java.io.IOException;

/**
 * Provides access to a registered NP account to logged-in users and provides APIs to retrieve
 * SEN credentials to access SEN services.
 *
 * This client is connected to the NPAM (NP Account Manager) Android Application that manages SEN
 * accounts and provides APIs to sign in/create new accounts.
 *
 * This class provides direct access to NP Account Manager operations plus simplified SEN login flow
 * methods.
 *
 * NpamClient must be initialized with the following:
 * <br> NpamClient.init(this, handler);
 */
public class NpamClient {
    protected static final String LOG_TAG = NpamClient.class.getSimpleName();

    private static final String SEN_ACCOUNT_TYPE = "com.sony.snei.np.android.account";

    /** Shared preferences for account info. */
    private static final String NPAM_PREFS_NAME = "npam-prefs";
    /** The stored AccountStatus name. */
    private static final String NPAM_PREFS_KEY_ACCOUNT_STATUS = "account-status";

    private static NpamClient sInstance;

    private Context mContext;
    /**
     * Bound to the looper of the thread that constructs the client; replaced when init supplies a
     * handler.
     */
    private Handler mHandler = new Handler();
    private NpamClientListenerHandler mSenAccountListenerHandler;
    private SenAccountReceiver mSenAccountReceiver;
    private NpAccountManager mNpAccountManager;

    /**
     * Constructs a new NpamClient.
     *
     * @param context Context to start activities and to retrieve NPAM information from resources.
     * @throws InsufficientApkCapabilityException when the currently installed version of the NPAM
     *             version is outdated.
     */
    private NpamClient(Context context, Handler applicationUiHandler) throws
    InsufficientApkCapabilityException {
        mContext = context;
        if (applicationUiHandler != null) {
            mHandler = applicationUiHandler;
        }
        // Created after mHandler is final so listener callbacks go to the supplied handler.
        mSenAccountListenerHandler = new NpamClientListenerHandler(mHandler);

        // Initialize NPAM NpAccountManager
        mNpAccountManager = NpAccountManager.get(mContext, 1, null, null);
        mNpAccountManager.setEnv("np");

        // Brings the stored status up to date with the device before listening for changes. No
        // listener can receive this first status: the instance is not yet published.
        syncAccountStatus();

        // Listen to Sony Account add/remove/change operations and apply the changes
        mSenAccountReceiver = new SenAccountReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // Each of these actions is handled by SenAccountReceiver; an action added here without a
        // branch there is ignored.
        intentFilter.addAction("com.sony.snei.np.android.account.action.ACCOUNT_ADDED");
        intentFilter.addAction("com.sony.snei.np.android.account.action.ACCOUNT_REMOVED");
        intentFilter.addAction("com.sony.snei.np.android.account.action.ACCOUNT_CHANGED");
        mContext.registerReceiver(mSenAccountReceiver, intentFilter);
    }

    /**
     * Creates an instance of NpamClient.
     *
     * @param context the context used to create the NpamClient. The NpamClient must have a context
     *            to operate.
     * @param applicationUiHandler Handler to run callbacks on.
     * @throws InsufficientApkCapabilityException when NPAM is installed but it is too old
     */
    public static synchronized void init(Context context, Handler applicationUiHandler)
            throws InsufficientApkCapabilityException {
        // Later calls are ignored, including their context and handler. If the constructor throws,
        // sInstance stays null and init can be tried again.
        if (sInstance == null) {
            sInstance = new NpamClient(context, applicationUiHandler);
        }
    }

    /** @return The instance of NpamClient */
    public static synchronized NpamClient instance() {
        // Null until init has succeeded.
        return sInstance;
    }

    /**
     * Adds an account listener to this client.
     *
     * @param listener Listener to add
     */
    public void addAccountListener(NpamClientListener listener) {
        mSenAccountListenerHandler.addListener(listener);
    }

    /**
     * Removes an account listener from this client.
     *
     * @param listener Listener to remove
     */
    public void removeAccountListener(NpamClientListener listener) {
        mSenAccountListenerHandler.removeListener(listener);
    }

    /**
     * @return the SEN account on the device or null if none has been created yet.
     */
    public SenAccount getSenAccount() {
        AccountManager accountManager = AccountManager.get(mContext);
        if (accountManager != null) {
            Account[] accounts = accountManager.getAccountsByType(SEN_ACCOUNT_TYPE);
            if (accounts != null && accounts.length > 0) {
                // When several accounts of this type exist, only the first is used.
                return new SenAccount(accounts[0].name, accounts[0].type);
            }
        }
        return null;
    }

    /** @return the current AccountStatus or UNDEFINED if none has been set */
    public synchronized AccountStatus getAccountStatus() {
        // The status is kept as the constant name in shared preferences, so it survives restarts;
        // a missing key reads as UNDEFINED.
        return AccountStatus.toAccountStatus(getSharedPreferences().getString(
                NPAM_PREFS_KEY_ACCOUNT_STATUS, AccountStatus.UNDEFINED.toString()));
    }

    /**
     * Sets the account status and notifies the listeners.
     */
    synchronized void setAccountStatus(AccountStatus accountStatus) {
        // apply() writes to disk later but updates the in-memory value at once, so listeners
        // reading getAccountStatus already see the new status. They are notified even if the value
        // did not change.
        getSharedPreferences().edit()
                .putString(NPAM_PREFS_KEY_ACCOUNT_STATUS, accountStatus.toString())
                .apply();
        mSenAccountListenerHandler.fireAccountStatusChanged(accountStatus);
    }

    /**
     * Launches SenAccountActivity to add a new SEN account.
     *
     * @param activity the activity to start SenAccountActivity activity from
     */
    public void launchAddAccountActivity(Activity activity) {
        Intent accountAddIntent = new Intent(mContext, SenAccountActivity.class);
        // Only the action string distinguishes the add flow from the connect flow in
        // SenAccountActivity.
        accountAddIntent.setAction("add-account");
        activity.startActivity(accountAddIntent);
    }

    /**
     * Launches SenAccountActivity to connect an existing SEN account.
     *
     * @param activity the activity to start SenAccountActivity activity from
     */
    public void launchConnectAccountActivity(Activity activity) {
        Intent accountConnectIntent = new Intent(mContext, SenAccountActivity.class);
        accountConnectIntent.setAction("connect-account");
        activity.startActivity(accountConnectIntent);
    }

    /**
     * Launches DisconnectAccountActivity to disconnect an existing SEN account.
     *
     * @param activity the activity to start the activity from.
     */
    public void launchDisconnectAccountActivity(Activity activity) {
        Intent accountDisconnectIntent = new Intent(mContext, DisconnectAccountActivity.class);
        activity.startActivity(accountDisconnectIntent);
    }

    /**
     * The method is used to show a disconnect account dialog.
     *
     * @param context the activity to start the dialog from.
     */
    public void showDisconnectAccountDialog(Context context) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(R.string.senlogin_disconnect_dialog_title);
        alertDialogBuilder.setMessage(R.string.senlogin_disconnect_dialog_text);
        alertDialogBuilder.setPositiveButton(R.string.senlogin_disconnect_dialog_disconnect,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Like DisconnectAccountActivity, this only stores NOT_CONNECTED; the
                        // account itself stays.
                        NpamClient.instance().setAccountStatus(AccountStatus.NOT_CONNECTED);
                        dialog.cancel();
                    }
                });
        alertDialogBuilder.setNegativeButton(R.string.senlogin_disconnect_dialog_stayconnected,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create(); // create alert dialog
        alertDialog.show(); // show it
    }

    /**
     * Launches the NPAM create account activity. Failures to create the intent are ignored.
     *
     * @param activity the activity to start the NPAM activity from
     */
    void launchNpamCreateAccount(Activity activity) {
        try {
            // Any failure here means nothing is started and the account status is left unchanged.
            Intent npamCreateAccountIntent = mNpAccountManager.createGrcIntent(1, null);

            activity.startActivity(npamCreateAccountIntent);
        }
        catch (PackageManager.NameNotFoundException | SecurityException | IllegalArgumentException
                | InvalidInstanceException e) {
            // Do nothing
        }
    }

    /**
     * Retrieves the SEN credentials of the connected account, ready to be used to build requests
     * to SEN services.
     *
     * Only done when the account is connected. The retrieval result is asynchronous: the
     * credentialsCallback will be called with null in case the credentials could not be retrieved
     * or with SEN credentials in case of successful retrieval.
     *
     * @param credentialsCallback the callback retrieving credentials will call after retrieval.
     */
    public void getCredentials(final NpamCredentialsCallback credentialsCallback) {
        // When the status is not CONNECTED the callback is never called.
        if (getAccountStatus() == AccountStatus.CONNECTED) {
            boolean requestSent = false;
            try {
                // No activity and no options are passed here, unlike launchNpamSignIn.
                mNpAccountManager.signIn(false, null, NpamConfig.CLIENT_ID, NpamConfig.CLIENT_SECRET,
                        "openid",
                        "com.velnenor.entrance.npam://callback", "urn:service-entity:np", null,
                        new AccountManagerCallback<Bundle>() {
                            @Override
                            public void run(AccountManagerFuture<Bundle> future) {
                                try {
                                    Bundle result = future.getResult();
                                    boolean requestSucceeded = result
                                            .getBoolean("booleanResult");
                                    // The status is checked again because it can change while the
                                    // request is pending, e.g. a disconnect; then null is
                                    // returned.
                                    if (requestSucceeded
                                            && getAccountStatus() == AccountStatus.CONNECTED) {
                                        credentialsCallback.onCredentials(new SenCredentials(result));
                                    } else {
                                        // Credentials refresh failed, so return null.
                                        credentialsCallback.onCredentials(null);
                                    }
                                }
                                catch (OperationCanceledException e) {
                                    credentialsCallback.onCredentials(null);
                                }
                                catch (AuthenticatorException e) {
                                    credentialsCallback.onCredentials(null);
                                }
                                catch (IOException e) {
                                    credentialsCallback.onCredentials(null);
                                }
                            }
                        }, mHandler);
                requestSent = true;
            }
            catch (PackageManager.NameNotFoundException | SecurityException
                    | InvalidInstanceException e) {
                // Handled below
            }
            // When signIn threw, the callback runs synchronously with null on the calling thread
            // instead of on mHandler.
            if (!requestSent) {
                credentialsCallback.onCredentials(null);
            }
        }
    }

    /**
     * Starts the NPAM sign-in and sets the status to SIGNING_IN if the request was sent.
     */
    void launchNpamSignIn(Activity activity) {
        // Hide page elements and render the sign-in page in mobile portrait mode.
        Bundle optionsBundle = new Bundle();
        Bundle pageOptionsBundle = new Bundle();
        pageOptionsBundle.putString("hidePageElements",
                "SENLogo,noAccountSection,troubleSigningInLink,forgotPasswordLink,nonPCMarketingImage");
        pageOptionsBundle.putString("renderMode", "mobilePortrait");
        // The page options must be nested under the "3OC" key.
        optionsBundle.putBundle("3OC", pageOptionsBundle);

        boolean requestSent = false;
        try {
            mNpAccountManager.signIn(false, activity, NpamConfig.CLIENT_ID, NpamConfig.CLIENT_SECRET,
                    "openid",
                    "com.velnenor.entrance.npam://callback", "urn:service-entity:np", optionsBundle,
                    new AccountManagerCallback<Bundle>() {
                        @Override
                        public void run(AccountManagerFuture<Bundle> future) {
                            try {
                                Bundle result = future.getResult();
                                boolean requestSucceeded = result
                                        .getBoolean("booleanResult");
                                // Failures do not set a fixed status; syncAccountStatus derives
                                // one from the device, e.g. SIGNING_IN becomes NOT_CONNECTED when
                                // an account exists.
                                if (requestSucceeded) {
                                    // Sign in was successful
                                    setAccountStatus(AccountStatus.CONNECTED);
                                } else {
                                    // Sign in was not successful.
                                    syncAccountStatus();
                                }
                            }
                            catch (OperationCanceledException e) {
                                syncAccountStatus();
                            }
                            catch (AuthenticatorException e) {
                                syncAccountStatus();
                            }
                            catch (IOException e) {
                                syncAccountStatus();
                            }
                        }
                    }, mHandler);
            requestSent = true;
        }
        catch (PackageManager.NameNotFoundException | SecurityException
                | InvalidInstanceException e) {
            // Do nothing
        }

        // When the request could not be sent, the status is left as it was.
        if (requestSent) {
            setAccountStatus(AccountStatus.SIGNING_IN);
        }
    }

    /** @return the NPAM installation status */
    private InstallationStatus getNpamInstallationStatus() {
        InstallationStatus installationStatus;
        try {
            installationStatus = NpAccountManager.getApkInstallationStatus(mContext);
        }
        catch (MalformedApkException e) {
            // A malformed APK is treated as not installed.
            installationStatus = InstallationStatus.NOT_INSTALLED;
        }
        return installationStatus;
    }

    /**
     * Updates the account status according to the current device state.
     * For instance: if the Sony Account has been added or removed while the app was not
     * running.
     */
    private synchronized void syncAccountStatus() {
        // Any installation status other than INSTALLED_3 counts as missing.
        boolean installed = (getNpamInstallationStatus() == InstallationStatus.INSTALLED_3);
        AccountStatus curAccountStatus = getAccountStatus();

        // A CONNECTED status is not replaced by NO_NPAM. Examples: installed, account present,
        // stored SIGNING_IN becomes NOT_CONNECTED; stored CONNECTED stays CONNECTED; no account
        // gives NO_ACCOUNT.
        if (!installed && curAccountStatus != AccountStatus.CONNECTED) {
            // NPAM is missing and no account is connected
            setAccountStatus(AccountStatus.NO_NPAM);
        } else {
            if (null == getSenAccount()) {
                setAccountStatus(AccountStatus.NO_ACCOUNT);
            } else {
                if (curAccountStatus == AccountStatus.UNDEFINED
                        || curAccountStatus == AccountStatus.SIGNING_IN
                        || curAccountStatus == AccountStatus.NO_ACCOUNT
                        || curAccountStatus == AccountStatus.NO_NPAM) {
                    setAccountStatus(AccountStatus.NOT_CONNECTED);
                }
            }
        }
    }

    /**
     * Returns the SEN app SharedPreferences.
     *
     * @return the SharedPreferences for the SEN app
     */
    private SharedPreferences getSharedPreferences() {
        return mContext.getSharedPreferences(NPAM_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * BroadcastReceiver of intents fired when a Sony Account has been added, removed or changed.
     */
    private class SenAccountReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Read once before deciding, so the branches compare against the status at receipt.
            AccountStatus accountStatus = getAccountStatus();

            if ("com.sony.snei.np.android.account.action.ACCOUNT_ADDED".equals(action)) {
                // An added account does not downgrade a sign-in in progress or a connected
                // account.
                if (accountStatus != AccountStatus.SIGNING_IN
                        && accountStatus != AccountStatus.CONNECTED) {
                    setAccountStatus(AccountStatus.NOT_CONNECTED);
                }
            }
            else if ("com.sony.snei.np.android.account.action.ACCOUNT_REMOVED".equals(action)) {
                setAccountStatus(AccountStatus.NO_ACCOUNT);
            }
            else if ("com.sony.snei.np.android.account.action.ACCOUNT_CHANGED".equals(action)) {
                // Any change to the account drops a connected status, so a new sign-in is needed
                // before credentials are returned.
                setAccountStatus(AccountStatus.NOT_CONNECTED);
            }
        }

    }

}
