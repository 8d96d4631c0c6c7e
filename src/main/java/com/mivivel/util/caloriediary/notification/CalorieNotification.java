package com.mivivel.util.caloriediary.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.mivivel.util.caloriediary.ProUtil;
import com.mivivel.util.caloriediary.R;

/**
 * Holds the reminder switches that NotificationPublisher and MessagingService read, and posts the
 * ongoing step notification (steps, calories burned and the daily goal).
 */
public class CalorieNotification {

    public static boolean enableAllReminders = true;
    public static boolean enableWaterReminder = true;
    public static boolean enableLogReminder = true;

    /**
     * The channel NotificationPublisher posts reminders to; the step notification shares it.
     */
    private static final String CHANNEL_ID = "แคลอรี่ ไดอารี่";
    /**
     * Outside 0..999 (MessagingService's ids) and apart from 0, 1 (NotificationPublisher) and 511.
     */
    private static final int RUN_ID = 1001;

    private static Context context;
    private static int runNotification = 0;
    private static double steps = 0;
    private static double calBurnPerStep = 0;
    private static int stepPerDay = 0;

    /**
     * Keeps the application context and registers the channel; until then nothing is posted.
     */
    public static void initNoti(Context activity) {
        if (activity == null) {
            return;
        }
        context = activity.getApplicationContext();
        NotificationManager manager = getManager();
        NotificationPublisher.reminderNotificationManager = manager;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("การแจ้งเตือน");
            manager.createNotificationChannel(channel);
        }
    }

    private static NotificationManager getManager() {
        return context == null ? null : (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * 0 switches the step notification off and removes it; any other value switches it on and
     * posts the last steps given.
     */
    public static void setRunNotification(int run) {
        runNotification = run;
        if (run == 0) {
            cancelRunNoti();
        } else {
            updateForegroundNotification(steps);
        }
    }

    public static void setCalBurnPerStep(double cal) {
        calBurnPerStep = cal;
    }

    public static void setStepPerDay(int goal) {
        stepPerDay = goal;
    }

    /**
     * Keeps the day's steps and, while the step notification is on, posts or replaces it.
     */
    public static void updateForegroundNotification(double daySteps) {
        steps = daySteps;
        NotificationManager manager = getManager();
        if (runNotification == 0 || manager == null) {
            return;
        }

        String text = "เผาผลาญ " + Math.round(steps * calBurnPerStep) + " แคลอรี่";
        if (stepPerDay > 0) {
            text += " · เป้าหมาย " + stepPerDay + " ก้าว";
        }

        manager.notify(RUN_ID,
                new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setSmallIcon(R.drawable.smallnoti)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.calorie_icon))
                        .setContentTitle((long) steps + " ก้าว")
                        .setContentText(text)
                        .setColor(0xffe8a041)
                        .setOngoing(true)
                        .setPriority(NotificationCompat.PRIORITY_LOW)
                        .build());
    }

    public static void cancelRunNoti() {
        NotificationManager manager = getManager();
        if (manager != null) {
            manager.cancel(RUN_ID);
        }
    }

    public static void cancelAllCurrentNotifications() {
        NotificationManager manager = getManager();
        if (manager != null) {
            manager.cancelAll();
        }
    }

    /**
     * type is "all", "water" or "log"; value "true" or "1" switches that reminder on, anything
     * else switches it off.
     */
    public static void enableReminders(String type, String value) {
        boolean on = "true".equalsIgnoreCase(value) || "1".equals(value);
        if ("all".equalsIgnoreCase(type)) {
            enableAllReminders = on;
        } else if ("water".equalsIgnoreCase(type)) {
            enableWaterReminder = on;
        } else if ("log".equalsIgnoreCase(type)) {
            enableLogReminder = on;
        } else {
            ProUtil.log("CalorieNotification", "unknown reminder " + type);
        }
    }
}
