/*
 * Drives backup, archive, image and cropping calls through enterprise.call, working on real files
 * under DOC. Tests write input files with write or image, run Lua that records the result events,
 * then compare file contents or image sizes. Screens the app starts are answered by hand: crop
 * runs the crop activity and returns its result, and answerPhotoPermissions replies to the
 * permission request. After each test, removeFiles deletes every name in MADE plus the user's zip,
 * then removes the emptied directories upward. Calls that reach storage first sign in with an
 * account of their own.
 */
package com.mivivel.util.caloriediary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.google.firebase.auth.FirebaseAuth;
import com.mivivel.util.caloriediary.util.Siriraj;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Backups (zip, Storage), named archives, profile images, photo cropping and the step challenge's profile download. */
public class BackupImageTest extends AppTest {
    /**
     * The directory the zip, unzip and download calls read and write, as the file checks in these
     * tests show.
     */
    private static final String DOC = "/data/user/0/com.mivivel.util.caloriediary/app_data/";
    /**
     * Every name a test here may create, relative to DOC. Files come before their directories,
     * since File.delete removes only empty directories. For example, "boxes/diary/d.box" precedes
     * "boxes/diary", and "boxes" comes last of the boxes entries. "../evil.box" is listed so that
     * a file written outside DOC would still be removed.
     */
    private static final String[] MADE = {"boxes/me.box", "boxes/diary/d.box", "boxes/diary", "boxes/album/a.box",
            "boxes/album", "boxes/activity/walk", "boxes/activity", "boxes", "boxes.zip", "album.zip", "nothing.zip", "photo.jpg", "before-1.jpg", "barcode.json", "../evil.box"};
    /**
     * removeFiles deletes <muid>.zip. The value stays "nobody", the name passed to
     * bkknoiDownloadThisUserInfo in the failure test, unless a test sets it to its signed-in uid.
     */
    private String muid = "nobody";

    @After
    public void removeFiles() {
        delete(MADE);
        delete(muid + ".zip");
        // Deletes DOC and then each parent while the deletion succeeds. The loop has an empty body
        // and stops at the first directory that is not empty, or at the root.
        for (File dir = new File(DOC); dir != null && dir.delete(); dir = dir.getParentFile()) ;
    }

    private void delete(String... names) {
        // A missing file makes delete return false, which is ignored, so tests can list names they
        // never made.
        for (String name : names) new File(DOC + name).delete();
    }

