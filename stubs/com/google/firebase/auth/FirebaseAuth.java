// Stand-in for Firebase Auth (sign-in service): accounts kept in memory for this process; a Google or
// Facebook token signs in one user per subject (the token's "sub" claim, or the whole token when it has none).
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {
	public interface AuthStateListener {
		void onAuthStateChanged(FirebaseAuth auth);
	}

	private static FirebaseAuth instance;
	private static final String UID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private final SecureRandom random = new SecureRandom();
	private final List<FirebaseUser> users = new ArrayList<>();
	private final Map<String, FirebaseUser> byProviderSubject = new HashMap<>();
	private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
	private FirebaseUser currentUser;

	private FirebaseAuth() {
	}

	public static synchronized FirebaseAuth getInstance() {
		if (instance == null) instance = new FirebaseAuth();
		return instance;
	}

	public FirebaseUser getCurrentUser() {
		return currentUser;
	}

	/**
	 * The first call happens inside this method on the caller's thread, whereas Firebase invokes
	 * auth state listeners on the UI thread.
	 */
	public void addAuthStateListener(AuthStateListener listener) {
		listeners.add(listener);
		listener.onAuthStateChanged(this);
	}

	public void removeAuthStateListener(AuthStateListener listener) {
		listeners.remove(listener);
	}

	public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
		if (!wellFormed(email)) return fail("The email address is badly formatted.");
		if (password == null || password.length() < 6) return fail("The password is too weak: it needs at least 6 characters.");
		if (findByEmail(email) != null) return fail("The email address is already in use by another account.");
		FirebaseUser user = newUser(email);
		user.password = password;
		user.methods.add("password");
		return signIn(user);
	}

	public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
		FirebaseUser user = findByEmail(email);
		if (user == null) return fail("There is no user with this email address.");
		if (user.password == null || !user.password.equals(password)) return fail("The password is wrong or the user has no password.");
		return signIn(user);
	}

	/**
	 * Only the token's claims are read; the token is not checked with Google or Facebook as
	 * Firebase does. The task returned is already complete, whereas Firebase's finishes after a
	 * server round trip.
	 */
	public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
		JSONObject claims = claims(credential.token);
		if (claims == null) return fail("The supplied auth credential is malformed.");
		if (claims.has("exp") && claims.optLong("exp") * 1000 <= System.currentTimeMillis()) {
			return fail("The supplied auth credential has expired.");
		}
		String key = credential.provider + " " + claims.optString("sub", credential.token);
		FirebaseUser user = byProviderSubject.get(key);
		if (user == null) {
			String email = claims.isNull("email") ? null : claims.optString("email");
			if (email != null && findByEmail(email) != null) {
				return fail("An account already exists with the same email address but a different sign-in provider."
						+ " Sign in with a provider linked to this email address.");
			}
			user = newUser(email);
			user.methods.add(credential.provider);
			byProviderSubject.put(key, user);
		}
		return signIn(user);
	}

	public void signOut() {
		if (currentUser == null) return;
		currentUser = null;
		notifyListeners();
	}

	/**
	 * Sends no email, unlike Firebase; it only checks that an account has this address.
	 */
	public synchronized Task<Void> sendPasswordResetEmail(String email) {
		if (findByEmail(email) == null) return fail("There is no user with this email address.");
		return Tasks.forResult(null);
	}

	public synchronized Task<SignInMethodQueryResult> fetchSignInMethodsForEmail(String email) {
		if (!wellFormed(email)) return fail("The email address is badly formatted.");
		FirebaseUser user = findByEmail(email);
		return Tasks.forResult(new SignInMethodQueryResult(user == null ? new ArrayList<>() : new ArrayList<>(user.methods)));
	}

	synchronized Task<Void> changeEmail(FirebaseUser user, String email) {
		if (!wellFormed(email)) return fail("The email address is badly formatted.");
		FirebaseUser owner = findByEmail(email);
		if (owner != null && owner != user) return fail("The email address is already in use by another account.");
		user.email = email;
		return Tasks.forResult(null);
	}

	private Task<AuthResult> signIn(FirebaseUser user) {
		currentUser = user;
		notifyListeners();
		return Tasks.forResult(new AuthResult());
	}

	private void notifyListeners() {
		for (AuthStateListener listener : listeners) listener.onAuthStateChanged(this);
	}

	/**
	 * Failures are plain Exceptions carrying only a message, whereas Firebase fails with typed
	 * FirebaseAuth exceptions that carry error codes.
	 */
	private static <T> Task<T> fail(String reason) {
		return Tasks.forException(new Exception(reason));
	}

	private static boolean wellFormed(String email) {
		return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	}

	private FirebaseUser findByEmail(String email) {
		if (email == null) return null;
		for (FirebaseUser user : users) {
			if (user.email != null && user.email.toLowerCase(Locale.ROOT).equals(email.toLowerCase(Locale.ROOT))) return user;
		}
		return null;
	}

	private FirebaseUser newUser(String email) {
		StringBuilder uid = new StringBuilder();
		for (int i = 0; i < 28; i++) uid.append(UID_CHARS.charAt(random.nextInt(UID_CHARS.length())));
		FirebaseUser user = new FirebaseUser(uid.toString(), email);
		users.add(user);
		return user;
	}

	/**
	 * A token made of three dot-separated parts carries its claims (sub, email, exp) as base64url JSON in the
	 * middle part; any other non-empty token is opaque and has no claims. Null when the token is unusable.
	 */
	private static JSONObject claims(String token) {
		if (token == null || token.isEmpty()) return null;
		String[] parts = token.split("\\.", -1);
		if (parts.length != 3) return new JSONObject();
		try {
			return new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
		} catch (Exception e) {
			return null;
		}
	}
}
