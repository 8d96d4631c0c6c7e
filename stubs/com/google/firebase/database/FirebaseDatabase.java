// Stand-in for Firebase Realtime Database (a server): one JSON tree in memory and, when -Dfirebase.database=FILE
// is set, in that file (read at first use when it exists, written after each change). Listeners are called
// back on the main looper.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TreeMap;

public class FirebaseDatabase {
	private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
	static final Comparator<String> KEYS = FirebaseDatabase::compareKeys;
	private static FirebaseDatabase instance;

	private final File file;
	// Objects are TreeMaps in key order, leaves Long, Double, String or Boolean. A write copies the maps
	// on its path instead of changing them, so a snapshot can keep the node it was given.
	private Object root;
	private final List<Registration> registrations = new ArrayList<>();
	private final Random random = new Random();
	private final int[] pushTail = new int[12];
	private long lastPushTime = -1;

	private FirebaseDatabase(File file) {
		this.file = file;
	}

	public static synchronized FirebaseDatabase getInstance() {
		if (instance == null) {
			// The database comes from a system property and a local file, whereas Firebase
			// connects to the database URL configured for the app.
			String name = System.getProperty("firebase.database");
			FirebaseDatabase db = new FirebaseDatabase(name == null || name.isEmpty() ? null : new File(name));
			if (db.file != null && db.file.exists()) {
				try {
					String text = new String(Files.readAllBytes(db.file.toPath()), StandardCharsets.UTF_8).trim();
					db.root = text.isEmpty() ? null : normalize(fromJson(new JSONTokener(text).nextValue()));
				} catch (IOException | JSONException e) {
					throw new IllegalStateException("cannot read database file " + db.file, e);
				}
			}
			instance = db;
		}
		return instance;
	}

	public DatabaseReference getReference() {
		return new DatabaseReference(this, "");
	}

	public DatabaseReference getReference(String path) {
		return new DatabaseReference(this, normalizePath(path));
	}

	static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	static String normalizePath(String path) {
		StringBuilder sb = new StringBuilder();
		for (String s : path.split("/")) {
			if (s.isEmpty()) continue;
			if (sb.length() > 0) sb.append('/');
			sb.append(s);
		}
		return sb.toString();
	}

	static String join(String parent, String child) {
		String c = normalizePath(child);
		return parent.isEmpty() ? c : c.isEmpty() ? parent : parent + "/" + c;
	}

	static Object get(Object node, String path) {
		if (path.isEmpty()) return node;
		for (String s : path.split("/")) {
			if (!(node instanceof Map)) return null;
			node = ((Map<?, ?>) node).get(s);
		}
		return node;
	}

