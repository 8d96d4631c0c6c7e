/*
 * Receives Firebase Cloud Messaging pushes and turns them into local reminder notifications.
 * onMessageReceived creates the channel and drops messages outside 05:00–22:59 or while
 * CalorieNotification.enableAllReminders is false. For messages from the serverReminder topic it
 * runs checkServerReminder, which reads a JSON state file, posts a food-log or water notification
 * when one is due, moves its due time forward and writes the file back. oldReminder and
 * validReminder are a separate path that checks a message's own data payload against the reminder
 * settings in another JSON file.
 */
package com.mivivel.util.caloriediary.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.mivivel.util.caloriediary.FireConstants;
import com.mivivel.util.caloriediary.ProUtil;
import com.mivivel.util.caloriediary.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Calendar;
import java.util.Random;

import org.json.JSONObject;

public class MessagingService extends FirebaseMessagingService {

    /**
     * Serves as the channel's id and its visible name, and is also passed to every builder, so
     * both sides must use this same value.
     */
    private final String ADMIN_CHANNEL_ID = "แจ้งเตือน";

    private void createNotificationChannel() {

        // NotificationChannel exists only from API 26, so on older devices no channel is created
        // and the builder's channel id is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationManager notificationManager = getSystemService(NotificationManager.class);

            CharSequence adminChannelName = ADMIN_CHANNEL_ID;
            String adminChannelDescription = "แจ้งเตือน";

            NotificationChannel adminChannel;
            adminChannel = new NotificationChannel(ADMIN_CHANNEL_ID, adminChannelName, NotificationManager.IMPORTANCE_DEFAULT);
            adminChannel.setDescription(adminChannelDescription);
            // Creating a channel again with the same id and values does nothing new, so calling
            // this on every message does not duplicate it.
            notificationManager.createNotificationChannel(adminChannel);
        }
    }

    private static final String reminderBox = "/data/user/0/com.mivivel.util.caloriediary/app_data/boxes/settings.box";

    /**
     * Returns true only when the settings file exists and the rule for this reminder type holds.
     * Any exception, such as a parse error, a missing key or a zero interval in the modulo, is
     * logged and gives false. An r other than "water" is treated as a log reminder.
     */
    private static boolean validReminder(String r, int h, int m, String sendTime) {
        try {

            File file = new File(reminderBox);

            if (file.exists()) {
                JSONObject obj = new JSONObject(ProUtil.readJSONFromAsset(file));

                JSONObject reminders = obj.getJSONObject("reminders");
                if (reminders == null) {
                    return false;
                }

                if (r.equalsIgnoreCase("water")) {

                    if (reminders.isNull("waterReminder") || reminders.isNull("waterHour") || reminders.isNull("waterMin")) {
                        return false;
                    }
                    int wt = reminders.getInt("waterReminder");
                    int wh = reminders.getInt("waterHour");
                    int wm = reminders.getInt("waterMin");

                    // Hours since the configured start hour, e.g. waterHour 8 and h 12 give 4, and
                    // with waterReminder 2 the check below gives 4 % 2 == 0, so it is valid. For h
                    // 11 it gives 3 % 2 == 1, which is invalid.
                    int thisHour = h - wh;

                    ProUtil.log(sendTime + " vs " + thisHour % wt + " , " + wh + " : " + wm);

                    // With an interval of 5, the start hour itself is rejected even though 0 % 5
                    // == 0.
                    if (wh == h && wt == 5) {
                        return false;
                    }

                    // The minute must match exactly, so a message sent at 12:01 for a 12:00
                    // setting is rejected.
                    if (wm != m) {
                        return false;
                    }

                    if (thisHour % wt == 0) {
                        return true;
                    }

                } else {
                    if (reminders.isNull("logReminder")) {
                        return false;
                    }
                    // The stored log time is compared as a string with the sendTime payload,
                    // ignoring case, so both must use the same format.
                    String s = (String) reminders.get("logReminder");
                    ProUtil.log(s + " vs " + sendTime);
                    if (sendTime.equalsIgnoreCase(s)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            ProUtil.log("MessagingService", "file finding subscription.." + e.getMessage());
        }

        return false;

    }

    /**
     * Seconds since the epoch as an int, the unit in which waterReminder is stored.
     */
    private int getNow() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    private final static String serverReminderBox = "/data/user/0/com.mivivel.util.caloriediary/app_data/boxes/serverReminder.box";

    /**
     * Returns the drawable id of the last notification posted, so water wins if both fire. It
     * returns 0 when nothing fires or on any exception.
     */
    public int checkServerReminder() {

        int retVal = 0;

        try {

            File file = new File(serverReminderBox);

            if (file.exists()) {
                JSONObject obj = new JSONObject(ProUtil.readJSONFromAsset(file));

                if (obj.has("record")) {
                    // The casts require these values to be stored as JSON integers. Any other type
                    // throws and is caught below, returning 0.
                    int recordReminder = (int) obj.get("recordReminder");
                    int recordServer = (int) obj.get("recordHour");
                    int record = (int) obj.get("record");

                    Calendar cal = Calendar.getInstance();

                    // The food-log reminder fires only in minute 0 of the hour recordHour while
                    // record is nonzero. recordReminder is then moved forward one day (86400
                    // seconds).
                    if (record != 0 && cal.get(Calendar.MINUTE) == 0 && cal.get(Calendar.HOUR_OF_DAY) == recordServer) {
                        retVal = R.drawable.calnoti;
                        obj.put("recordReminder", recordReminder + 24 * 3600);
                        showNotification(R.drawable.calnoti, "r");
                    }
                }

                if (obj.has("water")) {
                    int waterReminder = (int) obj.get("waterReminder");
                    int water = (int) obj.get("water");

                    // The water reminder fires once the stored due time has passed. The next due
                    // time is counted from now, e.g. waterInterval 2 gives now + 7200.
                    if (water != 0 && getNow() - waterReminder > 0) {
                        retVal = R.drawable.water;
                        obj.put("waterReminder", getNow() + ((int) obj.get("waterInterval")) * 3600);
                        showNotification(R.drawable.water, "w");
                    }
                }

                // The file is rewritten only when something fired, since only then did obj change.
                if (retVal != 0) {
                    FileWriter fileWriter = new FileWriter(file);
                    BufferedWriter bufWrite = new BufferedWriter(fileWriter);
                    bufWrite.write(obj.toString());
                    bufWrite.close();
                }
            }
        } catch (Exception e) {
            ProUtil.log("error checkreminder " + e.toString());
            return 0;
        }

        ProUtil.log("checkreminder() > " + retVal);
        return retVal;
    }

    /**
     * Both types share id FireConstants.REMINDER, so a new reminder replaces whichever one is
     * still showing.
     */
    private void showNotification(int image, String type) {

        // Any type other than "r" gets the water text.
        String text = "พักสักนิดแล้วดื่มน้ำเย็นๆไหมคะ";
        if (type.equalsIgnoreCase("r")) {
            text = "อย่าลืมบันทึกรายการอาหารสำหรับวันนี้นะคะ";
        }

        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(FireConstants.REMINDER,
                new NotificationCompat.Builder(this, ADMIN_CHANNEL_ID)
                        . setSmallIcon(R.drawable.smallnoti)
                        . setLargeIcon(BitmapFactory.decodeResource(getResources(), image))
                        . setContentTitle("แคลอรี่ ไดอารี่")
                        . setColor(0xffe8a041)
                        . setAutoCancel(true)
                        . setContentText(text)
                        . setPriority(NotificationCompat.PRIORITY_LOW)
                        . build());

    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {

        super.onMessageReceived(remoteMessage);

        // Runs before any check, so the channel exists before showNotification posts on
        // ADMIN_CHANNEL_ID.
        createNotificationChannel();

        ProUtil.log("message received " + remoteMessage.getFrom());

        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);

        // Hours 5 through 22 pass, e.g. 22:59 is kept, while 23:00 and 04:59 are dropped.
        if (hour < 5 || hour > 22) {
            ProUtil.log("win not valid");
            return;
        }

        if (!CalorieNotification.enableAllReminders) {
            ProUtil.log("reminder not unable");
            return;
        }

        String send = remoteMessage.getFrom();

        // Only the serverReminder topic triggers a check. Messages from other senders are only
        // logged.
        if (send != null && send.equalsIgnoreCase("/topics/serverReminder")) {
            checkServerReminder();
        }
    }

    /**
     * sendHour and sendMin go through Integer.parseInt, which throws if either is absent or not
     * numeric. Nothing here catches that.
     */
    private void oldReminder(@NonNull RemoteMessage remoteMessage) {
        String reminder = remoteMessage.getData().get("reminder");
        if (reminder != null) {

            int sendHour = Integer.parseInt(remoteMessage.getData().get("sendHour"));
            int sendMin = Integer.parseInt(remoteMessage.getData().get("sendMin"));
            String sendTime = remoteMessage.getData().get("sendTime");

            ProUtil.log("got reminder : " + reminder + " > " + sendTime);

            // The time and settings check runs before the per-type enable flags.
            if (!validReminder(reminder, sendHour, sendMin, sendTime)) {
                ProUtil.log("no valid reminder");
                return;
            }

            if(reminder.equalsIgnoreCase("water") && !CalorieNotification.enableWaterReminder){
                ProUtil.log("water not enabled");
                return;
            }

            if(reminder.equalsIgnoreCase("log") && !CalorieNotification.enableLogReminder){
                ProUtil.log("log not enabled");
                return;
            }

            String message = remoteMessage.getData().get("content");

            // A missing content field falls back to a fixed text chosen by reminder type.
            if (message == null) {
                if (reminder.equalsIgnoreCase("log")) {
                    message = "วันนี้ทานอะไรไปบ้าง อย่าลืมบันทึกลงไดอารี่ด้วยนะคะ";
                } else {
                    message = "ดื่มน้ำสักแก้วจะทำให้รู้สึกสดชื่นขึ้นนะคะ";
                }
            }

            int image = R.drawable.calnoti;
            if (reminder.equalsIgnoreCase("water")) {
                image = R.drawable.water;
            }

            // A random id in 0–999 lets successive reminders stack, but two draws of the same id
            // replace each other.
            Random generator = new Random();  //my notification id...
            int idx = generator.nextInt(1000);

            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(idx,
                    new NotificationCompat.Builder(this, ADMIN_CHANNEL_ID)
                            . setSmallIcon(R.drawable.smallnoti)
                            . setLargeIcon(BitmapFactory.decodeResource(getResources(), image))
                            . setContentTitle("แคลอรี่ ไดอารี่")
                            . setColor(0xffe8a041)
                            . setAutoCancel(true)
                            . setContentText(message)
                            . setPriority(NotificationCompat.PRIORITY_LOW)
                            . build());
        }
    }

}
