package com.velnenor.entrance;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.velnenor.entrance.stub.ContentServer;
import com.velnenor.entrance.stub.DeviceStandIns;
import com.velnenor.entrance.widget.CardListWidgetService;
import com.velnenor.entrance.widget.WhatsNewAppWidgetProvider;
import com.velnenor.flix.backend.FlixView;
import com.velnenor.flix.components.Component;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The start: Robolectric hosts the app the way the system does. Run through the README's start command:
 * {@code mvn test -Dtest=Start [-Dstart=...] [-Dsteps=...]}.
 * <p>
 * -Dstart: {@code activity:CLASS}, {@code service:CLASS}, {@code broadcast:CLASS} or {@code query:URI}
 * (CLASS relative to com.velnenor.entrance when it starts with a dot; default: the launcher activity).
 * -Daction, -Ddata, -Dextras ({@code key=value,flag:b=true,n:i=3,l:l=5,text:file=FILE}) build the intent.
 * -Dsteps: {@code tap:x,y;back;wait:ms;drag:x1,y1,x2,y2[,holdMs];reopen;next;query;jobs;install}, each followed by a PNG
 * ({@code install}: the store installs the app whose page the app opened in it). -Dquery=URI queries a
 * provider at the step {@code query} and at the end. The step {@code next} starts -Dnext (as -Dstart) with
 * -Dnext.action, -Dnext.data and -Dnext.extras, as another program would while the app runs. -Dinput=FILE
 * takes the steps one a line from FILE as they are written to it. An activity of
 * the app that the app starts comes to the front, and back returns from it.
 * -Dserver=off starts no content server; -Dnetwork=off leaves the device with no active network; the device's other programs (update center, skin manager) stand in
 * through DeviceStandIns (-Dupdatecenter=FILE gives the update center's rows). -Dsim=MCCMNC puts a SIM of that operator
 * in the device. -Dwidget=on places the app's widget on the home screen before the start and shows it at the end
 * (target/start-widget.png). Screens go to target/start-N.png; the log and
 * each notification the app posts to stdout. The step {@code jobs} runs the jobs the app scheduled, as JobScheduler does
 * when their time comes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = StartApplication.class, shadows = {ShadowCameraForStart.class, ShadowWebViewForStart.class})
public class Start {

