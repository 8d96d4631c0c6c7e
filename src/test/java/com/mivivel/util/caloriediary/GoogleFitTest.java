/*
 * Tests the step-count calls that Lua makes through enterprise.call. Fit data comes from a
 * temporary JSON file keyed by ISO date, whose path is passed in the google.fit system property.
 * Before each test the fixture runs AsyncTasks inline, signs in a new account, records the Lua
 * events the test checks and initializes Fit. Helpers write a day's steps, answer the Fit consent
 * screen and the runtime permission prompts, and move the main looper clock so timers fire. Order
 * matters: connect writes today's steps before granting consent, because the read that answers
 * dailyStepTask follows the grant.
 */
package com.mivivel.util.caloriediary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.SignInStandInActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Arrays;

/** Google Fit: connecting, today's steps and its timer, a past day, disconnecting. */
public class GoogleFitTest extends AppTest {
    /**
     * Static so the count survives across tests, even though JUnit makes a new instance for each
     * one; the third test to run signs in as "fit3", so no test reuses an earlier account id.
     */
    private static int accounts;
    /**
     * The per-test data file; stopFit deletes it.
     */
    private File fit;

    @Before
    public void startFit() throws Exception {
        // AsyncTasks run at once, on the thread that starts them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The property is set before initializeGoogleFit runs below, so the app reads this test's
        // file rather than a default.
        fit = File.createTempFile("fit", ".json");
        System.setProperty("google.fit", fit.getPath());
        // The sign-in stand-in keeps Fit grants for the whole run: each test signs in a new Google account.
        GoogleSignIn.getSignedInAccountFromIntent(new Intent().putExtra(SignInStandInActivity.EXTRA_ID, "fit" + ++accounts));
        // Records the four events the tests read with got, and counts getGoogleFitData answers in
        // the Lua global answers, which the newStepQuery test compares. initializeGoogleFit is
        // called last so the records and listener exist before any answer comes.
        lua("for _, n in ipairs{'isStepAuthorized', 'isDenied', 'dailyStepTask', 'getGoogleFitData'} do record(n) end "
                + "answers = 0 Runtime:addEventListener('getGoogleFitData', function() answers = answers + 1 end) "
                + "enterprise.call('initializeGoogleFit')");
    }

    @After
    public void stopFit() {
        // Signing out means the next test starts with no signed-in account; clearing the property
        // and deleting the file keep this test's data away from later ones.
        GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        System.clearProperty("google.fit");
        fit.delete();
    }

    /**
     * Replaces the whole file with one day, so earlier days are gone; moveMinutes is always 20,
     * which is why tests expect mmins "20". Example: steps("2021-03-05", 4321) writes
     * {"2021-03-05": {"steps": 4321, "moveMinutes": 20}}.
     */
    private void steps(String day, int steps) throws Exception {
        Files.write(fit.toPath(), ("{\"" + day + "\": {\"steps\": " + steps + ", \"moveMinutes\": 20}}").getBytes());
    }

    /**
     * LocalDate.toString gives the ISO yyyy-mm-dd form, the same key format the other days use.
     */
    private void today(int steps) throws Exception {
        steps(LocalDate.now().toString(), steps);
    }

    /** Answers the Fit permission request that the app started, as the consent screen would. */
    private void answerFit(boolean grant) {
        // Takes the pending intent the app started for a result; if none is pending, the returned
        // value is null and this line throws.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        // setup runs the consent activity with the grant flag so it sets its result code and
        // intent, which are then handed back to the app as if the screen had closed.
        ShadowActivity screen = shadowOf(Robolectric.buildActivity(SignInStandInActivity.class,
                new Intent(asked).putExtra(SignInStandInActivity.EXTRA_GRANT, grant)).setup().get());
        shadowOf(activity).receiveResult(asked, screen.getResultCode(), screen.getResultIntent());
        // idle lets the callbacks triggered by the result run before the test asserts.
        idle();
    }

    private void connect() throws Exception {
        // Written before consent so the read that follows the grant finds 1234 steps.
        today(1234);
        lua("enterprise.call('setupGooglefit')");
        answerFit(true);
    }

