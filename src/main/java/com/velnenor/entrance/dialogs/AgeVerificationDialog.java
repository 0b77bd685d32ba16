/*
 * Shows a date picker preset either to a stored birth date or to today's date minus DEFAULT_AGE
 * years, and saves the chosen date to preferences when the first dialog button is clicked. The
 * picker's change listener keeps mYear, mMonthOfYear and mDayOfMonth current. The month is kept
 * 1-based here, while DatePicker and Calendar use 0-based months, so it is converted both when
 * reading from and writing to them.
 */
package com.velnenor.entrance.dialogs;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;

import com.velnenor.entrance.R;
import com.velnenor.entrance.settings.EntrancePreferences;
import com.velnenor.entrance.utils.EntranceUtils;
import com.velnenor.entrance.view.ViewStackView;
import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.Scene;

import java.util.Calendar;

/**
 * Dialog asking the user for a birth date and storing it as the user's age.
 */
public class AgeVerificationDialog extends ViewDialog implements ViewStackView {

    protected static final boolean DEBUG = false;

    /**
     * Default age used to preset the date picker when no age is stored.
     */
    public static final int DEFAULT_AGE = 13;

    /**
     * The date fields hold the picker's current selection; mMonthOfYear is 1-based, so January is
     * 1.
     */
    protected DatePicker mDatePickerView;
    protected int mYear;
    protected int mMonthOfYear;
    protected int mDayOfMonth;

    /**
     * @param scene Scene in which this component will be displayed
     */
    public AgeVerificationDialog(Scene scene) {
        super(scene, R.string.age_verification_title);
        createDialogContent();
    }

    public int getYear() {
        return mYear;
    }

    public int getMonthOfYear() {
        return mMonthOfYear;
    }

    public int getDayOfMonth() {
        return mDayOfMonth;
    }

    @Override
    protected Label createTitle() {
        Label label = super.createTitle();
        // Only phones get the smaller 16sp title; tablets keep the size set by the superclass.
        if (!EntranceUtils.isTablet(getScene().getContext())) {
            label.setTextSizeSp(16);
        }
        return label;
    }

    @Override
    protected Component createButtons() {
        // The save listener goes on child 0 of the superclass's button row, which must be a Button
        // or the cast throws ClassCastException.
        Component root = super.createButtons();
        ((Button) root.getChild(0)).addButtonListener(new ButtonListener.Adapter() {
            @Override
            public void onClick(Button button, float x, float y) {
                Calendar cal = Calendar.getInstance();
                // Subtracting one gives Calendar's 0-based month, so mMonthOfYear 3 becomes 2.
                // Only the date is set, so the time of day is left as the current time from
                // getInstance.
                cal.set(mYear, mMonthOfYear - 1, mDayOfMonth);
                EntrancePreferences.setUserAgeInMillis(cal.getTimeInMillis());
            }
        });
        return root;
    }

    @Override
    protected View onCreateDialogContentView() {
        int layoutId = R.layout.date_picker_dark;
        if (EntrancePreferences.isLightTheme()) {
            layoutId = R.layout.date_picker;
        }

        mDatePickerView = (DatePicker) LayoutInflater.from(getScene().getContext())
                .inflate(layoutId, null);
        Calendar c = Calendar.getInstance();
        if (EntrancePreferences.isUserAgeSet()) {
            c.setTimeInMillis(EntrancePreferences.getUserAgeInMillis());
            mYear = c.get(Calendar.YEAR);
            mMonthOfYear = c.get(Calendar.MONTH) + 1;
            mDayOfMonth = c.get(Calendar.DAY_OF_MONTH);
        } else {
            // With no stored age, only the year moves back: a current year Y presets the picker to
            // year Y minus 13, with today's month and day.
            mYear = c.get(Calendar.YEAR) - DEFAULT_AGE;
            mMonthOfYear = c.get(Calendar.MONTH) + 1;
            mDayOfMonth = c.get(Calendar.DAY_OF_MONTH);
        }
        mDatePickerView.init(mYear, mMonthOfYear - 1, mDayOfMonth,
                new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        mYear = year;
                        mMonthOfYear = monthOfYear + 1;
                        mDayOfMonth = dayOfMonth;
                    }
                });
        return mDatePickerView;
    }

    @Override
    protected void onRemovedFromScene(Scene scene) {
        super.onRemovedFromScene(scene);
        if (mDatePickerView != null) {
            // Re-initializing with a null listener detaches the change listener, so the picker
            // stops writing into this dialog's fields after removal.
            mDatePickerView.init(0, 0, 0, null);
        }
    }
}