    private static int sStartId;
    private int mShot;
    private int mStep;
    private ActivityController<? extends Activity> mController;
    private final Deque<ActivityController<? extends Activity>> mStack = new ArrayDeque<>();
    /** An activity started for a result: the one that asked and its request code. */
    private final Map<ActivityController<?>, Object[]> mResultTo = new HashMap<>();
    /** The notifications already printed. */
    private final Set<Notification> mPrinted = new HashSet<>();
    /** The package whose page the app last opened in the store (market://details?id=PACKAGE). */
    private String mStorePackage;
    /** The id of the app's widget on the home screen (-Dwidget=on), or 0. */
    private int mWidget;

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        // The scene asks for a new frame while it animates: frames come only as the looper's clock advances.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        if ("off".equals(System.getProperty("network"))) {
            // The device is offline: no active network.
            ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(connectivity).setActiveNetworkInfo(null);
        }
        insertSim(System.getProperty("sim"));
        ContentServer server = "off".equals(System.getProperty("server")) ? null : startServer();
        try {
            RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers", "w411dp-h914dp"));
            if ("on".equals(System.getProperty("widget"))) {
                // As a launcher does: the widget gets an id on the home screen, and the system sends
                // APPWIDGET_UPDATE with it to the app's provider.
                mWidget = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
                        .createWidget(WhatsNewAppWidgetProvider.class, R.layout.widget_layout);
            }
            String what = System.getProperty("start", "activity:.EntranceActivity");
            String kind = what.substring(0, what.indexOf(':'));
            String target = what.substring(what.indexOf(':') + 1);
            Context context = RuntimeEnvironment.getApplication();
            Intent intent = buildIntent(context, kind.equals("query") ? null : target, "");
            switch (kind) {
                case "activity":
                    run(context, intent);
                    break;
                case "service":
                    context.startService(intent);
                    runLooper(5000);
                    break;
                case "broadcast":
                    context.sendBroadcast(intent);
                    runLooper(5000);
                    break;
                case "query":
                    query(context.getContentResolver(), Uri.parse(target));
                    break;
                default:
                    throw new IllegalArgumentException("unknown start kind " + kind);
            }
            if (System.getProperty("query") != null) {
                query(context.getContentResolver(), Uri.parse(System.getProperty("query")));
            }
            if (mWidget != 0) {
                showWidget(context);
            }
            printNotifications();
            if (mPrinted.isEmpty()) {
                System.out.println("NOTIFICATIONS: none posted");
            }
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            while (next != null) {
                System.out.println("STARTED ACTIVITY: " + next + " extras=" + next.getExtras());
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
        } finally {
            if (server != null) {
                for (ContentServer.Request request : server.requests()) {
                    System.out.println("CONTENT SERVER GOT: " + request);
                }
                server.close();
            }
        }
    }

    /** Starts the content server stand-in (stubs/server) and points the app's root URL at it. */
    private static ContentServer startServer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ContentServer server = ContentServer.forRootUrl(context.getString(R.string.entrance_root_url));
        server.start();
        System.out.println("CONTENT SERVER: " + server.rootUrl());
        return server;
    }

    /** Puts a SIM of the operator (its mcc and mnc, e.g. 24001) in the device, on its home network; null: none. */
    private static void insertSim(String operator) {
        if (operator != null) {
            TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            shadowOf(telephony).setSimOperator(operator);
            shadowOf(telephony).setNetworkOperator(operator);
        }
    }

    /** The store installs the package on the device, as after the user's tap on install on its page. */
    private static void installFromStore(Context context, String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        DeviceStandIns.installPackage(context, info);
    }

    /**
     * Shows the home screen's widget as the launcher draws it, across the screen's width and half its height: its
     * list takes its rows from the app's RemoteViewsService, as the launcher's list adapter does; the PNG goes to
     * target/start-widget.png and its views are printed.
     */
    private void showWidget(Context context) throws Exception {
        View widget = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(mWidget);
        Intent intent = new Intent(context, CardListWidgetService.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mWidget);
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(CardListWidgetService.class, intent)
                .create().get().onGetViewFactory(intent);
        factory.onCreate();
        factory.onDataSetChanged();
        final List<View> rows = new ArrayList<>();
        ListView list = widget.findViewById(R.id.list_view);
        for (int i = 0; i < factory.getCount(); i++) {
            rows.add(factory.getViewAt(i).apply(context, list));
        }
        list.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return rows.size();
            }

            @Override
            public Object getItem(int position) {
                return rows.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return rows.get(position);
            }
        });
        int width = context.getResources().getDisplayMetrics().widthPixels;
        int height = context.getResources().getDisplayMetrics().heightPixels / 2;
        widget.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0xFF37474F); // the home screen's wallpaper, which the widget's clear parts show
        widget.draw(canvas);
        File file = writePng(bitmap, "target/start-widget.png");
        System.out.println("WIDGET: " + file.getAbsolutePath() + " (" + width + "x" + height + "), "
                + rows.size() + " rows from " + CardListWidgetService.class.getSimpleName());
        printViews(widget, 0, 0, "");
        factory.onDestroy();
    }

    /** Prints the shown views: class, id, place in the widget (the parent's place plus x,y), size, and text. */
    private static void printViews(View view, int x, int y, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        x += view.getLeft();
        y += view.getTop();
        String id = view.getId() > 0 ? " " + view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + " [" + x + "," + y + " "
                + view.getWidth() + "x" + view.getHeight() + "]" + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printViews(((ViewGroup) view).getChildAt(i), x, y, indent + "  ");
            }
        }
    }

    /** The intent of -Dstart (prefix "") or -Dnext (prefix "next."), from the options with that prefix. */
    private Intent buildIntent(Context context, String target, String prefix) throws Exception {
        Intent intent = new Intent(System.getProperty(prefix + "action"));
        if (target != null) {
            String name = target.startsWith(".") ? context.getPackageName() + target : target;
            intent.setComponent(new ComponentName(context.getPackageName(), name));
        }
        if (System.getProperty(prefix + "data") != null) {
            intent.setData(Uri.parse(System.getProperty(prefix + "data")));
        }
        String extras = System.getProperty(prefix + "extras", "");
        for (String pair : extras.split(",")) {
            if (pair.isEmpty()) {
                continue;
            }
            String key = pair.substring(0, pair.indexOf('='));
            String value = pair.substring(pair.indexOf('=') + 1);
            String type = key.contains(":") ? key.substring(key.indexOf(':') + 1) : "s";
            key = key.contains(":") ? key.substring(0, key.indexOf(':')) : key;
            switch (type) {
                case "b": intent.putExtra(key, Boolean.parseBoolean(value)); break;
                case "i": intent.putExtra(key, Integer.parseInt(value)); break;
                case "l": intent.putExtra(key, Long.parseLong(value)); break;
                case "file": intent.putExtra(key, new String(Files.readAllBytes(Paths.get(value)), StandardCharsets.UTF_8)); break;
                default: intent.putExtra(key, value);
            }
        }
        return intent;
    }

    private void run(Context context, Intent intent) throws Exception {
        launch(intent);
        runLooper(6000);
        if (!settle(context)) {
            return;
        }
        shot(mController.get());
        String step;
        while ((step = nextStep()) != null) {
            if (step.isEmpty()) {
                continue;
            }
            Activity activity = mController.get();
            View root = activity.getWindow().getDecorView();
            String[] args = step.contains(":") ? step.substring(step.indexOf(':') + 1).split(",") : new String[0];
            if (step.startsWith("tap")) {
                touch(root, MotionEvent.ACTION_DOWN, f(args[0]), f(args[1]));
                runLooper(50);
                touch(root, MotionEvent.ACTION_UP, f(args[0]), f(args[1]));
            } else if (step.startsWith("drag")) {
                touch(root, MotionEvent.ACTION_DOWN, f(args[0]), f(args[1]));
                for (int i = 1; i <= 10; i++) {
                    runLooper(16);
                    touch(root, MotionEvent.ACTION_MOVE, f(args[0]) + (f(args[2]) - f(args[0])) * i / 10,
                            f(args[1]) + (f(args[3]) - f(args[1])) * i / 10);
                }
                if (args.length > 4) {
                    // Held still before lifting: the list stops where the finger left it, with no fling.
                    runLooper(Long.parseLong(args[4]));
                    touch(root, MotionEvent.ACTION_MOVE, f(args[2]), f(args[3]));
                }
                touch(root, MotionEvent.ACTION_UP, f(args[2]), f(args[3]));
            } else if (step.equals("back")) {
                activity.onBackPressed();
            } else if (step.equals("reopen")) {
                // The user leaves the app and opens it again: the same process, its data kept.
                while (!mStack.isEmpty()) {
                    mStack.pop().pause().stop().destroy();
                }
                launch(intent);
            } else if (step.equals("next")) {
                // Another program or the system starts the -Dnext target while the app runs.
                String next = System.getProperty("next");
                String kind = next.substring(0, next.indexOf(':'));
                Intent nextIntent = buildIntent(context, next.substring(next.indexOf(':') + 1), "next.");
                if (kind.equals("activity")) {
                    mController.pause();
                    launch(nextIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } else if (kind.equals("service")) {
                    context.startService(nextIntent);
                } else {
                    context.sendBroadcast(nextIntent);
                }
            } else if (step.equals("query")) {
                query(context.getContentResolver(), Uri.parse(System.getProperty("query")));
            } else if (step.equals("jobs")) {
                runScheduledJobs(context);
            } else if (step.equals("install")) {
                installFromStore(context, mStorePackage);
            }
            runLooper(step.startsWith("wait") ? Long.parseLong(args[0]) : 2000);
            if (!settle(context)) {
                return;
            }
            shot(mController.get());
        }
    }

    /**
     * The next step of -Dsteps; with -Dinput=FILE, the next line written to that file, waited for while the app
     * stands still, so that a user can look at each screen before the next step ("end" or 30 minutes without a
     * line end the run).
     */
    private String nextStep() throws Exception {
        String input = System.getProperty("input");
        if (input == null) {
            String[] steps = System.getProperty("steps", "").split(";");
            return mStep < steps.length ? steps[mStep++] : null;
        }
        for (long waited = 0; waited < 30 * 60 * 1000; waited += 200) {
            File file = new File(input);
            List<String> lines = file.exists() ? Files.readAllLines(file.toPath()) : Collections.emptyList();
            if (lines.size() > mStep) {
                String line = lines.get(mStep++).trim();
                return line.equals("end") ? null : line;
            }
            Thread.sleep(200);
        }
        return null;
    }

    /**
     * Brings an activity the app started to the front; a finished one leaves, and the one below comes back as
     * the system does. False when none is left.
     */
    private boolean settle(Context context) throws Exception {
        followStartedActivities(context);
        while (mController.get().isFinishing()) {
            System.out.println("ACTIVITY FINISHED: " + mController.get().getClass().getName());
            ActivityController<? extends Activity> finished = mController;
            mStack.remove(finished);
            if (mStack.isEmpty()) {
                return false;
            }
            mController = mStack.peek();
            Object[] resultTo = mResultTo.remove(finished);
            if (resultTo != null && resultTo[0] == mController) {
                // As the system does, the result goes back to the activity that asked for it before it resumes.
                shadowOf(mController.get()).callOnActivityResult((Integer) resultTo[1],
                        shadowOf(finished.get()).getResultCode(), shadowOf(finished.get()).getResultIntent());
            }
            mController.resume();
            runLooper(500);
            followStartedActivities(context);
        }
        return true;
    }

    private void launch(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // Each start gets its own copy of the intent, as from the system; the app may change it.
        mController = Robolectric.buildActivity(type, new Intent(intent)).setup();
        mStack.push(mController);
    }

    /** As the system does, an activity of this app that the app starts comes to the front; others are logged. */
    private void followStartedActivities(Context context) throws Exception {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("STARTED ACTIVITY: " + next + " extras=" + next.getExtras());
            if ("market".equals(next.getScheme())) {
                mStorePackage = next.getData().getQueryParameter("id");
            }
            ShadowActivity.IntentForResult forResult = shadowOf(mController.get()).getNextStartedActivityForResult();
            ActivityController<? extends Activity> caller = mController;
            ResolveInfo info = context.getPackageManager().resolveActivity(next, 0);
            if (info != null && context.getPackageName().equals(info.activityInfo.packageName)) {
                Intent own = new Intent(next).setClassName(context, info.activityInfo.name);
                boolean clearTask = (next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
                ActivityController<? extends Activity> existing = null;
                for (ActivityController<? extends Activity> c : mStack) {
                    if (!clearTask && info.activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                            && c.get().getClass().getName().equals(info.activityInfo.name)) {
                        existing = c;
                    }
                }
                if (clearTask || existing != null) {
                    // A cleared task, or the activities above a single-task one that takes the intent, finish.
                    while (!mStack.isEmpty() && mStack.peek() != existing) {
                        mStack.pop().pause().stop().destroy();
                    }
                } else {
                    mController.pause();
                }
                if (existing != null) {
                    mController = existing;
                    mController.newIntent(own);
                } else {
                    launch(own);
                    if (forResult != null && forResult.intent.filterEquals(next)) {
                        mResultTo.put(mController, new Object[] {caller, forResult.requestCode});
                    }
                }
                runLooper(3000);
            }
        }
    }

    private static float f(String s) {
        return Float.parseFloat(s.trim());
    }

    /** Touches the screen: a showing dialog's window (drawn centred, as in the PNG) takes it, else the activity's. */
    private static void touch(View root, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            x -= (root.getWidth() - window.getWidth()) / 2f;
            y -= (root.getHeight() - window.getHeight()) / 2f;
            root = window;
        }
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        root.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Runs the main looper for the given time, and, as the system does, the services the app starts. */
    private void runLooper(long millis) throws Exception {
        for (long t = 0; t < millis; t += 16) {
            try {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            } catch (NullPointerException e) {
                if (!recreating(e)) {
                    throw e;
                }
                // Robolectric's recreate asks for window focus before the first frame, which the paused
                // choreographer holds back: the frame runs first, then the new activity gets focus.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
                mController.windowFocusChanged(true);
                mController.topActivityResumed(true);
            }
            runStartedServices();
            Thread.sleep(5); // lets the app's worker threads (network, disk) go on in real time
        }
    }

    private static boolean recreating(Throwable e) {
        for (StackTraceElement element : e.getStackTrace()) {
            if (element.getClassName().equals(ActivityController.class.getName())
                    && element.getMethodName().equals("recreate")) {
                return true;
            }
        }
        return false;
    }

    private static void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            System.out.println("STARTED SERVICE: " + intent + " extras=" + intent.getExtras());
            if (intent.getComponent() == null) {
                continue;
            }
            Class<?> type;
            try {
                type = Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                continue; // another program's service that has no stand-in class: only logged
            }
            if (Service.class.isAssignableFrom(type)) {
                @SuppressWarnings("unchecked")
                Class<? extends Service> service = (Class<? extends Service>) type;
                Robolectric.buildService(service, intent).create().startCommand(0, ++sStartId);
            }
        }
    }

    /** The time of each job the app scheduled comes: as JobScheduler does, its service runs it with its id and extras. */
    private static void runScheduledJobs(Context context) throws Exception {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            System.out.println("JOB RUNS: " + job.getService().getClassName() + " id=" + job.getId() + " extras=" + job.getExtras());
            if (!job.isPeriodic()) {
                scheduler.cancel(job.getId());
            }
            @SuppressWarnings("unchecked")
            Class<? extends JobService> type = (Class<? extends JobService>) Class.forName(job.getService().getClassName());
            Robolectric.buildService(type).create().get().onStartJob(new JobParameters(null, null, job.getId(),
                    job.getExtras(), null, null, 0, false, false, false, null, null, null));
        }
    }

    /** Prints each notification the app posted since the last look: its id, title, text and what its tap opens. */
    private void printNotifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            Notification notification = posted.getNotification();
            if (mPrinted.add(notification)) {
                System.out.println("NOTIFICATION " + posted.getId() + ": \""
                        + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + "\" \""
                        + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + "\", a tap opens "
                        + (notification.contentIntent != null
                        ? shadowOf(notification.contentIntent).getSavedIntent().toUri(0) : "nothing"));
            }
        }
    }

    private void shot(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            // A dialog has its own window: it is drawn centred over the activity, on a dim.
            View window = dialog.getWindow().getDecorView();
            canvas.drawColor(0x99000000);
            canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            printTree(window);
        }
        File file = writePng(bitmap, "target/start-" + (mShot++) + ".png");
        System.out.println("SCREEN: " + file.getAbsolutePath() + " (" + root.getWidth() + "x" + root.getHeight() + ")");
        printTree(root);
        printNotifications();
    }

    private static File writePng(Bitmap bitmap, String path) throws Exception {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Prints the view tree and, for a FlixView, its scene's component tree. */
    private static void printTree(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTree(((ViewGroup) view).getChildAt(i));
            }
        }
        if (view instanceof FlixView) {
            printComponents(((FlixView) view).getScene(), "");
        }
        if (view instanceof WebView) {
            // Robolectric's WebView draws no page: what it was given to show is printed instead.
            System.out.println("WebView loaded " + shadowOf((WebView) view).getLastLoadedUrl() + ", JS bridge "
                    + (shadowOf((WebView) view).getJavascriptInterface("entranceController") != null));
        }
    }

    private static void printComponents(Component c, String indent) {
        if (!c.isVisible()) {
            return;
        }
        String text = c instanceof Component.TextComponent ? " \"" + ((Component.TextComponent) c).getText() + "\"" : "";
        System.out.println(indent + c.getClass().getSimpleName() + (c.getName() != null ? " " + c.getName() : "")
                + String.format(" [screen %.0f,%.0f %.0fx%.0f]", c.getDrawnLeft(), c.getDrawnTop(), c.getWidth(),
                c.getHeight()) + text);
        for (int i = 0; i < c.getNbrChildren(); i++) {
            printComponents(c.getChild(i), indent + "  ");
        }
    }

    private static void query(ContentResolver resolver, Uri uri) {
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            if (cursor == null) {
                System.out.println("QUERY " + uri + ": no cursor");
                return;
            }
            System.out.println("QUERY " + uri + ": " + cursor.getCount() + " rows");
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    row.append(cursor.getColumnName(i)).append('=').append(cursor.getString(i)).append(' ');
                }
                System.out.println("  " + row);
            }
        }
    }
}
