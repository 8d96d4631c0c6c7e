// Stand-in for the Corona engine (host program): one runtime holding one Lua state with the
// global Runtime table, whose addEventListener/removeEventListener/dispatchEvent reach the
// listeners of event.name.
package com.ansca.corona;

import com.naef.jnlua.LuaState;

import java.util.ArrayList;
import java.util.List;

public class CoronaRuntime {
	private static final String RUNTIME_TABLE = "Runtime = { listeners = {} }\n"
			+ "function Runtime:addEventListener(name, listener)\n"
			+ "  self.listeners[name] = self.listeners[name] or {}\n"
			+ "  table.insert(self.listeners[name], listener)\n"
			+ "  return true\n"
			+ "end\n"
			+ "function Runtime:removeEventListener(name, listener)\n"
			+ "  for i, l in ipairs(self.listeners[name] or {}) do\n"
			+ "    if l == listener then table.remove(self.listeners[name], i) return true end\n"
			+ "  end\n"
			+ "  return false\n"
			+ "end\n"
			+ "function Runtime:dispatchEvent(event)\n"
			+ "  for _, l in ipairs({ table.unpack(self.listeners[event.name] or {}) }) do l(event) end\n"
			+ "end\n";

	private static final List<CoronaRuntime> running = new ArrayList<>();
	private final LuaState luaState = new LuaState();

	CoronaRuntime() {
		luaState.load(RUNTIME_TABLE, "=Runtime");
		luaState.call(0, 0);
		running.add(this);
	}

	public LuaState getLuaState() {
		return luaState;
	}

	void dispose() {
		running.remove(this);
	}

	// The running runtime that holds this Lua state, or null once it has exited.
	static CoronaRuntime of(LuaState luaState) {
		for (CoronaRuntime runtime : running) {
			if (runtime.luaState == luaState) return runtime;
		}
		return null;
	}
}
