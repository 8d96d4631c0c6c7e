package com.mivivel.util.caloriediary;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The start: plays the host, running the app under Robolectric as Android would, with the Lua
 * file -Dcorona.main=FILE as the app's main chunk. It grants -Dhost.permissions and opens the
 * screens the app starts for a result. Not part of the test run (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void run() throws Exception {
        // Permissions a user allowed earlier, named as in android.Manifest.permission.
        for (String name : System.getProperty("host.permissions", "").split(",")) {
            if (!name.isBlank()) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions((String) Manifest.permission.class.getField(name.trim()).get(null));
            }
        }
        ActivityController<CustomCoronaActivity> controller = Robolectric.buildActivity(CustomCoronaActivity.class).setup();
        ShadowActivity app = shadowOf(controller.get());
        Map<ActivityController<? extends Activity>, Intent> screens = new LinkedHashMap<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + Long.getLong("host.seconds", 20) * 1000;
        // Keeps the main looper turning until nothing is pending for a moment, or time runs out.
        int quiet = 0;
        while (quiet < 10 && System.currentTimeMillis() < end) {
            looper.idle();
            // Opens each screen the app started for a result with an intent that names a class. One
            // without a class stays unanswered, as on a device without such an app.
            boolean busy = false;
            for (ShadowActivity.IntentForResult started; (started = app.getNextStartedActivityForResult()) != null; ) {
                ComponentName name = started.intent.getComponent();
                if (name == null) continue;
                screens.put(Robolectric.buildActivity(Class.forName(name.getClassName()).asSubclass(Activity.class), started.intent).setup(), started.intent);
                busy = true;
            }
            // Hands the result of each screen that finished back to the app, with the intent that started it.
            busy |= screens.entrySet().removeIf(screen -> {
                if (!screen.getKey().get().isFinishing()) return false;
                ShadowActivity finished = shadowOf(screen.getKey().pause().stop().destroy().get());
                app.receiveResult(screen.getValue(), finished.getResultCode(), finished.getResultIntent());
                return true;
            });
            if (!busy && looper.getNextScheduledTaskTime().equals(Duration.ZERO)) {
                quiet++;
            } else {
                quiet = 0;
                looper.idleFor(Duration.ofMillis(200));
            }
            Thread.sleep(50);
        }
        screens.keySet().forEach(screen -> screen.pause().stop().destroy());
        controller.pause().stop().destroy();
        looper.idle();
    }
}
