/*
 * Tests bridge actions that reach the device: camera barcode scanning, speech input, intents for
 * links, mail and sharing, the review flow and analytics logging. Robolectric shadows take the
 * place of the system. Started activities are read from the activity's shadow, results are fed
 * back with receiveResult followed by idle, and analytics and review calls are checked through
 * ShadowLog tags. chosen unwraps chooser intents, and analytics gathers the FirebaseAnalytics log
 * lines into one string.
 */
package com.mivivel.util.caloriediary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.speech.RecognizerIntent;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

/** Barcode camera, speech, intents for links, mail and sharing, review and analytics. */
public class DeviceTest extends AppTest {

    /** The chooser's inner intent of the next started activity. */
    private Intent chosen() {
        // Mail and share actions wrap their intent in a chooser, and the test fails if the next
        // started activity is anything else.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * Joins every message logged under the FirebaseAnalytics tag, one per line, so a test can
     * search all events with one contains call.
     */
    private String analytics() {
        StringBuilder all = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) all.append(item.msg).append('\n');
        return all.toString();
    }

    @Test
    public void scanBarcodeAsksForTheCameraAndSendsTheScannedCode() {
        // The camera permission is not granted yet, so scanBarcode first asks for it, which shows
        // up as the permission-request activity.
        lua("record('barcodeCallback') enterprise.call('scanBarcode')");
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        // The grant must be on the shadow app before the result is delivered. Result 0 is
        // PackageManager.PERMISSION_GRANTED, and only after it does the scanner start under
        // PRO_CAMERA.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(code, new String[] {Manifest.permission.CAMERA}, new int[] {0});
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ProCameraActivity.PRO_CAMERA, started.requestCode);

