package com.mivivel.util.caloriediary;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

/**
 * A custom Lua API function designed to asynchronously call a Lua function.
 */
class AsyncCallLuaFunction implements NamedJavaFunction {
    /**
     * Gets the name of the Lua function as it would appear in the Lua script.
     *
     * @return Returns the name of the custom Lua function.
     */
    @Override
    public String getName() {
        // Lua scripts call this function by this name, so renaming it breaks every script that
        // uses it.
        return "asyncCallLuaFunction";
    }

    /**
     * This method is called when the Lua function is called.
     * <p>
     * Warning! This method is not called on the main UI thread.
     *
     * @param nativeLuaApiCallerState Provides a pointer to Corona's native Lua state object
     *                                which wraps the standard Lua state object in a thread safe
     *                                manner. This makes calling native Lua APIs thread safe.
     *                                <p>
     *                                This object is safe to use outside of the UI thread.
     *                                You do not need to call LuaState.lock() or LuaState.unlock().
     * @return Returns the number of values that this method has pushed onto the Lua stack.
     */
    @Override
    public int invoke(LuaState nativeLuaApiCallerState) {


        // Validate the first incoming Lua function argument.
        try {
            // checkType throws when argument 1 is not a function. Returning 0 then gives the
            // caller no results and schedules nothing.
            nativeLuaApiCallerState.checkType(1, LuaType.FUNCTION);
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }

        // Fetch the Lua function argument, adds it to the Lua registry and obtains a reference key.
        // Note: Lua registered values are added to a map indexed by the reference key.
        // We will need that reference key, so let's grab it.
        nativeLuaApiCallerState.pushValue(1);
        // ref pops the copy pushed just above and stores it in the registry. That keeps the
        // function reachable after this call returns, until the task releases the key.
        int luaFunctionReferenceKey = nativeLuaApiCallerState.ref(LuaState.REGISTRYINDEX);

        // Create a task dispatcher who wraps the currently executing Lua state.
        // This is what we will use to forward our Java thread execution back onto the main UI thread.
        final CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher(nativeLuaApiCallerState);

        // The Lua state may be marked as "unsafe" if this function was called by a non-main UI thread.
        // This function accesses the UI, so let's run on it.
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        // The task is handed to the dispatcher from the UI thread. This method returns before the
        // Lua function runs.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Create a task used to call the Lua function passed to this API.
                CoronaRuntimeTask task = new CoronaRuntimeTask() {
                    @Override
                    public void executeUsing(CoronaRuntime runtime) {
                        try {
                            // Fetch the runtime's thread safe Lua state.
                            LuaState luaState = runtime.getLuaState();

                            // Fetch the Lua function we passed to this custom API function. Release its reference.
                            luaState.rawGet(LuaState.REGISTRYINDEX, luaFunctionReferenceKey);
                            // The function is already on the stack, so the key can be released
                            // before the call. The key is therefore freed even when the call
                            // throws.
                            luaState.unref(LuaState.REGISTRYINDEX, luaFunctionReferenceKey);

                            // Invoke the Lua function without arguments.
                            luaState.call(0, 0);
                        } catch (Exception ex) {
                            // By now the original call has returned 0, so errors from the Lua
                            // function can only be printed.
                            ex.printStackTrace();
                        }
                    }
                };

                // Send the task to be executed by the Lua interpreter/runtime.
                dispatcher.send(task);
            }
        });

        // Returning from the function ends execution of the Java task and restores control to the
        // Corona runtime. Note that this function does not return any results to the Lua script,
        // hence the 0 being sent back to Corona.
        return 0;
    }
}
