/*
 * Hosts the settings screen: it picks the light or dark theme before adding any content, then puts
 * SettingFragment in the activity's content area under a fixed tag so that dialogs can find it
 * again. SettingFragment loads the preference layout from XML and then wires each entry. Some
 * entries are removed depending on SDK features or on whether an ID is available, some open
 * dialogs or other activities, and two switches route their clicks through an interceptor so code
 * can act before, or instead of, the toggle. The personal data switch and the stored personal data
 * flag are kept in step in onResume, because turning the setting on restarts the app's entry flow
 * and does not flip the switch.
 */
package com.velnenor.entrance.settings;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import com.velnenor.entrance.EntranceActivity;
import com.velnenor.entrance.R;
import com.velnenor.entrance.dialogs.LicenseDialog;
import com.velnenor.entrance.dialogs.XperiaIdDialog;
import com.velnenor.entrance.logging.GaTrackingUtil;
import com.velnenor.entrance.sdk.EntranceSdk;
import com.velnenor.entrance.sdk.data.UpdateCenterItem;
import com.velnenor.entrance.utils.EntranceUtils;
import com.velnenor.entrance.utils.Theme;
import com.velnenor.flix.util.Utils;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Activity to fulfill the needs for the settings menu.
 * This is the central for settings in the application.
 *
 * The SetServerParamActivity can be used to set a mocked device set or
 * a custom udl server version.
 */
public class SettingsActivity extends Activity {

    /**
     * Used when the SDK returns an empty feedback URL.
     */
    private static final String FEEDBACK_LINK_FALLBACK =
            "https://feedback.example/community";

    /** This tag can be used to find the {@link SettingFragment} used by the activity. */
    public static final String SETTINGS_FRAGMENT_TAG = "settings-fragment-tag";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme must be set before the fragment adds its views, otherwise they are inflated
        // with the manifest's theme.
        if (EntrancePreferences.isLightTheme()) {
            setTheme(R.style.SettingsActivityTheme);
            Theme.LightTheme.apply();
        } else {
            setTheme(R.style.DarkSettingsActivityTheme);
            Theme.DarkTheme.apply();
        }

        SettingFragment settingsFragment = new SettingFragment();

        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Replacing, and not adding, means a recreated activity, for example after a theme change,
        // ends up with one settings fragment and not two stacked ones.
        ft.replace(android.R.id.content, settingsFragment, SETTINGS_FRAGMENT_TAG);
        ft.commit();

        EntrancePreferences.registerSettingsOpened();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            // The action bar's up button closes settings and returns true to mark the item as
            // handled.
            case android.R.id.home:
                // Close this activity when the up button is pressed
                finish();
                break;
            default:
                // Check for other options
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Fragment for settings preferences.
     */
    public static class SettingFragment extends PreferenceFragment {

        /** Update Center download setting preference */
        public static final String AUTOMATIC_UPDATE_SETTING_PREFERENCE = "auto_update_setting";

        /**
         * Kept so onResume can sync the switch with the stored flag and so the interceptor can
         * reach the switch's context.
         */
        private InterceptableSwitchPreference mPersonalDataCheckbox;
        private InterceptableSwitchPreference mNotificationsCheckbox;

        @Override
        public void onCreate(Bundle bundle) {
            super.onCreate(bundle);
            addPreferencesFromResource(R.xml.preferences);
            final EntranceSdk entranceSdk = new EntranceSdk(getActivity());

            initPersonalDataSettings();
            initXperiaIdSettings();
            initNotificationsSettings();
            initVideoInLandingPageSettings(entranceSdk);
            initThemeSettings();
            initFeedback(entranceSdk);
            initLicense();
            initAbout();
            initUpdateCenterSetting(entranceSdk);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Sync the personal data checkbox with the stored preference
            if (EntrancePreferences.usePersonalData() && !mPersonalDataCheckbox.isChecked()) {
                mPersonalDataCheckbox.performClick();
            }
        }