    /** Answers the app's last permission request: the permissions given are granted, the others denied. */
    private void answerPermissions(String... granted) {
        // Only the most recent request is answered; an earlier unanswered one stays unanswered.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            String permission = request.requestedPermissions[i];
            boolean yes = Arrays.asList(granted).contains(permission);
            // The shadow application's permission state is changed as well as the results array,
            // so later permission checks by the app agree with what was reported. With no
            // arguments every requested permission is denied.
            if (yes) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
            else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permission);
            results[i] = yes ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
    }

    private void later(int seconds) {
        // idleFor advances the looper clock and runs every task due within that span, so delayed
        // reads happen as they would in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void grantedFitAnswersAuthorizedAndTodaysSteps() throws Exception {
        // The run notification is switched on before connecting, so the step read also posts it;
        // the title is the step count followed by a Thai word. It is switched off at the end.
        lua("enterprise.call('initNotification') enterprise.call('setRunNotification', 1)");
        connect();
        assertEquals("yes", got("isStepAuthorized", "authozied"));
        assertEquals("1234", got("dailyStepTask", "step"));
        assertEquals("20", got("dailyStepTask", "mmins"));
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("1234 ก้าว", shadowOf(manager).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        lua("enterprise.call('setRunNotification', 0)");
    }

    @Test
    public void refusedFitAnswersDenied() throws Exception {
        // Refusing consent answers isDenied and never sends isStepAuthorized, which got returns as
        // null.
        lua("enterprise.call('setupGooglefit')");
        answerFit(false);
        assertEquals("isDenied", got("isDenied", "name"));
        assertNull(got("isStepAuthorized", "name"));
    }

    @Test
    public void isStepAuthorizedAsksForLocationThenFit() throws Exception {
        // isStepAuthorized first asks for runtime permissions and only then starts the Fit
        // consent; both must be granted to get "yes".
        lua("enterprise.call('isStepAuthorized')");
        answerPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION);
        answerFit(true);
        assertEquals("yes", got("isStepAuthorized", "authozied"));
    }

    @Test
    public void refusedLocationAnswersDenied() {
        lua("enterprise.call('isStepAuthorized')");
        // Denying every permission ends at isDenied without reaching Fit consent.
        answerPermissions();
        assertEquals("isDenied", got("isDenied", "name"));
    }

    @Test
    public void refusedActivityRecognitionAnswersDenied() {
        lua("enterprise.call('isStepAuthorized')");
        // Location alone is not enough: activity recognition must also be granted.
        answerPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals("isDenied", got("isDenied", "name"));
    }

    @Test
    public void timerReadsAgainUntilCancelled() throws Exception {
        connect();
        today(1500);
        // Within 30 seconds the timer has read the file again and picked up 1500.
        later(30);
        assertEquals("1500", got("dailyStepTask", "step"));
        lua("enterprise.call('cancelDailyStepTask')");
        today(1600);
        // After cancelling, a full minute passes and 1600 is never read, so no timer task is left.
        later(60);
        assertEquals("1500", got("dailyStepTask", "step"));
    }

    @Test
    public void setQueryNeverGoesUnderSixSeconds() throws Exception {
        connect();
        // A query period of 2 seconds is asked for, but the new value appears only at 6 seconds:
        // still 1234 at 5, 1500 at 6.
        lua("enterprise.call('setQuery', 2) enterprise.call('startDailyStepTask')");
        today(1500);
        later(5);
        assertEquals("1234", got("dailyStepTask", "step"));
        later(1);
        assertEquals("1500", got("dailyStepTask", "step"));
    }

    @Test
    public void dailyReadsAtMostOnceInFiveSecondsUnlessForced() throws Exception {
        connect();
        today(1500);
        // Called right after connect's read, so the request is skipped and the old 1234 stands;
        // the forced call below reads 1500 regardless.
        lua("enterprise.call('createNewTaskForDaily')");
        assertEquals("1234", got("dailyStepTask", "step"));
        lua("enterprise.call('forceNewTaskForDaily')");
        assertEquals("1500", got("dailyStepTask", "step"));
        // A failed move-minutes read still answers the day's steps.
        Files.write(fit.toPath(), ("{\"" + LocalDate.now() + "\": {\"steps\": 1600, \"moveMinutes\": \"-\"}}").getBytes());
        lua("enterprise.call('forceNewTaskForDaily')");
        assertEquals("1600", got("dailyStepTask", "step"));
    }

    @Test
    public void newStepQueryAnswersThatDay() throws Exception {
        connect();
        steps("2021-03-05", 4321);
        // The day is given as "5 Mar 2021", while the file key is ISO; the answer echoes the date
        // as it was given.
        lua("enterprise.call('newStepQuery', '5 Mar 2021')");
        assertEquals("5 Mar 2021", got("getGoogleFitData", "date"));
        assertEquals("4321", got("getGoogleFitData", "step"));
        assertEquals("20", got("getGoogleFitData", "mmins"));
    }

    @Test
    public void newStepQueryAnswersNothingForTodayEmptyDaysOtherFormsAndDaysBeingRead() throws Exception {
        connect();
        steps("2021-03-05", 4321);
        // Of these five calls only one answers: 'today', a day with no data, the ISO form and the
        // repeat of '5 Mar 2021' in the same chunk give nothing.
        lua("for _, d in ipairs{'today', '6 Mar 2021', '2021-03-05', '5 Mar 2021', '5 Mar 2021'} do enterprise.call('newStepQuery', d) end");
        assertEquals("1", eval("answers"));
        // The same day asked again in a later chunk answers again, taking the count to 2.
        lua("enterprise.call('newStepQuery', '5 Mar 2021')");
        assertEquals("2", eval("answers"));
    }

    @Test
    public void signingOutStopsTheTimer() throws Exception {
        connect();
        // Both sign-out calls are checked the same way. setupGooglefit reads 1000 again without a
        // new consent answer; after signing out, a minute passes and 1500 is never read. The
        // assertion message names the action that failed.
        for (String action : new String[]{"signOutOnly", "signOut"}) {
            today(1000);
            lua("enterprise.call('setupGooglefit')");
            assertEquals("1000", got("dailyStepTask", "step"));
            lua("enterprise.call('" + action + "')");
            today(1500);
            later(60);
            assertEquals(action, "1000", got("dailyStepTask", "step"));
        }
    }
}
