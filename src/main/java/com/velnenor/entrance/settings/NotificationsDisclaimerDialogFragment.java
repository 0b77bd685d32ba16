package com.velnenor.entrance.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.velnenor.entrance.R;

/**
 * Fragment that tells the user what turning notifications off means. The switch itself is turned
 * off by the settings screen; this dialog only informs.
 */
public class NotificationsDisclaimerDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.settings_notifications_title)
                .setMessage(R.string.settings_notifications_disclaimer)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
