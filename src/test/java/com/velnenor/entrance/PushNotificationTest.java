/*
 * Tests the push-message path under Robolectric. A message bundle goes to
 * GcmNotificationListener.onMessageReceived, which starts NotificationService, and the test hands
 * that started intent to a set-up NotificationService before checking the outcome. Each payload
 * carries a Base64-encoded script and is signed over that script with the sender's private key,
 * loaded from test resources. The tests expect a notification when the signature matches and the
 * script returns true, nothing when either fails, and a queued job for a future trigger time.
 * Further tests cover a sync message arming a forced-sync alarm, token registration and refresh,
 * the scheduled themes notification and the inactive-user reminder.
 */
package com.velnenor.entrance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.velnenor.entrance.data.SyncAlarmReceiver;
import com.velnenor.entrance.gcm.GcmNotificationListener;
import com.velnenor.entrance.gcm.InstanceIDTokenService;
import com.velnenor.entrance.gcm.RegistrationIntentService;
import com.velnenor.entrance.gcm.messagehandler.NotificationService;
import com.velnenor.entrance.gcm.messagehandler.SignatureUtils;
import com.velnenor.entrance.notifications.InactiveUserReceiver;
import com.velnenor.entrance.notifications.UserNotifications;
import com.velnenor.entrance.security.AssetsKeyStore;
import com.velnenor.entrance.security.KeyStore;
import com.velnenor.entrance.security.Keys;
import com.velnenor.entrance.settings.EntrancePreferences;
import com.velnenor.entrance.settings.SettingsActivity;
import com.velnenor.entrance.stub.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.concurrent.TimeUnit;