        private void initFeedback(final EntranceSdk entranceSdk) {
            Preference feedbackRef = findPreference("feedback");

            // When the feature flag is off, the entry is taken off the screen and gets no
            // listener.
            if (!entranceSdk.getFeatureConfig().showFeedbackInSettings().isEnabled()) {
                getPreferenceScreen().removePreference(feedbackRef);
            } else {
                feedbackRef.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Activity activity = getActivity();
                        // A click can arrive after the fragment is detached or while the activity
                        // is closing, so nothing is launched in that case.
                        if (activity != null && !activity.isFinishing()) {
                            String url = entranceSdk.getFeedbackUrl();
                            if (Utils.isTextEmpty(url)) {
                                url = FEEDBACK_LINK_FALLBACK;
                            }
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            // Starting an activity from the application context, which is not an
                            // activity, requires FLAG_ACTIVITY_NEW_TASK.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            Context context = activity.getApplicationContext();
                            context.startActivity(intent);
                        }
                        // Returning true marks the click as handled even when nothing was
                        // launched.
                        return true;
                    }
                });
            }
        }

        private void initAbout() {
            Preference p = findPreference("about");
            p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Clicks are ignored while the device is being driven by the monkey test tool,
                    // so automated runs never open the About screen.
                    if (!ActivityManager.isUserAMonkey()) {
                        Activity activity = getActivity();
                        if (activity != null && !activity.isFinishing()) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            ComponentName compName =
                                    new ComponentName(activity.getApplicationContext(),
                                            AboutViewActivity.class);
                            intent.setComponent(compName);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            Context context = activity.getApplicationContext();
                            context.startActivity(intent);
                        }
                    }
                    return true;
                }
            });
        }

        private void initLicense() {
            Preference p = findPreference("license");
            p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Activity activity = getActivity();
                    if (activity != null && !activity.isFinishing()) {
                        // Shown only while the activity is alive, since showing a fragment dialog
                        // on a detached fragment or a closing activity would fail.
                        LicenseDialog.newInstance().show(getFragmentManager(), "license_dialog");
                    }
                    return true;
                }
            });
        }

        private void initPersonalDataSettings() {
            mPersonalDataCheckbox = (InterceptableSwitchPreference) findPreference(
                    getResources().getString(R.string.personal_data));

            // The interceptor takes over every click on this switch, so turning it off and turning
            // it on follow different paths.
            mPersonalDataCheckbox.setInterceptor(
                    new InterceptableSwitchPreference.SwitchInterceptor() {
                @Override
                public void onIntercept(InterceptableSwitchPreference preference) {
                    boolean checked = preference.isChecked();
                    if (checked) {
                        // Pretend we pressed it to actually have it change to unchecked.
                        preference.performClick();

                        GaTrackingUtil.logPersonalDataSettingsChanged(false);
                        EntrancePreferences.updateUserPersonalDataProvider(
                                mPersonalDataCheckbox.getContext().getApplicationContext());

                        // Disable any external UDL services from being queried
                        EntranceUtils.enableExternalUDLServices(
                                mPersonalDataCheckbox.getContext(), false);
                        // Notify the Xperia services of the change
                        EntranceUtils.notifyXperiaServices(
                                mPersonalDataCheckbox.getContext(), false);

                        // Remove Xperia ID preference when deactivating personal data
                        Preference xperiaIdPreference = findPreference(getResources()
                                .getString(R.string.xperia_id));
                        if (xperiaIdPreference != null) {
                            // The ID was looked up with personal data in use; once it is off, the
                            // entry is removed. The null check covers the case where
                            // initXperiaIdSettings already removed it.
                            getPreferenceScreen().removePreference(xperiaIdPreference);
                        }

                    } else {
                        Activity activity = getActivity();
                        if (activity != null && !activity.isFinishing()) {
                            // Turning on does not toggle the switch here. Instead the accepted
                            // flag is cleared and the entry activity starts again with NEW_TASK
                            // and CLEAR_TASK, which ends the current task, this screen included,
                            // so the user goes through the data consent flow again.
                            EntrancePreferences.setHasAcceptedData(false);
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            ComponentName compName =
                                    new ComponentName(activity.getApplicationContext(),
                                            EntranceActivity.class);
                            intent.setComponent(compName);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            Context context = activity.getApplicationContext();
                            context.startActivity(intent);
                        }
                    }
                }
            });
        }

        private void initXperiaIdSettings() {
            Preference xperiaIdPreference =
                    findPreference(getResources().getString(R.string.xperia_id));
            boolean usePersonalData = EntrancePreferences.usePersonalData();
            // The lookup is given the current personal data flag. A null result means there is no
            // ID to show, so the entry is removed rather than shown blank.
            String xperiaId = EntranceUtils.getXperiaServiceAndroidId(
                    xperiaIdPreference.getContext(), usePersonalData);

            if (xperiaId == null) {
                getPreferenceScreen().removePreference(xperiaIdPreference);
            } else {
                // The summary shows the ID itself, and a click opens a dialog about it.
                xperiaIdPreference.setSummary(xperiaId);

                xperiaIdPreference
                        .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Activity activity = getActivity();
                        if (activity != null && !activity.isFinishing()) {
                            XperiaIdDialog.newInstance().show(
                                    getFragmentManager(), "xperia_id_dialog");
                        }
                        return true;
                    }
                });
            }

        }

        private void initNotificationsSettings() {

            mNotificationsCheckbox = (InterceptableSwitchPreference) findPreference(
                    getResources().getString(R.string.notifications));

            mNotificationsCheckbox.setInterceptor(
                    new InterceptableSwitchPreference.SwitchInterceptor() {
                        @Override
                        public void onIntercept(InterceptableSwitchPreference preference) {
                            boolean checked = preference.isChecked();
                            // Logs the state the switch will have after the toggle, which is the
                            // opposite of its state before the click.
                            GaTrackingUtil.logNotificationsSettingsChanged(!checked);
                            // A disclaimer appears only when notifications are being turned off;
                            // the switch still toggles on the next line whatever the user does in
                            // the dialog.
                            if (checked) {
                                // Show disclaimer here
                                NotificationsDisclaimerDialogFragment disclaimerFragment =
                                        new NotificationsDisclaimerDialogFragment();
                                disclaimerFragment
                                        .show(getFragmentManager(), "notifications disclaimer");
                            }
                            // Action always allowed, then we can handle what to do later.
                            preference.performClick();
                        }
            });
        }

        /**
         * Opens the date picker dialog on click and shows the stored date of birth as the summary,
         * or an empty summary when none is set.
         */
        private void initDateOfBirthSettings() {
            Preference dateOfBirthPref = findPreference(
                    getResources().getString(R.string.explicit_content));

            dateOfBirthPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    DatePickerDialogFragment dp = new DatePickerDialogFragment();
                    dp.show(getFragmentManager(), "date of birth");
                    return true;
                }
            });

            dateOfBirthPref.setSummary(getDateOfBirth());
        }

        private static String getDateOfBirth() {
            String dateOfBirth = "";

            // An unset age gives an empty string, so the summary is cleared and no date is shown.
            if (EntrancePreferences.isUserAgeSet()) {
                dateOfBirth = getDateOfBirth(EntrancePreferences.getUserAgeInMillis());
            }

            return dateOfBirth;
        }

        /**
         * Formats dateOfBirth in milliseconds to the current systems default locale as a string.
         */
        public static String getDateOfBirth(long dateOfBirthInMillis) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(dateOfBirthInMillis);
            // Uses the default date style and locale, and the time zone of the Calendar instance,
            // so the same millisecond value can show as a different day in another time zone.
            return DateFormat.getDateInstance().format(calendar.getTime());
        }

        private void initVideoInLandingPageSettings(EntranceSdk entranceSdk) {
            Preference autoplayPref =
                    findPreference(getResources().getString(R.string.autoplay_videos2));
            // The autoplay entry is removed from the screen every time the fragment is created.
            getPreferenceScreen().removePreference(autoplayPref);
        }

        private void initThemeSettings() {
            final Preference themesPref = findPreference(getResources().getString(R.string.themes));
            themesPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Returning true lets the new theme value be stored, and recreating the
                    // activity runs onCreate again so it applies the theme that matches it.
                    getActivity().recreate();
                    return true;
                }
            });
        }

        private void initUpdateCenterSetting(final EntranceSdk entranceSdk) {
            final ListPreference updateCenterPref =
                    (ListPreference) findPreference(AUTOMATIC_UPDATE_SETTING_PREFERENCE);
            UpdateCenterItem.AutomaticDownloadSetting updateCenterSetting =
                    entranceSdk.getUpdateCenterDownloadSetting();

            // The switch shows the SDK's current setting; UNKNOWN falls back to showing over Wi-Fi
            // only. This changes only the displayed value and does not write anything back to the
            // SDK.
            if (updateCenterSetting != UpdateCenterItem.AutomaticDownloadSetting.UNKNOWN) {
                updateCenterPref.setValue(Integer.toString(updateCenterSetting.getValue()));
            } else { // Set the default value (over WiFi only) if setting value is unknown
                updateCenterPref.setValue(Integer.toString(
                        UpdateCenterItem.AutomaticDownloadSetting.OVER_WIFI_ONLY.getValue()));
            }
            // getEntry returns the label that matches the value just set, so the summary shows the
            // readable choice and not its number.
            updateCenterPref.setSummary(updateCenterPref.getEntry());
            updateCenterPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean changed = false;

                    if (newValue instanceof String) {
                        String newValueString = (String) newValue;

                        // The list stores its values as strings of the enum's integer codes, so
                        // the code is parsed back and mapped to a setting.
                        int newValInt = Integer.parseInt(newValueString);
                        UpdateCenterItem.AutomaticDownloadSetting newSetting =
                                UpdateCenterItem.AutomaticDownloadSetting.map(newValInt);

                        if (newSetting != UpdateCenterItem.AutomaticDownloadSetting.UNKNOWN) {
                            // The SDK is updated first, then the value and summary are set right
                            // away, because the framework stores the new value only after this
                            // listener returns and getEntry would still give the old label.
                            entranceSdk.setUpdateCenterDownloadSetting(
                                    UpdateCenterItem.AutomaticDownloadSetting.map(newValInt));

                            int newValueIndex = updateCenterPref.findIndexOfValue(newValueString);
                            updateCenterPref.setValueIndex(newValueIndex);
                            updateCenterPref.setSummary(updateCenterPref.getEntry());
                            changed = true;
                        }
                    }
                    // Returning false for a value that is not a String, or one that maps to
                    // UNKNOWN, rejects the change, so neither the list nor the SDK changes.
                    return changed;
                }
            });
        }
    }
}
