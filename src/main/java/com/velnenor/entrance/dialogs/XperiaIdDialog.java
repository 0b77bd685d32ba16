/*
 * Shows an AlertDialog with an HTML text in an inflated license_dialog layout. The text holds an
 * ID from EntranceUtils and two description strings. The ID is requested according to the stored
 * personal-data preference, and OK only dismisses the dialog.
 */
package com.velnenor.entrance.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.velnenor.entrance.R;
import com.velnenor.entrance.settings.EntrancePreferences;
import com.velnenor.entrance.utils.EntranceUtils;
import com.velnenor.flix.util.U;

public class XperiaIdDialog extends DialogFragment {

    public static final String TAG = "xperia_id_dialog";

    private static final int TITLE_PADDING_X = U.xdpi(48.0F);

    public static XperiaIdDialog newInstance() {
        return new XperiaIdDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Activity activity = getActivity();

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();

        View view = inflater.inflate(R.layout.license_dialog, null);

        // The stored consent is passed along, so the ID shown can depend on whether personal data
        // may be used.
        boolean userAccepts = EntrancePreferences.usePersonalData();
        String id = EntranceUtils.getXperiaServiceAndroidId(getActivity(), userAccepts);
        // Three HTML paragraphs: a heading with the ID on the next line, then two descriptions.
        // Html.fromHtml renders them below.
        String reason = new StringBuilder().append("<p>").append(getString(
                R.string.xperia_id_dialog_title2)).append("<br />").append(id).append("</p>")
                .append("<p>").append(getText(R.string.xperia_id_dialog_description)).append
                ("</p>").append("<p>").append(getText(R.string.xperia_id_dialog_description2))
                .append("</p>").toString();

        builder.setView(view);
        builder.setCancelable(true);

        final Resources resources = activity.getResources();
        builder.setTitle(resources.getString(R.string.xperia_id_dialog_title));
        builder.setPositiveButton(R.string.dialog_ok_button, new DialogInterface
                .OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        TextView licenseText = view.findViewById(R.id.detail_main_text);
        licenseText.setText(Html.fromHtml(reason));
        licenseText.setAutoLinkMask(Linkify.WEB_URLS);
        // LinkMovementMethod lets the links in the rendered text respond to taps.
        licenseText.setMovementMethod(LinkMovementMethod.getInstance());
        // Only horizontal padding is applied, using the 48-unit constant on both sides.
        licenseText.setPadding(TITLE_PADDING_X, 0, TITLE_PADDING_X, 0);

        return builder.create();
    }

}
