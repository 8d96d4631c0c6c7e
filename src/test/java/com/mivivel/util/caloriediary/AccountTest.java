/*
 * Runs the account flows through the app's Lua bridge, enterprise.call, and checks what comes back
 * in three places: the events a chunk recorded (read with got), the database under production
 * (read with db), and the shared Purchases instance. Each chunk registers its recorders before
 * making its calls, because a recorder only catches events dispatched after it is added. Google
 * and Facebook sign-in start a screen for a result. answer builds that screen with the test's
 * extras and passes its result back to the app. A result that is read after a later call reflects
 * only the most recent event of that name.
 */
package com.mivivel.util.caloriediary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginStandInActivity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.SignInStandInActivity;
import com.revenuecat.purchases.PurchaserInfo;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.ReceivePurchaserInfoListener;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Sign-up, sign-in (email, Google, Facebook), who is signed in, and sign-out. The sign-in stand-in keeps its
 * accounts for the whole run, so each test uses addresses and tokens of its own.
 */
public class AccountTest extends AppTest {

    @Test
    public void createUserSignsUpWithAFreeMembership() {
        // AppTest's startApp signs FirebaseAuth out before launching the app, so this reads "true"
        // before any account exists.
        assertEquals("true", eval("enterprise.call('isLoggedOut')"));
        // One createUser fires both events: createResult carries the new account, and isLoggedIn
        // reports the signed-in user.
        lua("record('createResult') record('isLoggedIn') enterprise.call('createUser', 'up@b.cd', 'secret1')");
        String uid = got("createResult", "uid");
        assertEquals("complete", got("createResult", "status"));
        assertEquals("up@b.cd", got("createResult", "email"));
        assertEquals("loggedAndUpdate", got("isLoggedIn", "status"));
        assertEquals(uid, got("isLoggedIn", "uid"));
        assertEquals("false", eval("enterprise.call('isLoggedOut')"));
        // assertEquals compares with equals, so the stored premium flag must be the text "false",
        // not a Boolean.
        assertEquals("false", db("membership/" + uid + "/premium"));
        // Signing up names the user to Purchases, so the shared instance stops being anonymous.
        assertFalse(Purchases.getSharedInstance().isAnonymous());
    }

    @Test
    public void createUserFailsForATakenEmailOrAShortPassword() {
        // The second createUser reuses the address; the recorder keeps only the last event, so got
        // sees the second attempt's answer.
        lua("record('createResult') enterprise.call('createUser', 'taken@b.cd', 'secret1')"
                + " enterprise.call('createUser', 'taken@b.cd', 'secret2')");
        assertEquals("failed", got("createResult", "status"));
        assertNotNull(got("createResult", "reason"));
        // Clearing events.createResult first means the next assertion can pass only if the
        // five-character password attempt fires its own failed event.
        lua("events.createResult = nil enterprise.call('createUser', 'short@b.cd', 'short')");
        assertEquals("failed", got("createResult", "status"));
    }

    @Test
    public void loginUserSignsInWithTheRightPasswordOnly() {
        // signOutOnly between creating the account and loginUser makes the login start from a
        // signed-out state.
        lua("record('emailSigninResult') enterprise.call('createUser', 'in@b.cd', 'secret1') enterprise.call('signOutOnly')"
                + " enterprise.call('loginUser', 'in@b.cd', 'secret1')");
        assertEquals("complete", got("emailSigninResult", "status"));
        assertEquals("in@b.cd", got("emailSigninResult", "email"));
        assertNotNull(got("emailSigninResult", "uid"));
        lua("enterprise.call('signOutOnly') enterprise.call('loginUser', 'in@b.cd', 'wrong1')");
        assertEquals("failed", got("emailSigninResult", "status"));
    }

    @Test
    public void resetPasswordAnswersByHowTheAddressSignsIn() {
        lua("record('okResetPassword') enterprise.call('createUser', 'reset@b.cd', 'secret1')"
                + " enterprise.call('loginFacebook', '" + token("fb7", "f7@b.cd") + "')"
                + " enterprise.call('sendResetPasswordEmail', 'reset@b.cd')");
        assertEquals("ok", got("okResetPassword", "status"));
        lua("enterprise.call('sendResetPasswordEmail', 'nobody@b.cd')");
        assertEquals("no", got("okResetPassword", "status"));
        lua("enterprise.call('sendResetPasswordEmail', 'f7@b.cd')");
        assertEquals("facebook", got("okResetPassword", "status"));
    }

