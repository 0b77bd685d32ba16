/*
 * Schedules and shows one client-side promotional notification that points to the themes screen.
 * scheduleClientSideNotifications queues a persisted JobScheduler job for tomorrow at 20:00. When
 * the job runs, UserNotificationJobScheduler passes its job id to showNotification, which maps
 * THEMES_ID to the static themes notification. That notification is written into a JSON payload
 * and handed, with a fixed signature string, to NotificationService. Scheduling and showing both
 * check the same preference gate, so a setting changed in between still suppresses the
 * notification.
 */
package com.velnenor.entrance.notifications;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.velnenor.entrance.R;
import com.velnenor.entrance.gcm.messagehandler.NotificationService;
import com.velnenor.entrance.settings.EntrancePreferences;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class UserNotifications {

    /**
     * Used both as the JobScheduler job id and as the key showNotification switches on, so the two
     * uses must stay equal.
     */
    public static final int THEMES_ID = 1001;

    private static final UserNotification mThemesNotification = new UserNotification("themes01",
            R.string.notification_discover_title, R.string.notification_discover_themes_subtitle,
            "entrance:\\/\\/app\\/themes\\/");


    public static void scheduleClientSideNotifications(Context context) {
        if (!EntrancePreferences.usePersonalData() && EntrancePreferences.allowNotifications()
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Calendar cal = Calendar.getInstance();
            // Adding a day before fixing the hour always targets tomorrow at 20:00, so the delay
            // is always positive: at 10:00 it is 34 hours, and at 23:00 it is 21 hours.
            cal.add(Calendar.DAY_OF_YEAR, 1);
            cal.set(Calendar.HOUR_OF_DAY, 20);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            scheduleJob(context, THEMES_ID, cal.getTimeInMillis() - System.currentTimeMillis());
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void scheduleJob(Context context, int themesId,
            long delayInMilliseconds) {
        ComponentName componentName = new ComponentName(context, UserNotificationJobScheduler.class);
        JobInfo.Builder builder = new JobInfo.Builder(themesId, componentName);
        // The job may run once the delay has passed.
        builder.setMinimumLatency(delayInMilliseconds);
        // A persisted job is kept by JobScheduler across a reboot, so the reminder still fires if
        // the device restarts first.
        builder.setPersisted(true);

        JobScheduler jobScheduler = (JobScheduler)context.getSystemService(
                Context.JOB_SCHEDULER_SERVICE);
        // The deadline forces the job to run at most one hour after the earliest time, so a
        // 34-hour delay gives a window from 34 to 35 hours.
        builder.setOverrideDeadline(TimeUnit.HOURS.toMillis(1) + delayInMilliseconds);
        // Cancelling first drops any pending job with the same id, so repeated calls leave one job
        // with the latest timing.
        jobScheduler.cancel(themesId);
        jobScheduler.schedule(builder.build());
    }


    public static void showNotification(Context context, int id) {
        if (!EntrancePreferences.usePersonalData() && EntrancePreferences.allowNotifications()) {
            // Ids other than THEMES_ID are ignored.
            switch (id) {
                case THEMES_ID:
                    showNotification(context, mThemesNotification);
                    break;
                default:
                    break;
            }
        }
    }


    private static void showNotification(Context context, UserNotification notification) {
        Intent intent = new Intent(context, NotificationService.class);
        String type = null;
        String description = context.getResources().getString(notification.desc);
        String title = context.getResources().getString(notification.title);

        String id = notification.id;
        String target = notification.target;
        String URL = null;

        // URL, the icon and type are null, so string concatenation writes the JSON literal null
        // for those fields; the other values are placed inside quotes.
        String notificationPayload = "{\"image\":" + URL + ",\"icon\":" + null
                + ",\"intents\":[{\"data\":\"" + target + "\",\"action\":" +
                "\"android.intent.action.VIEW\",\"extras\":[]}],\"forcesync\":false,\"description\"" +
                ":\"" + description + "\",\"id\":\"" + id + "\",\"category\":\"promo\",\"notifica" +
                "tion_type\":" + type + ",\"title\":\"" + title + "\",\"script\":\"ZnVuY3Rpb24gc2" +
                "hvdWxkU2hvdygpIHsKICAgICAgICByZXR1cm4gdHJ1ZTsKfQ==\"}";
        intent.putExtra("notification_data", notificationPayload);

        String signaturePayload = "hBaC28OVJo0RB9YEP52iATVAGGM6BKPpZ6t11oUCTVXnxyXdoGPJfba1OiEL9+dCUhNgexCTJjSN+lckm4p/zQtd" +
                "IsFO11py9c+2v19gm8pm78FJEgNz0/08iO+C8EeVSTeDNqAFWx1j4UUyLZbG95X10vvU0aSocwYdQLak6rRxwTnY" +
                "Q5wZ0WHraftNovrZNqXIBTm49S3q9UYedcoGOZiJ4+MSZgR2qAQWSHysIGApneKcO36d5aJLF4+WS1GBRy/9bOfy" +
                "iy9kO1us87G8BIaYteOXbvhlq+HwvKpd3TKjMORv/V1RuKFoNrPDGvjWMvFvhg/yytmW7G2n+kewzkumu0wQA+Bw" +
                "XuTsBUfDGF/+8DVv/rUks20+kkbOxojDsY0qnzziIyfTDFDrJmW1MOGmCqfCW9ZvMFAqMasUTiaqq2lq8aVsaEnX" +
                "nm/HqIP2OWNOh47rLxFn2k9zyK0jFtx5ISjtRBJ/YFJmL/IhNIHnHBE6wXeqpu4nWDdxXfUVhz0iyYveVNPG6tWL" +
                "PgzUtIAfLkMMzJ2ZJfK/C6tVyPC8eB82DqxXpH1g5C4etvdqequNyl7Id/hRp5p8lDwdJqpeldasnzS1AjKkX/bL" +
                "6ydyB7HKthoqYC/Jnon/nfAM4nAW5WBRUMuLpcdn+YznpQ1G24bzHefr+8oNsLVNLtY=";

        intent.putExtra("notification_signature2", signaturePayload);
        // The service receives the payload under notification_data and the signature under
        // notification_signature2.
        context.startService(intent);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static class UserNotificationJobScheduler extends JobService {

        @Override
        public boolean onStartJob(JobParameters params) {
            UserNotifications.showNotification(getApplicationContext(), params.getJobId());
            // Returning false tells JobScheduler the work finished inside this call, so
            // jobFinished never has to be called.
            return false;
        }

        @Override
        public boolean onStopJob(JobParameters params) {
            // Returning false means an interrupted job is not rescheduled.
            return false;
        }
    }

    /**
     * title and desc are string resource ids, resolved when the notification is shown; id and
     * target go into the payload unchanged.
     */
    static class UserNotification {
        public String id;
        public int title;
        public int desc;
        public String target;

        public UserNotification(String id, int title, int desc, String target) {
            this.id = id;
            this.title = title;
            this.desc = desc;
            this.target = target;
        }
    }
}
