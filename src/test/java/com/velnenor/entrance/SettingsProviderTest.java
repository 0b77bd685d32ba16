/*
 * Tests, under Robolectric, the values SettingsProvider returns when queried through the content
 * resolver at SETTINGS_URI; each name/value row is read into a map. Turning personal data off must
 * report 0 for both the personal data and UDL values. An activation broadcast carrying udl-flag
 * true must then set UDL to 1 while personal data stays 0. Any other path under the settings URI
 * must return no cursor.
 */
package com.velnenor.entrance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.velnenor.entrance.servicepromotion.ActivationReceiver;
import com.velnenor.entrance.settings.EntrancePreferences;
import com.velnenor.entrance.settings.SettingsProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings and service promotion: SettingsProvider reports the personal data and UDL settings, as the settings and the
 * service activation broadcasts leave them.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsProviderTest {

    /**
     * The action of the service activation broadcast, which is passed to ActivationReceiver
     * directly.
     */
    private static final String ACTION_ACTIVATE =
            "com.velnenor.xperiaservices.intent.action.ACTION_ACTIVATE_SERVICE";

    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        BackgroundTestSupport.bindPreferences(mApp);
    }

    @Test
    public void providerFollowsPersonalDataSetting() {
        EntrancePreferences.setUsePersonalData(mApp, true);
        // With personal data on, its value must read 1; the same provider is queried again after
        // the change.
        assertEquals(Integer.valueOf(1), query().get(SettingsProvider.USE_PERSONAL_DATA_VALUE));

        EntrancePreferences.setUsePersonalData(mApp, false);

        Map<String, Integer> values = query();
        assertEquals(Integer.valueOf(0), values.get(SettingsProvider.USE_PERSONAL_DATA_VALUE));
        assertEquals(Integer.valueOf(0), values.get(SettingsProvider.USE_UDL_DATA_VALUE));
    }

    @Test
    public void activationWithUdlFlagSetsOnlyUdl() {
        // Personal data is switched off first, so a UDL value of 1 afterwards can only come from
        // the broadcast.
        EntrancePreferences.setUsePersonalData(mApp, false);
        Intent activate = new Intent(ACTION_ACTIVATE);
        activate.putExtra("udl-flag", true);

        new ActivationReceiver().onReceive(mApp, activate);

        Map<String, Integer> values = query();
        assertEquals(Integer.valueOf(0), values.get(SettingsProvider.USE_PERSONAL_DATA_VALUE));
        assertEquals(Integer.valueOf(1), values.get(SettingsProvider.USE_UDL_DATA_VALUE));
    }

    @Test
    public void otherUriGivesNoCursor() {
        Uri other = Uri.withAppendedPath(SettingsProvider.SETTINGS_URI, "other");
        // A path appended to SETTINGS_URI must give null, not an empty cursor.
        assertNull(mApp.getContentResolver().query(other, null, null, null, null));
    }

    private Map<String, Integer> query() {
        Map<String, Integer> values = new HashMap<>();
        // Each row holds the setting name in column 0 and its int value in column 1; a repeated
        // name keeps the last value. A null cursor would throw on moveToNext, so this URI must
        // return one.
        try (Cursor c = mApp.getContentResolver().query(SettingsProvider.SETTINGS_URI, null, null,
                null, null)) {
            while (c.moveToNext()) {
                values.put(c.getString(0), c.getInt(1));
            }
        }
        return values;
    }
}
