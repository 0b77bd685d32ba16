/*
 * Checks where DeepLinkActivity sends the intents it is started with. route builds and creates the
 * activity, requires that it is already finishing after create, and returns the next activity it
 * started, or null. Entrance filter links and update-center application-update links go to
 * EntranceActivity, and the latter is rewritten to the application_updates link without an item
 * extra. An install request for an unknown package views the given fallback URI, or starts nothing
 * when no fallback is given.
 */
package com.velnenor.entrance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Deep links: DeepLinkActivity routes what it is started with on to EntranceActivity, or to the fallback
 * page, and finishes.
 */
@RunWith(RobolectricTestRunner.class)
public class LandingPageDeepLinkTest {

    private static Intent route(Intent intent) {
        Activity activity = Robolectric.buildActivity(DeepLinkActivity.class, intent).create().get();
        // Checked right after create, so the routing and the finish must both happen during
        // onCreate.
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void filterLinkGoesToEntranceActivityInANewTask() {
        Intent started = route(new Intent(Intent.ACTION_VIEW,
                Uri.parse("entrance://app/movies/card1/item2")));

        assertEquals(EntranceActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Uri.parse("entrance://app/movies/card1/item2"), started.getData());
        // Masks out all but the two task flags, so other flags don't affect the check, and both
        // must be set.
        int taskFlags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(taskFlags, started.getFlags() & taskFlags);
    }

    @Test
    public void updateCenterLinkOpensApplicationUpdatesEvenWithoutItem() {
        Intent started = route(new Intent(Intent.ACTION_VIEW,
                Uri.parse("content://com.sonyericsson.updatecenter.provider/applicationUpdate/7")));

        assertEquals(EntranceActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Uri.parse("entrance://app/application_updates"), started.getData());
        // The trailing 7 in the provider path is not forwarded as an item extra.
        assertFalse(started.hasExtra("com.velnenor.entrance.extra.ITEM"));
    }

    @Test
    public void unknownUpdateCenterAppOpensFallbackUriOrNothing() {
        Intent install = new Intent(DeepLinkActivity.ACTION_INSTALL_UC_APP);
        install.putExtra(DeepLinkActivity.EXTRA_INSTALL_UC_APP_PACKAGE_NAME, "com.example.none");
        install.putExtra(DeepLinkActivity.EXTRA_INSTALL_UC_APP_FALLBACK_URI,
                "http://127.0.0.1/app/com.example.none");
        Intent started = route(install);

        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("http://127.0.0.1/app/com.example.none"), started.getData());
        // No component, so the fallback is an implicit view intent that the system resolves.
        assertNull(started.getComponent());

        // The same request without a fallback URI must start nothing.
        install.removeExtra(DeepLinkActivity.EXTRA_INSTALL_UC_APP_FALLBACK_URI);
        assertNull(route(install));
    }
}
