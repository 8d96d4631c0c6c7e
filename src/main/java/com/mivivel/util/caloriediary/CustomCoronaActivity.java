/*
 * Corona host activity that also drives Google sign-in through Firebase, the RevenueCat-backed
 * ProStore, and the results of child activities. onCreate initialises ProFirebase, analytics, the
 * store and the Google sign-in client, and it registers an auth state listener that ties the
 * Firebase user to Purchases. onActivityResult routes each result by request code: some go to
 * ProFirebase or ProHelper callbacks, and others become Lua Runtime events sent through the
 * runtime task dispatcher. onStop, onStart and onResume use store.billingLaunched and two flags to
 * send a "wake" event to Lua after the user returns from a billing flow.
 */
package com.mivivel.util.caloriediary;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.mivivel.util.caloriediary.lua.ProHelper;
import com.facebook.FacebookSdk;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.naef.jnlua.LuaState;
import com.revenuecat.purchases.Purchases;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.util.ArrayList;

public class CustomCoronaActivity extends CoronaActivity {

    public GoogleSignInClient getGoogleSignInClient() {
        return mGoogleSignInClient;
    }
    /**
     * Holds the account most recently passed to authGoogleSignIn, whether or not Firebase sign-in
     * then succeeds.
     */
    GoogleSignInAccount ggAccount;
    /**
     * Stays null until setupGoogleSignIn or signInGoogle creates it, and later calls reuse the
     * existing client.
     */
    public GoogleSignInClient mGoogleSignInClient;
    private FirebaseAuth mAuth = FirebaseAuth.getInstance();
    private static final String TAG = "Corona";
    private static final String firebaseWebClient = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";
    private FirebaseAnalytics mFirebaseAnalytics;
    private static CoronaRuntimeTaskDispatcher dispatcher;
    /**
     * Set through setGoogleFit; signOut and cleanup cancel its daily step task, and a granted Fit
     * permission result rebuilds its fitness client.
     */
    private GoogleFit gf;


    /**
     * Asks for an ID token for the configured web client plus the email, because authGoogleSignIn
     * needs the ID token. A cached account that has not expired goes straight to Firebase;
     * otherwise the sign-in UI starts, and its result comes back in onActivityResult under
     * GOOGLE_SIGN_IN.
     */
    public void signInGoogle(){
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(firebaseWebClient)
                .requestEmail()
                .build();
        if (this.mGoogleSignInClient == null) {
            this.mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        }

        GoogleSignInAccount existingGG = GoogleSignIn.getLastSignedInAccount(this);
        if (existingGG != null && !existingGG.isExpired()){
            this.authGoogleSignIn(existingGG);
        }else {
            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            startActivityForResult(signInIntent, FireConstants.GOOGLE_SIGN_IN);

        }
    }

