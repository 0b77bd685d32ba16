package com.velnenor.entrance.settings;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.velnenor.entrance.R;

/**
 * Debug activity for setting a custom server parameter, either a custom server version or a
 * mocked device set.
 */
public class SetServerParamActivity extends Activity {

    /** Used to determine which server parameter to set */
    public static final String SERVER_PARAM = "server-param";

    /** Used when setting a custom UDL version for the server. */
    public static final String PARAM_SERVER_VERSION = "server-version";

    /** Used when setting a custom mocked device set to use for UDL queries */
    public static final String PARAM_DEVICE_SET = "device-set";

    /**
     * SERVER_PARAM is required. A switch on a null String throws NullPointerException. Any other
     * value leaves the label unset, and nothing is loaded or saved.
     */
    private String serverParam;
    private String customParam;

    private CheckBox cbUseDefault;
    private EditText etCustomParam;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.set_server_activity);

        // Get passed in extra telling us what server param to set
        serverParam = getIntent().getStringExtra(SERVER_PARAM);

        // Set the label describing the parameter
        TextView paramText = (TextView) findViewById(R.id.param_name);
        switch (serverParam) {
            case PARAM_SERVER_VERSION:
                paramText.setText("Custom server version:");
                break;
            case PARAM_DEVICE_SET:
                paramText.setText("Custom device set:");
                break;
        }

        // Store reference to the checkbox "UseDefault".
        cbUseDefault = (CheckBox) findViewById(R.id.cb_use_default);

        // Store reference to the editText "EtCustomParam".
        etCustomParam = (EditText) findViewById(R.id.et_custom_server_version);

        // Add a listener that listens to when the CheckBox state changes.
        cbUseDefault.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // Unchecking restores the value loaded in onStart, not the text typed before the box
            // was checked.
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) { // Use default
                    disableEdit();
                } else { // Use custom
                    enableEdit();
                }
            }
        });

    }

    /**
     * The value is read in onStart, so every return to this screen reloads it from preferences.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Load the stored param for UDL
        switch (serverParam) {
            case PARAM_SERVER_VERSION:
                customParam = EntrancePreferences.getServerVersion();
                break;
            case PARAM_DEVICE_SET:
                customParam = EntrancePreferences.getMockedDeviceSet();
                break;
        }

        // Check if there is already a saved param.
        if ((customParam != null) && (customParam.length() > 0)) {
            // Set cbUseDefault to false (use custom server version) and enable the EditText.
            cbUseDefault.setChecked(false);
            // setChecked() fires the listener only when the state actually changes. The explicit
            // call covers a box that is already in that state.
            enableEdit();
        } else {
            // Set cbUseDefault to true (use default server version) and disable the EditText.
            cbUseDefault.setChecked(true);
            disableEdit();
        }

    }

    /**
     * The value is written on every stop. An empty string means "use default", and onStart reads
     * it back as length 0.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Check if the cbUseDefault button is checked (if default server version should be used).
        if (cbUseDefault.isChecked()) { // If default is checked (i.e. no custom version is set)

            // Empty out the server version
            switch (serverParam) {
                case PARAM_SERVER_VERSION:
                    EntrancePreferences.setServerVersion("");
                    break;
                case PARAM_DEVICE_SET:
                    EntrancePreferences.setMockedDeviceSet("");
                    break;
            }
        } else {
            // Get the server version set by the user.
            switch (serverParam) {
                case PARAM_SERVER_VERSION:
                    EntrancePreferences.setServerVersion(etCustomParam.getText().toString());
                    break;
                case PARAM_DEVICE_SET:
                    EntrancePreferences.setMockedDeviceSet(etCustomParam.getText().toString());
                    break;
            }
        }
    }

    private void enableEdit() {
        etCustomParam.setText(customParam);
        etCustomParam.setEnabled(true);
    }

    private void disableEdit() {
        // The text is cleared so that nothing typed survives while the default is selected.
        etCustomParam.setText("");
        etCustomParam.setEnabled(false);
    }
}
