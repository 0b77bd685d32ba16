/*
 * Starts EntranceActivity against a local content server with the data agreement already accepted.
 * It polls until the landing page shows a single-choice dialog card, clicks that card's button,
 * and checks that a view intent with the entrance scheme was started and that one dialog card is
 * gone. The pause and resume after the click cover cards that only leave once the user comes back.
 * A second test checks EntranceUtils.calculateDays over a span of more than two years.
 */
package com.velnenor.entrance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.velnenor.entrance.landingpage.LandingPage;
import com.velnenor.entrance.landingpage.cards.dialog.ChoiceButton;
import com.velnenor.entrance.landingpage.cards.dialog.DialogCard;
import com.velnenor.entrance.landingpage.cards.dialog.SingleChoiceComponent;
import com.velnenor.entrance.settings.EntrancePreferences;
import com.velnenor.entrance.stub.ContentServer;
import com.velnenor.entrance.utils.EntranceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Card interactions: the button of an action dialog card fires the card's intent and the card goes away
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
        mServer = ScreenTestSupport.startContentServer(mApp);
        // Accepted up front, so no acceptance screen has to be tapped before the landing page.
        EntrancePreferences.setHasAcceptedData(true);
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
        // Polls at most 300 times with 70 ms of run time each, about 21 s, stopping as soon as a
        // single-choice component exists; if none appears, choices.get(0) below throws.
        for (int i = 0; i < 300 && choices.isEmpty(); i++) {
            ScreenTestSupport.run(mApp, 70);
            landingPage = ScreenTestSupport.find(activity.getScene(), LandingPage.class);
            choices = ScreenTestSupport.findAll(landingPage, SingleChoiceComponent.class);
        }
        // Card count before the click, compared with the count at the end.
        int dialogCards = ScreenTestSupport.count(landingPage, DialogCard.class);
        // Drains the activities started during startup, so the next getNextStartedActivity returns
        // only the one the card fires.
        while (shadowOf(mApp).getNextStartedActivity() != null) {
            // drop what the start itself started
        }

        // Clicks the first choice's button at its local point 0,0.
        ScreenTestSupport.find(choices.get(0), ChoiceButton.class).click(0f, 0f);
        ScreenTestSupport.run(mApp, 1000);
        // The started page is left again; a card that waits for that goes now.
        controller.pause().resume();
        ScreenTestSupport.run(mApp, 1000);

        Intent fired = shadowOf(mApp).getNextStartedActivity();
        assertNotNull(fired);
        assertEquals(Intent.ACTION_VIEW, fired.getAction());
        assertEquals("entrance", fired.getData().getScheme());
        // The same landingPage object is counted again, so one card fewer means the clicked card
        // was removed from it.
        assertEquals(dialogCards - 1, ScreenTestSupport.count(landingPage, DialogCard.class));
    }

    @Test
    public void daysSinceTheHintWasDismissedCountEveryYearBetween() {
        // Going 800 days back crosses at least two year boundaries, so the result is 800 only if
        // the whole years in between are counted.
        Calendar dismissed = Calendar.getInstance();
        dismissed.add(Calendar.DAY_OF_YEAR, -800);

        assertEquals(800, EntranceUtils.calculateDays(dismissed.getTimeInMillis()));
    }
}