    @Test
    public void googleSignInCreatesTheMembershipThenReusesTheRememberedAccount() {
        activity.getGoogleSignInClient().signOut(); // no account remembered from another test
        // Google sign-in reports through an event named loginFacebook, and also fires loginResult.
        lua("record('loginFacebook') record('loginResult') enterprise.call('signInGoogle')");
        answer(SignInStandInActivity.class, new Intent().putExtra("email", "g@b.cd"));
        String uid = got("loginFacebook", "uid");
        assertEquals("createdUser", got("loginFacebook", "status"));
        assertEquals("g@b.cd", got("loginFacebook", "email"));
        assertEquals("complete", got("loginResult", "status"));
        assertEquals("false", db("membership/" + uid + "/premium"));

        // The account stays remembered after signOutOnly, so this second sign-in starts no screen
        // and answers "logged" with the same uid.
        lua("enterprise.call('signOutOnly') enterprise.call('signInGoogle')");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("logged", got("loginFacebook", "status"));
        assertEquals(uid, got("loginFacebook", "uid"));
    }

    @Test
    public void aCancelledGoogleSignInFails() {
        activity.getGoogleSignInClient().signOut();
        lua("record('loginFacebook') enterprise.call('signInGoogle')");
        // An empty result intent carries no email, which the app treats as a failed sign-in.
        answer(SignInStandInActivity.class, new Intent());
        assertEquals("failed", got("loginFacebook", "status"));
    }

    @Test
    public void facebookLoginGivesATokenThatSignsInWithOrWithoutAnEmail() {
        // loginNativeFacebook starts LoginStandInActivity; its answer comes back as
        // facebookCallbackEvent with a type, and with a token on success.
        lua("record('facebookCallbackEvent') record('loginFacebook') enterprise.call('loginNativeFacebook')");
        answer(LoginStandInActivity.class, new Intent().putExtra("userId", "fb1").putExtra("email", "f1@b.cd"));
        assertEquals("success", got("facebookCallbackEvent", "type"));
        // The token from the callback event is passed back into loginFacebook, as the Lua side
        // would do.
        lua("enterprise.call('loginFacebook', events.facebookCallbackEvent.token)");
        assertEquals("createdUser", got("loginFacebook", "status"));
        assertEquals("f1@b.cd", got("loginFacebook", "email"));

        // A token that is not in the three-part claims form still signs in and creates a user, but
        // no email can be taken from it.
        lua("enterprise.call('signOutOnly') enterprise.call('loginFacebook', 'opaque-1')");
        assertEquals("createdUser", got("loginFacebook", "status"));
        assertNull(got("loginFacebook", "email"));
        assertEquals("false", db("membership/" + got("loginFacebook", "uid") + "/premium"));
    }

    @Test
    public void facebookLoginReportsCancelAndError() {
        lua("record('facebookCallbackEvent') enterprise.call('loginNativeFacebook')");
        answer(LoginStandInActivity.class, new Intent());
        assertEquals("cancel", got("facebookCallbackEvent", "type"));
        lua("enterprise.call('loginNativeFacebook')");
        answer(LoginStandInActivity.class, new Intent().putExtra("error", "no network"));
        assertEquals("error", got("facebookCallbackEvent", "type"));
    }

