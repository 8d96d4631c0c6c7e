// Stand-in for JNLua (not served): the Lua value types.
package com.naef.jnlua;

public enum LuaType {
	NIL("nil"), BOOLEAN("boolean"), LIGHTUSERDATA("userdata"), NUMBER("number"), STRING("string"),
	TABLE("table"), FUNCTION("function"), USERDATA("userdata"), THREAD("thread");

	private final String displayText;

	LuaType(String displayText) {
		this.displayText = displayText;
	}

	public String displayText() {
		return displayText;
	}
}
