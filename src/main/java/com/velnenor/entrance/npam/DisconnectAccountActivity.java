/*
 * Shows a disconnect screen whose continue button marks the stored account status NOT_CONNECTED
 * through the shared NpamClient, which saves it and notifies its listeners, and then closes the
 * activity.
 */
package com.velnenor.entrance.npam;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.velnenor.entrance.R;

public class DisconnectAccountActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sendisconnectaccount);

        // Continue button takes the user out of this view
        Button continueButton = (Button) findViewById(R.id.disconnectaccount_continue_button);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Depends on NpamClient.init having run; otherwise instance() returns null.
                NpamClient.instance().setAccountStatus(AccountStatus.NOT_CONNECTED);
                finish();
            }
        });
    }
}
