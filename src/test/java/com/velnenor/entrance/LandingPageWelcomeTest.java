/*
 * Starts EntranceActivity with no consent stored and drives the welcome flow by idling the main
 * looper in 50 ms steps while the Choreographer is paused. Both tests read the ViewStack from
 * MainView. Its top entry is the WelcomeView at start, the LandingPage after AcceptButton is
 * clicked, and the PersonalDataInfoDialog after the disclaimer's link is followed. Touches on the
 * dialog go through the drawn window, so they hit the frame as a user tap would.
 */
package com.velnenor.entrance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.velnenor.entrance.dialogs.PersonalDataInfoDialog;
import com.velnenor.entrance.dialogs.WelcomeView;
import com.velnenor.entrance.landingpage.LandingPage;
import com.velnenor.entrance.mainview.MainView;
import com.velnenor.entrance.settings.EntrancePreferences;
import com.velnenor.entrance.view.ViewStack;
import com.velnenor.flix.components.NinePatchImage;
import com.velnenor.flix.components.StateButton;
import com.velnenor.flix.components.viewwrapper.ViewWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

/**
 * Welcome and consent: on the first start the welcome screen asks for consent over the landing page; agreeing
 * keeps the consent and uncovers the landing page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LandingPageWelcomeTest {

    /**
     * Advances the looper in 50 ms slices so every delayed message and frame along the way runs. A
     * length that isn't a multiple of 50 rounds up, e.g. 120 gives three slices.
     */
    private static void run(long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    @Test
    public void firstStartAsksForConsentAndAgreeingKeepsIt() throws Exception {
        BackgroundTestSupport.bindPreferences(RuntimeEnvironment.getApplication());
        // No consent exists yet after the preferences are bound, which is what makes this a first
        // start.
        assertFalse(EntrancePreferences.hasAcceptedData());
        // While paused, frames follow the looper clock that run moves forward, so the welcome
        // flow's frames happen inside the waits.
        ShadowChoreographer.setPaused(true);
        EntranceActivity activity = Robolectric.buildActivity(EntranceActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        run(1000);
        ViewStack stack = MainView.getViewStack(activity.getScene());
        assertEquals(WelcomeView.class, stack.peekFromStack().getClass());

        // The button is found by name on the top entry, the WelcomeView just checked.
        StateButton agree = stack.peekFromStack().findByName("AcceptButton");
        agree.click(0f, 0f);
        run(1000);

        // Agreeing stores both the data consent and the personal-data choice.
        assertTrue(EntrancePreferences.hasAcceptedData());
        assertTrue(EntrancePreferences.usePersonalData());
        assertEquals(LandingPage.class, stack.peekFromStack().getClass());
    }

    /**
     * The qualifier fixes the screen at 411 by 914 dp, so the dialog's frame has a set size for
     * the fraction-based tap below.
     */
    @Test
    @Config(qualifiers = "w411dp-h914dp")
    public void tapOnPersonalDataInfoBodyKeepsItOpen() throws Exception {
        BackgroundTestSupport.bindPreferences(RuntimeEnvironment.getApplication());
        ShadowChoreographer.setPaused(true);
        EntranceActivity activity = Robolectric.buildActivity(EntranceActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        run(1000);
        ViewStack stack = MainView.getViewStack(activity.getScene());
        ViewWrapper disclaimer = stack.peekFromStack().findByName("PersonalDataDisclaimer");
        // The link is followed by calling the first clickable span's onClick directly rather than
        // by a touch, since only the dialog it opens is under test.
        TextView text = disclaimer.getView();
        ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)[0].onClick(text);
        run(1000);
        // After the fixed second, up to 40 more 50 ms slices wait for the stack to report ready,
        // so the transition has ended before its top is checked.
        for (int i = 0; i < 40 && !stack.isReady(); i++) {
            run(50);
        }
        assertEquals(PersonalDataInfoDialog.class, stack.peekFromStack().getClass());

        // A tap on the dialog's frame, right of its title and away from its OK button.
        NinePatchImage frame = ScreenTestSupport.find(stack.peekFromStack(), NinePatchImage.class);
        // Drawing first places the views where they are hit-tested, and the returned root is the
        // view that receives the touches.
        View root = ScreenTestSupport.draw(activity.getWindow().getDecorView());
        // 90% across and 10% down the frame lands near its top-right corner. For example, a 300 by
        // 400 frame drawn at 20,50 is tapped at 290,90.
        float x = frame.getDrawnLeft() + frame.getWidth() * 0.9f;
        float y = frame.getDrawnTop() + frame.getHeight() * 0.1f;
        ScreenTestSupport.touch(root, MotionEvent.ACTION_DOWN, x, y);
        run(50);
        ScreenTestSupport.touch(root, MotionEvent.ACTION_UP, x, y);
        run(1000);

        // The dialog is still on top, so a tap on its body doesn't dismiss it.
        assertEquals(PersonalDataInfoDialog.class, stack.peekFromStack().getClass());
    }
}
