/*
 * Posts local reminder notifications when a broadcast arrives, choosing the kind from the intent's
 * "reminder" extra. Water reminders need CalorieNotification.enableWaterReminder and a time
 * between 08:00 and 21:00. Any other value is a food-log reminder that needs enableLogReminder.
 * Each extra-bearing broadcast first needs enableAllReminders. Intents without the extra reset
 * CalorieNotification through setRunNotification(0).
 */
package com.mivivel.util.caloriediary.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.mivivel.util.caloriediary.ProUtil;
import com.mivivel.util.caloriediary.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class NotificationPublisher extends BroadcastReceiver {


    /**
     * Builds today's 08:00:00 and 21:00:00 from the current date. Both ends are exclusive, so
     * 07:59 and 21:30 give false and 20:59 gives true.
     */
    private boolean isValidTimeToNotify() {

        Date now = new Date();
        Date later = new Date();
        later.setHours(21);
        later.setMinutes(0);
        later.setSeconds(0);

        Date start = new Date();
        start.setHours(8);
        start.setMinutes(0);
        start.setSeconds(0);

        if (now.before(later) && now.after(start)) {
            return true;
        }
        return false;
    }

    public static final String action = "com.mivivel.util.caloriediary.NOTIFICATION_INTENT_ACTION";
    private static final String TAG = "NotificationPublisher";
    private static int ReminderID = 12;

    /**
     * Used both as the channel id and as its visible name.
     */
    private static String Reminder_Channel = "แคลอรี่ ไดอารี่"; // The id of the channel.
    public static NotificationManager reminderNotificationManager;

    /**
     * Uses the static reminderNotificationManager, so it must be assigned first. onReceive does
     * this just before calling it.
     */
    private static void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            CharSequence name = Reminder_Channel;
            String description = "การแจ้งเตือน";
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel channel = new NotificationChannel(Reminder_Channel, name, importance);
            channel.setDescription(description);

            // Register the channel with the system
            reminderNotificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * A 24-hour clock time, used only in the log line.
     */
    public static String getCurrentTime() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat ft = new SimpleDateFormat("HH:mm:ss");
        return ft.format(c.getTime());
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        ProUtil.log("receive message");

        String reminder = intent.getStringExtra("reminder");
        // Water posts with id 0 and a log reminder with id 1, so each replaces only its own
        // earlier notification.
        int id = 0;
        if (reminder != null) {

            if (!CalorieNotification.enableAllReminders) {
                return;
            }

            String message;
            boolean res;

            if ("water".equals(reminder)) {

                if (CalorieNotification.enableWaterReminder) {

                    res = isValidTimeToNotify();
                    message = "พักสักนิดแล้วดื่มน้ำเย็นๆไหมคะ?";
                }else {
                    return;
                }

            } else {
                // Any extra other than "water" takes this branch.
                if(CalorieNotification.enableLogReminder){
                    res = true;
                    id = 1;
                    message = "ได้เวลาบันทึกอาหารแล้วนะคะ";
                }else {
                    return;
                }
            }
            ProUtil.log(reminder + " : " + res + " : " + id);
            // res is false only for a water reminder outside the time window. Nothing is posted
            // then, but the outcome is still logged.
            if (res) {
                // Taken from the context, and the channel made, so posting works before the app has run.
                reminderNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                createNotificationChannel();
                reminderNotificationManager.notify(id,
                        new NotificationCompat.Builder(context, Reminder_Channel)
                                .setSmallIcon(R.drawable.smallnoti)
                                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.calorie_icon))
                                .setContentTitle("แคลอรี่ ไดอารี่")
                                .setContentText(message)
                                .setColor(0xffe8a041)
                                .setPriority(NotificationCompat.PRIORITY_LOW)
                                .build());
            }
            ProUtil.log("CalorieNotification", reminder + " : " + (res ? "good time" : "bad time") + " : " + getCurrentTime() + " id : " + id);

        } else {
            // A broadcast without the extra resets the run state to 0 instead of posting.
            ProUtil.log("not reminder notification received");
            CalorieNotification.setRunNotification(0);
        }
    }
}
