/*
 * Tests the game's notification paths under Robolectric: local notifications scheduled through
 * AlarmManager, Firebase remote messages handed to the messaging service, and token refresh handed
 * to the instance-ID service. Each test starts from a freshly set-up GameActivity, shadows of the
 * alarm and notification managers, and an emptied EngineCalls log, then checks the strings
 * recorded in that log and what lands in the tray. Pausing or resuming the activity chooses the
 * path: in front, messages reach the engine as "while active"; paused, they are reported as "in
 * background" and some are posted to the tray.
 */
package com.telrobex.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.telrobex.EngineCalls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * Kept so tests can pause and resume the activity, moving the game between foreground and
     * background.
     */
    ActivityController<GameActivity> game;
    GameActivity activity;
    ShadowAlarmManager alarms;
    ShadowNotificationManager tray;

    @Before
    public void start() {
        game = Robolectric.buildActivity(GameActivity.class).setup();
        activity = game.get();
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        tray = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
        // Cleared after setup so each test's assertions see only engine calls made by the test
        // itself.
        EngineCalls.clear();
    }

    /**
     * Title is "Hi" and body "Come back", as the engine strings and tray checks below show; the
     * delay of 60 turns into a trigger 60000 ms after elapsedRealtime.
     */
    private void schedule(int id, int repeat) {
        PushNotificationReceiver.scheduleLocalNotification(activity, GamePushNotificationReceiver.class, 60,
                "daily", "Come back", "Hi", id, repeat);
    }

    @Test
    public void scheduleAndCancelLocalNotifications() {
        // Read before scheduling; the Robolectric clock does not move until the looper is idled,
        // so each trigger is exactly now + 60000.
        long now = SystemClock.elapsedRealtime();
        for (int repeat = 0; repeat < 4; repeat++)
            schedule(10 + repeat, repeat);
        // Indexed by id - 10, so repeat codes 0 to 3 map to no repeat, daily, weekly and 30-day;
        // id 12 gives 7 * 86400000 = 604800000 ms.
        List<Long> intervals = Arrays.asList(0L, 86400000L, 7 * 86400000L, 30 * 86400000L);
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            assertEquals(now + 60000, alarm.triggerAtTime);
            // The id extra in each alarm's saved intent ties it back to its repeat code, so the
            // order of scheduled alarms does not matter.
            int id = shadowOf(alarm.operation).getSavedIntent().getIntExtra("id", -1);
            assertEquals((long) intervals.get(id - 10), alarm.interval);
        }
        // Cancelling id 11 removes only the daily alarm, leaving 3 of the 4.
        PushNotificationReceiver.cancelLocalNotification(activity, GamePushNotificationReceiver.class, 11);
        assertEquals(3, alarms.getScheduledAlarms().size());

        // A notification posted straight to the manager shows that cancelAllLocalNotifications
        // empties the tray whoever posted it.
        activity.getSystemService(NotificationManager.class).notify(1, new Notification());
        PushNotificationReceiver.cancelAllLocalNotifications(activity);
        assertEquals(0, tray.size());
    }

    private void fireAlarm() throws Exception {
        // Sends the earliest alarm's PendingIntent, then idles the main looper so work posted by
        // the receiver runs before any assertion.
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void localNotificationGoesToTheEngineAndToTheTrayOnlyInTheBackground() throws Exception {
        // With the game in front, the alarm is reported to the engine as while-active and nothing
        // is posted to the tray.
        schedule(7, 0);
        fireAlarm();
        assertEquals(Collections.singletonList("onNotificationRecvdWhileActive(7, daily, Hi, Come back, true)"), EngineCalls.all());
        assertEquals(0, tray.size());

        game.pause();
        EngineCalls.clear();
        schedule(8, 0);
        fireAlarm();
        // Counted with frequency rather than compared as a whole list, so other engine calls made
        // on the background path do not fail the check.
        assertEquals(1, Collections.frequency(EngineCalls.all(), "onNotificationRecvdInBackground(8, daily, Hi, Come back, true)"));
        Notification posted = tray.getNotification(8);
        assertEquals("Hi", shadowOf(posted).getContentTitle());
        assertEquals("Come back", shadowOf(posted).getContentText());
        // Tapping the posted notification targets GameActivity.
        assertEquals(GameActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /**
     * The epnsid key supplies id 42 and category the channel; with notificationMessage set, the
     * gcm.n.e and gcm.notification keys add a notification payload next to the data.
     */
    private void receive(boolean notificationMessage) {
        Bundle bundle = new Bundle();
        bundle.putString("epnsid", "42");
        bundle.putString("category", "news");
        bundle.putString("title", "Hello");
        bundle.putString("body", "Sale today");
        if (notificationMessage) {
            bundle.putString("gcm.n.e", "1");
            bundle.putString("gcm.notification.title", "Hello");
            bundle.putString("gcm.notification.body", "Sale today");
        }
        // A new service is built for every message.
        Robolectric.buildService(TacoFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(bundle));
    }

    @Test
    public void remoteMessageReachesTheEngineNowOrWhenTheGameIsNextInFront() {
        receive(false);
        assertEquals(Collections.singletonList("onNotificationRecvdWhileActive(42, news, Hello, Sale today, false)"), EngineCalls.all());

        game.pause();
        // A notification-payload message while paused posts nothing to the tray; the engine hears
        // of it at the next resume, and the second pause and resume checks it is reported only
        // once.
        receive(true);
        assertEquals(0, tray.size());
        EngineCalls.clear();
        game.resume();
        game.pause();
        game.resume();
        assertEquals(1, Collections.frequency(EngineCalls.all(), "onNotificationRecvdInBackground(42, news, Hello, Sale today, false)"));

        // A data-only message while paused is posted to the tray on the channel named by its
        // category.
        game.pause();
        receive(false);
        Notification posted = tray.getAllNotifications().get(0);
        assertEquals("news", posted.getChannelId());
        assertEquals("Hello", shadowOf(posted).getContentTitle());

        EngineCalls.clear();
        // Starting a GameActivity with the tapped intent reports the message again, now with the
        // last flag true.
        Intent tapped = shadowOf(posted.contentIntent).getSavedIntent();
        Robolectric.buildActivity(GameActivity.class, tapped).setup();
        assertEquals(1, Collections.frequency(EngineCalls.all(), "onNotificationRecvdInBackground(42, news, Hello, Sale today, true)"));
    }

    @Test
    public void tokenRefreshGoesToAppsFlyerAsTheUninstallToken() {
        // startCommand runs onStartCommand, which in FirebaseInstanceIdService calls
        // onTokenRefresh; the token is then expected under afUninstallToken in the appsflyer-data
        // preferences.
        Robolectric.buildService(TacoFirebaseInstanceIdService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"))
                .create().startCommand(0, 1);
        String stored = activity.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE).getString("afUninstallToken", "");
        // Checked with contains, so the stored value may hold more than the token; it is also the
        // failure message.
        assertTrue(stored, stored.contains(FirebaseInstanceId.getInstance().getToken()));
    }
}
