/*
 * Lets the user pick a date of birth in a dialog and, on OK, stores it as milliseconds through
 * EntrancePreferences and updates the summary of the matching preference in the settings fragment.
 * The chosen year, month and day live in three fields that the picker listener updates, that
 * onSaveInstanceState writes out and that onCreate reads back. createDatePicker seeds the fields
 * from the stored value or a default only when nothing was restored, so a pick that is not yet
 * confirmed survives the fragment being recreated. The month is kept 1-based in the fields and
 * turned back into Calendar's 0-based month at each boundary.
 */
package com.velnenor.entrance.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.widget.DatePicker;

import com.velnenor.entrance.R;

import java.util.Calendar;

/**
 * Fragment that displays a date picker dialog.
 */
public class DatePickerDialogFragment extends DialogFragment {

    protected static final boolean DEBUG = false;

    /**
     * Written as true with the date fields, so onCreate can tell a saved bundle that holds a date
     * from one that holds none.
     */
    private static final String SAVED_STATE_EXISTS = "saved";

    private static final String SAVED_YEAR = "year";
    private static final String SAVED_MONTH = "month";
    private static final String SAVED_DAY = "day";

    /**
     * When true, createDatePicker keeps the restored fields instead of loading the stored or
     * default date.
     */
    private boolean mRestored;

    protected int mYear;
    /**
     * Holds 1 to 12, not Calendar's 0 to 11.
     */
    protected int mMonthOfYear;
    protected int mDayOfMonth;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(SAVED_YEAR, mYear);
        outState.putInt(SAVED_MONTH, mMonthOfYear);
        outState.putInt(SAVED_DAY, mDayOfMonth);
        outState.putBoolean(SAVED_STATE_EXISTS, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Defaults to false, so a bundle that never went through onSaveInstanceState leaves
            // the fields at zero for createDatePicker to fill.
            mRestored = savedInstanceState.getBoolean(SAVED_STATE_EXISTS, false);

            if (mRestored) {
                mYear = savedInstanceState.getInt(SAVED_YEAR);
                mMonthOfYear = savedInstanceState.getInt(SAVED_MONTH);
                mDayOfMonth = savedInstanceState.getInt(SAVED_DAY);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        DatePicker datePicker = createDatePicker();

        builder
                .setTitle(R.string.settings_date_of_birth)
                .setView(datePicker)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Set date of birth
                        Calendar cal = Calendar.getInstance();
                        // Turns the 1-based month back into Calendar's form; for example, December
                        // is held as 12 and passed as 11. The hour, minute and millisecond fields
                        // stay at the current time from getInstance, so they end up in the stored
                        // value.
                        cal.set(mYear, mMonthOfYear - 1, mDayOfMonth);
                        long selectedUserAgeInMillis = cal.getTimeInMillis();
                        EntrancePreferences.setUserAgeInMillis(selectedUserAgeInMillis);
                        FragmentManager fm = getFragmentManager();
                        // Finds the fragment by the tag SettingsActivity gave it, so the summary
                        // changes while the dialog is open and does not wait for the screen to be
                        // rebuilt.
                        SettingsActivity.SettingFragment fragment = (SettingsActivity.SettingFragment) fm
                                .findFragmentByTag(SettingsActivity.SETTINGS_FRAGMENT_TAG);
                        if (fragment != null) {
                            Preference dateOfBirthPref = fragment
                                    .findPreference(getResources()
                                            .getString(R.string.explicit_content));
                            dateOfBirthPref.setSummary(SettingsActivity.SettingFragment
                                    .getDateOfBirth(selectedUserAgeInMillis));
                        }
                    }

                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        return builder.create();
    }

    /**
     * Builds the picker with the layout that matches the current theme and installs the listener
     * that keeps the date fields equal to what the picker shows.
     */
    private DatePicker createDatePicker() {
        int layoutId = R.layout.date_picker_dark;
        if (EntrancePreferences.isLightTheme()) {
            layoutId = R.layout.date_picker;
        }

        DatePicker dp = (DatePicker) getActivity().getLayoutInflater()
                .inflate(layoutId, null);

        Calendar cal = Calendar.getInstance();

        if (!mRestored) {
            if (EntrancePreferences.isUserAgeSet()) {
                cal.setTimeInMillis(EntrancePreferences.getUserAgeInMillis());
                mYear = cal.get(Calendar.YEAR);
                mMonthOfYear = cal.get(Calendar.MONTH) + 1; // Zero based
                mDayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
            } else {
                // Default year to be 13 years from current year
                mYear = cal.get(Calendar.YEAR) - 13;
                mMonthOfYear = cal.get(Calendar.MONTH) + 1; // Zero based
                mDayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
            }
        }

        dp.init(mYear, mMonthOfYear - 1, mDayOfMonth, new DatePicker.OnDateChangedListener() {

            @Override
            public void onDateChanged(DatePicker view, int year,
                    int monthOfYear, int dayOfMonth) {

                mYear = year;
                // The picker reports a 0-based month, so January arrives as 0 and is stored as 1.
                mMonthOfYear = monthOfYear + 1;
                mDayOfMonth = dayOfMonth;
            }
        });

        return dp;
    }
}
