package com.mivivel.util.caloriediary.lua;

import com.mivivel.util.caloriediary.GoogleFit;
import com.mivivel.util.caloriediary.ProFirebase;
import com.naef.jnlua.LuaState;

import java.util.HashMap;

/**
 * Lua helpers shared by the store and billing code. Each hands on to the copy that already does
 * the work.
 */
public class ProHelper {

    /**
     * Pushes the map as a new Lua table and stores it as field "key" of the table at the absolute
     * index "table", as ProFirebase.pushDict does.
     */
    @SuppressWarnings("unchecked")
    public static void pushDict(LuaState L, HashMap<?, ?> dict, int table, String key) {
        ProFirebase.pushDict(L, (HashMap<String, Object>) dict, table, key);
    }

    /**
     * Sends the "isDenied" event that GoogleFit.sendDenied builds.
     */
    public static void sendDenied() {
        GoogleFit.sendDenied();
    }
}
