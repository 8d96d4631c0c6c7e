package com.mivivel.util.caloriediary;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/**
 * The start: plays the host, running the app under Robolectric as Android would, with the Lua
 * file -Dcorona.main=FILE as the app's main chunk. Not part of the test run (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void run() throws InterruptedException {
        ActivityController<CustomCoronaActivity> controller = Robolectric.buildActivity(CustomCoronaActivity.class).setup();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + Long.getLong("host.seconds", 20) * 1000;
        // Keeps the main looper turning until nothing is pending for a moment, or time runs out.
        int quiet = 0;
        while (quiet < 10 && System.currentTimeMillis() < end) {
            looper.idle();
            if (looper.getNextScheduledTaskTime().equals(Duration.ZERO)) {
                quiet++;
            } else {
                quiet = 0;
                looper.idleFor(Duration.ofMillis(200));
            }
            Thread.sleep(50);
        }
        controller.pause().stop().destroy();
        looper.idle();
    }
}
