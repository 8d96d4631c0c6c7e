/*
 * Connects Lua code in a Corona app to native Android services through one Lua-callable function.
 * invoke reads an action name, fills in the activity, store and analytics objects on first use,
 * and hands the store and ProFirebase a dispatcher for the current Lua state. It then forwards the
 * remaining arguments to ProFirebase, ProUtil, CalorieNotification, the store, gf or a platform
 * intent, turning Lua tables into HashMaps with a recursive converter. Camera and storage
 * permission requests finish asynchronously, so the pending before/after choice and a flag for
 * which path asked for the camera are kept in fields that the permission handlers read when the OS
 * answers.
 */
package com.mivivel.util.caloriediary;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.ansca.corona.permissions.PermissionState;
import com.ansca.corona.permissions.PermissionsServices;
import com.ansca.corona.permissions.PermissionsSettings;
import com.ansca.corona.storage.FileContentProvider;
import com.mivivel.util.caloriediary.notification.CalorieNotification;
import com.mivivel.util.caloriediary.util.Siriraj;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

import java.io.File;
import java.util.HashMap;

/**
 * Registered with Lua as a NamedJavaFunction, so a single instance serves every call and its
 * fields carry state from one call to the next.
 */
public class EnterpriseCaller implements NamedJavaFunction
{
    /**
     * Set by the constructor, or fetched from CoronaEnvironment by invoke and
     * dispatchWritePermission when it is still null. Every branch that starts an intent, and both
     * permission handlers, read it.
     */
    private CustomCoronaActivity activity;
    /**
     * Obtained once on the first invoke and kept. All analytics branches log through this
     * instance.
     */
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Stays null until the initializeGoogleFit action creates it. Every use in this class checks
     * for null first, so those actions silently do nothing before initialization.
     */
    private GoogleFit gf;
    /**
     * Taken from the activity on the first invoke. It receives the new dispatcher on every call.
     */
    private ProStore store;
    /**
     * Static and public, so the value is shared by all instances. The zip and unzip actions set it
     * before calling ProUtil, and the storage permission handler logs it.
     */
    public static String zipRequester = "zip";

    /**
     * Null until the first chooseBeforeAfter call, which stores its argument here before checking
     * permissions. StoragePermissionHandler reads it later, when the OS answers, so a newer call
     * overwrites a choice that is still pending.
     */
    private String pick;
    /**
     * isCameraPermitted clears this flag and isCameraPermittedBeforeAfter sets it.
     * CameraPermissionHandler opens the barcode scanner only while it is false, so whichever of
     * the two ran last decides what a grant does.
     */
    private boolean cameraCaller;
    /**
     * The activity may be null here. invoke then falls back to the activity that CoronaEnvironment
     * reports.
     */
    public EnterpriseCaller(CustomCoronaActivity act)
    {
        activity = act;
    }
    
