// Stand-in for JNLua (not served), handing on to the LuaJ VM: a stack of LuaJ values addressed
// with JNLua's indexes (positive from the current frame's bottom, negative from the top,
// REGISTRYINDEX for the registry). A Java function called from Lua sees a frame of its arguments.
package com.naef.jnlua;

import java.util.ArrayList;
import java.util.List;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

public class LuaState {
	public static final int REGISTRYINDEX = -1001000;

	private final Globals globals = JsePlatform.standardGlobals();
	/**
	 * The registry here is an empty table of its own that holds only what ref stores, while Lua's
	 * registry also holds the globals table and the main thread.
	 */
	private final LuaTable registry = new LuaTable();
	private final List<LuaValue> stack = new ArrayList<>();
	private int base;
	private int nextRef = 1;

	public LuaState() {
	}

	// Loads a chunk of Lua source and pushes it as a function.
	public void load(String chunk, String chunkName) {
		try {
			stack.add(globals.load(chunk, chunkName));
		} catch (LuaError e) {
			throw new LuaRuntimeException(e);
		}
	}

	private int absolute(int index) {
		return index > 0 ? base + index - 1 : stack.size() + index;
	}

	private LuaValue get(int index) {
		if (index == REGISTRYINDEX) return registry;
		int i = absolute(index);
		return i >= base && i < stack.size() ? stack.get(i) : LuaValue.NONE;
	}

	private LuaValue pop() {
		return stack.remove(stack.size() - 1);
	}

	public int getTop() {
		return stack.size() - base;
	}

	public void setTop(int top) {
		while (getTop() > top) pop();
		while (getTop() < top) stack.add(LuaValue.NIL);
	}

	public void pop(int count) {
		setTop(getTop() - count);
	}

	public void pushValue(int index) {
		stack.add(get(index));
	}

	public void pushString(String value) {
		stack.add(value == null ? LuaValue.NIL : LuaValue.valueOf(value));
	}

	public void pushNumber(double value) {
		stack.add(LuaValue.valueOf(value));
	}

	public void pushInteger(int value) {
		stack.add(LuaValue.valueOf(value));
	}

	public void pushBoolean(boolean value) {
		stack.add(LuaValue.valueOf(value));
	}

	public void pushNil() {
		stack.add(LuaValue.NIL);
	}

	public void newTable() {
		stack.add(new LuaTable());
	}

	public void newTable(int arrayCount, int recordCount) {
		stack.add(new LuaTable(arrayCount, recordCount));
	}

	public void getGlobal(String name) {
		stack.add(globals.get(name));
	}

	public void getField(int index, String key) {
		stack.add(get(index).get(key));
	}

	public void setField(int index, String key) {
		LuaValue table = get(index);
		table.set(key, pop());
	}

	public void rawGet(int index, int key) {
		stack.add(get(index).rawget(key));
	}

	public int ref(int index) {
		LuaValue value = pop();
		if (value.isnil()) return -1;
		// Reference numbers count up from 1 and are never handed out again after unref, whereas
		// Lua's luaL_ref reuses freed numbers.
		int ref = nextRef++;
		get(index).rawset(ref, value);
		return ref;
	}

	public void unref(int index, int ref) {
		get(index).rawset(ref, LuaValue.NIL);
	}

	public boolean next(int index) {
		LuaValue table = get(index);
		Varargs entry = table.next(pop());
		if (entry.arg1().isnil()) return false;
		stack.add(entry.arg1());
		stack.add(entry.arg(2));
		return true;
	}

	public void call(int argCount, int returnCount) {
		LuaValue[] args = new LuaValue[argCount];
		for (int i = argCount - 1; i >= 0; i--) args[i] = pop();
		LuaValue function = pop();
		Varargs results;
		try {
			results = function.invoke(LuaValue.varargsOf(args));
		} catch (LuaError e) {
			throw new LuaRuntimeException(e);
		}
		int count = returnCount < 0 ? results.narg() : returnCount;
		for (int i = 1; i <= count; i++) stack.add(results.arg(i));
	}

	public void register(String name, NamedJavaFunction[] functions) {
		LuaTable table = new LuaTable();
		for (NamedJavaFunction function : functions) table.set(function.getName(), wrap(function));
		stack.add(table);
		globals.set(name, table);
	}

	// A Lua function that calls the Java function with a frame holding just its arguments.
	private LuaValue wrap(NamedJavaFunction function) {
		return new VarArgFunction() {
			@Override
			public Varargs invoke(Varargs args) {
				int savedBase = base;
				int savedSize = stack.size();
				base = savedSize;
				try {
					for (int i = 1; i <= args.narg(); i++) stack.add(args.arg(i));
					int count = function.invoke(LuaState.this);
					LuaValue[] results = new LuaValue[count];
					for (int i = 0; i < count; i++) results[i] = stack.get(stack.size() - count + i);
					return LuaValue.varargsOf(results);
				} catch (LuaError e) {
					throw e;
				} catch (RuntimeException e) {
					throw new LuaError(e);
				} finally {
					while (stack.size() > savedSize) pop();
					base = savedBase;
				}
			}
		};
	}

	public LuaType type(int index) {
		LuaValue value = get(index);
		switch (value.type()) {
			case LuaValue.TNONE:
				return null;
			case LuaValue.TNIL:
				return LuaType.NIL;
			case LuaValue.TBOOLEAN:
				return LuaType.BOOLEAN;
			case LuaValue.TNUMBER:
			case LuaValue.TINT:
				return LuaType.NUMBER;
			case LuaValue.TSTRING:
				return LuaType.STRING;
			case LuaValue.TTABLE:
				return LuaType.TABLE;
			case LuaValue.TFUNCTION:
				return LuaType.FUNCTION;
			case LuaValue.TTHREAD:
				return LuaType.THREAD;
			case LuaValue.TLIGHTUSERDATA:
				return LuaType.LIGHTUSERDATA;
			default:
				return LuaType.USERDATA;
		}
	}

	public String toString(int index) {
		LuaValue value = get(index);
		return value.isstring() ? value.tojstring() : null;
	}

	public double toNumber(int index) {
		return get(index).todouble();
	}

	public int toInteger(int index) {
		return get(index).toint();
	}

	public boolean toBoolean(int index) {
		return get(index).toboolean();
	}

	private LuaValue check(int index, LuaType type) {
		LuaValue value = get(index);
		boolean ok = type == LuaType.STRING ? value.isstring() : type == LuaType.NUMBER ? value.isnumber() : type(index) == type;
		if (!ok) {
			throw new LuaRuntimeException("bad argument #" + index + " (" + type.displayText() + " expected, got " + value.typename() + ")");
		}
		return value;
	}

	public void checkType(int index, LuaType type) {
		check(index, type);
	}

	public String checkString(int index) {
		return check(index, LuaType.STRING).tojstring();
	}

	public double checkNumber(int index) {
		return check(index, LuaType.NUMBER).todouble();
	}

	public int checkInteger(int index) {
		return check(index, LuaType.NUMBER).toint();
	}

	public boolean checkBoolean(int index) {
		return check(index, LuaType.BOOLEAN).toboolean();
	}
}
