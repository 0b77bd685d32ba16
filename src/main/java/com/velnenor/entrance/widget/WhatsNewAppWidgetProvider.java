package com.velnenor.entrance.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.velnenor.entrance.DeepLinkActivity;
import com.velnenor.entrance.R;
import com.velnenor.entrance.settings.EntrancePreferences;

/**
 * App widget provider for the Entrance widget.
 */
public class WhatsNewAppWidgetProvider extends AppWidgetProvider {

    /** Extra key telling from where the activity was started. **/
    public static final String LAUNCH_START_EXTRA = "com.velnenor.entrance.launch.start.EXTRA";

    /** Value of {@link #LAUNCH_START_EXTRA} when started from the widget. **/
    public static final String LAUNCH_START_EXTRA_WIDGET =
            "com.velnenor.entrance.launch.start.extra.WIDGET";

    /** Value of {@link #LAUNCH_START_EXTRA} when started from the widget's out of box view. **/
    public static final String LAUNCH_START_EXTRA_WIDGET_OUTOFBOX =
            "com.velnenor.entrance.launch.start.extra.widget.OUTOFBOX";


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        updateWidgets(context, appWidgetManager, appWidgetIds);

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    private static void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int i = 0; i < appWidgetIds.length; i++) {
            // One adapter intent per widget id, so each widget instance binds its own factory.
            Intent intent = new Intent(context, CardListWidgetService.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            // When intents are compared, the extras are ignored, so we need to embed the extras
            // into the data so that the extras will not be ignored.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
            rv.setRemoteAdapter(R.id.list_view, intent);
            // Shown while the factory's getCount is 0.
            rv.setEmptyView(R.id.list_view, R.id.empty_view);
            // Required for the per-item fill-in intents from CardListWidgetService to fire.
            setPendingIntentTemplate(context, rv);
            // Stays in welcome mode until the widget-has-loaded-data preference is set.
            if (showWelcomeView()) {
                rv.setViewVisibility(R.id.out_of_box, View.VISIBLE);
                rv.setViewVisibility(R.id.header_background, View.INVISIBLE);
                setShowMeClickIntent(context, rv);
                // The empty_view animator shows child index 2 in welcome mode and index 1
                // otherwise.
                rv.setDisplayedChild(R.id.empty_view, 2);
            } else {
                // Removes the out-of-box children instead of hiding them.
                rv.removeAllViews(R.id.out_of_box);
                rv.setViewVisibility(R.id.header_background, View.VISIBLE);
                rv.setDisplayedChild(R.id.empty_view, 1);
                setMainClickIntent(context, rv, R.id.no_content);
                // The "%s" is replaced literally rather than through String.format.
                rv.setTextViewText(R.id.no_content, context
                        .getString(R.string.tap_open_app).replace("%s",
                                context.getString(R.string.app_name)));
            }
            // The header opens the app in both modes.
            setMainClickIntent(context, rv, R.id.header_clickable_area);
            appWidgetManager.updateAppWidget(appWidgetIds[i], rv);
        }
    }

    /**
     * Launches the app when pressing a viewID.
     *
     * @param context
     * @param rv
     * @param viewId
     */
    private static void setMainClickIntent(Context context, RemoteViews rv, int viewId) {
        // Should open up the main activity when any part of the header is pressed
        Intent clickIntent = new Intent(Intent.ACTION_VIEW, Uri
                .parse("entrance://app/landingpage"));

        clickIntent.setClass(context, DeepLinkActivity.class);
        clickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        clickIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        clickIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        clickIntent.putExtra(LAUNCH_START_EXTRA, LAUNCH_START_EXTRA_WIDGET);

        // The main and show-me intents are equal by Intent.filterEquals, so the show-me intent uses
        // its own request code to keep a separate PendingIntent with its own extras.
        PendingIntent pi = PendingIntent.getActivity(context, 0, clickIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(viewId, pi);
    }

    /**
     * Launches the app when pressing the "show me" button.
     *
     * @param context
     *            The context that the button belongs to.
     * @param rv
     *            The RemoteViews to modify.
     */
    private static void setShowMeClickIntent(Context context, RemoteViews rv) {
        // Should open up the the Entrance main activity when the button is pressed.
        Intent clickIntent = new Intent(Intent.ACTION_VIEW, Uri
                .parse("entrance://app/landingpage"));
        clickIntent.setClass(context, DeepLinkActivity.class);
        clickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        clickIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        clickIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        clickIntent.putExtra(LAUNCH_START_EXTRA, LAUNCH_START_EXTRA_WIDGET_OUTOFBOX);

        PendingIntent pi = PendingIntent.getActivity(context, 1, clickIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.widget_show_me_button, pi);
    }

    private static boolean showWelcomeView() {
        // Reads a preference that onWidgetDataPartiallyLoaded sets once and never clears.
        return !EntrancePreferences.getWidgetHasLoadedData();
    }

    /**
     * Sets a pending intent for all clicks on the widgets list. These can then be resolved by the
     * target fill in intent.
     *
     * @param context
     *            The context to use.
     * @param rv
     *            The RemoteViews to embed the PendingIntent template into.
     */
    private static void setPendingIntentTemplate(Context context, RemoteViews rv) {
        // Should open up the DeepLinkActivity when any part of the widget row is pressed and
        // the sub intent with the real data should be set with an fill in intent.
        Intent intent = new Intent(context, DeepLinkActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Has no action, data or extras. Each row's fill-in intent supplies those, while the
        // DeepLinkActivity component stays fixed. This also keeps it distinct from the main click
        // PendingIntent despite the same request code.
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setPendingIntentTemplate(R.id.list_view, pi);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context,
                                          AppWidgetManager appWidgetManager,
                                          int appWidgetId,
                                          Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    /**
     * Called when the ListViews data is loaded. Reloads the widgets views.
     *
     * @param context
     *            The context
     */
    public static void onWidgetDataLoaded(final Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context,
                WhatsNewAppWidgetProvider.class));
        // Makes each bound factory run onDataSetChanged and reload its cards.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.list_view);
    }

    /**
     * Triggered when a broadcast for the widget is received.
     *
     * @param context
     *            The context the receiver is running in.
     * @param intent
     *            The received intent.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    /**
     * Triggered when the widget should disable the welcome screen and load normal data into the
     * widget.
     *
     * @param context
     */
    public static void leaveOutOfBox(final Context context) {
        // Rebuilds the full views. showWelcomeView decides between welcome and normal mode.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context,
                WhatsNewAppWidgetProvider.class));
        updateWidgets(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Sets that the the data has just gone from empty to non empty. The first time this method is
     * called it will trigger an update to the views that will disable the out of box welcome
     * screen.
     *
     * @param context
     *            The Context to operate within.
     */
    public static void onWidgetDataPartiallyLoaded(final Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context,
                WhatsNewAppWidgetProvider.class));
        // Read before setting, so only the first call ever sees true.
        boolean showWelcome = !EntrancePreferences.getWidgetHasLoadedData();

        // Must happen before leaveOutOfBox, otherwise updateWidgets would still build the welcome
        // view.
        EntrancePreferences.setWidgetHasLoadedData();

        if (showWelcome) {
            leaveOutOfBox(context);
        }
        // Notifies on every call, not only the first.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.list_view);
    }
}