    /**
     * Opens the system speech recognizer for free-form Thai input. Results come back to the
     * activity under request code FireConstants.SPEECH, which the activity's result handling
     * matches. If no recognizer is installed, the call does nothing.
     */
    private void startSpeech()
    {
        // Free-form model with the "th" language tag, so the recognizer expects open speech in
        // Thai rather than web-search phrasing.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "th");
        // Silence thresholds in milliseconds, given as raw extra keys: 5000 ms of quiet may end
        // input, and 4000 ms after speech counts as complete.
        intent.putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", 5000);
        intent.putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 4000);
        // Prompt text shown on the recognizer screen.
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "\u0e01\u0e23\u0e38\u0e13\u0e32\u0e1e\u0e39\u0e14\u0e0a\u0e37\u0e48\u0e2d\u0e2d\u0e32\u0e2b\u0e32\u0e23");
        // ActivityNotFoundException is swallowed, so a device without a recognizer gives Lua no
        // result and no error.
        try
        {
            activity.startActivityForResult(intent, FireConstants.SPEECH);
        }
        catch (ActivityNotFoundException e)
        {

        }
    }
    /**
     * One-shot result handler for requestCameraPermission. Android calls it once the user answers
     * the camera dialog.
     */
    private class CameraPermissionHandler implements CoronaActivity.OnRequestPermissionsResultHandler 
    {
        public void onHandleRequestPermissionsResult(CoronaActivity act, int requestCode, String[] permissions, int[] grantResults)
        {
            // Remove our permission request handler from the activity since it will only be called once.
            PermissionsSettings settings = act.unregisterRequestPermissionsResultHandler(this);
            // Unregistering returns the settings that belong to this request, or null if the
            // handler is no longer registered. Marking them serviced lets Corona treat the request
            // as finished.
            if (settings != null)
            {
                settings.markAsServiced();
            }

            // Fetch the OS permissions dialog user response.
            PermissionsServices permissionsServices = new PermissionsServices(act);
            // The state is read again from the OS instead of from grantResults, so the order of
            // the permissions array does not matter.
            PermissionState state = permissionsServices.getPermissionStateFor(Manifest.permission.CAMERA);


            // If the user granted the permission for barcode scanning, then start the camera.
            if (state == PermissionState.GRANTED && !cameraCaller)
            {
                // Reached only when the camera is granted and the request came from
                // isCameraPermitted. In the before/after path the flag is true, so nothing opens
                // here, and a denial also does nothing.
                scanBarcode();
            }
        }
    }
    /**
     * One-shot handler for the combined camera and storage request made by
     * requestStoragePermission on behalf of chooseBeforeAfter.
     */
    private class StoragePermissionHandler implements CoronaActivity.OnRequestPermissionsResultHandler 
    {
        public void onHandleRequestPermissionsResult(CoronaActivity act, int requestCode, String[] permissions, int[] grantResults)
        {
            // Remove our permission request handler from the activity since it will only be called once.
            PermissionsSettings settings = act.unregisterRequestPermissionsResultHandler(this);
            if (settings != null)
            {
                settings.markAsServiced();
            }
            // Fetch the OS permissions dialog user response.
            PermissionsServices permissionsServices = new PermissionsServices(act);
            PermissionState storage = permissionsServices.getPermissionStateFor(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Both permissions are read fresh from the OS. The before/after flow needs the pair.
            PermissionState camera = permissionsServices.getPermissionStateFor(Manifest.permission.CAMERA);

            // Only when both are granted does the choice saved in pick continue to ProFirebase.
            if(storage == PermissionState.GRANTED && camera == PermissionState.GRANTED)
            {
                // pick is still null if the request did not come from chooseBeforeAfter. In that
                // case there is nothing to resume.
                if(pick != null)
                {
                    ProFirebase.chooseBeforeAfter(pick);
                }
            }
            else
            {
                // If either permission is missing, the unzip routine runs instead. The current
                // zipRequester value is logged first.
                ProUtil.log("zipRequester " + zipRequester);
                ProUtil.unzip();
            }
        }
    }
    /**
     * Single entry point from Lua. Argument 1 names the action, and each branch reads its own
     * further arguments. Matching ignores case, except for "responseEmail" and "editProfilePhoto",
     * which must match exactly. The first matching branch wins, and an unknown name does nothing.
     * Returns 0, so Lua gets no return values, except for "checkIfPremium" and "isLoggedOut",
     * which return their boolean.
     */
    @Override
    public int invoke(LuaState L)
    {
        // Any exception thrown by a branch, including a failed check of a missing or mistyped
        // argument, is printed by the catch at the end, and Lua gets no return values.
        try
        {
            // The activity is fetched lazily, because the constructor may have received null. The
            // store lookup below depends on it.
            if (activity == null)
            {
                activity = (CustomCoronaActivity) CoronaEnvironment.getCoronaActivity();
            }
            if (store == null)
            {
                // Cast to CustomCoronaActivity; getStore is specific to that class.
                store = activity.getStore();
            }
            if (mFirebaseAnalytics == null)
            {
                // Created on the first call only. After that, the null checks in the log branches
                // never fire.
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
            }
            // A fresh dispatcher is built for each call, bound to the Lua state that made it.
            // ProFirebase and the store then use the most recent one for anything they later send
            // back to Lua.
            CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher(L);
            ProFirebase.updateActivityAndDispatcher(activity, dispatcher);
            store.updateDispatcher(dispatcher);
            // Get the Lua function receiving call from Corona.
            String target = L.checkString(1);
            // Frequent step-query actions are left out of the log. The setQuery test is a
            // case-sensitive substring match, while the other two ignore case.
            if(!target.equalsIgnoreCase("createNewTaskForDaily") && !target.contains("setQuery") && !target.equalsIgnoreCase("newStepQuery"))
            {
                ProUtil.log("enterprise method ---> " + target);
            }
            // The branches below compare the action name one at a time. A second branch with the
            // same name is never reached, because the earlier one matches first.
            if (target.equalsIgnoreCase("deleteFileNoPath"))
            {
                ProFirebase.deleteFileNoPath(L.checkString(2));
            }
            else if (target.equalsIgnoreCase("fetchOfferings"))
            {
                store.fetchOfferings();
            }
            else if (target.equalsIgnoreCase("openURL"))
            {
                // Argument 2 is the URL. It is encoded, then decoded again before parsing.
                String url = L.checkString(2);
                url = Uri.encode(url, "UTF-8");
                String u = Uri.decode(url);
                // The constructor's first parameter is the action slot. setAction then replaces it
                // with ACTION_VIEW, so the intent is a plain view of the URI.
                Intent intentBrowser = new Intent(Intent.CATEGORY_BROWSABLE, Uri.parse(u));
                intentBrowser.setAction(Intent.ACTION_VIEW);
                // No ActivityNotFoundException handling here. If no app can open the URI, the
                // outer catch prints the error and the call returns 0.
                activity.startActivity(intentBrowser);

            }
            else if (target.equalsIgnoreCase("setupCat"))
            {
                store.setupCat();
            }
            else if (target.equalsIgnoreCase("isLoggedOut"))
            {
                // One of only two branches that leave a value on the Lua stack. Returning 1 tells
                // Lua to take that one boolean.
                L.pushBoolean(ProFirebase.isLoggedOut());
                return 1;
            }
            else if (target.equalsIgnoreCase("buyingDuration"))
            {
                // Argument 2 is the product identifier passed to the store's purchase flow.
                String item = L.checkString(2);
                store.makePurchase(item);
            }
            else if (target.equalsIgnoreCase("luaReady"))
            {
                ProUtil.log("lua ready called");
            }
            else if (target.equalsIgnoreCase("tutComplete"))
            {
                // Logged with an empty parameter bundle. Only the event name is recorded.
                Bundle params = new Bundle();
                mFirebaseAnalytics.logEvent("tutorial_complete", params);
            }
            else if (target.equalsIgnoreCase("initNotification"))
            {
                // Notification setup needs the activity as its context.
                CalorieNotification.initNoti(activity);
            }
            else if (target.equalsIgnoreCase("tutBegin"))
            {
                Bundle params = new Bundle();
                mFirebaseAnalytics.logEvent("tutorial_begin", params);
            }
            else if (target.equalsIgnoreCase("billing"))
            {

            }
            else if (target.equalsIgnoreCase("checkIfPremium"))
            {
                // The premium flag comes from ProUtil. The store is not consulted.
                L.pushBoolean(ProUtil.checkIfPaid());
                return 1;
            }
            else if(target.equalsIgnoreCase("appResume") || target.equalsIgnoreCase("slowQuery"))
            {

            }
            else if (target.equalsIgnoreCase("setQuery"))
            {
               // Argument 2 must be an integer. The value is ignored while gf is null.
               if(gf != null) gf.setQuery(L.checkInteger(2));
            }
            else if (target.equalsIgnoreCase("signInGoogle"))
            {
                activity.signInGoogle();
            }
            else if (target.equalsIgnoreCase("initAdmob"))
            {
            }
            else if (target.equalsIgnoreCase("checkRestoreByDateOid"))
            {
                // Takes three string arguments, in positions 2 to 4.
                ProFirebase.checkRestoreByDateOid(L.checkString(2), L.checkString(3), L.checkString(4));
            }
            else if (target.equalsIgnoreCase("downloadZipByName"))
            {
                // Takes two strings: positions 2 and 3.
                ProFirebase.downloadZipByName(L.checkString(2), L.checkString(3));
            }
            else if (target.equalsIgnoreCase("zipByDirName"))
            {
                // Argument 2 is the directory name handed to ProUtil.
                ProUtil.zipByDirName(L.checkString(2));
            }
            else if (target.equalsIgnoreCase("unzipByName"))
            {
                // Argument 2 is the archive name handed to ProUtil.
                ProUtil.unzipByName(L.checkString(2));
            }
            else if (target.equalsIgnoreCase("setIndicator"))
            {

            }
            else if (target.equalsIgnoreCase("checkRestoreByToken"))
            {
                // Argument 2 is the token string.
                ProFirebase.checkRestoreByToken(L.checkString(2));
            }
            else if (target.equalsIgnoreCase("removeHashOrder"))
            {
                // Argument 2 identifies the order to remove.
                ProFirebase.removeHashOrder(L.checkString(2));
            }
            else if (target.equalsIgnoreCase("updateMembershipStatus"))
            {
                // The table at stack index 2 becomes a HashMap. Nested tables become nested maps,
                // numbers become Doubles and booleans become strings.
                HashMap<String, Object> hash = luaTabletoHashMap(L, 2);
                ProFirebase.updateMembershipStatus(hash);
            }
            else if (target.equalsIgnoreCase("storeIAPPurchaseInfo"))
            {
                HashMap<String, Object> hash = luaTabletoHashMap(L, 2);
                // The table comes from index 2 and the two strings from indexes 3 and 4. The
                // converter leaves the stack height unchanged, so the later absolute indexes still
                // point at the arguments.
                ProFirebase.storeIAPPurchaseInfo(hash, L.checkString(3), L.checkString(4));
            }
            else if (target.equalsIgnoreCase("sendUpgradeInfo"))
            {
                HashMap<String, Object> hashMap = luaTabletoHashMap(L, 2);
                ProFirebase.sendUpgradeInfo(hashMap);
            }
            else if (target.equalsIgnoreCase("zip"))
            {
                // The requester is recorded before ProUtil.zip runs, so the shared static field
                // shows which action started the archive work.
                zipRequester = "zip";
                ProUtil.zip();
            }
            else if (target.equalsIgnoreCase("updateToPath"))
            {
                String path = L.checkString(2);
                HashMap<String, Object> hashMap = luaTabletoHashMap(L, 3);
                // Argument 2 is the path and argument 3 is the table of values to write there.
                ProFirebase.updateToPath(path, hashMap);

            }
            else if (target.equalsIgnoreCase("updateToPathPush"))
            {
                String path = L.checkString(2);
                HashMap<String, Object> hashMap = luaTabletoHashMap(L, 3);
                // Same argument shape as updateToPath: a path string, then a table.
                ProFirebase.updateToPathPush(path, hashMap);

            }
            else if (target.equalsIgnoreCase("getUserStep"))
            {
                // Argument 2 is passed through as a string.
                ProFirebase.getUserStep(L.checkString(2));
            }

            else if (target.equalsIgnoreCase("getTopThree"))
            {
                ProFirebase.getTopThree();
            }
            else if (target.equalsIgnoreCase("unzip"))
            {
                // Marks the unzip action as the requester before the work starts, mirroring the
                // zip branch.
                zipRequester = "unzip";
                ProUtil.unzip();
            }
            else if (target.equalsIgnoreCase("checkUserValidity"))
            {
            }
            else if (target.equalsIgnoreCase("cancelAllCurrentNotifications"))
            {
                CalorieNotification.cancelAllCurrentNotifications();
            }
            else if (target.equalsIgnoreCase("cancelRunNoti"))
            {
                CalorieNotification.cancelRunNoti();
            }
            else if (target.equalsIgnoreCase("findPath"))
            {
            }
            else if (target.equalsIgnoreCase("updateForegroundNotification"))
            {
                // checkNumber accepts any Lua number, so fractional values arrive as a double.
                CalorieNotification.updateForegroundNotification(L.checkNumber(2));
            }
            else if (target.equalsIgnoreCase("setLogReminder"))
            {
            }
            else if (target.equalsIgnoreCase("enableReminders"))
            {
                // Two string arguments, positions 2 and 3.
                CalorieNotification.enableReminders(L.checkString(2),L.checkString(3));
            }
            else if (target.equalsIgnoreCase("setRunNotification"))
            {
                // Argument 2 must be an integer.
                CalorieNotification.setRunNotification(L.checkInteger(2));
            }
            else if (target.equalsIgnoreCase("sendUserInfoToFirebase"))
            {
                HashMap<String, Object> hashMap = luaTabletoHashMap(L, 2);
                // The user info table at index 2 is converted and sent as a single map.
                ProFirebase.sendUserInfoToFirebase(hashMap);
            }
            else if (target.equalsIgnoreCase("updateWidget"))
            {
            }
            else if (target.equalsIgnoreCase("startSpeech"))
            {
                // The recognizer's answer does not come back through this call. It arrives as an
                // activity result.
                startSpeech();
            }
            else if (target.equalsIgnoreCase("inappreview"))
            {
                // The review request is asynchronous, and invoke returns before it completes.
                ReviewManager manager = ReviewManagerFactory.create(activity);
                Task<ReviewInfo> request = manager.requestReviewFlow();
                request.addOnCompleteListener( task -> {
                    // The review flow is launched only when the request succeeds. A failure is
                    // dropped without telling Lua.
                    if (task.isSuccessful())
                    {
                        ReviewInfo reviewInfo = task.getResult();
                        Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                        // The completion listener does nothing, so Lua cannot learn whether the
                        // review dialog appeared.
                        flow.addOnCompleteListener( task1 -> {});
                    }
                });
            }
            else if (target.equalsIgnoreCase("suggestFood"))
            {
                // Two string arguments, positions 2 and 3.
                ProFirebase.suggestFood(L.checkString(2), L.checkString(3));
            }
            else if (target.equalsIgnoreCase("isNeededToAskForEmail"))
            {
                ProFirebase.isNeededToAskForEmail();
            }
            else if (target.equalsIgnoreCase("checkIfEmailAvailable"))
            {
                ProFirebase.checkIfEmailAvailable(L.checkString(2));
            }
            else if (target.equalsIgnoreCase("checkIfDuplicated"))
            {
                ProFirebase.checkIfDuplicated(L.checkString(2));
            }
            else if (target.equalsIgnoreCase("addCountToThisGatherer"))
            {
                ProFirebase.addCountToThisGatherer(L.checkString(2));
            }
            else if (target.equalsIgnoreCase("getGathererCount"))
            {
                ProFirebase.getGathererCount(L.checkString(2));
            }
            else if (target.equalsIgnoreCase("sendNutritionInfoToFirebase"))
            {
                HashMap<String, Object> hashMap = luaTabletoHashMap(L, 2);
                // The nutrition table comes from index 2 and a string from index 3.
                ProFirebase.sendNutritionInfoToFirebase(hashMap, L.checkString(3));
            }
            else if (target.equalsIgnoreCase("sendBarcodeInfoToFirebase"))
            {
                HashMap<String, Object> hashMap = luaTabletoHashMap(L, 2);
                // Same shape as the nutrition branch: a table, then a string key.
                ProFirebase.sendBarcodeInfoToFirebase(hashMap, L.checkString(3));
            }
            else if (target.equalsIgnoreCase("sendPremiumBarcodeInfoToFirebase"))
            {
                HashMap<String, Object> hashMap = luaTabletoHashMap(L, 2);
                // A table at index 2 and a string at index 3, like the other barcode branch.
                ProFirebase.sendPremiumBarcodeInfoToFirebase(hashMap, L.checkString(3));
            }

            else if (target.equalsIgnoreCase("removeCompetitionListener"))
            {
                ProFirebase.removeCompetitionListener();
            }
            else if (target.equalsIgnoreCase("getCompetitionInfo"))
            {
                ProFirebase.getCompetitionInfo();
            }
            else if (target.equalsIgnoreCase("setupCompetitionListener"))
            {
                ProFirebase.setupCompetitionListener();
            }
            else if (target.equalsIgnoreCase("sendCompetitionStatusToCompetitor"))
            {
                // Two strings, positions 2 and 3.
                ProFirebase.sendCompetitionStatusToCompetitor(L.checkString(2), L.checkString(3));
            }
            else if (target.equalsIgnoreCase("sendGarminInfo"))
            {
                // Three strings, positions 2 to 4.
                ProFirebase.sendGarminInfo(L.checkString(2), L.checkString(3), L.checkString(4));
            }
            else if (target.equalsIgnoreCase("isAbleToCompete"))
            {
                ProFirebase.isAbleToCompete();
            }
            else if (target.equalsIgnoreCase("isFriendAbleToCompete"))
            {
                ProFirebase.isFriendAbleToCompete(L.checkString(2));
            }
            else if (target.equalsIgnoreCase("getUserStepsAndProgress"))
            {
                ProFirebase.getUserStepsAndProgress(L.checkString(2));
            }
            else if (target.equalsIgnoreCase("sendMyFoodToFirebase"))
            {
                HashMap<String, Object> hashMap = luaTabletoHashMap(L, 2);
                ProFirebase.sendMyFoodToFirebase(hashMap);
            }
            else if (target.equalsIgnoreCase("sendMyBarcodeToCommunity"))
            {
                HashMap<String, Object> hashMap = luaTabletoHashMap(L, 2);
                ProFirebase.sendMyBarcodeToCommunity(hashMap);
            }
            else if (target.equalsIgnoreCase("startCompetition"))
            {
                HashMap<String, Object> hashMap = luaTabletoHashMap(L, 2);
                // The table comes from index 2 and a string from index 3.
                ProFirebase.startCompetition(hashMap, L.checkString(3));
            }
            else if (target.equalsIgnoreCase("getSupport"))
            {
                ProFirebase.getSupport();
            }
            else if (target.equalsIgnoreCase("sendSupportToThisUser"))
            {
                ProFirebase.sendSupportToThisUser(L.checkString(2));
            }
            else if (target.equalsIgnoreCase("updateDisplayName"))
            {
                ProFirebase.updateDisplayName(L.checkString(2));
            }
            else if (target.equalsIgnoreCase("sendCompetitionStatusBackToSender"))
            {
                ProFirebase.sendCompetitionStatusBackToSender(L.checkString(2), L.checkString(3));

            }
            else if (target.equalsIgnoreCase("sendCompetitionInfoBackToSender"))
            {
                // Five string arguments, positions 2 to 6. A missing one makes checkString throw
                // before anything is sent.
                ProFirebase.sendCompetitionInfoBackToSender(L.checkString(2), L.checkString(3),L.checkString(4),L.checkString(5),L.checkString(6));
            }

            else if (target.equalsIgnoreCase("updateMyCompetitionStatus"))
            {
                ProFirebase.updateMyCompetitionStatus(L.checkString(2));

            }
            else if (target.equalsIgnoreCase("updateMyCompetitionGender"))
            {
                ProFirebase.updateMyCompetitionGender(L.checkString(2));

            }
            else if (target.equalsIgnoreCase("updateMyCompetitionDisplayName"))
            {
                ProFirebase.updateMyCompetitionDisplayName(L.checkString(2));

            }
            else if (target.equalsIgnoreCase("updateMyCompetitionProfileImage"))
            {
                ProFirebase.updateMyCompetitionProfileImage(L.checkString(2));

            }
            else if (target.equalsIgnoreCase("getFriendProfileImage"))
            {
                ProFirebase.getFriendProfileImage(L.checkString(2));
            }
            else if (target.equalsIgnoreCase("getAllFriendsSteps"))
            {
                // The table at index 2 is converted inline and passed straight on.
                ProFirebase.getAllFriendsSteps(luaTabletoHashMap(L, 2));
            }
            else if (target.equalsIgnoreCase("getMyFriends"))
            {
                ProFirebase.getMyFriends(L.checkString(2));
            }
            else if (target.equalsIgnoreCase("addFriend"))
            {
                HashMap<String, Object> hashMap = luaTabletoHashMap(L, 2);
                // The friend details come from the table at index 2.
                ProFirebase.addFriend(hashMap);
            }
            else if (target.equalsIgnoreCase("unfriend"))
            {
                ProFirebase.unfriend(L.checkString(2));
            }
            else if (target.equalsIgnoreCase("getFriendCalorieAndSteps"))
            {
                ProFirebase.getFriendCalorieAndSteps(L.checkString(2));
            }
            else if (target.equalsIgnoreCase("uploadProfileImageToFirebase"))
            {
                ProFirebase.uploadProfileImageToFirebase(L.checkString(2));
            }
            else if (target.equalsIgnoreCase("sendStepToFirebase"))
            {
                // A string at index 2 and an integer at index 3. A fractional number for the count
                // fails the integer check.
                ProFirebase.sendStepToFirebase(L.checkString(2), L.checkInteger(3));
            }
            else if (target.equalsIgnoreCase("findFriendWithEmail"))
            {
                ProFirebase.findFriendWithEmail(L.checkString(2));
            }
            else if (target.equalsIgnoreCase("findFriendWithUid"))
            {
                ProFirebase.findFriendWithUid(L.checkString(2));
            }
            else if (target.equalsIgnoreCase("setMyUid"))
            {
                ProFirebase.setMyUid(L.checkString(2));
            }
            else if (target.equalsIgnoreCase("sendDayCalorieToFirebase"))
            {
                // A string at index 2 and an integer at index 3, as in sendStepToFirebase.
                ProFirebase.sendDayCalorieToFirebase(L.checkString(2), L.checkInteger(3));
            }
            else if (target.equalsIgnoreCase("getPopularFood"))
            {
                ProFirebase.getPopularFood(L.checkString(2));
            }
            else if (target.equalsIgnoreCase("setPrivacy"))
            {
                ProFirebase.setPrivacy(L.checkString(2));
            }
            else if (target.equalsIgnoreCase("sendAdminUpdateInfo"))
            {
                // A table at index 2, then a string at index 3.
                ProFirebase.sendAdminUpdateInfo(luaTabletoHashMap(L, 2), L.checkString(3));
            }
            else if (target.equalsIgnoreCase("generateRandomWalker"))
            {
                HashMap<String, Object> hashMap = luaTabletoHashMap(L, 4);
                // The table at index 4 is read before the strings at 2 and 3. This is safe because
                // the converter restores the stack height.
                ProFirebase.generateRandomWalker(L.checkString(2),L.checkString(3), hashMap);
            }
            else if (target.equalsIgnoreCase("sendStepForDayRanking"))
            {
                // Two strings, then the table at index 4, converted inline.
                ProFirebase.sendStepForDayRanking(L.checkString(2), L.checkString(3), luaTabletoHashMap(L, 4));
            }
            else if (target.equalsIgnoreCase("sendStepForWeekRanking"))
            {
                // Two strings, then an integer at index 4.
                ProFirebase.sendStepForWeekRanking(L.checkString(2), L.checkString(3), L.checkInteger(4));
            }
            else if (target.equalsIgnoreCase("sendWeightLoss"))
            {
                // Argument 2 must be an integer.
                ProFirebase.sendWeightLoss(L.checkInteger(2));
            }
            else if (target.equalsIgnoreCase("getTopTenWalker"))
            {
                ProFirebase.getTopTenWalker(L.checkString(2),L.checkString(3));
            }
            else if (target.equalsIgnoreCase("getWalkRankings"))
            {
                ProFirebase.getWalkRankings(L.checkString(2), L.checkString(3));
            }
            else if (target.equalsIgnoreCase("initializeGoogleFit"))
            {
                // Created only once. Repeated initialize calls keep the existing instance.
                if (gf == null)
                {
                    gf = new GoogleFit(activity);
                }
            }
            else if (target.equalsIgnoreCase("initializeSamsungHealth"))
            {
            }
            else if (target.equalsIgnoreCase("logUpgrade"))
            {
                // A string at index 2, then the table at index 3.
                ProFirebase.logUpgrade(L.checkString(2), luaTabletoHashMap(L, 3));
            }
            else if (target.equalsIgnoreCase("getUserMembershipStatus"))
            {
            }
            else if (target.equalsIgnoreCase("getv1UserMembershipStatus"))
            {
                ProFirebase.getv1UserMembershipStatus();
            }
            else if (target.equalsIgnoreCase("isLoggedIn"))
            {
                // Nothing is returned to Lua. This branch only records a login event when
                // ProFirebase reports a signed-in user.
                if(ProFirebase.isLoggedIn())
                {
                    Bundle params = new Bundle();
                    mFirebaseAnalytics.logEvent("login", params);
                }
            }
			else if (target.equalsIgnoreCase("loginFacebook"))
			{
                // Argument 2 is passed through as a string.
                ProFirebase.loginFacebook(L.checkString(2));
			}
            else if (target.equalsIgnoreCase("checkIfOldCustomer"))
            {
            }
            else if (target.equalsIgnoreCase("signOutOnly"))
            {
                // Signs out of ProFirebase and disconnects gf, but leaves the activity's own
                // sign-in state alone, unlike the full signOut below.
                ProFirebase.signOut();
                if(gf != null) gf.disconnect();
            }
            else if (target.equalsIgnoreCase("signOut"))
            {
                ProFirebase.signOut();
                if(activity != null)
                {
                    // Also clears the activity's sign-in state, which signOutOnly does not.
                    activity.signOut();
                }
                if(gf != null) gf.disconnect();
            }
            else if (target.equalsIgnoreCase("createUser"))
            {
                Bundle params = new Bundle();
                // The sign-up event is logged before createUser runs, so it is recorded even if
                // account creation fails later.
                mFirebaseAnalytics.logEvent("sign_up", params);
                ProFirebase.createUser(L.checkString(2), L.checkString(3));
            }
            else if (target.equalsIgnoreCase("loginUser"))
            {
                // Argument 2 and argument 3 are passed through as two strings.
                ProFirebase.loginUser(L.checkString(2), L.checkString(3));
            }
            else if (target.equalsIgnoreCase("sendResetPasswordEmail"))
            {
                ProFirebase.sendResetPassword(L.checkString(2));
            }
            else if (target.equalsIgnoreCase("deleteFirebaseEntry"))
            {
                // Three strings, positions 2 to 4.
                ProFirebase.deleteFirebaseEntry(L.checkString(2), L.checkString(3), L.checkString(4));
            }
            else if (target.equalsIgnoreCase("linkSubscriptionToUID"))
            {
                ProFirebase.linkSubscriptionToUID(L.checkString(2), L.checkString(3));
            }
            else if (target.equalsIgnoreCase("sendPurchaseInfoToFirebase"))
            {
                HashMap<String, Object> hashMap = luaTabletoHashMap(L, 2);
                // The purchase table comes from index 2 and a string from index 3.
                ProFirebase.sendPurchaseInfoToFirebase(hashMap, L.checkString(3));
            }
            else if (target.equalsIgnoreCase("setPremiumToThisUser"))
            {
                HashMap<String, Object> hashMap = luaTabletoHashMap(L, 2);
                ProFirebase.setPremiumToThisUser(hashMap);
            }
            else if (target.equalsIgnoreCase("setPremium"))
            {
                // checkBoolean needs a Lua boolean. A number or string in that slot throws and
                // ends the call.
                store.setPremium(L.checkBoolean(2));
            }
            else if (target.equalsIgnoreCase("addFirebaseEntry"))
            {
                HashMap<String, Object> hashMap = luaTabletoHashMap(L, 4);
                // The table at index 4 is converted first, then the strings at 2 and 3 are read.
                ProFirebase.addFirebaseEntry(L.checkString(2), L.checkString(3), hashMap);
            }
            else if (target.equalsIgnoreCase("updateFirebaseEntry"))
            {
                HashMap<String, Object> hashMap = luaTabletoHashMap(L, 4);
                // Same argument layout as addFirebaseEntry.
                ProFirebase.updateFirebaseEntry(L.checkString(2), L.checkString(3), hashMap);
            }
            else if (target.equalsIgnoreCase("uploadBarcode"))
            {
                ProFirebase.uploadBarcode(L.checkString(2), L.checkString(3));
            }
            else if (target.equalsIgnoreCase("uploadZipToFirebase"))
            {
                ProFirebase.uploadZipToFirebase(L.checkString(2));
            }
            else if (target.equalsIgnoreCase("downloadZipFile"))
            {

            }
            else if (target.equalsIgnoreCase("downloadBoxesZipFile"))
            {
                ProFirebase.downloadBoxesZipFile(L.checkString(2));
            }
            else if (target.equalsIgnoreCase("setupThisDayListener"))
            {
                ProFirebase.setupThisDayListener(L.checkString(2));
            }
            else if (target.equalsIgnoreCase("setProduction"))
            {
                ProFirebase.setProduction();
            }
            else if (target.equalsIgnoreCase("getRecipeVersion"))
            {
                ProFirebase.getRecipeVersion();
            }
            else if (target.equalsIgnoreCase("isSubsRenewed"))
            {
            }
            else if (target.equalsIgnoreCase("checkBarcodeVersion"))
            {
                ProFirebase.checkBarcodeVersion();
            }
            else if (target.equalsIgnoreCase("sendNoFoodResult"))
            {
                ProFirebase.sendNoFoodResult(L.checkString(2), L.checkString(3));
            }
            else if (target.equalsIgnoreCase("readBirthDate") || target.equalsIgnoreCase("getUserHealthInfo"))
            {
            }
            else if (target.equalsIgnoreCase("newStepQuery"))
            {
                // Argument 2 is read only when gf exists. Otherwise even a missing argument goes
                // unchecked.
                if(gf != null) gf.newStepQuery(L.checkString(2));
            }
            else if (target.equalsIgnoreCase("createNewTaskForDaily"))
            {
                if(gf != null) gf.createNewTaskForDaily();
            }
            else if (target.equalsIgnoreCase("sendAuthorized"))
            {
                if(gf != null) gf.sendAuthorized();

            }
            else if (target.equalsIgnoreCase("updatev3Path"))
            {
                // A string at index 2 and an integer at index 3.
                ProFirebase.updatev3Path(L.checkString(2), L.checkInteger(3));
            }
            else if (target.equalsIgnoreCase("isStepAuthorized"))
            {
                if(gf != null) gf.isStepAuthorized();

            }
            else if (target.equalsIgnoreCase("checkVersion"))
            {
                ProFirebase.checkVersion();
            }
            else if (target.equalsIgnoreCase("getMarketing"))
            {
                ProFirebase.getMarketing();
            }
            else if (target.equalsIgnoreCase("scanBarcode"))
            {
                // The scanner opens only after the camera permission check. When permission is
                // missing, it may open later from CameraPermissionHandler.
                isCameraPermitted();
            }
            else if (target.equalsIgnoreCase("downloadBarcode"))
            {
            }
            else if (target.equalsIgnoreCase("setCalBurnPerStep"))
            {
                // Takes a double, so fractional calories per step are kept.
                CalorieNotification.setCalBurnPerStep(L.checkNumber(2));
            }
            else if (target.equalsIgnoreCase("setStepPerDay"))
            {
                // Takes an integer step goal.
                CalorieNotification.setStepPerDay(L.checkInteger(2));
            }
            else if (target.equalsIgnoreCase("setWaterNotification") || target.equalsIgnoreCase("setWaterReminder") || target.equalsIgnoreCase("checkWaterReminder"))
            {
            }
            else if (target.equalsIgnoreCase("updateInfoToUsersInfo"))
            {
                // Mixed arguments: a string at 2, a table at 3, then strings at 4 and 5.
                ProFirebase.updateInfoToUsersInfo(L.checkString(2), luaTabletoHashMap(L, 3), L.checkString(4), L.checkString(5));
            }
            else if (target.equalsIgnoreCase("cancelWaterNotification") || target.equalsIgnoreCase("cancelLogNotification") || target.equalsIgnoreCase("cancelBreakfastNotification") || target.equalsIgnoreCase("setLogNotification") || target.equalsIgnoreCase("setBreakfastNotification"))
            {
            }
            else if (target.equalsIgnoreCase("logTryToPurchase"))
            {
                Bundle params = new Bundle();
                mFirebaseAnalytics.logEvent("view_promotion", params); //Log that user open the upgrade page
            }
            else if (target.equalsIgnoreCase("tutorialStart"))
            {
                Bundle params = new Bundle();
                mFirebaseAnalytics.logEvent("tutorial_begin", params); //Log when user begin tutorial
            }
            else if (target.equalsIgnoreCase("logFood"))
            {
                // Uses the generic select_content event, with content_type set to food so it can
                // be told apart from exercise entries.
                String event_name = "select_content";
                String item_id = L.checkString(2);
                String item_name = L.checkString(3);
                ProUtil.log("logging food " + item_id + " " + item_name);
                Bundle params = new Bundle();
                params.putString("item_id", item_id);
                params.putString("item_name", item_name);
                params.putString("content_type", "food");
                mFirebaseAnalytics.logEvent(event_name, params); //Log when user open new food page
            }
            else if (target.equalsIgnoreCase("contact"))
            {
                if (activity != null)
                {
                        // ACTION_SENDTO with a mailto URI limits the handlers to email apps. The
                        // subject and body are fixed text.
                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" +"support@calorieapp.example"));
                        intent.putExtra(Intent.EXTRA_SUBJECT, "\u0e41\u0e04\u0e25\u0e2d\u0e23\u0e35\u0e48 \u0e44\u0e14\u0e2d\u0e32\u0e23\u0e35\u0e48: \u0e02\u0e49\u0e2d\u0e40\u0e2a\u0e19\u0e2d\u0e41\u0e19\u0e30-\u0e41\u0e08\u0e49\u0e07\u0e1b\u0e31\u0e0d\u0e2b\u0e32\u0e01\u0e32\u0e23\u0e43\u0e0a\u0e49\u0e07\u0e32\u0e19");
                        intent.putExtra(Intent.EXTRA_TEXT, "\u0e02\u0e49\u0e2d\u0e40\u0e2a\u0e19\u0e2d\u0e41\u0e19\u0e30-\u0e41\u0e08\u0e49\u0e07\u0e1b\u0e31\u0e0d\u0e2b\u0e32\u0e01\u0e32\u0e23\u0e43\u0e0a\u0e49\u0e07\u0e32\u0e19");
                        // Wrapping the intent in a chooser makes the user pick an app each time
                        // instead of using a saved default.
                        activity.startActivity(Intent.createChooser(intent, "Calorie Diary"));
				}
            }
            else if (target.equalsIgnoreCase("logExercise"))
            {
                // Same event layout as logFood, but with content_type set to exercise.
                String event_name = "select_content";
                String item_id = L.checkString(2);
                String item_name = L.checkString(3);
                Bundle params = new Bundle();
                params.putString("item_id", item_id);
                params.putString("item_name", item_name);
                params.putString("content_type", "exercise");
                mFirebaseAnalytics.logEvent(event_name, params);
            }
            else if (target.equalsIgnoreCase("logSearch"))
            {
            }
            else if (target.equalsIgnoreCase("getTodaySales"))
            {
                // A string at index 2 and an integer at index 3.
                ProFirebase.getTodaySales(L.checkString(2), L.checkInteger(3));
            }
            else if (target.equalsIgnoreCase("consume"))
            {
            }
            else if (target.equalsIgnoreCase("findUserUIDWithEmail"))
            {
                ProFirebase.findUserUIDWithEmail(L.checkString(2));
            }
            else if (target.equalsIgnoreCase("updateUserToPremium"))
            {
                ProFirebase.updateUserToPremium(L.checkString(2), L.checkString(3));
            }
            else if (target.equalsIgnoreCase("loginNativeFacebook"))
            {
                // Takes no arguments from Lua.
                ProFirebase.fb();
            }
            else if (target.equalsIgnoreCase("removeRecentOnFirebase"))
            {
                ProFirebase.removeRecentOnFirebase(L.checkString(2));
            }
            else if (target.equalsIgnoreCase("removeRecentOnFirebase"))
            {
                ProFirebase.removeRecentOnFirebase(L.checkString(2));
            }
            else if (target.equalsIgnoreCase("updateFCMToken"))
            {
                // Argument 2 is the token string to store.
                ProFirebase.updateFCMToken(L.checkString(2));
            }
            else if (target.equalsIgnoreCase("getFCMTokenForThisUser"))
            {
                ProFirebase.getFCMTokenForThisUser(L.checkString(2));
            }
            else if (target.equalsIgnoreCase("sendMessageToFriendWithUid"))
            {
                // Three strings, positions 2 to 4.
                ProFirebase.sendMessageToFriendWithUid(L.checkString(2), L.checkString(3), L.checkString(4));
            }
            else if (target.equalsIgnoreCase("sendFCM"))
            {
                if(activity != null)
                {
                    // The activity is passed along too, and the call is skipped if it is null.
                    ProFirebase.sendFCM(L.checkString(2), L.checkString(3), L.checkString(4), activity);
                }
            }
            else if (target.equalsIgnoreCase("inviteFriend"))
            {
                if (activity != null)
                {
                    // A share event is logged with fixed item_id and content_type values before
                    // the chooser opens.
                    String type = "friend";
                    Bundle params = new Bundle();
                    params.putString("item_id", type);
                    params.putString("content_type", "invite");
                    mFirebaseAnalytics.logEvent("share", params);

                    // A plain-text ACTION_SEND, so any app that accepts shared text can take the
                    // invitation message.
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "\u0e48");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "\u0e21\u0e32\u0e44\u0e14\u0e40\u0e2d\u0e17\u0e14\u0e49\u0e27\u0e22\u0e01\u0e31\u0e19\u0e01\u0e31\u0e1a\u0e41\u0e04\u0e25\u0e2d\u0e23\u0e35\u0e48 \u0e44\u0e14\u0e2d\u0e32\u0e23\u0e35\u0e48 ! \u0e14\u0e32\u0e27\u0e19\u0e4c\u0e42\u0e2b\u0e25\u0e14\u0e41\u0e2d\u0e1b\u0e1f\u0e23\u0e35\u0e17\u0e35\u0e48 http://download.example/app");
                    activity.startActivity(Intent.createChooser(sendIntent, "\u0e41\u0e04\u0e25\u0e2d\u0e23\u0e35\u0e48 \u0e44\u0e14\u0e2d\u0e32\u0e23\u0e35\u0e48"));
                }
                

            }
            else if (target.equals("responseEmail"))
            {
                // One of the two exact-case matches, so a name differing only in case falls
                // through to the later branches.
                if (activity != null)
                {
                    Intent i = new Intent(Intent.ACTION_SENDTO);
                    i.setData(Uri.parse("mailto:"));
                    // EXTRA_EMAIL must be a string array. The single recipient from argument 2 is
                    // wrapped in one.
                    i.putExtra(Intent.EXTRA_EMAIL, new String[] {L.checkString(2)});
                    i.putExtra(Intent.EXTRA_SUBJECT, "\u0e08\u0e32\u0e01\u0e41\u0e2d\u0e1b\u0e41\u0e04\u0e25\u0e2d\u0e23\u0e35\u0e48 \u0e44\u0e14\u0e2d\u0e32\u0e23\u0e35\u0e48");
                    i.putExtra(Intent.EXTRA_TEXT   , "\u0e2a\u0e27\u0e31\u0e2a\u0e14\u0e35\u0e04\u0e23\u0e31\u0e1a\n\u0e15\u0e2d\u0e19\u0e19\u0e35\u0e49\u0e17\u0e32\u0e07\u0e40\u0e23\u0e32\u0e44\u0e14\u0e49\u0e2d\u0e31\u0e1e\u0e40\u0e01\u0e23\u0e14\u0e2d\u0e35\u0e40\u0e21\u0e25\u0e02\u0e2d\u0e07\u0e17\u0e48\u0e32\u0e19\u0e25\u0e39\u0e01\u0e04\u0e49\u0e32\u0e43\u0e2b\u0e49\u0e40\u0e23\u0e35\u0e22\u0e1a\u0e23\u0e49\u0e2d\u0e22\u0e04\u0e23\u0e31\u0e1a\n\u0e23\u0e1a\u0e01\u0e27\u0e19\u0e25\u0e39\u0e01\u0e04\u0e49\u0e32\u0e2d\u0e2d\u0e01\u0e08\u0e32\u0e01\u0e23\u0e30\u0e1a\u0e1a\u0e43\u0e19\u0e41\u0e2d\u0e1b\u0e41\u0e25\u0e49\u0e27\u0e25\u0e47\u0e2d\u0e04\u0e2d\u0e34\u0e19\u0e40\u0e02\u0e49\u0e32\u0e43\u0e2b\u0e21\u0e48\u0e01\u0e47\u0e08\u0e30\u0e2a\u0e32\u0e21\u0e32\u0e23\u0e16\u0e43\u0e0a\u0e49\u0e07\u0e32\u0e19\u0e1e\u0e23\u0e35\u0e40\u0e21\u0e35\u0e48\u0e22\u0e21\u0e44\u0e14\u0e49\u0e04\u0e23\u0e31\u0e1a\n\u0e02\u0e2d\u0e02\u0e2d\u0e1a\u0e04\u0e38\u0e13\u0e17\u0e48\u0e32\u0e19\u0e25\u0e39\u0e01\u0e04\u0e49\u0e32\u0e17\u0e35\u0e48\u0e43\u0e2b\u0e49\u0e01\u0e32\u0e23\u0e2a\u0e19\u0e31\u0e1a\u0e2a\u0e19\u0e38\u0e19\u0e41\u0e2d\u0e1b\u0e02\u0e2d\u0e07\u0e40\u0e23\u0e32\u0e04\u0e23\u0e31\u0e1a");
                    activity.startActivity(Intent.createChooser(i, "\u0e41\u0e04\u0e25\u0e2d\u0e23\u0e35\u0e48 \u0e44\u0e14\u0e2d\u0e32\u0e23\u0e35\u0e48"));
                }
            }
            else if (target.equals("editProfilePhoto"))
            {
                // Exact-case match, unlike most branches.
                ProFirebase.editProfilePhoto(L.checkString(2));
            }
            else if (target.equalsIgnoreCase("uploadImageToFirebase"))
            {
                // Two strings, positions 2 and 3.
                ProFirebase.uploadImageToFirebase(L.checkString(2), L.checkString(3));
            }
            else if (target.equalsIgnoreCase("updateProfileImage"))
            {
                // Two strings, positions 2 and 3.
                ProFirebase.updateProfileImage(L.checkString(2), L.checkString(3));
            }
            else if (target.equalsIgnoreCase("subscribeToTopic"))
            {
                ProFirebase.subscribeToTopic(L.checkString(2));
            }
            else if (target.equalsIgnoreCase("shareImage"))
            {
                // With no activity, nothing is shared and nothing is logged.
                if (activity == null)
                {
                }
                else
                {
                    try
                    {
                        String path = L.checkString(2);
                        String event_name = "share";
                        String item_id = path;
                        Bundle params = new Bundle();
                        params.putString("item_id", item_id);
                        params.putString("content_type", "image");
                        // The file path is logged as item_id, with content_type image.
                        mFirebaseAnalytics.logEvent(event_name, params);

                        String strMimeType = "image/jpg";
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        // The read grant lets the receiving app open the content URI without
                        // holding storage permission itself.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        File imageFile = new File(path);


                        // The file is exposed through Corona's content provider as a content URI
                        // rather than a raw file path.
                        Uri imageURI = FileContentProvider.createContentUriForFile(activity, imageFile);

                        intent.putExtra(Intent.EXTRA_STREAM, imageURI);
                        intent.setType(strMimeType);
                        activity.startActivity(Intent.createChooser(intent, "\u0e41\u0e04\u0e25\u0e2d\u0e23\u0e35\u0e48 \u0e44\u0e14\u0e2d\u0e32\u0e23\u0e35\u0e48"));
                    }
                    catch (SecurityException e)
                    {
                        // Only SecurityException is handled here. Other failures reach the outer
                        // catch.
                        e.printStackTrace();
                    }
                }
            }
            else if (target.equalsIgnoreCase("log"))
            {
                // Guards the analytics instance before use.
                if (mFirebaseAnalytics == null) return 0;
                String eventName = L.checkString(2);
                // A single dash means no event, so nothing is logged.
                if (eventName != null && !eventName.equalsIgnoreCase("-"))
                {
                    ProUtil.log("log ok " + eventName);
                    Bundle bundle = new Bundle();
                    // The event name is also stored in a parameter named custom.
                    bundle.putString("custom", eventName);
                    mFirebaseAnalytics.logEvent(eventName, bundle);
                }
            }
            else if (target.equalsIgnoreCase("logScreen"))
            {
                if (mFirebaseAnalytics == null) return 0;
                String screenName = L.checkString(2);
                Bundle params = new Bundle();
                // Logged as a standard screen_view event, with the screen class always set to the
                // activity name.
                params.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
                params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "CustomCoronaActivity");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
            }
            else if (target.equalsIgnoreCase("setUserProperty"))
            {
                String name = L.checkString(2);
                String value = L.checkString(3);
                // Argument 2 is the property name and argument 3 its value.
                mFirebaseAnalytics.setUserProperty(name, value);
            }
            else if(target.equalsIgnoreCase("uploadBeforeAfter"))
            {
                String before = L.checkString(2);
                String after = L.checkString(3);
                ProUtil.log("upload : " + before + " : " + after);
                // The before and after paths are logged, then passed on.
                ProFirebase.uploadBeforeAfter(before, after);
            }
            else if(target.equalsIgnoreCase("chooseBeforeAfter"))
            {
                // The local copy is what the lambda below uses. The field copy is for
                // StoragePermissionHandler if a permission request is needed.
                String pick = L.checkString(2);
                // Remembered so the choice can continue once the permissions are granted.
                this.pick = pick;
                // The permission check and request run on the UI thread, because the dialog is
                // shown there.
                activity.runOnUiThread(() ->
                {
                    final PermissionsServices permissionsServices = new PermissionsServices(activity);
                    PermissionState storage = permissionsServices.getPermissionStateFor(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    PermissionState camera = permissionsServices.getPermissionStateFor(Manifest.permission.CAMERA);

                    if(storage == PermissionState.GRANTED && camera == PermissionState.GRANTED)
                    {
                        ProFirebase.chooseBeforeAfter(pick);
                    }
                    else
                    {
                        // Requests camera and storage together. The saved pick resumes from
                        // StoragePermissionHandler if both are granted.
                        requestStoragePermission();
                    }
                });
            }
            else if (target.equalsIgnoreCase("cancelDailyStepTask"))
            {
                if(gf != null) gf.cancelDailyStepTask();
            }
            else if (target.equalsIgnoreCase("forceNewTaskForDaily"))
            {
                if(gf != null) gf.forceNewTaskForDaily();
            }
            else if (target.equalsIgnoreCase("getSettings"))
            {
                ProFirebase.getSettings();
            }
            else if (target.equalsIgnoreCase("getPopularSearch"))
            {
                ProFirebase.getPopularSearch();
            }
            else if (target.equalsIgnoreCase("bkknoiGetRecords"))
            {
                // Takes no arguments from Lua.
                Siriraj.bkknoiGetRecords();
            }
            else if(target.equalsIgnoreCase("cancelDailyStepTask"))
            {
                cancelDailyStepTask();
            }
            else if(target.equalsIgnoreCase("startDailyStepTask"))
            {
                // Delegates to the helper below, which does nothing while gf is null.
                startDailyStepTask();
            }
            else if(target.equalsIgnoreCase("setupGooglefit"))
            {
                // Runs only once gf has been created.
                if(gf != null) gf.setupGooglefit();
            }
            else if (target.equalsIgnoreCase("takePicture"))
            {
                Context context = activity.getApplicationContext();
                Intent i = new Intent(context, ProCameraActivity.class);
                // Opens the same camera activity as scanBarcode, but with request code 999 instead
                // of PRO_CAMERA, so the result is delivered under a different code.
                activity.startActivityForResult(i, 999);
            }
            else if (target.equalsIgnoreCase("captureImage"))
            {

            }
            else if (target.equalsIgnoreCase("getAllPremiumMembers"))
            {
                ProFirebase.getAllPremiumMembers();
            }
            else if (target.equalsIgnoreCase("subscribe"))
            {
                // A string at index 2, then the table at index 3.
                ProFirebase.subscribe(L.checkString(2), luaTabletoHashMap(L, 3));
            }
            else if (target.equalsIgnoreCase("unsubscribeFromTopic"))
            {
                ProFirebase.unsubscribeFromTopic(L.checkString(2));
            }
            else if (target.equalsIgnoreCase("manualFetchProducts") || target.equalsIgnoreCase("ack") || target.equalsIgnoreCase("clearIap") || target.equalsIgnoreCase("updateProducts") || target.equalsIgnoreCase("t1") || target.equalsIgnoreCase("t2"))
            {

            }
            
        }

        catch(Exception e)
        {
            e.printStackTrace();
        }
        // Every branch that does not return early gives Lua zero results, including those whose
        // work finishes later.
        return 0;
    }
    @Override
    public String getName()
    {
        // The name under which this function is exposed to Lua.
        return "call";
    }

    /**
     * Tells Lua that storage writing is allowed by raising a writePermission event with status ok.
     * It hops to the UI thread, then queues a task through the runtime dispatcher so the Lua work
     * runs with the runtime's own state.
     */
    private void dispatchWritePermission()
    {
        if(activity == null)
        {
            activity = (CustomCoronaActivity) CoronaEnvironment.getCoronaActivity();
        }

        ProUtil.log("writePermission granted, dispatch");
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                CoronaRuntimeTask task = new CoronaRuntimeTask()
                {
                    @Override
                    public void executeUsing(CoronaRuntime runtime)
                    {
                        // Get the Lua state.
                        LuaState L = runtime.getLuaState();

                        // Dispatch the Lua event.
                                        /*
                                            Runtime:dispatchEvent
                                            {
                                                name = "writePermission",
                                                status = "ok"
                                            };
                                        */
                        L.getGlobal("Runtime");
                        // With Runtime on the stack, this pushes Runtime.dispatchEvent. The stack
                        // is now Runtime, function.
                        L.getField(-1, "dispatchEvent");
                        // Pushes Runtime again as the first argument, giving method-call form:
                        // dispatchEvent(Runtime, event).
                        L.pushValue(-2);
                        L.newTable();
                        // The new table's absolute index, so the setField calls below keep working
                        // as values are pushed.
                        int tableIndex = L.getTop();
                        L.pushString("writePermission");
                        L.setField(tableIndex, "name");
                        L.pushString("ok");
                        L.setField(tableIndex, "status");
                        // Two arguments, the Runtime copy and the event table, and no results
                        // kept.
                        L.call(2, 0);
                    }
                };
                // Sent through the activity's own dispatcher, not one created in invoke.
                activity.getRuntimeTaskDispatcher().send(task);
            }
        });
    }

    /**
     * Asks for camera and write storage in one dialog. StoragePermissionHandler handles the
     * answer.
     */
    private void requestStoragePermission()
    {
        PermissionsSettings mPermissions = new PermissionsSettings(new String[] {Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE});
        // Built from the application context. Corona routes the result to the handler passed in.
        PermissionsServices services = new PermissionsServices(CoronaEnvironment.getApplicationContext());
        services.requestPermissions(mPermissions, new StoragePermissionHandler());
    }

    /**
     * If write storage is already granted, Lua is told at once. Otherwise it asks the OS and tells
     * Lua only on a grant, and a denial raises no event.
     */
    private void requestWritePermission()
    {
        PermissionsSettings mPermissions = new PermissionsSettings(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE});
        // Check if permission has already been granted.
        PermissionsServices permissionsServices = new PermissionsServices(CoronaEnvironment.getApplicationContext());
        PermissionState state = permissionsServices.getPermissionStateFor(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (state == PermissionState.GRANTED)
        {
            // The given permission is already granted. Notify Lua that storage writing is allowed.
            dispatchWritePermission();
            return;
        }

        // Request permissions from the OS.
        permissionsServices.requestPermissions(mPermissions, new CoronaActivity.OnRequestPermissionsResultHandler() {
            @Override
            public void onHandleRequestPermissionsResult(
                    CoronaActivity activity, int requestCode, String[] permissions, int[] grantResults) {
                // Uses the outer class's activity field, which the handler's own activity
                // parameter shadows.
                final PermissionsServices permission = new PermissionsServices(EnterpriseCaller.this.activity);
                PermissionState state =
                        permission.getPermissionStateFor(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (state == PermissionState.GRANTED)
                {
                    ProUtil.log("permission granted !");
                    dispatchWritePermission();
                }
            }
        });
    }

    /**
     * Opens the camera activity with the PRO_CAMERA request code. It needs a non-null activity.
     */
    public void scanBarcode()
    {
        Context context = activity.getApplicationContext();
        Intent i = new Intent(context, ProCameraActivity.class);
        activity.startActivityForResult(i, ProCameraActivity.PRO_CAMERA);
    }

    /**
     * Clears cameraCaller first, so that if a request is needed, the handler will open the scanner
     * once the camera is granted.
     */
    public void isCameraPermitted()
    {
        cameraCaller = false;
        PermissionsServices permissionsServices = new PermissionsServices(CoronaEnvironment.getApplicationContext());
        PermissionState state = permissionsServices.getPermissionStateFor(Manifest.permission.CAMERA);
        if (state == PermissionState.GRANTED)
        {
            scanBarcode();
        }
        else
        {
            // Start requesting camera permission.
            requestCameraPermission();
        }
    }

    public boolean isCameraPermittedBeforeAfter()
    {
        // Setting the flag tells CameraPermissionHandler not to open the scanner when the user
        // grants the permission.
        cameraCaller = true;
        PermissionsServices permissionsServices = new PermissionsServices(CoronaEnvironment.getApplicationContext());
        PermissionState state = permissionsServices.getPermissionStateFor(Manifest.permission.CAMERA);
        if (state == PermissionState.GRANTED)
        {
            return true;
        }
        else
        {
            // Start requesting camera permission.
            requestCameraPermission();
        }
        // Returns false immediately when a request is made, even if the user grants it later. The
        // caller must check again.
        return false;
    }

    private void requestCameraPermission()
    {
        PermissionsSettings mPermissions = new PermissionsSettings(new String[] {Manifest.permission.CAMERA});

        PermissionsServices services = new PermissionsServices(CoronaEnvironment.getApplicationContext());
        // A new handler is registered for each request, and it removes itself when the answer
        // arrives.
        services.requestPermissions(mPermissions, new CameraPermissionHandler());
    }

    public void startDailyStepTask()
    {
        // Does nothing until gf has been initialized.
        if(gf != null) gf.startDailyStepTask();
    }

    public void cancelDailyStepTask()
    {
        // Does nothing until gf has been initialized.
        if(gf != null) gf.cancelDailyStepTask();
    }
    /**
     * Turns the Lua table at the given stack index into a HashMap with string keys. Keys that are
     * neither strings nor numbers are skipped. Values become a String, a Double or a nested
     * HashMap. When iteration finishes the stack height is back where it started, so absolute
     * argument indexes used elsewhere stay valid.
     */
    private HashMap luaTabletoHashMap(LuaState L, int index)
    {
        HashMap<String, Object> map = new HashMap<>();

        // A nil key makes next start from the first entry.
        L.pushNil(); // add a first key to the stack
        // While next returns true, the stack holds key and value above the table. When it returns
        // false, the key has been popped.
        while (L.next(index))
        {
            // The key is at -2 and the value at -1
            String keyString = null;
            LuaType type = L.type(-2);
            switch (type)
            {
                case STRING:
                    keyString = L.toString(-2);
                    break;
                case NUMBER:
                    // Numeric keys go through toInteger, so the array entry at position 1 gets the
                    // key "1".
                    keyString = Integer.toString(L.toInteger(-2));
                    break;
                // A key of any other type leaves keyString null, and its pair is skipped.
                default: // a boolean or a function
                    break;
            }
            if (keyString != null)
            {
                String valueString = null;
                double valueNumber = 0;
                // The defaults decide storage: a null string means the number is stored, and a
                // non-empty table replaces whatever was put first.
                HashMap<String, Object> valueTable = new HashMap<>();

                type = L.type(-1);
                switch (type)
                {
                    case STRING:
                        valueString = L.toString(-1);
                        break;
                    case NUMBER:
                        // Numbers are stored as Double even when whole, so 3 becomes 3.0.
                        valueNumber = L.toNumber(-1);
                        break;
                    case BOOLEAN:
                        // Booleans are stored as the strings "true" or "false", not as Boolean.
                        valueString = Boolean.toString(L.toBoolean(-1));
                        break;
                    case TABLE:
                        // The nested table is at -2 once the recursive call has pushed its
                        // starting nil. The recursion leaves the stack as it found it, so key and
                        // value stay in place.
                        valueTable = luaTabletoHashMap(L, -2);
                        break;
                    default: // nil, a function or another type
                        // Other types store the type's display name as the value string.
                        valueString = type.displayText();
                        break;
                }
                // An empty nested table also leaves valueString null, so it is stored as 0.0.
                if (valueString == null)
                {
                    map.put(keyString, valueNumber);
                }
                else
                {
                    map.put(keyString, valueString);
                }
                // A non-empty nested table replaces the placeholder number put just above.
                if (!valueTable.isEmpty()) map.put(keyString, valueTable);
            }
            // Only the value is popped. The key stays on the stack so next can find the following
            // entry.
            L.pop(1); // removes 'value'; keeps 'key' for next iteration
        }
        return map;
    }
}
