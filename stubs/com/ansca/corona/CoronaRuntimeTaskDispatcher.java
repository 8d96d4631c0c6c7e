// Stand-in for the Corona engine (host program): sends tasks to run on the runtime of a Lua state,
// on the main looper, where the engine's Lua thread is played. A task whose runtime has exited is dropped.
package com.ansca.corona;

import android.os.Handler;
import android.os.Looper;

import com.naef.jnlua.LuaState;

public class CoronaRuntimeTaskDispatcher {
	private final LuaState luaState;

	public CoronaRuntimeTaskDispatcher(LuaState luaState) {
		this.luaState = luaState;
	}

	public void send(CoronaRuntimeTask task) {
		new Handler(Looper.getMainLooper()).post(() -> {
			CoronaRuntime runtime = CoronaRuntime.of(luaState);
			if (runtime == null) return;
			int top = luaState.getTop();
			try {
				task.executeUsing(runtime);
			} catch (RuntimeException e) {
				e.printStackTrace();
			} finally {
				luaState.setTop(top);
			}
		});
	}
}
