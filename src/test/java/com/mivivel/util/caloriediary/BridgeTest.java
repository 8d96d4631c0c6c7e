/*
 * Drives the app's script bridge from Lua and checks the answers, reading event fields with got
 * and Lua globals with eval. It covers the login query with nobody signed in, actions that must
 * not raise errors, deferred function calls, and notifications that must go away when the activity
 * is torn down.
 */
package com.mivivel.util.caloriediary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;

/** The app start, the enterprise table and the runtime's exit. */
public class BridgeTest extends AppTest {

    @Test
    public void isLoggedInAnswersFalseWhileNobodyIsSignedIn() {
        lua("record('isLoggedIn') enterprise.call('isLoggedIn')");
        // The comparison is with the string false, because got hands back field values as text.
        assertEquals("false", got("isLoggedIn", "status"));
    }

    @Test
    public void luaReadyAndUnknownActionsDoNothing() {
        // pcall catches any Lua error, so ok1 and ok2 both being true shows that neither action
        // raised one.
        lua("ok1 = pcall(enterprise.call, 'luaReady') ok2 = pcall(enterprise.call, 'noSuchAction')");
        assertEquals("true", eval("ok1 and ok2"));
    }

    @Test
    public void asyncCallLuaFunctionRunsTheFunctionAfterReturning() {
        // The chunk is loaded and called by hand so that before is read right after
        // asyncCallLuaFunction returns, before any queued work has run.
        L.load("ran = false enterprise.asyncCallLuaFunction(function() ran = true end) before = ran", "=t");
        L.call(0, 0);
        assertEquals("false", eval("before"));
        // ran only turns true once idle has let the queued call run.
        idle();
        assertEquals("true", eval("ran"));
        // A non-function argument leaves ran unchanged.
        lua("enterprise.asyncCallLuaFunction(42)");
        assertEquals("true", eval("ran"));
    }

    @Test
    public void finishingTheActivityCancelsCalorieNotifications() {
        lua("enterprise.call('initNotification') enterprise.call('setRunNotification', 1) enterprise.call('updateForegroundNotification', 1234)");
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        // The lifecycle goes through pause and stop before destroy, as a real finish would.
        controller.pause().stop().destroy();
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }
}
