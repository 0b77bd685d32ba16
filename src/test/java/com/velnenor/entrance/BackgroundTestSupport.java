package com.velnenor.entrance;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import com.velnenor.entrance.settings.EntrancePreferences;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Shared steps of the background-component tests.
 */
final class BackgroundTestSupport {

    private BackgroundTestSupport() {
    }

    /**
     * EntrancePreferences binds its storage once per process, but every test gets a new
     * application; bind it to this test's one.
     */
    static void bindPreferences(Application app) throws Exception {
        Field initialized = EntrancePreferences.class.getDeclaredField("isInitialized");
        initialized.setAccessible(true);
        initialized.setBoolean(null, false);
        EntrancePreferences.init(app);
    }

    /** The next started service of the given class; others started before it are skipped. */
    static Intent nextStartedService(Application app, Class<?> service) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError("not started: " + service.getName());
    }

    /** Runs an IntentService's work on this thread, as its worker thread would. */
    static void handle(IntentService service, Intent intent) throws Exception {
        Method m = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        m.setAccessible(true);
        m.invoke(service, intent);
    }
}
