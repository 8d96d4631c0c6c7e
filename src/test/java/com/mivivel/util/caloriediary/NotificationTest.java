/*
 * Tests notifications. It covers the foreground step notification, reminder broadcasts to
 * NotificationPublisher, and reminder pushes to MessagingService, which read and rewrite a
 * serverReminder box file of due times in epoch seconds. It also covers the FCM token and topics,
 * and sending pushes to an HTTP endpoint. The local hour is moved by swapping the default time
 * zone, not the clock, so epoch time stays the same while the hour the app sees changes. cleanUp
 * restores the zone and the static reminder flags, which would otherwise carry into later tests,
 * and removes the box and any directories writeBox had to create.
 */
package com.mivivel.util.caloriediary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FcmStandInServer;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.mivivel.util.caloriediary.notification.CalorieNotification;
import com.mivivel.util.caloriediary.notification.MessagingService;
import com.mivivel.util.caloriediary.notification.NotificationPublisher;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** The step notification, reminder broadcasts, server reminder pushes, push tokens and sending pushes. */
public class NotificationTest extends AppTest {
    /**
     * The box file the push handler reads; tests write it with writeBox and cleanUp deletes it.
     */
    private static final File BOX = new File("/data/user/0/com.mivivel.util.caloriediary/app_data/boxes/serverReminder.box");
    /**
     * The id the push handler posts under, going by the assertions below.
     */
    private static final int PUSH_ID = 511;
    /**
     * Captured when the test instance is made, before any call to at, so cleanUp can put back the
     * real zone.
     */
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * Topmost directory writeBox created, or null if the box's directory already existed; cleanUp
     * deletes upward until it reaches it.
     */
    private File madeDir;

    @After
    public void cleanUp() {
        TimeZone.setDefault(zone);
        CalorieNotification.enableAllReminders = CalorieNotification.enableWaterReminder = CalorieNotification.enableLogReminder = true;
        BOX.delete();
        // Deletes from the box's directory upward and stops once madeDir is deleted or a delete
        // fails because a directory is not empty, so directories that existed before are left
        // alone.
        for (File d = BOX.getParentFile(); madeDir != null && d.delete() && !d.equals(madeDir); d = d.getParentFile()) ;
    }

    /** Moves the local clock (by time zone) to ten seconds past the given hour. */
    private static void at(int hour) {
        long day = 86_400_000L;
        // Offset from UTC that puts local time at hour:00:10; floorMod keeps it in [0, day).
        // Example: UTC time of day 03:00 and hour 21 give 18h00m10s.
        long offset = Math.floorMod(hour * 3_600_000L + 10_000L - System.currentTimeMillis(), day);
        // Offsets over half a day are taken one day back so the zone stays within ±12 hours: the
        // 18h00m10s above becomes −5h59m50s, which is 21:00:10 local on the previous day.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "test"));
    }

    private NotificationManager manager() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Title and text of the posted notification with that id, or null. */
    private String posted(int id) {
        Notification n = shadowOf(manager()).getNotification(id);
        // Title and text are joined so one contains check can match either.
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    private void broadcast(String reminder) {
        // The reminder extra picks water or log; idle delivers the broadcast before the test reads
        // notifications.
        activity.sendBroadcast(new Intent(NotificationPublisher.action).putExtra("reminder", reminder));
        idle();
    }

    private void push(String from) {
        // Builds and creates the service, then calls onMessageReceived directly with a message
        // whose sender is the given topic.
        Robolectric.buildService(MessagingService.class).create().get().onMessageReceived(new RemoteMessage(from, null));
    }

    private JSONObject writeBox(JSONObject box) throws Exception {
        // Remembers the topmost missing ancestor before mkdirs creates it; the loop stops at the
        // first directory that exists.
        for (File d = BOX.getParentFile(); !d.exists(); d = d.getParentFile()) madeDir = d;
        BOX.getParentFile().mkdirs();
        Files.writeString(BOX.toPath(), box.toString());
        return box;
    }

    private static JSONObject readBox() throws Exception {
        return new JSONObject(Files.readString(BOX.toPath()));
    }

    @Test
    public void stepNotificationShowsTheStepsItWasGiven() {
        lua("enterprise.call('initNotification') enterprise.call('setCalBurnPerStep', 0.05) enterprise.call('setStepPerDay', 8000)"
                + " enterprise.call('setRunNotification', 1) enterprise.call('updateForegroundNotification', 1234)");
        assertEquals(1, shadowOf(manager()).getAllNotifications().size());
        Notification n = shadowOf(manager()).getAllNotifications().get(0);
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString().startsWith("1234 "));
        // 1234 steps at 0.05 per step is 61.7, which appears as 62 next to the 8000 daily goal.
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().matches(".* 62 .*8000.*"));

