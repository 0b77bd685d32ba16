/*
 * Shows one of two button sets and routes each choice to the NpamClient singleton, finishing the
 * activity after every tap. The intent action picks the set: ACTION_CONNECT_ACCOUNT shows "get
 * started" and "not now", and any other action shows sign-up, login and "not now". Sign-up and
 * login start NPAM flows, and "get started" marks the account CONNECTED.
 */
package com.velnenor.entrance.npam;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.velnenor.entrance.R;
import com.velnenor.entrance.utils.EntranceUtils;

/**
 * Simple Activity used to connect to the NP SEN account.
 */
public class SenAccountActivity extends Activity {

    /** Intent payload used for activating the add account state. */
    /* package */static final String ACTION_ADD_ACCOUNT = "add-account";
    /** Intent payload used for activating the connect account state. */
    /* package */static final String ACTION_CONNECT_ACCOUNT = "connect-account";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so this step has to stay ahead
        // of the layout inflation below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Only phones are locked to portrait; tablets keep whatever orientation the system gives
        // them.
        if (!EntranceUtils.isTablet(getApplicationContext())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_senaccount);

        final Button signupButton = (Button) findViewById(R.id.addaccount_signup_button);
        final Button loginButton = (Button) findViewById(R.id.addaccount_login_button);
        final Button addNotNowButton = (Button) findViewById(R.id.addaccount_notnow_button);
        final Button getStartedButton = (Button) findViewById(R.id.connectaccount_getstarted_button);
        final Button connectNotNowButton = (Button) findViewById(R.id.connectaccount_notnow_button);

        // The layout holds both button sets, so this one flag hides one set and shows the other.
        boolean connect = getIntent().getAction().equals(ACTION_CONNECT_ACCOUNT);
        signupButton.setVisibility(connect ? View.GONE : View.VISIBLE);
        loginButton.setVisibility(connect ? View.GONE : View.VISIBLE);
        addNotNowButton.setVisibility(connect ? View.GONE : View.VISIBLE);
        getStartedButton.setVisibility(connect ? View.VISIBLE : View.GONE);
        connectNotNowButton.setVisibility(connect ? View.VISIBLE : View.GONE);

        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity is finished right after the launch, so pressing back from the NPAM
                // flow does not return to this screen.
                NpamClient.instance().launchNpamCreateAccount(SenAccountActivity.this);
                finish();
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NpamClient.instance().launchNpamSignIn(SenAccountActivity.this);
                finish();
            }
        });

        addNotNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        getStartedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming the connection only records CONNECTED on the client; nothing else is
                // launched from here.
                NpamClient.instance().setAccountStatus(AccountStatus.CONNECTED);
                finish();
            }
        });

        connectNotNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }
}