    private String signIn() {
        // nanoTime gives each call a new address, because created accounts last for the whole run.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("m" + System.nanoTime() + "@b.cd", "secret1");
        // The uid is read straight after the call with no idle in between, so this relies on
        // createUser signing in at once.
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    private File write(String name, String text) throws IOException {
        File file = new File(DOC + name);
        // Creates the parent directories, so that nested names such as boxes/diary/d.box can be
        // written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(DOC + name).toPath()));
    }

    private File image(String name, int width, int height) throws IOException {
        // write makes the file and its parent directories; the stream below then replaces its
        // contents with a JPEG of a blank bitmap at the requested size.
        File file = write(name, "");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Runs the crop activity the app started, picking the given image when it asks for one, and hands its result back. */
    private void crop(File picked) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Request code 203 is the one the app uses when it starts the crop activity.
        assertEquals(203, started.requestCode);
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, started.intent).setup().get();
        // With no source image in its intent, the crop activity starts a picker for a result. A
        // null picked means the intent already carries the image, so the picker step is skipped.
        if (picked != null) {
            ShadowActivity.IntentForResult pick = shadowOf(cropper).getNextStartedActivityForResult();
            shadowOf(cropper).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        }
        shadowOf(activity).receiveResult(started.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        idle();
    }

    private void answerPhotoPermissions(boolean grant) {
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        // Removes one entry from the started-for-result queue before answering, so later reads see
        // only what the app starts after the answer.
        shadowOf(activity).getNextStartedActivityForResult();
        int answer = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        // The request code is taken from the app's last permission request, so the app matches the
        // reply to its own request; both permissions get the same answer.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, permissions, new int[] {answer, answer});
        idle();
    }

    @Test
    public void backupIsZippedUploadedDownloadedAndUnzipped() throws Exception {
        signIn();
        write("boxes/me.box", "me");
        write("boxes/diary/d.box", "day");
        write("boxes/activity/walk", "walk");
        lua("record('zipComplete') record('uploadZipToFirebase') record('downloadBoxesZipFile') record('unzipComplete')"
                + " enterprise.call('zip') enterprise.call('uploadZipToFirebase', '" + DOC + "boxes.zip')");
        assertEquals("ok", got("zipComplete", "status"));
        assertEquals("complete", got("uploadZipToFirebase", "status"));
        // Removes the zip and every backed-up file and subdirectory, but keeps "boxes" itself, so
        // the unzip must create diary and activity again.
        delete("boxes.zip", "boxes/me.box", "boxes/diary/d.box", "boxes/diary", "boxes/activity/walk", "boxes/activity");
        lua("enterprise.call('downloadBoxesZipFile', '" + DOC + "boxes.zip') enterprise.call('unzip')");
        assertEquals("complete", got("downloadBoxesZipFile", "status"));
        assertEquals("ok", got("unzipComplete", "status"));
        assertEquals("me", read("boxes/me.box"));
        assertEquals("day", read("boxes/diary/d.box"));
        assertEquals("walk", read("boxes/activity/walk"));
    }

    @Test
    public void unzipSkipsEntriesThatWouldLandOutsideAppData() throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(write("boxes.zip", "")))) {
            // Each entry holds its own name as text. Against DOC/boxes, "../../evil.box" would
            // resolve to DOC/../evil.box, the path checked below.
            for (String name : new String[] {"../../evil.box", "me.box"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes());
            }
        }
        lua("record('unzipComplete') enterprise.call('unzip')");
        // Skipping the escaping entry does not make the unzip fail, and the safe entry is still
        // written.
        assertEquals("ok", got("unzipComplete", "status"));
        assertFalse(new File(DOC + "../evil.box").exists());
        assertEquals("me.box", read("boxes/me.box"));
    }

    @Test
    public void namedArchiveIsUploadedDownloadedUnpackedAndDeleted() throws Exception {
        signIn();
        write("boxes/album/a.box", "a");
        // zipByDirName packs boxes/album into album.zip and stores it, since the local zip is
        // deleted below and later downloaded by name.
        lua("record('zipByDirName') record('album') record('unzipComplete') enterprise.call('zipByDirName', 'album')");
        assertEquals("ok", got("zipByDirName", "status"));
        delete("album.zip", "boxes/album/a.box", "boxes/album");
        // The second argument, 'album', is also the name of the event that reports the download; a
        // successful download then unzips and fires unzipComplete.
        lua("enterprise.call('downloadZipByName', 'album.zip', 'album')");
        assertEquals("ok", got("album", "status"));
        assertEquals("ok", got("unzipComplete", "status"));
        assertEquals("a", read("boxes/album/a.box"));
        // deleteFileNoPath removes the stored album.zip, so downloading it again answers "failed".
        lua("enterprise.call('deleteFileNoPath', 'album.zip') enterprise.call('downloadZipByName', 'album.zip', 'album')");
        assertEquals("failed", got("album", "status"));
    }

    @Test
    public void missingFilesAndObjectsAnswerFailed() throws Exception {
        signIn();
        write("boxes/me.box", "me");
        // A directory named boxes.zip blocks zip from writing the archive and unzipByName from
        // reading it, so both answer "failed".
        new File(DOC + "boxes.zip").mkdir();
        lua("record('zipComplete') record('unzipComplete') enterprise.call('zip') enterprise.call('unzipByName', 'boxes.zip')");
        assertEquals("failed", got("zipComplete", "status"));
        assertEquals("failed", got("unzipComplete", "status"));
        lua("record('uploadZipToFirebase') record('downloadBoxesZipFile') record('zipByDirName') record('unzipCompleteSiriraj')"
                + " enterprise.call('uploadZipToFirebase', '" + DOC + "none.zip')"
                + " enterprise.call('downloadBoxesZipFile', '" + DOC + "boxes.zip')"
                + " enterprise.call('zipByDirName', 'nothing')");
        // No backup is stored for "nobody", so the profile download reports failure through
        // unzipCompleteSiriraj.
        Siriraj.bkknoiDownloadThisUserInfo("nobody");
        idle();
        assertEquals("failed", got("uploadZipToFirebase", "status"));
        // downloadBoxesZipFile reports failure as "fail", unlike the other calls here, which
        // answer "failed".
        assertEquals("fail", got("downloadBoxesZipFile", "status"));
        assertEquals("failed", got("zipByDirName", "status"));
        assertEquals("failed", got("unzipCompleteSiriraj", "status"));
    }

    @Test
    public void profileImageAndBarcodeAreUploaded() throws Exception {
        String uid = signIn();
        File photo = write("photo.jpg", "jpeg");
        write("barcode.json", "{}");
        lua("record('uploadImageToFirebase') record('uploadProfileImageToFirebase') record('uploadBarcodeStatus')"
                + " enterprise.call('uploadImageToFirebase', '" + photo + "', '" + uid + "')"
                + " enterprise.call('uploadProfileImageToFirebase', '" + photo + "')"
                + " enterprise.call('uploadBarcode', '" + uid + "', '" + DOC + "barcode.json')");
        assertEquals("complete", got("uploadImageToFirebase", "status"));
        String url = got("uploadImageToFirebase", "photouri");
        // The returned photouri's path names a local file with the uploaded bytes, so the contents
        // can be compared directly.
        assertEquals("jpeg", new String(Files.readAllBytes(new File(Uri.parse(url).getPath()).toPath())));
        assertEquals(url, FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl().toString());
        assertEquals("complete", got("uploadProfileImageToFirebase", "status"));
        // The profile image is stored as userProfile/<uid>.png, even though the source file is a
        // .jpg.
        assertTrue(got("uploadProfileImageToFirebase", "photouri").endsWith("userProfile/" + uid + ".png"));
        assertEquals("complete", got("uploadBarcodeStatus", "status"));
    }

    @Test
    public void editProfilePhotoCropsThePickedImageIntoTheGivenFile() throws Exception {
        File photo = image("photo.jpg", 1000, 800);
        lua("record('editProfilePhoto') enterprise.call('editProfilePhoto', '" + photo + "')");
        crop(photo);
        // The result uri is the given file itself, so the crop writes over the path passed to
        // editProfilePhoto.
        assertEquals(Uri.fromFile(photo).toString(), got("editProfilePhoto", "uri"));
        Bitmap cropped = BitmapFactory.decodeFile(photo.getPath());
        // A 1000 by 800 source comes back as 500 by 400, with each side halved.
        assertEquals(500, cropped.getWidth());
        assertEquals(400, cropped.getHeight());
    }

    @Test
    public void cropErrorAnswersThroughCropImageCallback() throws Exception {
        File photo = image("photo.jpg", 10, 10);
        // The output path is in a directory that does not exist, so the crop cannot be saved and
        // the event's uri is "error".
        lua("record('editProfilePhoto') enterprise.call('editProfilePhoto', '" + DOC + "missing/photo.jpg')");
        crop(photo);
        assertEquals("error", got("editProfilePhoto", "uri"));
        // A before/after crop that is cancelled, after that profile edit, answers as before/after.
        lua("record('callbackBeforeAfter') enterprise.call('chooseBeforeAfter', '" + DOC + "before-1.jpg')");
        answerPhotoPermissions(true);
        // A cancelled crop result is sent straight to onActivityResult, without a picker. The
        // before/after request now in progress answers it through callbackBeforeAfter.
        shadowOf(activity).callOnActivityResult(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("error", got("callbackBeforeAfter", "uri"));
    }

    @Test
    public void beforeAfterPhotoIsPickedCroppedAndUploaded() throws Exception {
        String uid = signIn();
        File picked = image("photo.jpg", 640, 640);
        lua("record('callbackBeforeAfter') record('uploadBeforeAfter') enterprise.call('chooseBeforeAfter', '" + DOC + "before-1.jpg')");
        answerPhotoPermissions(true);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // Request code 200 is the image chooser that chooseBeforeAfter starts once the permissions
        // are granted.
        assertEquals(200, chooser.requestCode);
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The crop intent already carries the chosen image, so no picker step is needed.
        crop(null);
        assertEquals(Uri.fromFile(new File(DOC + "before-1.jpg")).toString(), got("callbackBeforeAfter", "uri"));
        // The 640-pixel-wide pick is saved 320 pixels wide in the given file.
        assertEquals(320, BitmapFactory.decodeFile(DOC + "before-1.jpg").getWidth());
        lua("enterprise.call('uploadBeforeAfter', 'before-1.jpg', '1')");
        assertEquals("ok", got("uploadBeforeAfter", "status"));
        // The day argument is returned as given, and the stored object's path ends with
        // <uid>/before/<day>.jpg.
        assertEquals("1", got("uploadBeforeAfter", "day"));
        assertTrue(got("uploadBeforeAfter", "url").endsWith(uid + "/before/1.jpg"));
    }

    @Test
    public void refusedPhotoPermissionOpensNoPickerAndUnzipsInstead() {
        lua("record('unzipComplete') enterprise.call('chooseBeforeAfter', '" + DOC + "before-1.jpg')");
        answerPhotoPermissions(false);
        // When the permissions are refused, no chooser is started; instead an unzip runs, and with
        // no boxes.zip present it answers "failed".
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("failed", got("unzipComplete", "status"));
    }

    @Test
    public void stepChallengeProfileDownloadUnpacksTheUsersBackup() throws Exception {
        // Setting muid lets removeFiles delete the <uid>.zip this download leaves behind.
        muid = signIn();
        write("boxes/me.box", "me");
        write("boxes/diary/d.box", "day");
        lua("record('unzipCompleteSiriraj') enterprise.call('zip') enterprise.call('uploadZipToFirebase', '" + DOC + "boxes.zip')");
        // The local files are deleted, so the contents read below can only have come from the
        // downloaded backup.
        delete("boxes/me.box", "boxes/diary/d.box", "boxes/diary");
        Siriraj.bkknoiDownloadThisUserInfo(muid);
        idle();
        assertEquals("ok", got("unzipCompleteSiriraj", "status"));
        assertEquals("me", read("boxes/me.box"));
        assertEquals("day", read("boxes/diary/d.box"));
    }
}