        lua("enterprise.call('cancelRunNoti')");
        assertEquals(0, shadowOf(manager()).getAllNotifications().size());
        lua("enterprise.call('setRunNotification', 1)");
        // setRunNotification 1 posts the notification again without a new step count.
        assertEquals(1, shadowOf(manager()).getAllNotifications().size());
        lua("enterprise.call('cancelAllCurrentNotifications')");
        assertEquals(0, shadowOf(manager()).getAllNotifications().size());

        // A broadcast without a reminder switches the step notification off.
        lua("enterprise.call('setRunNotification', 1)");
        activity.sendBroadcast(new Intent(NotificationPublisher.action));
        idle();
        assertEquals(0, shadowOf(manager()).getAllNotifications().size());
        // After that broadcast, step updates no longer post anything.
        lua("enterprise.call('updateForegroundNotification', 2000)");
        assertEquals(0, shadowOf(manager()).getAllNotifications().size());
    }

    @Test
    public void reminderBroadcastsPostWaterAndLogReminders() {
        // Noon falls inside the hours when water reminders post; water uses id 0 and log uses id
        // 1.
        at(12);
        lua("enterprise.call('initNotification')");
        broadcast("water");
        broadcast("log");
        assertTrue(posted(0).contains("ดื่มน้ำ"));
        assertTrue(posted(1).contains("บันทึกอาหาร"));
    }

    @Test
    public void waterRemindersOnlyPostInTheDaytime() {
        // At 21:00 the water reminder is held back but the log reminder still posts.
        at(21);
        broadcast("water");
        assertNull(posted(0));
        broadcast("log");
        assertNotNull(posted(1));
        // The reminder makes its channel even when the app has not run.
        assertNotNull(manager().getNotificationChannel(shadowOf(manager()).getNotification(1).getChannelId()));
    }

    @Test
    public void switchedOffRemindersPostNothing() throws Exception {
        at(12);
        lua("enterprise.call('enableReminders', 'water', 'false')");
        broadcast("water");
        broadcast("log");
        assertNull(posted(0));
        assertNotNull(posted(1));

        lua("enterprise.call('enableReminders', 'log', 'false')");
        // Clears the earlier log notification so the null check below is about the new broadcast.
        manager().cancelAll();
        broadcast("log");
        assertNull(posted(1));

        // With 'all' off, neither a log broadcast nor a due water push posts anything, even though
        // log itself was switched back on.
        lua("enterprise.call('enableReminders', 'log', 'true') enterprise.call('enableReminders', 'all', 'false')");
        broadcast("log");
        writeBox(new JSONObject().put("water", 1).put("waterReminder", 0).put("waterInterval", 2));
        push("/topics/serverReminder");
        assertEquals(0, shadowOf(manager()).getAllNotifications().size());
    }

    @Test
    public void serverReminderPushPostsTheDueReminderAndWritesTheNextDueTimes() throws Exception {
        at(9);
        int now = (int) (System.currentTimeMillis() / 1000);
        // The record reminder is due at 9 o'clock with a due time long past, while water is not
        // due for another hour.
        writeBox(new JSONObject().put("record", 1).put("recordHour", 9).put("recordReminder", 1000)
                .put("water", 1).put("waterReminder", now + 3600).put("waterInterval", 2));
        // Pushes from any other topic are ignored.
        push("/topics/other");
        assertNull(posted(PUSH_ID));

        push("/topics/serverReminder");
        assertTrue(posted(PUSH_ID).contains("บันทึกรายการอาหาร"));
        // The record due time moves forward one day, 1000 + 86400 = 87400, while the water due
        // time is left as it was.
        assertEquals(1000 + 24 * 3600, readBox().getInt("recordReminder"));
        assertEquals(now + 3600, readBox().getInt("waterReminder"));

        at(10);
        // At 10 o'clock water is one minute overdue, so it posts. Its next due time is now plus
        // its 2-hour interval, now + 7200, with 5 seconds allowed for elapsed time. The record
        // time is not moved again.
        writeBox(readBox().put("waterReminder", now - 60));
        push("/topics/serverReminder");
        assertTrue(posted(PUSH_ID).contains("ดื่มน้ำ"));
        assertEquals(1000 + 24 * 3600, readBox().getInt("recordReminder"));
        assertEquals(now + 7200, readBox().getInt("waterReminder"), 5);
    }

    @Test
    public void pushesAreOnlyHandledFromFiveToTwentyTwo() throws Exception {
        // At 04:00 the push is outside the handled hours, so nothing posts and the box keeps its
        // due time of 0.
        at(4);
        writeBox(new JSONObject().put("water", 1).put("waterReminder", 0).put("waterInterval", 2));
        push("/topics/serverReminder");
        assertNull(posted(PUSH_ID));
        assertEquals(0, readBox().getInt("waterReminder"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void tokenIsStoredCarriedInLoginAndNeededForTopics() throws Exception {
        // Reads FirebaseMessaging's private topics set by reflection to see what is subscribed.
        Field field = FirebaseMessaging.class.getDeclaredField("topics");
        field.setAccessible(true);
        Set<String> topics = (Set<String>) field.get(FirebaseMessaging.getInstance());

        // While logged out, subscribing adds nothing and asking for a token answers the event with
        // no token.
        lua("record('loginResult') record('getFCMTokenForThisUser') enterprise.call('isLoggedOut')"
                + " enterprise.call('subscribeToTopic', 'news') enterprise.call('getFCMTokenForThisUser', 'nobody')");
        assertFalse(topics.contains("news"));
        assertEquals("getFCMTokenForThisUser", got("getFCMTokenForThisUser", "name"));
        assertNull(got("getFCMTokenForThisUser", "token"));

        lua("enterprise.call('createUser', 'noti@test.example', 'secret1')");
        lua("enterprise.call('isLoggedIn')");
        // After creating a user and logging in, loginResult carries a token, and asking for that
        // uid's token returns the same one.
        String token = got("loginResult", "fcm");
        assertNotNull(token);
        lua("enterprise.call('getFCMTokenForThisUser', events.loginResult.uid)");
        assertEquals(token, got("getFCMTokenForThisUser", "token"));

        lua("enterprise.call('subscribeToTopic', 'news')");
        assertTrue(topics.contains("news"));
        lua("enterprise.call('unsubscribeFromTopic', 'news')");
        assertFalse(topics.contains("news"));
        // subscribe with a table subscribes to the topic too.
        lua("enterprise.call('subscribe', 'news', {})");
        assertTrue(topics.contains("news"));
    }

    @Test
    public void pushesAreSentToTheFcmEndpoint() throws Exception {
        // Port 0 lets the server pick a free port.
        HttpServer server = FcmStandInServer.start(0);
        Field api = ProFirebase.class.getDeclaredField("FCM_API");
        api.setAccessible(true);
        Object endpoint = api.get(null);
        // Points the private static FCM_API field at the local server; the finally block restores
        // it and stops the server.
        api.set(null, FcmStandInServer.url(server));
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is captured because each sent message shows up there as an "FCM message to"
        // line.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            // Stores the friend's token under their uid so sendMessageToFriendWithUid can look it
            // up.
            FirebaseDatabase.getInstance().getReference("production/usersInfo/f1/fcm").setValue("tokF");
            lua("record('sendMessageToFriendWithUid') enterprise.call('sendFCM', 'tokA', 'me', 'hi')"
                    + " enterprise.call('sendMessageToFriendWithUid', 'f1', 'me', 'hello')");
            // Polls up to 100 times, 100 ms apart (about ten seconds), until two message lines
            // appear (the split gives three parts), idling the looper each round so main-thread
            // callbacks run.
            for (int i = 0; i < 100 && printed.toString("UTF-8").split("FCM message to ").length < 3; i++) {
                Thread.sleep(100);
                idle();
            }
        } finally {
            System.setOut(out);
            api.set(null, endpoint);
            server.stop(0);
        }
        String got = printed.toString("UTF-8");
        // [^\n]* keeps the body match on the same line as its token.
        assertTrue(got, got.matches("(?s).*FCM message to tokA: \\{[^\n]*\"body\":\"hi\".*"));
        assertTrue(got, got.matches("(?s).*FCM message to tokF: \\{[^\n]*\"body\":\"hello\".*"));
        assertEquals("ok", got("sendMessageToFriendWithUid", "status"));
    }
}
