package com.mivivel.util.caloriediary;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.naef.jnlua.LuaState;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * Starts the app as Android would (Robolectric creates CoronaApplication, then CustomCoronaActivity
 * and the Corona runtime) and lets a test run Lua in that runtime, the way the app's Lua side does.
 * A Lua chunk records events with record("name"); got("name", "field") reads the last one.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    private static final String RECORDER = "events = {}\n"
            + "function record(name) Runtime:addEventListener(name, function(e) events[name] = e end) end\n";

    protected ActivityController<CustomCoronaActivity> controller;
    protected CustomCoronaActivity activity;
    protected LuaState L;

    @Before
    public void startApp() throws Exception {
        // The stand-ins keep their state for the whole run: each test starts signed out, on an empty database.
        FirebaseAuth.getInstance().signOut();
        FirebaseDatabase.getInstance().getReference().removeValue();
        controller = Robolectric.buildActivity(CustomCoronaActivity.class).setup();
        activity = controller.get();
        activity.getRuntimeTaskDispatcher().send((CoronaRuntime runtime) -> L = runtime.getLuaState());
        idle();
        lua(RECORDER);
    }

    @After
    @SuppressWarnings("unchecked")
    public void stopApp() throws Exception {
        // Each test's Application adds its runtime listener again; the engine's list is static.
        java.lang.reflect.Field listeners = CoronaEnvironment.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        ((List<Object>) listeners.get(null)).clear();
    }

    /** Turns the main looper until nothing is due. */
    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs a Lua chunk in the app's runtime, then lets what it posted run. */
    protected void lua(String chunk) {
        L.load(chunk, "=test");
        L.call(0, 0);
        idle();
    }

    /** The value of a Lua expression, as text (nil gives null). */
    protected String eval(String expression) {
        L.load("local v = " + expression + " if v == nil then return nil end return tostring(v)", "=eval");
        L.call(0, 1);
        String value = L.toString(-1);
        L.pop(1);
        return value;
    }

    /** The stored value at a path below production (or the whole path when it starts with "/"). */
    protected Object db(String path) {
        Object[] box = new Object[1];
        FirebaseDatabase.getInstance().getReference(path.startsWith("/") ? path : "production/" + path)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    public void onDataChange(DataSnapshot s) { box[0] = s.getValue(); }
                    public void onCancelled(DatabaseError e) { }
                });
        idle();
        return box[0];
    }

    /** Stores a value at a path below production. */
    protected void seed(String path, Object value) {
        FirebaseDatabase.getInstance().getReference("production/" + path).setValue(value);
        idle();
    }

    /** A field of the last recorded event of that name, as text, or null. */
    protected String got(String name, String field) {
        return eval("events['" + name + "'] and events['" + name + "']." + field);
    }
}
