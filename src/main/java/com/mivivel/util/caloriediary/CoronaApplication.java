/*
 * Configures RevenueCat's Purchases when the application process starts, with debug logging off,
 * then registers a Corona runtime listener. Once the Lua runtime loads, the listener registers a
 * Lua library named "enterprise" that holds EnterpriseCaller and asyncCallLuaFunction. The other
 * lifecycle stages are only logged, except exit, which cancels the current calorie notifications.
 */
package com.mivivel.util.caloriediary;

import android.app.Application;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.mivivel.util.caloriediary.notification.CalorieNotification;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;
import com.revenuecat.purchases.Purchases;

public class CoronaApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        // Passed to Purchases.setDebugLogsEnabled; flip it to true to get RevenueCat debug logs.
        boolean debug = false;

        Purchases.setDebugLogsEnabled(debug);


        // This must run before any Purchases.getSharedInstance() call, such as the ones in
        // CustomCoronaActivity's auth state listener.
        Purchases.configure(this,"<REVENUECAT_API_KEY>");
        // Listen to this event if you want to be notified when your app is starting or exiting.
        CoronaEnvironment.addRuntimeListener(new CoronaRuntimeEventHandler());
    }

    private class CoronaRuntimeEventHandler implements CoronaRuntimeListener {

        @Override
        public void onLoaded(CoronaRuntime cr) {
            ProUtil.log("----> CoronaApplication onLoaded");
            final LuaState L = cr.getLuaState();
            // EnterpriseCaller receives the current Corona activity cast to CustomCoronaActivity,
            // so this throws ClassCastException if the running activity is of another type.
            NamedJavaFunction[] luaFunctions = new NamedJavaFunction[]{
                    new EnterpriseCaller ((CustomCoronaActivity) CoronaEnvironment.getCoronaActivity()),
                    new AsyncCallLuaFunction(),
            };
            L.register("enterprise", luaFunctions);

            // register leaves the new library table on the Lua stack, and this pop restores the
            // stack to its previous height.
            L.pop(1);

        }



        @Override
        public void onStarted(CoronaRuntime cr) {
            ProUtil.log("----->CoronaApplication  onStarted");

        }


        @Override
        public void onSuspended(CoronaRuntime cr) {
            ProUtil.log("CoronaApplication onSuspended app");

        }

        @Override
        public void onResumed(CoronaRuntime cr) {
            ProUtil.log("-----> CoronaApplication onResumed");
        }

        @Override
        public void onExiting(CoronaRuntime cr) {

            // Runs when the runtime shuts down, so no calorie notification outlives the app
            // session.
            CalorieNotification.cancelAllCurrentNotifications();

            ProUtil.log("CoronaApplication onExiting app");
        }
    }
}
