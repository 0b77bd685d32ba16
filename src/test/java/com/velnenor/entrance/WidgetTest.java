/*
 * Tests the home-screen widget through Robolectric's app-widget shadow: createWidget runs
 * WhatsNewAppWidgetProvider for a new widget id and layout, and the resulting views are checked
 * before and after onWidgetDataPartiallyLoaded.
 */
package com.velnenor.entrance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.TextView;

import com.velnenor.entrance.widget.WhatsNewAppWidgetProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Home-screen widget: a widget update sets up the widget, in welcome mode until the first widget data arrives,
 * then in list mode.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private Application mApp;
    private ShadowAppWidgetManager mWidgets;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // Must run before the widget is created, since the provider reads preferences when it
        // builds its views.
        BackgroundTestSupport.bindPreferences(mApp);
        mWidgets = shadowOf(AppWidgetManager.getInstance(mApp));
    }

    @Test
    public void widgetShowsWelcomeUntilDataThenTheList() {
        int id = mWidgets.createWidget(WhatsNewAppWidgetProvider.class, R.layout.widget_layout);

        View widget = mWidgets.getViewFor(id);
        // With no data yet, the out-of-box view shows and the list header stays invisible.
        assertEquals(View.VISIBLE, widget.findViewById(R.id.out_of_box).getVisibility());
        assertEquals(View.INVISIBLE, widget.findViewById(R.id.header_background).getVisibility());

        WhatsNewAppWidgetProvider.onWidgetDataPartiallyLoaded(mApp);

        // The view is fetched again so the assertions see the views after the data call.
        widget = mWidgets.getViewFor(id);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.header_background).getVisibility());
        String noContent = ((TextView) widget.findViewById(R.id.no_content)).getText().toString();
        // Only the app name is checked, so the test does not depend on the rest of the no-content
        // wording.
        assertTrue(noContent.contains(mApp.getString(R.string.app_name)));
    }
}
