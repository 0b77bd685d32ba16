package com.velnenor.entrance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.velnenor.entrance.landingpage.LandingPage;
import com.velnenor.entrance.landingpage.cards.dialog.ChoiceButton;
import com.velnenor.entrance.landingpage.cards.dialog.DialogCard;
import com.velnenor.entrance.landingpage.cards.dialog.SingleChoiceComponent;
import com.velnenor.entrance.sdk.internal.DataSources;
import com.velnenor.entrance.sdk.internal.sync.SyncService;
import com.velnenor.entrance.settings.EntrancePreferences;
import com.velnenor.entrance.stub.ContentServer;
import com.velnenor.flix.components.Component;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * J11: the button of an action dialog card fires the card's intent and the card goes away
 * (at once, or when the user comes back, as the card says).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LandingPageCardActionTest {
    private Application mApp;
    private ContentServer mServer;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mServer = ContentServer.forRootUrl(mApp.getString(R.string.entrance_root_url));
        mServer.start();
        DataSources.localStorage(mApp).clear();
        EntrancePreferences.setHasAcceptedData(true);
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void actionDialogButtonFiresIntentAndDismissesCard() throws Exception {
        ActivityController<EntranceActivity> controller = Robolectric.buildActivity(
                EntranceActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        EntranceActivity activity = controller.get();
        List<SingleChoiceComponent> choices = new ArrayList<SingleChoiceComponent>();
        LandingPage landingPage = null;
        for (int i = 0; i < 300 && choices.isEmpty(); i++) {
            run(70);
            landingPage = first(activity.getScene(), LandingPage.class);
            collect(landingPage, SingleChoiceComponent.class, choices);
        }
        int dialogCards = count(landingPage, DialogCard.class);
        while (shadowOf(mApp).getNextStartedActivity() != null) {
            // drop what the start itself started
        }

        first(choices.get(0), ChoiceButton.class).click(0f, 0f);
        run(1000);
        // The started page is left again; a card that waits for that goes now.
        controller.pause().resume();
        run(1000);

        Intent fired = shadowOf(mApp).getNextStartedActivity();
        assertNotNull(fired);
        assertEquals(Intent.ACTION_VIEW, fired.getAction());
        assertEquals("entrance", fired.getData().getScheme());
        assertEquals(dialogCards - 1, count(landingPage, DialogCard.class));
    }

    private void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 70) {
            Intent started;
            while ((started = shadowOf(mApp).getNextStartedService()) != null) {
                if (SyncService.class.getName().equals(started.getComponent().getClassName())) {
                    Robolectric.buildService(SyncService.class, started).create().startCommand(0, 1);
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    private static int count(Component c, Class<?> type) {
        List<Object> found = new ArrayList<Object>();
        collect(c, type, found);
        return found.size();
    }

    private static <T> T first(Component c, Class<T> type) {
        List<T> found = new ArrayList<T>();
        collect(c, type, found);
        return found.isEmpty() ? null : found.get(0);
    }

    @SuppressWarnings("unchecked")
    private static <T> void collect(Component c, Class<?> type, List<T> found) {
        if (c == null) {
            return;
        }
        if (type.isInstance(c)) {
            found.add((T) c);
        }
        for (int i = 0; i < c.getNbrChildren(); i++) {
            collect(c.getChild(i), type, found);
        }
    }
}
