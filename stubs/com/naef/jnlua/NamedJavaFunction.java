// Stand-in for JNLua (not served): a Java function with the name Lua calls it by.
package com.naef.jnlua;

public interface NamedJavaFunction {
	String getName();

	int invoke(LuaState luaState);
}
