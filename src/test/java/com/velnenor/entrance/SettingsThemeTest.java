/*
 * Tests under Robolectric that picking Dark in the settings theme dialog stores a dark theme and
 * recreates SettingsActivity dark. The test finds the theme preference row in the activity's list
 * by its title and clicks it to open an AlertDialog. It then clicks the dialog's second entry and
 * idles the main looper so the recreation runs. The theme is read through the android:isLightTheme
 * attribute.
 */
package com.velnenor.entrance;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.res.TypedArray;
import android.os.Looper;
import android.widget.ListView;

import com.velnenor.entrance.settings.EntrancePreferences;
import com.velnenor.entrance.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Settings: choosing Dark in the settings' theme list stores it and recreates the settings in the dark theme.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsThemeTest {

    @Test
    public void choosingDarkRecreatesSettingsInDarkTheme() throws Exception {
        // Preferences are bound before the activity is built, so the activity reads the bound
        // store from its first frame.
        BackgroundTestSupport.bindPreferences(RuntimeEnvironment.getApplication());
        ActivityController<SettingsActivity> controller =
                Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity light = controller.get();
        assertTrue(isLight(light));

        ListView list = light.findViewById(android.R.id.list);
        String themeTitle = light.getString(R.string.settings_themes_title);
        // Scans every adapter row and keeps the last one whose title matches the theme title; if
        // none matches, position stays -1.
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (themeTitle.contentEquals(((android.preference.Preference) list.getAdapter().getItem(i)).getTitle())) {
                position = i;
            }
        }
        // getChildAt takes an index among the laid-out rows, so this index matches the adapter
        // position only while the list shows its first row at the top.
        list.performItemClick(list.getChildAt(position), position, position);
        // The dialog that the theme row's click opened is the latest dialog shown.
        AlertDialog themes = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle(); // lays out the dialog's list: entry 1 is Dark
        shadowOf(themes.getListView()).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();

        // The stored choice must now be dark.
        assertFalse(EntrancePreferences.isLightTheme());
        // A different instance from the controller shows the activity was recreated rather than
        // restyled in place.
        assertNotSame(light, controller.get());
        assertFalse(isLight(controller.get()));
    }

    private static boolean isLight(SettingsActivity activity) {
        // Reads android:isLightTheme from the activity's theme, defaulting to false when absent;
        // the TypedArray is recycled in finally even if reading throws.
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[] {android.R.attr.isLightTheme});
        try {
            return a.getBoolean(0, false);
        } finally {
            a.recycle();
        }
    }
}