    /**
     * Called from onCreate so that signOut and the relaunch paths in authGoogleSignIn find a
     * client; it builds one only if none exists yet.
     */
    public void setupGoogleSignIn(){
        if (this.mGoogleSignInClient == null){
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(firebaseWebClient)
                    .requestEmail()
                    .build();
            this.mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        }
    }
    /**
     * Stops Google Fit first by cancelling the step task and disconnecting, then starts an
     * asynchronous Google sign-out whose completion is only logged.
     */
    public void signOut(){
        if (this.gf !=null) {
            ProUtil.log("cancel gf");
            this.gf.cancelDailyStepTask();
            this.gf.disconnect();
        }
        if (this.mGoogleSignInClient != null){
            this.mGoogleSignInClient.signOut()
                    .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            ProUtil.log("mGoogleSignInClient sign out complete");
                        }


                    });
        }

    }
    /**
     * Unlike signOut, this cancels the Fit step task without disconnecting and then closes the
     * activity.
     */
    public void cleanup(){
        ProUtil.log("cleaning up ");
        if (this.gf !=null) {
            ProUtil.log("cancel gf");
            this.gf.cancelDailyStepTask();}
        finish();
    }
    /**
     * Firebase builds its credential from the account's ID token, so an account without one
     * relaunches the sign-in UI and returns. The result of that UI comes back through
     * onActivityResult into this method again.
     */
    public void authGoogleSignIn(GoogleSignInAccount acct){
        this.ggAccount = acct;
        ProUtil.log(TAG, "firebaseAuthWithGoogle: " + acct.isExpired());
        if (acct == null){
            // relaunch the Google sign-in intent
            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            startActivityForResult(signInIntent, FireConstants.GOOGLE_SIGN_IN);

            return;
        }

        if (acct.getIdToken() == null){
            // relaunch the Google sign-in intent
            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            startActivityForResult(signInIntent, FireConstants.GOOGLE_SIGN_IN);
            return;
        }

        // Only the ID token is used; the access token argument is null.
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        FirebaseAuth.getInstance().signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        // On success ProFirebase.checkIfNewUser gets the signed-in user. On
                        // failure, an error message that contains "expired" triggers signOut so
                        // the next attempt goes through the UI, and ProFirebase.checkProviders
                        // always receives the failed task.
                        if (task.isSuccessful()) {
                            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

                            ProUtil.log("gg signin success " + user.getEmail() + " : " + user.getUid());
                            ProFirebase.checkIfNewUser(user);

                        } else {
                            ProUtil.log("signInWithCredential:failure "+task.getException());
                            if (task.getException().getMessage().contains("expired")) {
                                signOut();
                            }
                            ProFirebase.checkProviders(task, "loginFacebook");

                        }
                    }
                });
    }

    /**
     * Set by onStart after the activity was stopped during a billing flow, and cleared by onResume
     * once that method has sent the "wake" event.
     */
    private boolean manualResume = false;
    public void init() {
    }
    public void setGoogleFit(GoogleFit gf){
        this.gf = gf;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ProUtil.log("activity result " +requestCode+" : "+resultCode);

        // ProFirebase's callbackManager sees every result, whatever its request code, before the
        // dispatch below.
        ProFirebase.callbackManager.onActivityResult(requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FireConstants.GOOGLE_SIGN_IN) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

            try {
                // getResult throws ApiException when sign-in failed or was cancelled, and that
                // path reports a null user to ProFirebase.checkIfNewUser.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                authGoogleSignIn(account);

            } catch (ApiException e) {
                // The ApiException status code indicates the detailed failure reason.
                // Please refer to the GoogleSignInStatusCodes class reference for more information.
                ProUtil.log("Google sign in failed "+e.getMessage());
                ProFirebase.checkIfNewUser(null);
                e.printStackTrace();
            }
        }
        else if (requestCode == ProCameraActivity.PRO_CAMERA) {
            final String barcodeValue;
            // RESULT_OK sends the data URI string as the code, cancel sends nothing, and any other
            // result code sends a barcodeCallback event with no "code" field.
            if(resultCode == Activity.RESULT_OK) {
                barcodeValue = data.getData().toString();
            } else if (resultCode == Activity.RESULT_CANCELED){
                ProUtil.log(TAG, "ProCameraActivity do nothing, cancelled");
                return;
            } else {
                barcodeValue = null;
            }
            // The task is built here but runs later on the Lua runtime's thread through the
            // dispatcher, which is the only place the Lua state may be touched.
            runOnUiThread(() -> {
                CoronaRuntimeTask task = new CoronaRuntimeTask() {
                    @Override
                    public void executeUsing(CoronaRuntime runtime) {
                        LuaState L = runtime.getLuaState();
                        L.getGlobal("Runtime");
                        L.getField(-1, "dispatchEvent");
                        // Stack after this push: Runtime, dispatchEvent, Runtime; the second
                        // Runtime copy is the self argument of the method call.
                        L.pushValue(-2);
                        L.newTable();
                        // An absolute index, so the setField calls below still find the event
                        // table after each string is pushed on top of it.
                        int eventTableIndex = L.getTop();
                        L.pushString("barcodeCallback");
                        L.setField(eventTableIndex, "name");
                        if (barcodeValue != null) {
                            L.pushString(barcodeValue);
                            L.setField(eventTableIndex, "code");
                        }
                        // Calls Runtime:dispatchEvent(event) with two arguments and no results;
                        // this pops the function and both arguments.
                        L.call(2, 0);
                    }
                };
                getRuntimeTaskDispatcher().send(task);

            });

        } else if (requestCode == 32459){
            // nothing to handle for this request code
        }else if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE) {
            // On success, opens the crop screen on the picked image and writes the output to
            // ProFirebase.pickImageSvc at quality 90, scaled to fit inside 320x480 with guidelines
            // shown. That crop reports back under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
            if (resultCode == Activity.RESULT_OK) {
                Uri imageUri = CropImage.getPickImageResultUri(this, data);
                                CropImage.activity(imageUri)
                                        .setCropMenuCropButtonTitle("บันทึก")
                                        .setOutputUri(Uri.fromFile(new File(ProFirebase.pickImageSvc)))
                                        .setOutputCompressQuality(90)
                                        .setRequestedSize(320, 480, CropImageView.RequestSizeOptions.RESIZE_INSIDE)
                                        .setGuidelines(CropImageView.Guidelines.ON)

                                        .start(this);

            }
        }
        else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            ProUtil.log("CropImage requestcode and result : " +requestCode+resultCode);
            if (resultCode == RESULT_OK) {
                Uri resultUri = result.getUri();
                if (resultUri.toString().contains("-")) {

                    ProFirebase.callbackBeforeAfter(resultUri.toString());
                }else {
                    ProFirebase.callbackCrop(resultUri.toString());
                }
                            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                ProUtil.log("err cropimage : " +requestCode+resultCode);
                // Both the crop error code and any other non-OK result report the same "error"
                // string to ProFirebase.cropImageCallback.
                ProFirebase.cropImageCallback("error");
                            }else {
                ProUtil.log("err else cropimage : " +requestCode+resultCode);
                ProFirebase.cropImageCallback("error");

            }

        }
        else if (requestCode == FacebookSdk.getCallbackRequestCodeOffset()) {

        }
        else if (requestCode == FireConstants.GOOGLE_FIT_PERMISSIONS_REQUEST_CODE) {
            // Any exception thrown while handling the Fit permission result is caught and ignored
            // here.
            try {
                ProUtil.log("GOOGLE_FIT_PERMISSIONS_REQUEST_CODE called " + resultCode);

                if (resultCode == Activity.RESULT_OK) {
                    if (this.gf != null) {
                        this.gf.buildFitnessClient();
                    }
                }else { //access not granted
                    ProUtil.log("GOOGLE_FIT_PERMISSIONS_REQUEST_CODE fail");
                    // Taken for every result code other than RESULT_OK, including cancel.
                    ProHelper.sendDenied();
                }
            }catch (Exception e){
            }
                    }
        else if (requestCode == 4) {
            if (resultCode == RESULT_OK) {

            }}
        else if (requestCode == FireConstants.SPEECH){
            // Only the first entry of EXTRA_RESULTS reaches Lua, as the "capture" field of a
            // startSpeech event. This task is sent directly from onActivityResult, without going
            // through runOnUiThread.
            if (resultCode == Activity.RESULT_OK && null != data) {

                ArrayList<String> result = data
                        .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                CoronaRuntimeTask captureSpeech = new CoronaRuntimeTask() {
                    @Override
                    public void executeUsing(CoronaRuntime runtime) {
                        LuaState L = runtime.getLuaState();
                        L.getGlobal("Runtime");
                        L.getField(-1, "dispatchEvent");
                        L.pushValue(-2);
                        L.newTable();
                        int eventTableIndex = L.getTop();
                        L.pushString("startSpeech");
                        L.setField(eventTableIndex, "name");
                        L.pushString(result.get(0));
                        L.setField(eventTableIndex, "capture");
                        L.call(2, 0);
                    }
                };
                getRuntimeTaskDispatcher().send(captureSpeech);
            }

        }
    }

    public ProStore getStore() {
        return store;
    }

    /**
     * Created in onCreate and recreated by onResume if it is null.
     */
    private ProStore store;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Runs right after super.onCreate, before the store and the Google client are built.
        ProFirebase.init(this);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        this.store = new ProStore(this);
        setupGoogleSignIn();
        // Paired with removeAuthStateListener in onDestroy.
        mAuth.addAuthStateListener(authStateListener);

    }

    @Override
    protected void onStart() {
        super.onStart();
        ProUtil.log("activity onStart");
        // Applies only when onStop saw a billing flow in progress. This marks a manual resume and
        // calls super.onResume itself, and the onResume override that the framework calls next
        // then sends the "wake" event.
        if (this.store !=null && this.stopped && store.billingLaunched){
            manualResume = true;
            super.onResume();
            stopped = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ProUtil.log("activity onResume");
        if (this.store == null){
            this.store = new ProStore(this);
        }
        // Every resume points the store at this activity and fetches offerings again, not only the
        // resume after a billing flow.
        this.store.setActivity(this);
        this.store.fetchOfferings();

        if (manualResume){
            ProUtil.log( "manual resume");
            manualResume = false;
            // Clearing billingLaunched here stops the next onStop from setting stopped, so "wake"
            // is sent once for each billing flow.
            if (this.store !=null) this.store.billingLaunched = false;

            runOnUiThread(() -> {
                CoronaRuntimeTask task = new CoronaRuntimeTask() {
                    @Override
                    public void executeUsing(CoronaRuntime runtime) {
                        LuaState L = runtime.getLuaState();
                        L.getGlobal("Runtime");
                        L.getField(-1, "dispatchEvent");
                        L.pushValue(-2);
                        L.newTable();
                        int eventTableIndex = L.getTop();
                        L.pushString("wake");
                        L.setField(eventTableIndex, "name");
                        L.call(2, 0);
                    }
                };

// Send the task to be executed by the Lua interpreter/runtime.
                getRuntimeTaskDispatcher().send(task);
            });
        }
    }
    /**
     * True only while the activity is stopped during a launched billing flow; onStart resets it.
     */
    private boolean stopped = false;
    @Override
    protected void onStop(){
        super.onStop();
        ProUtil.log("activity onStop");
        if (store.billingLaunched) stopped = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ProUtil.log("activity onDestroy");
        mAuth.removeAuthStateListener(authStateListener);

    }

    /**
     * A signed-in user's uid is passed to ProFirebase.setMyUid and identified to Purchases, but
     * only while the Purchases customer is still anonymous; Play Store account sharing is then
     * allowed. With no user, the store's premium flag is cleared and sharing is turned off.
     */
    private FirebaseAuth.AuthStateListener authStateListener = new FirebaseAuth.AuthStateListener() {
        @Override
        public void onAuthStateChanged(FirebaseAuth firebaseAuth) {

            FirebaseUser user = firebaseAuth.getCurrentUser();
            if (user != null){
                String uid = user.getUid();
                if (uid != null){
                    ProFirebase.setMyUid(uid);
                    // The user's ID, unique to the Firebase project. Do NOT use this value to
                    // authenticate with your backend server, if you have one. Use
                    // FirebaseUser.getIdToken() instead.
                    boolean isNotIdentified = Purchases.getSharedInstance().isAnonymous();
                    if (isNotIdentified){
                        Purchases.getSharedInstance().identify(uid);
                    }
                    Purchases.getSharedInstance().setAllowSharingPlayStoreAccount(true);
                    ProUtil.log("identified " + uid + " allow sharing : " +
                            Purchases.getSharedInstance().getAllowSharingPlayStoreAccount());
                }
            }
            else {
                ProUtil.log("onAuthStateChanged user null");
                if (store != null) store.setPremium(false);
                Purchases.getSharedInstance().setAllowSharingPlayStoreAccount(false);

            }

        }
    };

    public CustomCoronaActivity getThis(){
        return this;
    }
}