        // The scanner is built from the exact intent the main activity started.
        ProCameraActivity scanner = Robolectric.buildActivity(ProCameraActivity.class, started.intent).setup().get();
        // The code is drawn at 640 by 480 and copied into an NV21 frame of 640*480*3/2 = 460800
        // bytes. The first 307200 bytes are luminance, with bars as 0 and spaces as 255, and the
        // rest is chroma set to the neutral value 128.
        BitMatrix bars = new EAN13Writer().encode("5901234123457", BarcodeFormat.EAN_13, 640, 480);
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < 480; y++)
            for (int x = 0; x < 640; x++) nv21[y * 640 + x] = bars.get(x, y) ? 0 : (byte) 255;
        // The scanner's camera field is read by reflection so the preview callback can be fired as
        // if the camera had delivered this frame.
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        shadowOf(camera).invokePreviewCallback(nv21);
        // One decoded frame is enough for the scanner to finish with RESULT_OK.
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());

        // The scanner's result intent goes back to the main activity as the answer to its request,
        // and idle lets the code reach Lua as a barcodeCallback event.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        idle();
        assertEquals("5901234123457", got("barcodeCallback", "code"));
    }

    @Test
    public void cancelledScanSendsNothingAndAnotherResultSendsNoCode() {
        // Granting the permission first makes scanBarcode go straight to the scanner, with no
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        lua("record('barcodeCallback') enterprise.call('scanBarcode')");
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ProCameraActivity.PRO_CAMERA, started.requestCode);
        // A cancelled scan sends no event at all.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertNull(got("barcodeCallback", "name"));
        // Any other result code, here RESULT_FIRST_USER with no data, sends the event without a
        // code.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_FIRST_USER, null);
        idle();
        assertEquals("barcodeCallback", got("barcodeCallback", "name"));
        assertNull(got("barcodeCallback", "code"));
    }

    @Test
    public void takePictureOpensTheScanner() {
        lua("enterprise.call('takePicture')");
        // No permission was granted, yet the first activity started for a result is the scanner,
        // so takePicture does not ask for the camera first.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(999, started.requestCode);
        assertEquals(ProCameraActivity.class.getName(), started.intent.getComponent().getClassName());
    }

    @Test
    public void startSpeechSendsTheFirstTextHeard() {
        lua("record('startSpeech') enterprise.call('startSpeech')");
        // The recognizer is asked for language th, and only the first entry of the result list is
        // sent as capture.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.getAction());
        assertEquals("th", started.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("khao pad", "khao")));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, heard);
        idle();
        assertEquals("khao pad", got("startSpeech", "capture"));
    }

    @Test
    public void startSpeechWithoutARecognizerDoesNothing() {
        // With checkActivities on, starting an intent that no activity handles throws, so this
        // tests a device without a recognizer. The action must start nothing and raise no Lua
        // error.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        lua("ok = pcall(enterprise.call, 'startSpeech')");
        assertEquals("true", eval("ok"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void openURLViewsTheLink() {
        // The link, space included, goes into the VIEW intent's data as given.
        lua("enterprise.call('openURL', 'https://example.com/a b')");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/a b", view.getDataString());
    }

    @Test
    public void contactWritesToSupport() {
        // contact sends a SENDTO intent whose mailto URI already names the support mailbox.
        lua("enterprise.call('contact')");
        Intent mail = chosen();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@calorieapp.example", mail.getDataString());
    }

    @Test
    public void responseEmailAddressesTheCustomer() {
        // responseEmail uses a bare mailto: URI and passes the customer's address in EXTRA_EMAIL
        // instead.
        lua("enterprise.call('responseEmail', 'c@d.ef')");
        Intent mail = chosen();
        assertEquals("mailto:", mail.getDataString());
        assertEquals("c@d.ef", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void inviteFriendSharesTextAndLogsShare() {
        // The shared text carries the download link, and the action also logs a share event.
        lua("enterprise.call('inviteFriend')");
        Intent send = chosen();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("http://download.example/app"));
        assertTrue(analytics().contains("logEvent share"));
    }

    @Test
    public void shareImageSendsTheFileContentUri() {
        // A file under the app's data directory is shared as a content URI from the app's files
        // provider. The full path is appended after the authority, and the type is set to
        // image/jpg.
        lua("enterprise.call('shareImage', '/data/user/0/com.mivivel.util.caloriediary/app_data/p.jpg')");
        Intent send = chosen();
        assertEquals("image/jpg", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.mivivel.util.caloriediary.files/data/user/0/com.mivivel.util.caloriediary/app_data/p.jpg", uri.toString());
    }

    @Test
    public void inappreviewLaunchesTheReviewFlow() {
        lua("enterprise.call('inappreview')");
        // One ReviewManager log line shows that the review flow was launched exactly once.
        assertEquals(1, ShadowLog.getLogsForTag("ReviewManager").size());
    }

    @Test
    public void analyticsActionsLogTheirEvents() {
        // Nine calls are made here. Each checked text is only part of a log line: log adds custom
        // with its name, logScreen logs screen_view, logFood and logExercise set content_type, and
        // logTryToPurchase logs view_promotion.
        lua("enterprise.call('log', 'opened') enterprise.call('logScreen', 'home') enterprise.call('setUserProperty', 'plan', 'free')"
                + " enterprise.call('logFood', 'f1', 'rice') enterprise.call('logExercise', 'e1', 'run')"
                + " enterprise.call('tutBegin') enterprise.call('tutComplete') enterprise.call('tutorialStart') enterprise.call('logTryToPurchase')");
        String logs = analytics();
        for (String line : new String[] {"logEvent opened", "custom=opened", "logEvent screen_view", "screen_name=home",
                "setUserProperty plan=free", "item_name=rice", "content_type=food", "content_type=exercise",
                "logEvent tutorial_begin", "logEvent tutorial_complete", "logEvent view_promotion"})
            assertTrue(line, logs.contains(line));
        // Exactly nine lines, so each call logs one event and nothing more.
        assertEquals(9, ShadowLog.getLogsForTag("FirebaseAnalytics").size());
    }

    @Test
    public void logIsNotSentForADash() {
        // A single dash makes log do nothing, so no analytics line is written.
        lua("enterprise.call('log', '-')");
        assertEquals(0, ShadowLog.getLogsForTag("FirebaseAnalytics").size());
    }
}