	private static Object put(Object node, String[] path, int i, Object value) {
		if (i == path.length) return value;
		TreeMap<String, Object> m = new TreeMap<>(KEYS);
		if (node instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) m.put((String) e.getKey(), e.getValue());
		}
		Object child = put(m.get(path[i]), path, i + 1, value);
		if (child == null) m.remove(path[i]);
		else m.put(path[i], child);
		return m.isEmpty() ? null : m;
	}

	synchronized Object read(Query q) {
		return q.select(get(root, q.path));
	}

	// values: path -> value already normalized. Applies all, saves, then tells the listeners whose data changed.
	synchronized Task<Void> write(Map<String, Object> values) {
		// No security rules or validation are applied, so every write is accepted, unlike
		// Firebase, which can reject a write.
		for (Map.Entry<String, Object> e : values.entrySet()) {
			root = put(root, e.getKey().isEmpty() ? new String[0] : e.getKey().split("/"), 0, e.getValue());
		}
		Exception failure = null;
		if (file != null) {
			try {
				String text = root instanceof Map ? ((JSONObject) toJson(root)).toString(2)
						: root == null ? "{}" : root instanceof String ? JSONObject.quote((String) root) : String.valueOf(root);
				File dir = file.getAbsoluteFile().getParentFile();
				if (dir != null) dir.mkdirs();
				Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
			} catch (IOException | JSONException e) {
				failure = e;
			}
		}
		for (Registration r : registrations) r.deliver(read(r.query), false);
		// The task is already complete when returned, whereas Firebase completes it only after the
		// server confirms the write.
		return failure == null ? Tasks.<Void>forResult(null) : Tasks.<Void>forException(failure);
	}

	/**
	 * No read rules are checked, so onCancelled is never called on a listener here, unlike
	 * Firebase, which calls it when a read is denied.
	 */
	synchronized void register(Query q, ValueEventListener value, ChildEventListener child) {
		Registration r = new Registration(q, value, child);
		registrations.add(r);
		r.deliver(read(q), true);
	}

	synchronized void unregister(Query q, Object listener) {
		for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
			Registration r = it.next();
			if ((r.value == listener || r.child == listener) && r.query.sameSpec(q)) {
				r.active = false;
				it.remove();
			}
		}
	}

	// 8 characters of the time in ms, then 12 random ones, counted up when the time is the same as before.
	synchronized String pushKey() {
		long now = System.currentTimeMillis();
		if (now == lastPushTime) {
			int i = pushTail.length - 1;
			while (i >= 0 && pushTail[i] == 63) pushTail[i--] = 0;
			if (i >= 0) pushTail[i]++;
		} else {
			for (int i = 0; i < pushTail.length; i++) pushTail[i] = random.nextInt(64);
		}
		lastPushTime = now;
		char[] key = new char[20];
		for (int i = 7; i >= 0; i--) {
			key[i] = PUSH_CHARS.charAt((int) (now % 64));
			now /= 64;
		}
		for (int i = 0; i < pushTail.length; i++) key[8 + i] = PUSH_CHARS.charAt(pushTail[i]);
		return new String(key);
	}

	// A value as given to setValue/updateChildren (or read from the file) in the tree's form; null when empty.
	static Object normalize(Object v) {
		if (v == null || v instanceof String || v instanceof Boolean) return v;
		if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) return ((Number) v).longValue();
		if (v instanceof Number) {
			double d = ((Number) v).doubleValue();
			return d == Math.rint(d) && Math.abs(d) < 9.2e18 ? (Object) (long) d : (Object) d;
		}
		TreeMap<String, Object> m = new TreeMap<>(KEYS);
		if (v instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				Object c = normalize(e.getValue());
				if (c != null) m.put(String.valueOf(e.getKey()), c);
			}
		} else if (v instanceof List) {
			List<?> list = (List<?>) v;
			for (int i = 0; i < list.size(); i++) {
				Object c = normalize(list.get(i));
				if (c != null) m.put(String.valueOf(i), c);
			}
		} else {
			// Objects of other classes are refused here, while Firebase maps a class's public
			// fields and getters into child values.
			throw new IllegalArgumentException("cannot store a " + v.getClass().getName());
		}
		return m.isEmpty() ? null : m;
	}

	// A node as the client reads it back: HashMap, or ArrayList when its keys are 0.. and more than half are used.
	static Object toJava(Object node) {
		if (!(node instanceof Map)) return node;
		Map<?, ?> m = (Map<?, ?>) node;
		int max = -1;
		for (Object k : m.keySet()) {
			Integer i = intKey((String) k);
			if (i == null || i < 0) {
				max = Integer.MAX_VALUE;
				break;
			}
			max = Math.max(max, i);
		}
		if (max != Integer.MAX_VALUE && 2L * m.size() > max + 1L) {
			List<Object> list = new ArrayList<>(Collections.nCopies(max + 1, null));
			for (Map.Entry<?, ?> e : m.entrySet()) list.set(intKey((String) e.getKey()), toJava(e.getValue()));
			return list;
		}
		HashMap<String, Object> h = new HashMap<>();
		for (Map.Entry<?, ?> e : m.entrySet()) h.put((String) e.getKey(), toJava(e.getValue()));
		return h;
	}

	private static Object toJson(Object node) throws JSONException {
		if (!(node instanceof Map)) return node;
		JSONObject o = new JSONObject();
		for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) o.put((String) e.getKey(), toJson(e.getValue()));
		return o;
	}

	private static Object fromJson(Object v) throws JSONException {
		if (v == JSONObject.NULL) return null;
		if (v instanceof JSONObject) {
			JSONObject o = (JSONObject) v;
			Map<String, Object> m = new HashMap<>();
			for (Iterator<String> it = o.keys(); it.hasNext(); ) {
				String k = it.next();
				m.put(k, fromJson(o.get(k)));
			}
			return m;
		}
		if (v instanceof JSONArray) {
			JSONArray a = (JSONArray) v;
			List<Object> list = new ArrayList<>();
			for (int i = 0; i < a.length(); i++) list.add(fromJson(a.get(i)));
			return list;
		}
		return v;
	}

	// Keys that are 32-bit whole numbers come first, in number order; then the others as strings.
	static Integer intKey(String k) {
		if (!k.matches("-?(0|[1-9][0-9]{0,9})") || k.equals("-0")) return null;
		long v = Long.parseLong(k);
		return v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE ? (Integer) (int) v : null;
	}

	static int compareKeys(String a, String b) {
		Integer x = intKey(a), y = intKey(b);
		if (x != null && y != null) return x.compareTo(y);
		if (x != null) return -1;
		if (y != null) return 1;
		return a.compareTo(b);
	}

	private static int rank(Object v) {
		if (v == null) return 0;
		if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
		if (v instanceof Number) return 3;
		if (v instanceof String) return 4;
		return 5;
	}

	// Query order: absent, false, true, numbers, strings, objects.
	static int compareValues(Object a, Object b) {
		int c = Integer.compare(rank(a), rank(b));
		if (c != 0) return c;
		if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		if (a instanceof String) return ((String) a).compareTo((String) b);
		return 0;
	}

	private static final class Registration {
		final Query query;
		final ValueEventListener value;
		final ChildEventListener child;
		volatile boolean active = true;
		Object last;

		Registration(Query query, ValueEventListener value, ChildEventListener child) {
			this.query = query;
			this.value = value;
			this.child = child;
		}

		private void send(Runnable r) {
			post(() -> {
				if (active) r.run();
			});
		}

		// Posts what changed since the last result: the whole value, or child removed, added, moved and changed.
		void deliver(Object now, boolean first) {
			if (!first && Objects.equals(last, now)) return;
			Object before = last;
			last = now;
			if (value != null) {
				DataSnapshot s = new DataSnapshot(query.key(), now);
				send(() -> value.onDataChange(s));
				return;
			}
			Map<?, ?> a = before instanceof Map ? (Map<?, ?>) before : Collections.emptyMap();
			Map<?, ?> b = now instanceof Map ? (Map<?, ?>) now : Collections.emptyMap();
			List<Object> oldKeys = new ArrayList<>(a.keySet()), newKeys = new ArrayList<>(b.keySet());
			for (Object k : oldKeys) {
				if (b.containsKey(k)) continue;
				DataSnapshot s = new DataSnapshot((String) k, a.get(k));
				send(() -> child.onChildRemoved(s));
			}
			for (Object k : newKeys) {
				if (a.containsKey(k)) continue;
				DataSnapshot s = new DataSnapshot((String) k, b.get(k));
				String prev = previous(newKeys, k);
				send(() -> child.onChildAdded(s, prev));
			}
			for (Object k : newKeys) {
				if (!a.containsKey(k) || a.get(k).equals(b.get(k))) continue;
				DataSnapshot s = new DataSnapshot((String) k, b.get(k));
				String prev = previous(newKeys, k);
				if (query.orderBy != null && !Objects.equals(prev, previous(oldKeys, k))) send(() -> child.onChildMoved(s, prev));
				send(() -> child.onChildChanged(s, prev));
			}
		}

		private static String previous(List<Object> keys, Object k) {
			int i = keys.indexOf(k);
			return i > 0 ? (String) keys.get(i - 1) : null;
		}
	}
}