    @Test
    public void whoIsSignedInAndTheEmailAFacebookUserAdds() {
        lua("record('isLoggedIn') record('loginResult') record('loginFacebook') record('isNeededToAskForEmail')"
                + " record('checkIfEmailAvailable') enterprise.call('createUser', 'who@b.cd', 'secret1') enterprise.call('signOutOnly')"
                + " enterprise.call('loginFacebook', 'opaque-2') enterprise.call('isLoggedIn')");
        String uid = got("loginFacebook", "uid");
        assertEquals("true", got("isLoggedIn", "status"));
        assertEquals(uid, got("isLoggedIn", "uid"));
        assertEquals("complete", got("loginResult", "status"));
        // Only one "logEvent login " message appears under the FirebaseAnalytics tag across the
        // create, Facebook login and isLoggedIn calls.
        assertEquals(1, ShadowLog.getLogsForTag("FirebaseAnalytics").stream().filter(l -> l.msg.startsWith("logEvent login ")).count());

        lua("enterprise.call('isNeededToAskForEmail')");
        assertEquals("yes", got("isNeededToAskForEmail", "need"));
        lua("enterprise.call('checkIfEmailAvailable', 'who@b.cd')");
        assertEquals("false", got("checkIfEmailAvailable", "available"));
        // After a free address is checked, isNeededToAskForEmail answers "no" and returns that
        // address as the user's email.
        lua("enterprise.call('checkIfEmailAvailable', 'f2@b.cd') enterprise.call('isNeededToAskForEmail')");
        assertEquals("true", got("checkIfEmailAvailable", "available"));
        assertEquals("no", got("isNeededToAskForEmail", "need"));
        assertEquals("f2@b.cd", got("isNeededToAskForEmail", "email"));
        assertEquals("false", db("membership/" + uid + "/premium"));

        // The display name is written to usersInfo/<uid>/displayName below production.
        lua("enterprise.call('updateDisplayName', 'Somchai')");
        assertEquals("Somchai", db("usersInfo/" + uid + "/displayName"));
    }

    @Test
    public void signOutClearsPremiumAndSharingAndForgetsTheGoogleAccount() {
        // An intent with an id leaves a remembered Google account, so the assertion after signOut
        // can show that it was forgotten.
        GoogleSignIn.getSignedInAccountFromIntent(new Intent().putExtra("id", "g1"));
        lua("record('isLoggedIn') record('revCallback') enterprise.call('createUser', 'out1@b.cd', 'secret1')");
        String first = got("isLoggedIn", "uid");
        lua("enterprise.call('setPremium', true) enterprise.call('signOut')");
        assertEquals("signOut", got("isLoggedIn", "status"));
        assertNull(GoogleSignIn.getLastSignedInAccount(activity));
        assertFalse(Purchases.getSharedInstance().getAllowSharingPlayStoreAccount());
        activity.getStore().checkIfEntitlementIsActive(); // a premium store would ignore the answer
        idle();
        // eval reads the nested info.state of the last revCallback event; idle above let the
        // posted answer arrive.
        assertEquals("canceled", eval("events.revCallback.info.state"));

        // RevenueCat keeps the first user it was told of.
        lua("enterprise.call('createUser', 'out2@b.cd', 'secret1')");
        // A one-element array lets the anonymous listener hand its value out. The listener runs on
        // the looper, so idle must come before the read.
        String[] appUser = new String[1];
        Purchases.getSharedInstance().getPurchaserInfo(new ReceivePurchaserInfoListener() {
            public void onReceived(PurchaserInfo info) { appUser[0] = info.getOriginalAppUserId(); }
            public void onError(PurchasesError error) { }
        });
        idle();
        assertEquals(first, appUser[0]);
    }

    /** Runs the stand-in the app started for a result with these extras, and hands its answer back. */
    private void answer(Class<? extends Activity> standIn, Intent extras) {
        // getNextStartedActivityForResult removes the entry it returns; if the app started
        // nothing, .intent throws a NullPointerException.
        ShadowActivity app = shadowOf(activity);
        Intent started = app.getNextStartedActivityForResult().intent;
        assertEquals(standIn.getName(), started.getComponent().getClassName());
        // The extras are merged into the app's own intent, so the screen sees both the app's
        // values and the test's values.
        started.putExtras(extras);
        Activity screen = Robolectric.buildActivity(standIn, started).setup().get();
        // setup ran the screen through resume, when it sets its result; receiveResult hands the
        // code and intent to the app's onActivityResult.
        app.receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
    }

    /** A provider token whose claims name the subject and email. */
    private static String token(String sub, String email) {
        // sub and email are put into the JSON without escaping, so callers pass values with no
        // quotes or backslashes.
        String claims = "{\"sub\":\"" + sub + "\",\"email\":\"" + email + "\"}";
        // Builds header.claims.signature: a fixed first part, the claims base64url-encoded without
        // padding, and an empty signature after the final dot.
        return "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".";
    }
}
