/*
 * Walks one account through every status the client reports, using Robolectric shadows in place of
 * the account app and the account store. The status starts at NO_NPAM, becomes NOT_CONNECTED once
 * the app is installed, an account is added and the added broadcast is handled, then goes through
 * SIGNING_IN to CONNECTED on the sign-in screen, and returns to NOT_CONNECTED from the disconnect
 * screen. Each step depends on the one before it, so the order of the calls matters.
 */
package com.velnenor.entrance;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.velnenor.entrance.npam.AccountStatus;
import com.velnenor.entrance.npam.DisconnectAccountActivity;
import com.velnenor.entrance.npam.NpamClient;
import com.velnenor.entrance.npam.SenAccountActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The account screens sign the device's account in and out through the account service.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSignInTest {

    /**
     * Serves both as the account app's package name and as the account type of the added account.
     */
    private static final String ACCOUNT = "com.sony.snei.np.android.account";

    @Test
    public void signInThenDisconnect() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The application set the client going as it started, on a device without the account app
        NpamClient client = NpamClient.instance();
        assertEquals(AccountStatus.NO_NPAM, client.getAccountStatus());
        PackageInfo accountApp = new PackageInfo();
        accountApp.packageName = ACCOUNT;
        shadowOf(app.getPackageManager()).installPackage(accountApp);
        shadowOf(AccountManager.get(app)).addAccount(new Account("user@example.com", ACCOUNT));

        // The client only learns of the new account from this broadcast, and its receiver runs on
        // the main looper, so the looper must be idled before the status changes.
        app.sendBroadcast(new Intent("com.sony.snei.np.android.account.action.ACCOUNT_ADDED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AccountStatus.NOT_CONNECTED, client.getAccountStatus());

        SenAccountActivity signIn = Robolectric.buildActivity(SenAccountActivity.class,
                new Intent("add-account")).setup().get();
        signIn.findViewById(R.id.addaccount_login_button).performClick();
        // Checked before idling: the click only starts the sign-in, and the sign-in finishes in
        // work posted to the main looper.
        assertEquals(AccountStatus.SIGNING_IN, client.getAccountStatus());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AccountStatus.CONNECTED, client.getAccountStatus());

        DisconnectAccountActivity disconnect = Robolectric.buildActivity(
                DisconnectAccountActivity.class).setup().get();
        disconnect.findViewById(R.id.disconnectaccount_continue_button).performClick();
        // No idling is needed, because the disconnect click changes the status directly.
        assertEquals(AccountStatus.NOT_CONNECTED, client.getAccountStatus());
    }
}
