// Stand-in for the Corona engine (host program): work to run on the runtime's Lua state.
package com.ansca.corona;

public interface CoronaRuntimeTask {
	void executeUsing(CoronaRuntime runtime);
}
