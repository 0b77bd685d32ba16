/*
 * Provides a DialogFragment whose onCreateDialog builds a cancelable AlertDialog titled with the
 * license menu string. The dialog body is an inflated layout whose text view shows the license
 * string parsed as HTML, with web links enabled and side padding, and its OK button only
 * dismisses.
 */
package com.velnenor.entrance.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import com.velnenor.entrance.R;
import com.velnenor.flix.util.U;

public class LicenseDialog extends DialogFragment {

    public static final String TAG = "license_dialog";

    /**
     * Horizontal padding in pixels, computed once from U.xdpi(48) when the class loads.
     */
    private static final int TITLE_PADDING_X = U.xdpi(48);

    public static LicenseDialog newInstance() {
        return new LicenseDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();

        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);

        // Inflated with no parent; the builder attaches it through setView.
        View view = activity.getLayoutInflater().inflate(R.layout.license_dialog, null);
        dialog.setView(view);
        dialog.setCancelable(true);
        dialog.setTitle(activity.getResources().getString(R.string.menu_item_license));
        dialog.setPositiveButton(R.string.dialog_ok_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        TextView textView = view.findViewById(R.id.detail_main_text);
        textView.setText(Html.fromHtml(activity.getResources().getString(R.string.license_text)));
        textView.setAutoLinkMask(Linkify.WEB_URLS);
        // LinkMovementMethod makes the link spans in the text react to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setPadding(TITLE_PADDING_X, 0, TITLE_PADDING_X, 0);

        return dialog.create();
    }
}