/**
 * Push messages, push registration and user notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    /**
     * A script that answers true; tests sign it and embed it Base64-encoded in the payload.
     */
    private static final String SHOW_SCRIPT = "function shouldShow() { return true; }";

    /** The push sender's keys: its private key is kept with the tests, out of the app. */
    private static final KeyStore SENDER_KEYS = new KeyStore() {
        @Override
        public PublicKey getPublicKey(String keyId) {
            // Returns null for any key id; the tests use this store only to sign.
            return null;
        }

        @Override
        public PrivateKey getPrivateKey(String keyId) {
            // Loads <keyId>.der from the root of the test classpath as a PKCS#8-encoded RSA
            // private key; the key id comes from the caller.
            try (InputStream in = PushNotificationTest.class.getResourceAsStream(
                    "/" + keyId + ".der")) {
                return KeyFactory.getInstance("RSA").generatePrivate(
                        new PKCS8EncodedKeySpec(in.readAllBytes()));
            } catch (Exception e) {
                // Any failure becomes an AssertionError, so the test fails at once. A missing
                // resource leaves in null, and readAllBytes then throws; a bad encoding fails in
                // generatePrivate.
                throw new AssertionError(e);
            }
        }
    };

    private Application mApp;
    private NotificationManager mNotificationManager;
    private ContentServer mServer;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mNotificationManager = (NotificationManager) mApp.getSystemService(
                Context.NOTIFICATION_SERVICE);
        BackgroundTestSupport.bindPreferences(mApp);
        // Started on its own address; payload puts mServer.url() in the image field, so the
        // picture fetch reaches this server.
        mServer = new ContentServer();
        mServer.start();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void signedNotificationMessageIsShown() throws Exception {
        // The signature is computed over the script text alone. Edits to other payload fields, as
        // in the tap test, leave it valid.
        String signature = SignatureUtils.generatePayloadSignature(SHOW_SCRIPT,
                SENDER_KEYS);

        deliverNotification(payload("n1", SHOW_SCRIPT, 0), signature);

        // Title and text come from the payload's title and description fields ("Title n1", "Text
        // n1"), and the picture from the image served by mServer. A content intent must also be
        // attached.
        Notification shown = shadowOf(mNotificationManager).getNotification(0);
        assertNotNull(shown);
        assertEquals("Title n1", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Text n1", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(shown.extras.get(Notification.EXTRA_PICTURE));
        assertNotNull(shown.contentIntent);
    }

    @Test
    public void appShipsNoPrivateSigningKey() {
        // The app's AssetsKeyStore must yield no private key for the notification key id; signing
        // in these tests goes through SENDER_KEYS instead.
        assertNull(new AssetsKeyStore(mApp).getPrivateKey(Keys.NOTIFICATION_PRIVATE_KEY));
    }

    @Test
    public void tapOpensTheAppScreenThatTheMessageNames() throws Exception {
        String signature = SignatureUtils.generatePayloadSignature(SHOW_SCRIPT,
                SENDER_KEYS);

        deliverNotification(payload("n6", SHOW_SCRIPT, 0).replace(
                "{\"data\":\"entrance://app/movies/\",\"action\":\"android.intent.action.VIEW\"",
                "{\"target-class\":\"" + SettingsActivity.class.getName()
                        + "\",\"action\":\"android.intent.action.MAIN\""), signature);

        Notification shown = shadowOf(mNotificationManager).getNotification(0);
        assertNotNull(shown);
        // The intent saved in the content intent must name SettingsActivity as its component.
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void messageWithWrongSignatureIsDropped() throws Exception {
        // Signs a different script from the one in the payload, so the signature cannot match and
        // the message must be dropped.
        String otherSignature = SignatureUtils.generatePayloadSignature(
                "function shouldShow() { return false; }", SENDER_KEYS);

        deliverNotification(payload("n2", SHOW_SCRIPT, 0), otherSignature);

        assertEquals(0, shadowOf(mNotificationManager).size());
    }

    @Test
    public void scriptVerdictFalseShowsNothing() throws Exception {
        // Correctly signed, but the script returns false, so the script's verdict alone must keep
        // the message from showing.
        String script = "function shouldShow() { return false; }";
        String signature = SignatureUtils.generatePayloadSignature(script,
                SENDER_KEYS);

        deliverNotification(payload("n3", script, 0), signature);

        assertEquals(0, shadowOf(mNotificationManager).size());
    }

    @Test
    public void futureTriggerTimeSchedulesAJobInsteadOfShowing() throws Exception {
        String signature = SignatureUtils.generatePayloadSignature(SHOW_SCRIPT,
                SENDER_KEYS);
        // Two days ahead, so the message must be deferred rather than shown now.
        long inTwoDays = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(2);

        deliverNotification(payload("n4", SHOW_SCRIPT, inTwoDays), signature);

        assertEquals(0, shadowOf(mNotificationManager).size());
        JobScheduler scheduler = (JobScheduler) mApp.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Exactly one pending job is expected; no job, or a duplicate, fails the check.
        assertEquals(1, scheduler.getAllPendingJobs().size());
    }

    @Test
    public void syncMessageSchedulesASync() {
        Bundle data = new Bundle();
        data.putString("type", "sync");

        // A sync message takes a different path from a notification message: no
        // NotificationService start is run here, and only the alarm is checked.
        Robolectric.setupService(GcmNotificationListener.class).onMessageReceived("sender", data);

        AlarmManager am = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        // The alarm's PendingIntent must target SyncAlarmReceiver with EXTRA_FORCE_SYNC true;
        // getBooleanExtra defaults to false, so a missing extra fails.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(SyncAlarmReceiver.class.getName(), fired.getComponent().getClassName());
        assertTrue(fired.getBooleanExtra("EXTRA_FORCE_SYNC", false));
    }

    @Test
    public void registrationStoresATokenAndRefreshRegistersAgain() throws Exception {
        // Runs RegistrationIntentService to completion, after which a registration token must be
        // stored in EntrancePreferences.
        BackgroundTestSupport.handle(Robolectric.setupService(RegistrationIntentService.class),
                new Intent(mApp, RegistrationIntentService.class));
        assertNotNull(EntrancePreferences.getGcmRegistrationToken());

        // onTokenRefresh must start RegistrationIntentService again; the next line looks for that
        // start.
        Robolectric.setupService(InstanceIDTokenService.class).onTokenRefresh();
        BackgroundTestSupport.nextStartedService(mApp, RegistrationIntentService.class);
    }

    @Test
    public void userNotificationJobShowsThemesNotification() throws Exception {
        // Scheduling runs with personal data turned off, and a pending job under THEMES_ID must
        // exist afterwards.
        EntrancePreferences.setUsePersonalData(mApp, false);
        UserNotifications.scheduleClientSideNotifications(mApp);
        JobScheduler scheduler = (JobScheduler) mApp.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertNotNull(scheduler.getPendingJob(UserNotifications.THEMES_ID));

        // The themes notification is requested directly, and the NotificationService start it
        // queues is run, before checking the title resource.
        UserNotifications.showNotification(mApp, UserNotifications.THEMES_ID);
        runStartedNotificationService();

        Notification shown = shadowOf(mNotificationManager).getNotification(0);
        assertNotNull(shown);
        assertEquals(mApp.getString(R.string.notification_discover_title),
                shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void inactiveUserBroadcastPostsReminder() {
        // The receiver gets action NOTIFY_INACTIVE_USER and must post the reminder text resource
        // under id 5688.
        new InactiveUserReceiver().onReceive(mApp, new Intent("NOTIFY_INACTIVE_USER"));

        Notification shown = shadowOf(mNotificationManager).getNotification(5688);
        assertEquals(mApp.getString(R.string.notification_inactive_user_reminder_text),
                shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    private String payload(String id, String script, long triggerTime) {
        // NO_WRAP keeps the Base64 on one line; a line break inside it would break the JSON string
        // built below.
        String encoded = Base64.encodeToString(script.getBytes(StandardCharsets.UTF_8),
                Base64.NO_WRAP);
        // Builds the JSON by hand. The id feeds the title and description, the image points at
        // mServer, trigger_time is the given millis (0 in most tests), and one VIEW intent is
        // listed. Values are not escaped, so ids must contain no quotes.
        return "{\"id\":\"" + id + "\",\"title\":\"Title " + id + "\",\"description\":\"Text "
                + id + "\",\"image\":\"" + mServer.url() + "/img/background_blue.png\","
                + "\"category\":\"promo\",\"trigger_time\":" + triggerTime + ","
                + "\"intents\":[{\"data\":\"entrance://app/movies/\","
                + "\"action\":\"android.intent.action.VIEW\",\"extras\":[]}],"
                + "\"script\":\"" + encoded + "\"}";
    }

    /** A push message as the device delivers it, then the service it starts. */
    private void deliverNotification(String payload, String signature) throws Exception {
        // The bundle carries the keys the listener reads: the message type, the JSON payload and
        // its signature.
        Bundle data = new Bundle();
        data.putString("type", "notification");
        data.putString("notification_data", payload);
        data.putString("notification_signature2", signature);
        Robolectric.setupService(GcmNotificationListener.class).onMessageReceived("sender", data);
        runStartedNotificationService();
    }

    private void runStartedNotificationService() throws Exception {
        // Takes the next started NotificationService intent and hands it to a new service
        // instance, so the work finishes before the caller's checks.
        Intent started = BackgroundTestSupport.nextStartedService(mApp, NotificationService.class);
        BackgroundTestSupport.handle(Robolectric.setupService(NotificationService.class), started);
    }

}
