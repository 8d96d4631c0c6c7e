/*
 * Connects a Lua app on the Corona runtime to Firebase Realtime Database, Auth, Storage and Cloud
 * Messaging, plus Facebook login, image cropping and a Volley-based push sender, all through
 * static methods. Writes go straight to paths under the database root "production". Reads register
 * one-shot or lasting listeners whose callbacks wrap the result in a CoronaRuntimeTask, which
 * builds an event table and calls Runtime:dispatchEvent in Lua. Shared static state holds the
 * signed-in user id (kept twice, as uid and MY_UID), the cached messaging token, the activity and
 * the task dispatcher. init must run before any other call, because it creates the auth instance,
 * the Facebook callback manager and the dispatcher that every event depends on.
 */
package com.mivivel.util.caloriediary;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.SignInMethodQueryResult;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.naef.jnlua.LuaState;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class ProFirebase {
	/**
	 * Filled lazily by getDatabaseReference and also set eagerly by init; every database path in
	 * this class is derived from it.
	 */
	private static FirebaseDatabase database = null;

	private static GoogleSignInClient mGoogleSignInClient;

	private static String servercode;
	/**
	 * Set only in init. The sign-in and account-creation methods, and the event builders that read
	 * the current user, dereference it, so calling them before init throws a NullPointerException.
	 */
	private static FirebaseAuth mAuth;


	/**
	 * Every Lua event goes through this dispatcher; it is set by init or replaced by
	 * updateActivityAndDispatcher.
	 */
	static CoronaRuntimeTaskDispatcher dispatcher;
	


	/**
	 * Signed-in user id. Login, sign-out and status paths write MY_UID and uid together, but
	 * methods differ in which one they check, so a path that set only one would leave them out of
	 * step.
	 */
	private static String MY_UID;
	private static String uid;
	/**
	 * Created in init. fb registers its login callback here, and ActivityResultHandler feeds
	 * activity results into it.
	 */
	static CallbackManager callbackManager;


	/**
	 * Local directory prefixed to the relative names taken by the zip and before/after helpers;
	 * uploadZipToFirebase and downloadBoxesZipFile take full paths instead.
	 */
	private static final String doc = "/data/user/0/com.mivivel.util.caloriediary/app_data/";


	private static GoogleSignInAccount ggAccount;


	public static void removeHashOrder(final  String hash){
	}








	/**
	 * Merges the same map into two places, usersInfo/<catname> and
	 * v3/users/<province>/<subDistrict>/info. updateChildren changes only the keys present in v
	 * and keeps other children. The two writes are independent, so one can land without the other.
	 */
	public static void updateInfoToUsersInfo(String catname, Map<String,Object> v,String province, String subDistrict){
		DatabaseReference uref = getDatabaseReference().child("usersInfo").child(catname);
		DatabaseReference vref = getDatabaseReference().child("v3/users/"+province+"/"+subDistrict+"/info");
		uref.updateChildren(v);
		vref.updateChildren(v);
	}



	static ChildEventListener recentListener;
	static DatabaseReference recentref;
	/**
	 * Holds the listener set by setupCompetitionListener so that removeCompetitionListener can
	 * detach that exact object; a second setup call overwrites it with the newer listener.
	 */
	static ChildEventListener competitionListener;
	
	
	/**
	 * Writes each profile field as its own setValue under usersInfo/<uid>. displayName and
	 * profileImage are written only when non-null, so stored values are kept otherwise. email and
	 * gender are always written, and a null value clears that child.
	 */
	public static void  sendUserInfoToFirebase(Map<String,Object> info){
		String email = (String) info.get("email");
		String displayName =  (String)  info.get("displayName");
		String gender = (String) info.get("gender");
		// progress is unboxed from a Double, so the map must hold a Double under that key; a
		// missing key or another number class throws here, before anything is written.
		double progress = (Double) info.get("progress");
		String profileImage = (String) info.get("profileImage");
		
		if(displayName != null){
			getDatabaseReference().child("usersInfo").child(uid).child("displayName").setValue(displayName);
		}
		getDatabaseReference().child("usersInfo").child(uid).child("email").setValue(email);
		
		getDatabaseReference().child("usersInfo").child(uid).child("progress").setValue(progress);
		getDatabaseReference().child("usersInfo").child(uid).child("gender").setValue(gender);
		if(profileImage !=null){
			getDatabaseReference().child("usersInfo").child(uid).child("profileImage").setValue(profileImage);

		}
		
	}
	

	public static void sendPremiumBarcodeInfoToFirebase( Map<String,Object> info, String code) {
		// push() adds a child with a new unique key, so every call appends a record under
		// inhouse/barcode/<code> instead of replacing earlier ones.
		DatabaseReference ref = getDatabaseReference().child("inhouse/barcode").child(code).push();
		ref.setValue(info);
	}
	public static void sendBarcodeInfoToFirebase( Map<String,Object> info, String code) {
		// Appends the record under community/barcode/all with a fresh push key, the same append
		// pattern as the premium variant.
		DatabaseReference ref = getDatabaseReference().child("community/barcode/all").push();
		ref.setValue(info);
	}
	public static void suggestFood(String key, String foodName){
		

		// Each suggestion is appended under its key, so sending the same food name twice gives two
		// records.
		DatabaseReference ref = getDatabaseReference().child("community/suggestFood").child(key).push();
		ref.setValue(foodName);
	}

	
	public static void removeCompetitionListener(){


		// Detaching has to use the path the listener was added on. That path is rebuilt from the
		// current uid, so this only finds the listener while uid still names the user who set it.
		if(uid != null && competitionListener !=null) {
			getDatabaseReference().child("user").child(uid).child("competition").removeEventListener(competitionListener);
		}
	}

	public static void startCompetition(Map<String,Object> competitionInfo, String receiverUID){
		// Both players get the same competition map. The receiver's status is then overwritten
		// with "invited"; that write must follow the receiver's full setValue, or the full write
		// would replace it.
		getDatabaseReference().child("user").child(uid).child("competition").setValue(competitionInfo);
		getDatabaseReference().child("user").child(receiverUID).child("competition").setValue(competitionInfo);
		getDatabaseReference().child("user").child(receiverUID).child("competition").child("status").setValue("invited");
	}
	/**
	 * Listens on the signed-in user's competition node and reacts only to changed children; each
	 * change becomes one competitionChanged event with that child's key and value. Added and
	 * removed children are ignored, so a brand-new competition node is not reported until one of
	 * its children changes. Each call registers another listener.
	 */
	public static void setupCompetitionListener(){
		getDatabaseReference().child("user").child(uid).child("competition").addChildEventListener(competitionListener = new ChildEventListener() {
			@Override
			public void onChildAdded(@NonNull DataSnapshot dataSnapshot, String s) {
				
			}

			@Override
			public void onChildChanged(@NonNull DataSnapshot dataSnapshot, String s) {
				// onChildChanged fires once per direct child whose value changed, so a change to
				// status alone gives exactly one event with key "status".
				if(dataSnapshot.exists()) {
					CoronaRuntimeTask task = new CoronaRuntimeTask() {
						@Override
						public void executeUsing(CoronaRuntime runtime) {
							// Builds the call Runtime:dispatchEvent(event) on the Lua stack: first
							// Runtime, then its dispatchEvent function, then a second copy of
							// Runtime that becomes the self argument.
							LuaState L = runtime.getLuaState();
							L.getGlobal("Runtime");
						L.getField(-1, "dispatchEvent");
						L.pushValue(-2);

							L.newTable();
							// The event table's absolute index is kept because relative indexes
							// shift with every later push.
							final int eventtable = L.getTop();
						L.pushString("competitionChanged");
						L.setField(eventtable, "name");

						L.pushString(dataSnapshot.getKey());
						L.setField(eventtable, "key");
						// Database numbers arrive as Long or Double and a String is passed
						// through; whichever is pushed is stored as event.value.
						if (dataSnapshot.getValue().getClass() == Long.class) {
							L.pushNumber((long) dataSnapshot.getValue());
						} else if (dataSnapshot.getValue().getClass() == Double.class) {
							L.pushNumber((double) dataSnapshot.getValue());
						} else if (dataSnapshot.getValue().getClass() == String.class) {
							L.pushString((String) dataSnapshot.getValue());
						}
						L.setField(eventtable, "value");
						// Calls dispatchEvent with two arguments and no results. This pops the
						// function and both arguments and leaves the first Runtime copy on the
						// stack.
						L.call(2, 0);
					}};
					// The task is handed to the Corona runtime, which runs executeUsing with its
					// own Lua state, so Lua is touched only from there.
					dispatcher.send(task);
				}

			}

			@Override
			public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
				
			}

			@Override
			public void onChildMoved(@NonNull DataSnapshot dataSnapshot, String s) {

			}

			@Override
			public void onCancelled(@NonNull DatabaseError databaseError) {

			}
		});
	}
	
	/**
	 * Gathers a friend's recent calories, recent steps and progress through four chained one-shot
	 * reads, then sends a single getFriendCalorieAndSteps event. If the friend's privacy flag is
	 * "yes", only a status of "protected" is sent and the data reads never start. The nesting
	 * keeps all three snapshots in scope for the final event, at the cost of running the reads one
	 * after another.
	 */
	public static void getFriendCalorieAndSteps(String friendid){

		// Built before the privacy read and captured by the inner listener.
		DatabaseReference cref = getDatabaseReference().child("user").child(friendid).child("calorie");




		getDatabaseReference().child("usersInfo/"+friendid).child("privacy").addListenerForSingleValueEvent(
				new ValueEventListener() {
					@Override
					public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
						String privacy = (String) dataSnapshot.getValue();
						// && short-circuits, so a missing privacy child (null value) skips equals
						// and falls through to loading the data.
						if(dataSnapshot.exists() && privacy.equals("yes")){
							CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
								public void executeUsing(CoronaRuntime runtime) {
									LuaState L = runtime.getLuaState();
									L.getGlobal("Runtime");
								L.getField(-1, "dispatchEvent");
								L.pushValue(-2);

									L.newTable();
									final int eventtable = L.getTop();
								L.pushString("getFriendCalorieAndSteps");
								L.setField(eventtable, "name");



								L.pushString("protected");
								L.setField(eventtable, "status");

									L.call(2, 0);

							}};
							dispatcher.send(task);
							// Returning here stops the calorie, step and progress reads below from
							// starting.
							return;
						}
						// limitToLast(50) uses the default key ordering, so it returns the 50
						// children whose keys sort last.
						cref.limitToLast(50).addListenerForSingleValueEvent(new ValueEventListener() {
							@Override
							public void onDataChange(@NonNull DataSnapshot cdataSnapshot) {
								
								// Started only after calories arrive, so the step snapshot is
								// available alongside them.
								getDatabaseReference().child("user").child(friendid).child("step").limitToLast(50).addListenerForSingleValueEvent(new ValueEventListener() {
									@Override
									public void onDataChange(@NonNull DataSnapshot sdataSnapshot) {

										// Progress is read last; its callback is where the
										// combined event is built.
										getDatabaseReference().child("usersInfo/"+friendid).child("progress").addListenerForSingleValueEvent(new ValueEventListener() {
											@Override
											public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
												CoronaRuntimeTask task = new CoronaRuntimeTask(){
													@Override
													public void executeUsing(CoronaRuntime runtime) {
														LuaState L = runtime.getLuaState();
														L.getGlobal("Runtime");
									L.getField(-1, "dispatchEvent");
									L.pushValue(-2);

														L.newTable();
														final int eventtable = L.getTop();
									L.pushString("getFriendCalorieAndSteps");
									L.setField(eventtable, "name");

														// The calories table is added only when the node
														// exists, so for a friend with no data Lua sees no
														// calories field at all rather than an empty table.
														if(cdataSnapshot.exists()) {
															Map<String,Object> ittr = (Map<String,Object>) cdataSnapshot.getValue();

															// The second argument presizes the hash part with
															// one slot per key.
															L.newTable(0, ittr.size());
															final int caltable = L.getTop();
															for(String key : ittr.keySet()){
																if(ittr.get(key).getClass() == Long.class){
																	L.pushNumber((long)ittr.get(key));
																}else if(ittr.get(key).getClass() == Double.class){
																	L.pushNumber((double) ittr.get(key));
																}else if(ittr.get(key).getClass() == String.class){
																	L.pushString((String) ittr.get(key));
																}else if(ittr.get(key).getClass() == HashMap.class){
																}

																ProUtil.log("getFriendCalorieAndSteps calories : "+ittr.get(key) + " | " + key);
																// setField assigns calories[key] from the value just
																// pushed and pops that value.
																L.setField(caltable, key);
															}

									// Pops the filled calories table off the stack into
									// event.calories.
									L.setField(eventtable, "calories");

														}


														if(sdataSnapshot.exists()) {
															Map<String,Object> ittr = (Map<String,Object>) sdataSnapshot.getValue();
															L.newTable(0, ittr.size());
															final int steptable = L.getTop();
															for(String key : ittr.keySet()){
																if(ittr.get(key).getClass() == Long.class){
																	L.pushNumber((long)ittr.get(key));
																}else if(ittr.get(key).getClass() == Double.class){
																	L.pushNumber((double) ittr.get(key));
																}else if(ittr.get(key).getClass() == String.class){
																	L.pushString((String) ittr.get(key));
																}else if(ittr.get(key).getClass() == HashMap.class){
																}

																ProUtil.log("getFriendCalorieAndSteps steps : "+ittr.get(key) + " | " + key);
																L.setField(steptable, key);
															}

															L.setField(eventtable, "steps");
														}

														// Progress is copied only when it exists and is a
														// Long or Double; otherwise the event simply has no
														// progress field.
														if(dataSnapshot.exists()){
															ProUtil.log("getFriendCalorieAndSteps progress : "+ dataSnapshot.getValue());

															if(dataSnapshot.getValue() .getClass() == Long.class){
																L.pushNumber((long)dataSnapshot.getValue());
									L.setField(eventtable, "progress");
															}else if(dataSnapshot.getValue() .getClass() == Double.class){
																L.pushNumber((double)dataSnapshot.getValue());
									L.setField(eventtable, "progress");
															}
														}else{
															ProUtil.log("getFriendCalorieAndSteps progress not exist");

														}
									// status is "complete" whenever this path runs, even if
									// calories, steps or progress were absent, so Lua must check
									// each field on its own.
									L.pushString("complete");
									L.setField(eventtable, "status");


														L.call(2, 0);

													}
												};
												dispatcher.send(task);
											}

											// Database errors are only logged at every level of
											// this chain, so Lua receives no event in that case.
											@Override
											public void onCancelled(@NonNull DatabaseError databaseError) {
												
												ProUtil.log("db error 41");
											}
										});

									}

									@Override
									public void onCancelled(@NonNull DatabaseError databaseError) {
										
										ProUtil.log("db error 31");
									}
								});
							}

							@Override
							public void onCancelled(@NonNull DatabaseError databaseError) {
								
								ProUtil.log("db error2 1");
							}
						});
					}

					@Override
					public void onCancelled(@NonNull DatabaseError databaseError) {

					}
				}
				);





	}
	

	/**
	 * Reads the user's competition node once and sends getCompetitionInfo. When the node exists,
	 * each child becomes a field of the event table, and nested maps become sub-tables one level
	 * deep. When it does not exist, the event carries only its name, which is how Lua tells the
	 * two cases apart.
	 */
	public static void getCompetitionInfo(){
		DatabaseReference ref = getDatabaseReference().child("user").child(uid).child("competition");

		
		ProUtil.log("Competition url : "+ ref.toString());
		
		ref.addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
				if (dataSnapshot.exists()) {
					ProUtil.log("getCompetitionInfo data exist");
					CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
						public void executeUsing(CoronaRuntime runtime) {
							LuaState L = runtime.getLuaState();
							L.getGlobal("Runtime");
						L.getField(-1, "dispatchEvent");
						L.pushValue(-2);

							L.newTable();
							final int eventtable = L.getTop();

						L.pushString("getCompetitionInfo");
						L.setField(eventtable, "name");

						// Children share the event table with name, so a child literally called
						// "name" would replace the event name.
						Map<String, Object> ittr = (Map<String, Object>) dataSnapshot.getValue();


						for (String key : ittr.keySet()) {
							if (ittr.get(key).getClass() == Long.class) {
								L.pushNumber((long) ittr.get(key));
							} else if (ittr.get(key).getClass() == Double.class) {
								L.pushNumber((double) ittr.get(key));
							} else if (ittr.get(key).getClass() == String.class) {
								L.pushString((String) ittr.get(key));
							} else if (ittr.get(key).getClass() == HashMap.class) {
								// One level of nesting is expanded here; values inside it are
								// copied only if they are Long, Double or String.
								HashMap<String, Object> dict = (HashMap<String, Object>) ittr.get(key);

								L.newTable(0, dict.size());
								final int dtable = L.getTop();

								for (Map.Entry<String, Object> entry : dict.entrySet()) {

									if (entry.getValue().getClass() == Long.class) {
										L.pushNumber((long) entry.getValue());
									} else if (entry.getValue().getClass() == Double.class) {
										L.pushNumber((double) entry.getValue());
									} else if (entry.getValue().getClass() == String.class) {
										L.pushString((String) entry.getValue());
									}
									ProUtil.log("getCompetitionInfo : " + entry.getKey() + " | " + entry.getValue());
									L.setField(dtable, entry.getKey());
								}

							}
							// Stores the pushed value or sub-table as event[key].
							L.setField(eventtable, key);
						}
						L.call(2, 0);
					}};
					dispatcher.send(task);
				}else{
					ProUtil.log("getCompetitionInfo data NOT exist");
					CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
						public void executeUsing(CoronaRuntime runtime) {
							LuaState L = runtime.getLuaState();
							L.getGlobal("Runtime");
						L.getField(-1, "dispatchEvent");
						L.pushValue(-2);

							L.newTable();
							final int eventtable = L.getTop();
						L.pushString("getCompetitionInfo");
						L.setField(eventtable, "name");
						L.call(2, 0);
					}};
					dispatcher.send(task);
				}
			}

			@Override
			public void onCancelled(@NonNull DatabaseError databaseError) {
				
			}
		});

	}


	public static void sendCompetitionStatusToCompetitor(String status, String competitorUID){
		// Overwrites only the status child of the competitor's node and leaves the rest of their
		// competition data.
		DatabaseReference ref =  getDatabaseReference().child("user").child(competitorUID).child("competition").child("status");
		
		ref.setValue(status);
		
		ProUtil.log(ref.toString());
	}
	/**
	 * Reports the signed-in user's competition status as isAbleToCompete: the stored status string
	 * when a competition node exists, or "not exist" when it does not.
	 */
	public static void isAbleToCompete() {


		getDatabaseReference().child("user").child(uid).child("competition").addListenerForSingleValueEvent(new ValueEventListener() {


			@Override
			public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
				if (dataSnapshot.exists()) {
					CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
						public void executeUsing(CoronaRuntime runtime) {
							LuaState L = runtime.getLuaState();
							L.getGlobal("Runtime");
						L.getField(-1, "dispatchEvent");
						L.pushValue(-2);

							L.newTable();
							final int eventtable = L.getTop();

						L.pushString("isAbleToCompete");
						L.setField(eventtable, "name");

						// status is read from the node's map, so the node must be a map for this
						// cast to hold.
						L.pushString((String) ((Map<String, Object>) dataSnapshot.getValue()).get("status"));
						L.setField(eventtable, "status");

						L.call(2, 0);
					}};
					dispatcher.send(task);
				} else {
					CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
						public void executeUsing(CoronaRuntime runtime) {
							LuaState L = runtime.getLuaState();
							L.getGlobal("Runtime");
						L.getField(-1, "dispatchEvent");
						L.pushValue(-2);

							L.newTable();
							final int eventtable = L.getTop();
						L.pushString("isAbleToCompete");
						L.setField(eventtable, "name");
						L.pushString("not exist");
						L.setField(eventtable, "status");
						L.call(2, 0);
						}};
					dispatcher.send(task);
				}
			}

			@Override
			public void onCancelled(@NonNull DatabaseError databaseError) {
				

			}
		});


	}
	/**
	 * Reads a user's last 100 step entries once, then attaches a lasting listener to their
	 * progress and sends getUserStepsAndProgress each time it fires. Later progress changes resend
	 * the event with the step snapshot from the first read, and every call of this method adds one
	 * more progress listener.
	 */
	public static void getUserStepsAndProgress(String friendid){

		getDatabaseReference().child("user").child(friendid).child("step").limitToLast(100).addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(@NonNull DataSnapshot stepdataSnapshot) {
				// Unlike the single-value form used elsewhere, addValueEventListener stays
				// registered after the first callback.
				getDatabaseReference().child("usersInfo/"+friendid).child("progress").addValueEventListener(new ValueEventListener() {
					@Override
					public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
						CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
							public void executeUsing(CoronaRuntime runtime) {
								LuaState L = runtime.getLuaState();
								L.getGlobal("Runtime");
						L.getField(-1, "dispatchEvent");
						L.pushValue(-2);
		
								L.newTable();
								final int eventtable = L.getTop();
						L.pushString("getUserStepsAndProgress");
						L.setField(eventtable, "name");

							// Steps are included only when the step node exists.
							if(stepdataSnapshot.exists()) {
								Map<String,Object> ittr = (Map<String,Object>) stepdataSnapshot.getValue();

								L.newTable(0, ittr.size());
								final int steptable = L.getTop();
								for(String key : ittr.keySet()){
									if(ittr.get(key).getClass() == Long.class){
										L.pushNumber((long)ittr.get(key));
									}else if(ittr.get(key).getClass() == Double.class){
										L.pushNumber((double) ittr.get(key));
									}else if(ittr.get(key).getClass() == String.class){
										L.pushString((String) ittr.get(key));
									}else if(ittr.get(key).getClass() == HashMap.class){
									}

									ProUtil.log("getUserStepsAndProgress steps : "+ittr.get(key) + " | " + key);
									L.setField(steptable, key);
								}

						L.setField(eventtable, "steps");
							}



									// progress may be a Long, Double or String here, a wider set
									// than getFriendCalorieAndSteps accepts.
									if(dataSnapshot.exists()){

										if(dataSnapshot.getValue() .getClass() == Long.class){
											L.pushNumber((long)dataSnapshot.getValue());
										}else if(dataSnapshot.getValue() .getClass() == Double.class){
											L.pushNumber((double)dataSnapshot.getValue());
										}else if(dataSnapshot.getValue() .getClass() == String.class){
											L.pushString((String)dataSnapshot.getValue());
										}
									L.setField(eventtable, "progress");
									}
							L.pushString("complete");
							L.setField(eventtable, "status");
								L.call(2, 0);
							}};
						dispatcher.send(task);
					}

					@Override
					public void onCancelled(@NonNull DatabaseError databaseError) {

					}
				});
			}

			@Override
			public void onCancelled(@NonNull DatabaseError databaseError) {

			}
		});




	}
	
	/**
	 * Without a signed-in uid, no read happens and no event is sent.
	 */
	public static void getSupport(){

		if(uid == null){
			return;
		}
		// Reads the signed-in user's support count once and sends getSupport. A missing count is
		// reported as 0, so Lua always gets a support field.
		getDatabaseReference().child("usersInfo/"+uid).child("support").addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
				if(dataSnapshot.exists()) {

					CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
						public void executeUsing(CoronaRuntime runtime) {
							LuaState L = runtime.getLuaState();
							L.getGlobal("Runtime");
						L.getField(-1, "dispatchEvent");
						L.pushValue(-2);
		
							L.newTable();
							final int eventtable = L.getTop();
						L.pushString("getSupport");
						L.setField(eventtable, "name");
						if(dataSnapshot.getValue() .getClass() == Long.class){
							L.pushNumber((long)dataSnapshot.getValue());
						}else if(dataSnapshot.getValue() .getClass() == Double.class){
							L.pushNumber((double)dataSnapshot.getValue());
						}else if(dataSnapshot.getValue() .getClass() == String.class){
							L.pushString((String)dataSnapshot.getValue());
						}
						L.setField(eventtable, "support");

						L.call(2, 0);
					}};
					dispatcher.send(task);

				}else{

					
					CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
						public void executeUsing(CoronaRuntime runtime) {
							LuaState L = runtime.getLuaState();
							L.getGlobal("Runtime");
						L.getField(-1, "dispatchEvent");
						L.pushValue(-2);

							L.newTable();
							final int eventtable = L.getTop();
							
						L.pushString("getSupport");
						L.setField(eventtable, "name");
						L.pushInteger(0);
						L.setField(eventtable, "support");
						L.call(2, 0);
						}};
					dispatcher.send(task);
				}





			}

			@Override
			public void onCancelled(@NonNull DatabaseError databaseError) {
				
			}
		});
	}
	/**
	 * Raises another user's support count by one with a one-shot read followed by a write: a
	 * stored 4 becomes 5, and a missing node gets 1. The uid parameter shadows the static field,
	 * so the target is the argument, not the signed-in user.
	 */
	public static void sendSupportToThisUser(String uid){
		final DatabaseReference ref =  getDatabaseReference().child("usersInfo").child(uid).child("support");

		
		ref.addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
				if(dataSnapshot.exists() ){
					// The stored count must be a Long for this unboxing cast.
					Long v = (long) dataSnapshot.getValue();
					v = v + 1;
					ref.setValue(v);

				}else{
					ref.setValue(1);
				}
			}

			@Override
			public void onCancelled(@NonNull DatabaseError databaseError) {
				
			}
		});
		
		
	}


	

	
	public static void updateDisplayName(String lastName){
		// The database copy of displayName is written first and independently of the auth profile
		// update below, so it changes even when no user is signed in.
		getDatabaseReference().child("usersInfo").child(uid).child("displayName").setValue(lastName);
		
		UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder()
				.setDisplayName(lastName)
				.build();

		FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

		// The auth profile is updated only when someone is signed in; a failed update is neither
		// logged nor reported.
		if(user != null) {
			user.updateProfile(profileUpdates)
					.addOnCompleteListener(new OnCompleteListener<Void>() {
						@Override
						public void onComplete(@NonNull Task<Void> task) {
							if (task.isSuccessful()) {
								ProUtil.log("User profile updated.");
							}
						}
					});
		}


	}
	public static void sendCompetitionStatusBackToSender(String status, String competitorUID){
		// Performs the same write as sendCompetitionStatusToCompetitor.
		getDatabaseReference().child("user").child(competitorUID).child("competition").child("status").setValue(status);
	}

	/**
	 * Fills the sender's competition node with the receiver's answer and details, one child per
	 * write. The profile image is written only when it is non-null and non-empty, so an earlier
	 * image stays in place otherwise.
	 */
	public static void sendCompetitionInfoBackToSender(String status, String competitorUID, String receiverName, String receiverGender, String receiverProfileImage) {
		getDatabaseReference().child("user").child( competitorUID).child("competition").child("status").setValue(status);
		getDatabaseReference().child("user").child(competitorUID).child("competition").child("receiverName").setValue(receiverName);
		getDatabaseReference().child("user").child( competitorUID).child("competition").child("receiverGender").setValue(receiverGender);
		if(receiverProfileImage !=null && !receiverProfileImage.equalsIgnoreCase("")){
			getDatabaseReference().child("user").child(competitorUID).child("competition").child("receiverProfileImage").setValue(receiverProfileImage);
		}
	}

	/**
	 * Writes into the signed-in user's own competition node; the three methods below write the
	 * receiver-detail children there in the same way.
	 */
	public static void updateMyCompetitionStatus(String status) {
		getDatabaseReference().child("user").child( uid).child("competition").child("status").setValue(status);
	}

	public static void updateMyCompetitionGender(String gender){
		getDatabaseReference().child("user").child( uid).child("competition").child("receiverGender").setValue(gender);
		
	}
	public static void updateMyCompetitionDisplayName(String displayName){
		getDatabaseReference().child("user").child( uid).child("competition").child("receiverName").setValue(displayName);

	}
	public static void updateMyCompetitionProfileImage(String profileImage){
		getDatabaseReference().child("user").child( uid).child("competition").child("receiverProfileImage").setValue(profileImage);

	}
	/**
	 * Looks up one user's profile image URL and sends getFriendProfileImage. The found case also
	 * carries fuid, so Lua can match a reply when several lookups are in flight; the not-found
	 * case sends only the name.
	 */
	public static void getFriendProfileImage(final String fuid){

		getDatabaseReference().child("usersInfo/"+fuid).child("profileImage").addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
				if(dataSnapshot.exists()){


					CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
						public void executeUsing(CoronaRuntime runtime) {
							LuaState L = runtime.getLuaState();
							L.getGlobal("Runtime");
						L.getField(-1, "dispatchEvent");
						L.pushValue(-2);

							L.newTable();
							final int eventtable = L.getTop();



						L.pushString("getFriendProfileImage");
						L.setField(eventtable, "name");


						// The stored value must be a String.
						String photoUri = (String) dataSnapshot.getValue();


				L.pushString(fuid);
				L.setField(eventtable, "fuid");

				L.pushString(photoUri);
				L.setField(eventtable, "profileImage");

						L.call(2, 0);
					}};
					dispatcher.send(task);
				}else{
					
					CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
						public void executeUsing(CoronaRuntime runtime) {
							LuaState L = runtime.getLuaState();
							L.getGlobal("Runtime");
						L.getField(-1, "dispatchEvent");
						L.pushValue(-2);

							L.newTable();
							final int eventtable = L.getTop();
						L.pushString("getFriendProfileImage");
						L.setField(eventtable, "name");
						L.call(2, 0);
					}};
					dispatcher.send(task);
				}
			}

			@Override
			public void onCancelled(@NonNull DatabaseError databaseError) {

			}
		});

	}

	/**
	 *
	 * @param fileName file name inside the current user's storage folder
	 */
	public static  void deleteFileNoPath(String fileName){
		// Deletes production/user/<MY_UID>/<fileName> from Storage. Success is only logged and
		// failure is ignored, so Lua gets no event either way.
		StorageReference pathReference = FirebaseStorage.getInstance().getReference().child("production/user/"+MY_UID+"/"+fileName);
		pathReference.delete().addOnSuccessListener(new OnSuccessListener<Void>() {
			@Override
			public void onSuccess(Void aVoid) {
				ProUtil.log("deleted cstorage" + fileName);
			}
		}).addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(@NonNull Exception exception) {
			}
		});
	}




	/**
	 * Uploads a local image to userProfile/<uid>.png, replacing any earlier image for that uid,
	 * then sends uploadProfileImageToFirebase. A failed upload sends status failed. A successful
	 * upload first fetches the download URL, then sends status complete with the URL in photouri.
	 */
	public static void uploadProfileImageToFirebase(String filePath){
		final StorageReference pathReference = FirebaseStorage.getInstance().getReference().child("userProfile/"+uid+".png");

		// Only exceptions thrown while starting the upload reach this catch, and they are dropped
		// without an event; failures of the upload itself arrive through the failure listener.
		try {

			File file = new File(filePath);

			Uri filef = Uri.fromFile(file);
			
			
			
			// If fetching the download URL fails after a successful upload, no listener handles it
			// and no event is sent.
			pathReference.putFile(filef).addOnFailureListener(new OnFailureListener() {
				@Override
				public void onFailure(@NonNull Exception exception) {
					CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
						public void executeUsing(CoronaRuntime runtime) {
							LuaState L = setupDispatchEvent(runtime);
							final int eventtable = L.getTop();
						ProUtil.log("upload failed");


						L.pushString("uploadProfileImageToFirebase");
						L.setField(eventtable, "name");

						L.pushString("failed");
						L.setField(eventtable, "status");
							L.call(2, 0);
						}};
					dispatcher.send(task);

				}
			}).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
				@Override
				public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
					// The download URL is read from the server, so the event waits for it.
					pathReference.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
						@Override
						public void onSuccess(Uri photoUri) {
					CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
						public void executeUsing(CoronaRuntime runtime) {
							LuaState L = setupDispatchEvent(runtime);
							final int eventtable = L.getTop();
						ProUtil.log( "upload complete");


								L.pushString(photoUri .toString());
				L.setField(eventtable, "photouri");
						L.pushString("uploadProfileImageToFirebase");
						L.setField(eventtable, "name");

						L.pushString("complete");
						L.setField(eventtable, "status");
							L.call(2, 0);
						}};
					dispatcher.send(task);
						}});
				}
			});
		}catch(Exception e){
			
		}
	}
	
	public static void sendAdminUpdateInfo(Map<String,Object> info, String uid){
		// Appends info under admin/upgraded/<uid> with a fresh push key.
		DatabaseReference ref = getDatabaseReference().child("admin/upgraded").child(uid).push();
		ref.updateChildren(info);
	}

	/**
	 * Finds the uid whose usersInfo record holds exactly this email. It sends findUserUIDWithEmail
	 * with status found and the uid, or status failed when nothing matches or the query is
	 * cancelled.
	 */
	public static void findUserUIDWithEmail(String email){

		Query userref = getDatabaseReference().child("usersInfo");
		ProUtil.log( "Looking for " + email );
		ProUtil.log( "ref for " +  userref );
		// orderByChild with equalTo selects records whose email child equals the argument exactly,
		// including case; limitToLast(1) keeps one match.
		userref.orderByChild("email").equalTo(email).limitToLast(1).addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
				
				if(dataSnapshot.exists()){
					String foundUid = "";
					// The result is a map keyed by uid, so the answer is the key, not the value.
					Map<String,Object> resolvedUID  = (Map<String,Object>) dataSnapshot.getValue();
					// With limitToLast(1) there is at most one key, and the loop just reads it.
					for(String k : resolvedUID.keySet()){
						foundUid = k;

					}

					ProUtil.log("to upgrade : " + foundUid );
					final String uid = foundUid;
					CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
						public void executeUsing(CoronaRuntime runtime) {
							LuaState L = runtime.getLuaState();
							L.getGlobal("Runtime");
						L.getField(-1, "dispatchEvent");
						L.pushValue(-2);

							L.newTable();
							final int eventtable = L.getTop();
						L.pushString("findUserUIDWithEmail");
						L.setField(eventtable, "name");

						L.pushString(uid);
						L.setField(eventtable, "uid");

						L.pushString("found");
						L.setField(eventtable, "status");

							L.call(2, 0);
						}};
					dispatcher.send(task);
				}else{
					CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
						public void executeUsing(CoronaRuntime runtime) {
							LuaState L = runtime.getLuaState();
							L.getGlobal("Runtime");
						L.getField(-1, "dispatchEvent");
						L.pushValue(-2);

							L.newTable();
							final int eventtable = L.getTop();
						L.pushString("findUserUIDWithEmail");
						L.setField(eventtable, "name");
						L.pushString("failed");
						L.setField(eventtable, "status");
							L.call(2, 0);
						}};
					dispatcher.send(task);
				}


			}

			@Override
			public void onCancelled(@NonNull DatabaseError databaseError) {
				CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
					public void executeUsing(CoronaRuntime runtime) {
						LuaState L = runtime.getLuaState();
						L.getGlobal("Runtime");
						L.getField(-1, "dispatchEvent");
						L.pushValue(-2);

						L.newTable();
						final int eventtable = L.getTop();
						L.pushString("findUserUIDWithEmail");
						L.setField(eventtable, "name");
						L.pushString("failed");
						L.setField(eventtable, "status");
						L.call(2, 0);
					}};
				dispatcher.send(task);
			}
		});
	}

	/**
	 * Fetches one user's usersInfo record by uid and sends findFriendWithUid. A privacy flag of
	 * "yes" gives status privacy with no data. Any other record gives status complete with the
	 * whole record as info and the uid. A missing record or a database error gives failed.
	 */
	public static void findFriendWithUid(String suid){

		Query userref = getDatabaseReference().child("usersInfo").child(suid);
		ProUtil.log( "findfriendwithuid : " + suid );
		userref.addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

				if(dataSnapshot.exists()){
					Map<String,Object> finfo = (Map<String,Object>) dataSnapshot.getValue();

					// privacy must be a String when present; any value other than "yes" counts as
					// public.
					if(finfo.get("privacy") != null && ((String)finfo.get("privacy")).equals("yes")){
						CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
							public void executeUsing(CoronaRuntime runtime) {
								LuaState L = runtime.getLuaState();
								L.getGlobal("Runtime");
								L.getField(-1, "dispatchEvent");
								L.pushValue(-2);

								L.newTable();
								final int eventtable = L.getTop();
								L.pushString("findFriendWithUid");
								L.setField(eventtable, "name");

								L.pushString("privacy");
								L.setField(eventtable, "status");

								L.call(2, 0);
							}};
						dispatcher.send(task);

					}else {
						CoronaRuntimeTask task = new CoronaRuntimeTask() {
							@Override
							public void executeUsing(CoronaRuntime runtime) {
								LuaState L = runtime.getLuaState();
								L.getGlobal("Runtime");
								L.getField(-1, "dispatchEvent");
								L.pushValue(-2);

								L.newTable();
								final int eventtable = L.getTop();
								L.pushString("findFriendWithUid");
								L.setField(eventtable, "name");

								// The full record, nested maps included, becomes event.info.
								pushDict(L, (HashMap<String, Object>) dataSnapshot.getValue(), eventtable, "info");


								L.pushString(dataSnapshot.getKey());
								L.setField(eventtable, "uid");
								L.pushString("complete");
								L.setField(eventtable, "status");

								L.call(2, 0);
							}
						};
						dispatcher.send(task);
					}
				}else{
					CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
						public void executeUsing(CoronaRuntime runtime) {
							LuaState L = runtime.getLuaState();
							L.getGlobal("Runtime");
						L.getField(-1, "dispatchEvent");
						L.pushValue(-2);

							L.newTable();
							final int eventtable = L.getTop();
						L.pushString("findFriendWithUid");
						L.setField(eventtable, "name");
						L.pushString("failed");
						L.setField(eventtable, "status");
							L.call(2, 0);
						}};
					dispatcher.send(task);
				}


			}

			@Override
			public void onCancelled(@NonNull DatabaseError databaseError) {
				CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
					public void executeUsing(CoronaRuntime runtime) {
						LuaState L = runtime.getLuaState();
						L.getGlobal("Runtime");
						L.getField(-1, "dispatchEvent");
						L.pushValue(-2);

						L.newTable();
						final int eventtable = L.getTop();
						L.pushString("findFriendWithUid");
						L.setField(eventtable, "name");
						L.pushString("failed");
						L.setField(eventtable, "status");
						L.call(2, 0);
					}};
				dispatcher.send(task);
			}
		});
	}
	static final String TAG = "ProFirebase(): ";
	/**
	 * Works like findFriendWithUid, except the user is found by an exact email match and the event
	 * is named findFriendWithEmail. Synchronous errors while building the query are caught and
	 * logged, with no event.
	 */
	public static void findFriendWithEmail(String email){

		try {
			DatabaseReference userref = getDatabaseReference().child("usersInfo");
			ProUtil.log(TAG, "findFriendWithEmail : " + userref.toString() + email);

			// limitToFirst(1) keeps one matching record; the result is again a map keyed by uid.
			userref.orderByChild("email").equalTo(email).limitToFirst(1).addListenerForSingleValueEvent(new ValueEventListener() {
				@Override
				public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

					if (dataSnapshot.exists() ) {
						Map<String, Object> finfo = (Map<String, Object>) dataSnapshot.getValue();
						// The single key is the friend's uid.
						final String fuid = finfo.keySet().iterator().next();
						ProUtil.log("found friend at : " + dataSnapshot.getValue());


						// privacy is read from the friend's own record, one level below the result
						// map.
						String privacy = (String) ((Map<String, Object>) finfo.get(fuid)).get("privacy");
						if (privacy != null && privacy.equals("yes")) {
							CoronaRuntimeTask task = new CoronaRuntimeTask() {
								@Override
								public void executeUsing(CoronaRuntime runtime) {
									LuaState L = runtime.getLuaState();
									L.getGlobal("Runtime");
									L.getField(-1, "dispatchEvent");
									L.pushValue(-2);

									L.newTable();
									final int eventtable = L.getTop();
									L.pushString("findFriendWithEmail");
									L.setField(eventtable, "name");

									L.pushString("privacy");
									L.setField(eventtable, "status");

									L.call(2, 0);
								}
							};
							dispatcher.send(task);
						} else {
							CoronaRuntimeTask task = new CoronaRuntimeTask() {
								@Override
								public void executeUsing(CoronaRuntime runtime) {
									LuaState L = runtime.getLuaState();
									L.getGlobal("Runtime");
									L.getField(-1, "dispatchEvent");
									L.pushValue(-2);

									L.newTable();
									final int eventtable = L.getTop();
									L.pushString("findFriendWithEmail");
									L.setField(eventtable, "name");

									pushDict(L, (HashMap<String, Object>) finfo.get(fuid), eventtable, "info");


									L.pushString(fuid);
									L.setField(eventtable, "uid");

									L.pushString("complete");
									L.setField(eventtable, "status");

									L.call(2, 0);
								}
							};
							dispatcher.send(task);
						}
					} else {
						CoronaRuntimeTask task = new CoronaRuntimeTask() {
							@Override
							public void executeUsing(CoronaRuntime runtime) {
								LuaState L = runtime.getLuaState();
								L.getGlobal("Runtime");
								L.getField(-1, "dispatchEvent");
								L.pushValue(-2);

								L.newTable();
								final int eventtable = L.getTop();
								L.pushString("findFriendWithEmail");
								L.setField(eventtable, "name");
								L.pushString("failed");
								L.setField(eventtable, "status");
								L.call(2, 0);
							}
						};
						dispatcher.send(task);
					}
				}

				@Override
				public void onCancelled(@NonNull DatabaseError databaseError) {
					CoronaRuntimeTask task = new CoronaRuntimeTask() {
						@Override
						public void executeUsing(CoronaRuntime runtime) {
							LuaState L = runtime.getLuaState();
							L.getGlobal("Runtime");
							L.getField(-1, "dispatchEvent");
							L.pushValue(-2);

							L.newTable();
							final int eventtable = L.getTop();
							L.pushString("findFriendWithEmail");
							L.setField(eventtable, "name");
							L.pushString("failed");
							L.setField(eventtable, "status");
							L.call(2, 0);
						}
					};
					dispatcher.send(task);
				}
			});
		}catch(Exception e){
			ProUtil.log("find friend with Uid failed : " +e.getMessage());
			e.printStackTrace();
		}
	}
	/**
	 * Makes two independent writes under membership/<uid>: premium as the string "yes", and
	 * subscribeUntil as given.
	 */
	public static void updateUserToPremium(String uid, String subscribeUntil){
		DatabaseReference ref = getDatabaseReference().child("membership").child(uid).child("premium");
		ref.setValue("yes");
		ProUtil.log("Ref : " + ref.toString());
		getDatabaseReference().child("membership").child(uid).child("subscribeUntil").setValue(subscribeUntil);
	}
	
	public static void sendStepToFirebase(String date, int steps){

		// Nothing is written until a user id is set.
		if(MY_UID == null){
			return;
		}
		// Holds one value per date key; writing the same date again replaces that day's count.
		DatabaseReference ref = getDatabaseReference().child("user").child(MY_UID).child("step").child(date);
		ref.setValue(steps);
	}

	public static void updatev3Path(String path, int tp){
		// The check only requires a signed-in user; the path itself is used as passed.
		if (MY_UID == null) {
			return;
		}
		DatabaseReference ref = getDatabaseReference().child(path);
		ref.setValue(tp);
	}

	/**
	 * Stores the whole friend map under the signed-in user's friends, keyed by the uid the map
	 * contains. finfo must hold a String uid, since that value names the child.
	 */
	public static void addFriend(Map<String,Object> finfo){
		String friendUID = (String) finfo.get("uid");


		ProUtil.log("addFriend : " +  friendUID);
		DatabaseReference ref = getDatabaseReference().child("usersInfo").child(MY_UID).child("friends").child(friendUID);
		ref.setValue(finfo);
	}
	public static void  unfriend(String  friendUID){
		DatabaseReference ref = getDatabaseReference().child("usersInfo").child(MY_UID).child("friends").child(friendUID);
		// Setting null deletes the friend entry.
		ref.setValue(null);
	}
	public static void sendDayCalorieToFirebase(String date, int calories){

		if(MY_UID == null){
			return;
		}
		// Holds one calorie total per date; later calls for the same date overwrite it.
		DatabaseReference ref = getDatabaseReference().child("user").child(MY_UID).child("calorie").child(date);
		ref.setValue(calories);

		
	}
	/**
	 * Fetches the 30 popular-food records with the highest numUsers and sends getPopularFood with
	 * status complete and info, or status failed when there are none. Database errors are only
	 * logged.
	 */
	public static void getPopularFood(String key){

		Query popref = getDatabaseReference().child("popularFood").child("all");
		ProUtil.log("Popular " + popref);
		popref.orderByChild("numUsers").limitToLast(30).addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
				if(dataSnapshot.exists()){
					ProUtil.log( "Popular exist");
					CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
						public void executeUsing(CoronaRuntime runtime) {
							LuaState L = runtime.getLuaState();
							L.getGlobal("Runtime");
						L.getField(-1, "dispatchEvent");
						L.pushValue(-2);

							L.newTable();
							final int eventtable = L.getTop();
						L.pushString("getPopularFood");
						L.setField(eventtable, "name");
						L.pushString("complete");
						L.setField(eventtable, "status");

						// The snapshot arrives as a HashMap keyed by record id, which has no
						// order, so Lua must sort by numUsers itself to recover the ranking.
						pushDict(L, (HashMap<String, Object>) dataSnapshot.getValue(),eventtable, "info");




						L.call(2, 0);
					}};
					dispatcher.send(task);
				}else{
					CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
						public void executeUsing(CoronaRuntime runtime) {
							LuaState L = runtime.getLuaState();
							L.getGlobal("Runtime");
						L.getField(-1, "dispatchEvent");
						L.pushValue(-2);

							L.newTable();
							final int eventtable = L.getTop();
						L.pushString("getPopularFood");
						L.setField(eventtable, "name");
						L.pushString("failed");
						L.setField(eventtable, "status");
						L.call(2, 0);
					}};
					dispatcher.send(task);
				}
			}

			@Override
			public void onCancelled(@NonNull DatabaseError databaseError) {
				ProUtil.log( "Popular onCancelled "+ databaseError.getDetails());
			}
		});



	}
	
	public static void setPrivacy(String privacy){
		// Needs a signed-in uid. Readers of privacy treat only the string "yes" as private.
		if(uid == null){
			return;
		}
		DatabaseReference privacyref = getDatabaseReference().child("usersInfo").child(uid).child("privacy");
		privacyref.setValue(privacy);
	}
	/**
	 * Sends a push message to a friend using the token stored in their usersInfo fcm child. When a
	 * token exists, it posts the message and sends sendMessageToFriendWithUid with status ok. A
	 * missing token sends no event, and a database error sends failed.
	 */
	public static void sendMessageToFriendWithUid(String friendUid, String from, String message){
		getDatabaseReference().child("usersInfo").child(friendUid).child("fcm").addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
				if(dataSnapshot.exists()){
					// The ok event only means the request was queued; sendFCM reports its HTTP
					// result to the log, not to Lua.
					ProFirebase.sendFCM((String)dataSnapshot.getValue(),from, message, activity);

					CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override public void executeUsing(CoronaRuntime runtime) {
						LuaState L = runtime.getLuaState();
						L.getGlobal("Runtime");
						L.getField(-1, "dispatchEvent");
						L.pushValue(-2);

						L.newTable();
						final int eventtable = L.getTop();
						L.pushString("sendMessageToFriendWithUid");
						L.setField(eventtable, "name");

						L.pushString("ok");
						L.setField(eventtable, "status");

						L.call(2, 0);
					}};
					dispatcher.send(task);

				}

			}

			@Override
			public void onCancelled(@NonNull DatabaseError databaseError) {
				CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override public void executeUsing(CoronaRuntime runtime) {
					LuaState L = runtime.getLuaState();
					L.getGlobal("Runtime");
					L.getField(-1, "dispatchEvent");
					L.pushValue(-2);

					L.newTable();
					final int eventtable = L.getTop();
					L.pushString("sendMessageToFriendWithUid");
					L.setField(eventtable, "name");

					L.pushString("failed");
					L.setField(eventtable, "status");

					L.call(2, 0);
				}};
				dispatcher.send(task);
			}
		});
	}
	
	/**
	 * Reads the friends list under usersInfo/<uid>/friends and sends getMyFriends with status
	 * complete and info, or status failed when the list is missing or the read is cancelled.
	 */
	public static void getMyFriends(String uid) {
		getDatabaseReference().child("usersInfo/" + uid + "/friends").addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
				if (dataSnapshot.exists()) {

					CoronaRuntimeTask task = new CoronaRuntimeTask() {
						@Override
						public void executeUsing(CoronaRuntime runtime) {
							LuaState L = runtime.getLuaState();
							L.getGlobal("Runtime");
						L.getField(-1, "dispatchEvent");
						L.pushValue(-2);

							L.newTable();
							final int eventtable = L.getTop();
						L.pushString("getMyFriends");
						L.setField(eventtable, "name");



						pushDict(L, (HashMap<String, Object>) dataSnapshot.getValue(), eventtable, "info");

						L.pushString("complete");
						L.setField(eventtable, "status");

							L.call(2, 0);
						}
					};

					dispatcher.send(task);

				} else {
					CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
						public void executeUsing(CoronaRuntime runtime) {
							LuaState L = runtime.getLuaState();
							L.getGlobal("Runtime");
						L.getField(-1, "dispatchEvent");
						L.pushValue(-2);
		
							L.newTable();
							final int eventtable = L.getTop();
						L.pushString("getMyFriends");
						L.setField(eventtable, "name");
						L.pushString("failed");
						L.setField(eventtable, "status");
							L.call(2, 0);

					
					}};
					dispatcher.send(task);
				}
			}

			@Override
			public void onCancelled(@NonNull DatabaseError databaseError) {
				CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
					public void executeUsing(CoronaRuntime runtime) {
						LuaState L = runtime.getLuaState();
						L.getGlobal("Runtime");
						L.getField(-1, "dispatchEvent");
						L.pushValue(-2);

						L.newTable();
						final int eventtable = L.getTop();
						L.pushString("getMyFriends");
						L.setField(eventtable, "name");
						L.pushString("failed");
						L.setField(eventtable, "status");
						L.call(2, 0);


					}};
				dispatcher.send(task);
			}
		});
	}
	
	


	/**
	 * Builds a Lua table from a map, copying its Long, Double and String values under their keys,
	 * and stores the table at parentIndex under key.
	 */
	private static void hashme(LuaState L, HashMap<String,Object> dict, int parentIndex, String key){
		ProUtil.log("--------hashme--------" + key);
		L.newTable(0, dict.size());
		final int dtable = L.getTop();
		for(Map.Entry<String,Object> entry : dict.entrySet()){
			
			if(entry.getValue().getClass() == Long.class){
				L.pushNumber((long)entry.getValue());
				L.setField(dtable, entry.getKey());
			}else if(entry.getValue().getClass() == Double.class){
				L.pushNumber((double)entry.getValue());
				L.setField(dtable, entry.getKey());
			}else if(entry.getValue().getClass() == String.class){
				L.pushString((String)entry.getValue());
				L.setField(dtable, entry.getKey());
			}else if(entry.getValue().getClass() == HashMap.class){
				hashme(L, (HashMap<String,Object>) entry.getValue(), parentIndex, entry.getKey());
			}
			ProUtil.log(entry.getKey() + " | " + entry.getValue());

		}
		L.setField(parentIndex, key);
	}
	
	/**
	 * Counts replies for the current getAllFriendsSteps run; each new call resets it to 1.
	 */
	private static int friendCount = 1;
	/**
	 * Fetches each friend's full step node, one read per key of allFriendsId, and sends one
	 * getAllFriendsSteps event once as many replies as there are friends have arrived. Friends
	 * with no step data are left out of info but are still counted. An empty map starts no reads
	 * and so sends no event.
	 */
	public static void getAllFriendsSteps(final Map<String,Object> allFriendsId){
		friendCount = 1;
		final HashMap<String, Object> friendsStepInfo = new HashMap<String, Object>();

		for(final String fuid : allFriendsId.keySet()){
			ProUtil.log("getting friendsteps : " + fuid);
			DatabaseReference ref = getDatabaseReference().child("user/"+fuid+"/step");

			ref.addListenerForSingleValueEvent(new ValueEventListener() {
				@Override
				public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
					if(dataSnapshot.exists()){
						Map<String, Object> ddict = (Map<String, Object>) dataSnapshot.getValue();
						friendsStepInfo.put(fuid,ddict);
					}
					// The counter is compared before it is incremented. With 3 friends the checks
					// see 1, 2 and 3, so the third reply sends the event, whichever friend it
					// belongs to.
					if(friendCount == allFriendsId.size()){
						ProUtil.log("getAllFriendsSteps done");

						CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
							public void executeUsing(CoronaRuntime runtime) {
								LuaState L = runtime.getLuaState();
								L.getGlobal("Runtime");
							L.getField(-1, "dispatchEvent");
							L.pushValue(-2);

								L.newTable();
								final int eventtable = L.getTop();
							L.pushString("getAllFriendsSteps");
							L.setField(eventtable, "name");
							L.pushString("complete");
							L.setField(eventtable, "status");



							pushDict(L, friendsStepInfo, eventtable, "info");

								L.call(2, 0);
							}};
						dispatcher.send(task);

					}
					friendCount++;
				}

				// A cancelled read does not advance friendCount, so that run never reaches the
				// count that sends the event.
				@Override
				public void onCancelled(@NonNull DatabaseError databaseError) {
				}
			});
		}
	}
	

	/**
	 * Works like isAbleToCompete but reads another user's competition node and sends
	 * isFriendAbleToCompete.
	 */
	public static void isFriendAbleToCompete(String frienduid) {
		getDatabaseReference().child("user/"+frienduid+"/competition").addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
				if(dataSnapshot.exists()){
					CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
						public void executeUsing(CoronaRuntime runtime) {
							LuaState L = runtime.getLuaState();
							L.getGlobal("Runtime");
						L.getField(-1, "dispatchEvent");
						L.pushValue(-2);
		
							L.newTable();
							final int eventtable = L.getTop();
						L.pushString("isFriendAbleToCompete");
						L.setField(eventtable, "name");

						L.pushString((String) ((Map<String,Object>)dataSnapshot.getValue()).get("status"));
						L.setField(eventtable, "status");
							L.call(2, 0);
						}};
					dispatcher.send(task);

				}else{
					CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
						public void executeUsing(CoronaRuntime runtime) {
							LuaState L = runtime.getLuaState();
							L.getGlobal("Runtime");
						L.getField(-1, "dispatchEvent");
						L.pushValue(-2);
		
							L.newTable();
							final int eventtable = L.getTop();
						L.pushString("isFriendAbleToCompete");

						L.setField(eventtable, "name");
						L.pushString("not exist");
						L.setField(eventtable, "status");
							L.call(2, 0);
						}};
					dispatcher.send(task);
				}


			}

			@Override
			public void onCancelled(@NonNull DatabaseError databaseError) {
			}
		});
	}




	
	public static void generateRandomWalker(String prefecture, String subdistrict, Map<String,Object> info){
		// A null subdistrict ends the call with nothing written.
		if(subdistrict == null){
			return;
		}
		// Merges info into step/<prefecture>/<subdistrict> and keeps children not named in info.
		DatabaseReference ref =  getDatabaseReference().child("step").child(prefecture).child(subdistrict);
		ref.updateChildren(info);
	}
	

	public static void sendStepForDayRanking(String prefecture, String subdistrict, Map<String,Object> info){
		// Merges info under walk/<prefecture>/<subdistrict>; getWalkRankings reads walk/<province>
		// ordered by its walk child.
		DatabaseReference ref = getDatabaseReference().child("walk").child(prefecture).child(subdistrict);
		ref.updateChildren(info);
	}
	public static void sendStepForWeekRanking(String prefecture, String subdistrict, int walk){
		// Replaces the weekly total under walk/week with a single number.
		DatabaseReference ref = getDatabaseReference().child("walk/week").child(prefecture).child(subdistrict);
		ref.setValue(walk);
	}
	/**
	 * Adds weight to the shared total at weightChange/amount with a one-shot read and then a
	 * write, keeping the stored number type: a stored 120 plus 3 gives 123. Nothing is written
	 * when the node is missing or holds something other than a number.
	 */
	public static void sendWeightLoss( int weight){
		DatabaseReference ref = getDatabaseReference().child("weightChange").child("amount");
		ref.addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
				if(dataSnapshot.exists()){
					if(dataSnapshot.getValue().getClass() == Long.class){
						long amount = (long) dataSnapshot.getValue();
						amount = weight + amount;
						ref.setValue(amount);
					}else if(dataSnapshot.getValue().getClass() == Double.class){
						double amount = (double) dataSnapshot.getValue();
						amount = weight + amount;

						ref.setValue(amount);
					}
				}
			}

			@Override
			public void onCancelled(@NonNull DatabaseError databaseError) {

			}
		});
	}
	
	/**
	 * Reads the 30 walk/<province> children with the highest walk value and sends getWalkRankings.
	 * Status "in rank" means oid is among those keys and "out rank" means it is not; both carry
	 * the data as info. A node with no children gives "no rank".
	 */
	public static void getWalkRankings(String province, final String oid){
		if(oid ==null){
			return;
		}
		   getDatabaseReference().child("walk").child(province).orderByChild("walk").limitToLast(30).addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(@NonNull final DataSnapshot dataSnapshot) {

				if(dataSnapshot.exists()){
					for(String suid : ((Map<String,Object>)dataSnapshot.getValue()).keySet()){
						// Keys are compared ignoring case. The first match sends the event and
						// returns, so the out-rank event below is skipped.
						if(suid.equalsIgnoreCase(oid)){

							
							CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
								public void executeUsing(CoronaRuntime runtime) {
									LuaState L = runtime.getLuaState();
									L.getGlobal("Runtime");
								L.getField(-1, "dispatchEvent");
								L.pushValue(-2);

									L.newTable();
									final int eventtable = L.getTop();
								L.pushString("getWalkRankings");
								L.setField(eventtable, "name");

								L.pushString("in rank");
								L.setField(eventtable, "status");
									pushDict(L, (HashMap<String,Object>)dataSnapshot.getValue() , eventtable, "info");

									L.call(2, 0);
							}};
							dispatcher.send(task);

							return;
						}
					}


					
					CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
						public void executeUsing(CoronaRuntime runtime) {
							LuaState L = runtime.getLuaState();
							L.getGlobal("Runtime");
						L.getField(-1, "dispatchEvent");
						L.pushValue(-2);

							L.newTable();
							final int eventtable = L.getTop();
						L.pushString("getWalkRankings");
						L.setField(eventtable, "name");

						L.pushString("out rank");
						L.setField(eventtable, "status");
							pushDict(L, (HashMap<String,Object>)dataSnapshot.getValue() , eventtable, "info");

							L.call(2, 0);
					}};
					dispatcher.send(task);

				}else{

					CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
						public void executeUsing(CoronaRuntime runtime) {
							LuaState L = runtime.getLuaState();
							L.getGlobal("Runtime");
						L.getField(-1, "dispatchEvent");
						L.pushValue(-2);

							L.newTable();
							final int eventtable = L.getTop();
						L.pushString("getWalkRankings");
						L.setField(eventtable, "name");
						L.pushString("no rank");
						L.setField(eventtable, "status");
							L.call(2, 0);
					}};
					dispatcher.send(task);

				}
			}

			@Override
			public void onCancelled(@NonNull DatabaseError databaseError) {
			}
		});
		
	}



	/**
	 * Reads the 100 highest-walk children of step/<prefecture> and sends getTopTenWalker. Status
	 * is "in rank" when uniqueKeyword is one of their keys, "out rank" when it is not, and "no
	 * rank" when the node is empty. Unlike other events, each child's numbers become a sub-table
	 * set directly on the event table under the child's key.
	 */
	public static void getTopTenWalker(String prefecture,String uniqueKeyword){
		if(uniqueKeyword == null){
			return;
		}
		Query q = getDatabaseReference().child("step").child(prefecture).orderByChild("walk").limitToLast(100);

		q.addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

				if(dataSnapshot.exists()){
					// Every child must be a map; within it, only Long and Double values are
					// copied.
					Map<String,Object> ddict = (Map<String, Object>) dataSnapshot.getValue();
					for(String key : ddict.keySet()){

						// Matches each key against uniqueKeyword ignoring case; the first match
						// sends the event and returns.
						if(key.equalsIgnoreCase(uniqueKeyword)){

							CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
								public void executeUsing(CoronaRuntime runtime) {
									LuaState L = runtime.getLuaState();
									L.getGlobal("Runtime");
								L.getField(-1, "dispatchEvent");
								L.pushValue(-2);

									L.newTable();
									final int eventtable = L.getTop();
								L.pushString("getTopTenWalker");
								L.setField(eventtable, "name");

								L.pushString("in rank");
								L.setField(eventtable, "status");
									
									for(String key : ddict.keySet()){
										HashMap<String,Object> dd = (HashMap<String, Object>) ddict.get(key);
										L.newTable(0, dd.size());
										final int dtable = L.getTop();

										for(Map.Entry<String,Object> entry : dd.entrySet()){
											if(entry.getValue().getClass() == Long.class){
												L.pushNumber((long)entry.getValue());
											}else if(entry.getValue().getClass() == Double.class){
												L.pushNumber((double)entry.getValue());
											}
											L.setField(dtable,entry.getKey());
										}

										// Each child's table lands at event[key], next to name and
										// status.
										L.setField(eventtable,key);

									}

									L.call(2, 0);
								}};
							dispatcher.send(task);

							return;
						}
					}

					CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
						public void executeUsing(CoronaRuntime runtime) {
							LuaState L = runtime.getLuaState();
							L.getGlobal("Runtime");
						L.getField(-1, "dispatchEvent");
						L.pushValue(-2);

							L.newTable();
							final int eventtable = L.getTop();
						L.pushString("getTopTenWalker");
						L.setField(eventtable, "name");

						L.pushString("out rank");
						L.setField(eventtable, "status");
							for(String key : ddict.keySet()){
								HashMap<String,Object> dd = (HashMap<String, Object>) ddict.get(key);
								L.newTable(0, dd.size());
								final int dtable = L.getTop();

								for(Map.Entry<String,Object> entry : dd.entrySet()){
									if(entry.getValue().getClass() == Long.class){
										L.pushNumber((long)entry.getValue());
									}else if(entry.getValue().getClass() == Double.class){
										L.pushNumber((double)entry.getValue());
									}
			L.setField(dtable, entry.getKey());
							}

							L.setField(eventtable,key);

						}
						L.call(2, 0);
					}};
					dispatcher.send(task);


				}else{
					CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
						public void executeUsing(CoronaRuntime runtime) {
							LuaState L = runtime.getLuaState();
							L.getGlobal("Runtime");
						L.getField(-1, "dispatchEvent");
						L.pushValue(-2);

							L.newTable();
							final int eventtable = L.getTop();
						L.pushString("getTopTenWalker");
						L.setField(eventtable, "name");
						L.pushString("no rank");
						L.setField(eventtable, "status");

							L.call(2, 0);
					}};
					dispatcher.send(task);
				}
			}

			@Override
			public void onCancelled(@NonNull DatabaseError databaseError) {
			}
		});
	}
	
	public static void logUpgrade(String type, Map<String,Object> info){
		// Appends info under analytics/upgrade/<type>/android with a new push key.
		getDatabaseReference().child("analytics/upgrade").child(type).child("android").push().updateChildren(info);
	}
	public static void sendUpgradeNoEmail( Map<String,Object> info){
		// Groups records by the local date that getToday returns.
		getDatabaseReference().child("analytics/upgrade/freeRider").child(getToday()).child("android").push().updateChildren(info);
	}
	/**
	 * Records a purchase under analytics/purchaser/<today>/android. Without a signed-in uid, each
	 * call appends a new pushed record. With one, purchaseInfo is merged straight into the day's
	 * node, so later purchases that day overwrite keys of the same name.
	 */
	public static void sendUpgradeInfo(Map<String,Object> purchaseInfo){
		DatabaseReference ref = getDatabaseReference().child("analytics/purchaser").child(getToday()).child("android");
		
		if(uid == null){
			ref.push().updateChildren(purchaseInfo);

		}else{
			ref.updateChildren(purchaseInfo);
		}
	}






	/**
	 * The single active entries listener and the path it is attached to; setupThisDayListener
	 * detaches them before attaching a new one.
	 */
	static ChildEventListener entriesListener;
	static DatabaseReference entriesRef;
	

	/**
	 * Lets the activity and dispatcher be swapped after init without touching the auth or database
	 * state.
	 */
	public static void updateActivityAndDispatcher(CustomCoronaActivity coronaActivity, CoronaRuntimeTaskDispatcher runtimeDispatcher){
		activity = coronaActivity;
		dispatcher = runtimeDispatcher;
		
	}
	/**
	 * Every database path in this class starts at this root.
	 */
	private static DatabaseReference getDatabaseReference(){

		if(database == null ){
			database = FirebaseDatabase.getInstance();
		}


		// getReference("production") returns that top-level child, so all child paths below are
		// relative to it.
		return database.getReference("production");
	}

	

	
/**
 * Sends an event named name and, when info is non-null, adds info as a table under infoName. info
 * is cast to HashMap, so callers must pass one.
 */
public static void sendRuntimeEvent(final String name, final Map<String,Object> info, final String infoName){
	CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
		public void executeUsing(CoronaRuntime runtime) {
			LuaState L = runtime.getLuaState();
			L.getGlobal("Runtime");
		L.getField(-1, "dispatchEvent");
		L.pushValue(-2);

			L.newTable();
			final int eventtable = L.getTop();
		L.pushString(name);
		L.setField(eventtable, "name");
		if(info != null){
			pushDict(L, (HashMap<String,Object> )info, eventtable, infoName);

		}
			L.call(2, 0);
		}};
	dispatcher.send(task);
}

	/**
	 * Tries to change the signed-in user's email to the given address. Success means the address
	 * was accepted: the membership email is then updated and available is "true". Any failure, a
	 * taken or an invalid address alike, gives "false". A signed-in user is required, since
	 * getCurrentUser is dereferenced directly.
	 */
	public static void checkIfEmailAvailable( final String email){


		mAuth.getCurrentUser().updateEmail(email).addOnCompleteListener(new OnCompleteListener<Void>() {
			@Override
			public void onComplete(@NonNull Task<Void> task) {
				if (task.isSuccessful()) {

					setMembershipEmail(email);


					CoronaRuntimeTask task2 = new CoronaRuntimeTask(){@Override
						public void executeUsing(CoronaRuntime runtime) {
							LuaState L = setupDispatchEvent(runtime);
							final int eventtable = L.getTop();
						L.pushString("checkIfEmailAvailable");
						L.setField(eventtable, "name");

						L.pushString("true");
						// available is the string "true" or "false", not a Lua boolean.
						L.setField(eventtable, "available");
						L.call(2, 0);
					}};
					dispatcher.send(task2);
				} else {



					CoronaRuntimeTask task3 = new CoronaRuntimeTask(){@Override
						public void executeUsing(CoronaRuntime runtime) {
							LuaState L = setupDispatchEvent(runtime);
							final int eventtable = L.getTop();
						L.pushString("checkIfEmailAvailable");
						L.setField(eventtable, "name");

						L.pushString("false");
						L.setField(eventtable, "available");
						L.call(2, 0);
					}};
					dispatcher.send(task3);
				}
			}
		});
	}



	/**
	 * Checks the persisted Firebase user, refreshes uid and MY_UID from it and sends an isLoggedIn
	 * event. When a user is signed in, a loginResult "complete" event is sent first. Returns
	 * whether a user is signed in.
	 */
	public static boolean isLoggedIn(){
		FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
		String res = "false";

		if(currentUser != null){
			res =  "true";
			if(currentUser.getEmail() != null){
				res = currentUser.getEmail();
			}
			if(currentUser.getUid() != null){
				uid = currentUser.getUid();
				MY_UID = currentUser.getUid();
			}
			sendLoginResult("complete");

		}
		// status holds the email when the user has one, "true" for a signed-in user without an
		// email, and "false" when nobody is signed in. So for a user with an email, a Lua handler
		// sees the address itself as status.
		final String status = res;
		CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
			public void executeUsing(CoronaRuntime runtime) {
				LuaState L = runtime.getLuaState();
				L.getGlobal("Runtime");
			L.getField(-1, "dispatchEvent");
			L.pushValue(-2);

				L.newTable();
				final int eventtable = L.getTop();
			L.pushString("isLoggedIn");
			L.setField(eventtable, "name");
			if( status != null){
				L.pushString(status);
				L.setField(eventtable, "status");
			}
			if(currentUser != null) {

				if (currentUser.getEmail() != null) {
					L.pushString(currentUser.getEmail());
					L.setField(eventtable, "email");
				}
				if (currentUser.getUid() != null) {
					L.pushString(currentUser.getUid());
					L.setField(eventtable, "uid");
				}
			}

				L.call(2, 0);

		}};
		dispatcher.send(task);



		if(currentUser != null) {
			return true;
		}else{
			return false;
		}
	}
	/**
	 * Replaces the whole membership/<uid> node with premium "false" (a string) and, when given,
	 * the email; any earlier children there are removed.
	 */
	private static void createMembership(String email){
		DatabaseReference ref = getDatabaseReference().child("membership").child(uid);

		Map<String,Object> memInfo = new HashMap<String,Object>();
		memInfo.put("premium", "false");
		if(email != null) {
			memInfo.put("email", email);
		}
		ref.setValue(memInfo);
	}


	/**
	 * Merges only the email child and leaves premium and subscribeUntil as they were.
	 */
	private static void setMembershipEmail(String email){
		DatabaseReference ref = getDatabaseReference().child("membership").child(uid);

		Map<String,Object> memInfo = new HashMap<String,Object>();
		memInfo.put("email", email);

		ref.updateChildren(memInfo);
	}


	public static void sendNoFoodResult(String deviceName, String userName){

		// Appends deviceName under noFoodResult/<userName>.
		DatabaseReference ref = getDatabaseReference().child("noFoodResult").child(userName).push();
		ref.setValue(deviceName);
	}

	/**
	 * Adds thisSaleValue to the running total at salesReport/<today>/android with a read and then
	 * a write, and sends getTodaySales with the new total. A stored 1200 plus 300 writes and
	 * reports 1500. A missing node starts at thisSaleValue.
	 */
	public static void getTodaySales(final String today, final int thisSaleValue) {

		ProUtil.log( "getting today sales");
		final DatabaseReference ref = getDatabaseReference().child("salesReport").child(today).child("android");
		ref.addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
				if( dataSnapshot.exists()){
					// The stored total must be a Long; narrowing it to int keeps only the low 32
					// bits.
					final int totalSales = (int) (long) dataSnapshot.getValue() + thisSaleValue;
					ref.setValue(totalSales);



					CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
						public void executeUsing(CoronaRuntime runtime) {
							LuaState L = setupDispatchEvent(runtime);
							final int eventtable = L.getTop();
						L.pushString("getTodaySales");
						L.setField(eventtable, "name");
						L.pushNumber(totalSales);
						L.setField(eventtable, "totalSales");
						L.call(2, 0);
					}};
					dispatcher.send(task);
				}else{
					ref.setValue(thisSaleValue);


					CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
						public void executeUsing(CoronaRuntime runtime) {
							LuaState L = setupDispatchEvent(runtime);
							final int eventtable = L.getTop();
						L.pushString("getTodaySales");
						L.setField(eventtable, "name");
						L.pushNumber(thisSaleValue);
						L.setField(eventtable, "totalSales");
						L.call(2, 0);
					}};
					dispatcher.send(task);

				}
			}

			@Override
			public void onCancelled(@NonNull DatabaseError databaseError) {

			}
		});

	}

	/**
	 * Reads barcodeVersion and sends checkBarcodeVersion with it. A missing node is reported as 0,
	 * so Lua always gets a number.
	 */
	public static void checkBarcodeVersion(){

			getDatabaseReference().child("barcodeVersion").addListenerForSingleValueEvent(new ValueEventListener() {
				@Override
				public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

					if(dataSnapshot.exists()) {

						if(dataSnapshot.getValue() !=null){
							CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
								public void executeUsing(CoronaRuntime runtime) {
									LuaState L = setupDispatchEvent(runtime);

									final int eventtable = L.getTop();
								L.pushString("checkBarcodeVersion");
								L.setField(eventtable, "name");
								// The version must be stored as a whole number, since it is read
								// here as a Long.
								L.pushNumber((long)dataSnapshot.getValue()  );
								L.setField(eventtable, "barcodeVersion");
									L.call(2, 0);
							}};
							dispatcher.send(task);

						}else{

							CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
								public void executeUsing(CoronaRuntime runtime) {
									LuaState L = setupDispatchEvent(runtime);

									final int eventtable = L.getTop();
								L.pushString("checkBarcodeVersion");
								L.setField(eventtable, "name");
								L.pushInteger(0  );
								L.setField(eventtable, "barcodeVersion");
									L.call(2, 0);
							}};
							dispatcher.send(task);
						}
					}else{
						CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
							public void executeUsing(CoronaRuntime runtime) {
								LuaState L = setupDispatchEvent(runtime);

								final int eventtable = L.getTop();
							L.pushString("checkBarcodeVersion");
							L.setField(eventtable, "name");
							L.pushInteger(0  );
							L.setField(eventtable, "barcodeVersion");
								L.call(2, 0);
						}};
						dispatcher.send(task);
					}
				}

				@Override
				public void onCancelled(@NonNull DatabaseError databaseError) {

				}
			});
	}
	/**
	 * Raises a gatherer's count by one with a one-shot read and then a write: a stored 7 becomes
	 * 8, and a missing count starts at 1. No event is sent.
	 */
	public static void addCountToThisGatherer(final String gathererId){

		final DatabaseReference eref = getDatabaseReference().child("inhouse").child("gatherer").child("infos").child(gathererId).child("count");
		eref.addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
				if(dataSnapshot.exists()){
					if(dataSnapshot.getValue() != null) {
						long count = (long) dataSnapshot.getValue();
						count = count + 1;
						eref.setValue(count);
					}

				}else{
					eref.setValue(1);

				}
			}

			@Override
			public void onCancelled(@NonNull DatabaseError databaseError) {

			}
		});
	}

	/**
	 * Checks whether any record under inhouse/gatherer/all has a code child equal to code, and
	 * sends checkIfDuplicated with duplicated "yes" or "no".
	 */
	public static void checkIfDuplicated(final String code){

		getDatabaseReference().child("inhouse").child("gatherer").child("all")
				.orderByChild("code").equalTo(code).limitToLast(1).addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

				if(dataSnapshot.exists()){
					CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
						public void executeUsing(CoronaRuntime runtime) {
							LuaState L = runtime.getLuaState();
							L.getGlobal("Runtime");
						L.getField(-1, "dispatchEvent");
						L.pushValue(-2);

							L.newTable();
							final int eventtable = L.getTop();
						L.pushString("checkIfDuplicated");
						L.setField(eventtable, "name");


						L.pushString("yes");
						L.setField(eventtable, "duplicated");



							L.call(2, 0);
					}};
					dispatcher.send(task);
				}else{
					CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
						public void executeUsing(CoronaRuntime runtime) {
							LuaState L = runtime.getLuaState();
							L.getGlobal("Runtime");
						L.getField(-1, "dispatchEvent");
						L.pushValue(-2);

							L.newTable();
							final int eventtable = L.getTop();
						L.pushString("checkIfDuplicated");
						L.setField(eventtable, "name");


						L.pushString("no");
						L.setField(eventtable, "duplicated");



							L.call(2, 0);
					}};
					dispatcher.send(task);
				}

			}

			@Override
			public void onCancelled(@NonNull DatabaseError databaseError) {

			}
		});

	}

	/**
	 * Reads a gatherer's count and sends getGathererCount. A missing count is reported as 1,
	 * unlike the 0 default used for versions.
	 */
	public static void getGathererCount(String key){
		getDatabaseReference().child("inhouse").child("gatherer").child("infos").child(key).child("count").addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

				if(dataSnapshot.exists()){
					if(dataSnapshot.getValue() != null) {
						CoronaRuntimeTask task = new CoronaRuntimeTask() {
							@Override
							public void executeUsing(CoronaRuntime runtime) {
								LuaState L = setupDispatchEvent(runtime);

								final int eventtable = L.getTop();
							L.pushString("getGathererCount");
							L.setField(eventtable, "name");

							L.pushNumber((long) dataSnapshot.getValue());
							L.setField(eventtable, "count");


								L.call(2, 0);
							}
						};
						dispatcher.send(task);
					}else{
						CoronaRuntimeTask task = new CoronaRuntimeTask() {
							@Override
							public void executeUsing(CoronaRuntime runtime) {
								LuaState L = setupDispatchEvent(runtime);

								final int eventtable = L.getTop();
								L.pushString("getGathererCount");
								L.setField(eventtable, "name");

								L.pushInteger(1);
								L.setField(eventtable, "count");


								L.call(2, 0);
							}
						};
						dispatcher.send(task);
					}

				}else{
					CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
						public void executeUsing(CoronaRuntime runtime) {
							LuaState L = setupDispatchEvent(runtime);

							final int eventtable = L.getTop();
						L.pushString("getGathererCount");
						L.setField(eventtable, "name");

						L.pushInteger(1);
						L.setField(eventtable, "count");


							L.call(2, 0);
					}};
					dispatcher.send(task);
				}

			}

			@Override
			public void onCancelled(@NonNull DatabaseError databaseError) {

			}
		});
	}
	/**
	 * Writes the two strings under a tracker node for uid, as two separate writes.
	 */
	public static void sendGarminInfo(String uid, String token, String secrets ){
		DatabaseReference tref = getDatabaseReference().child("tracker").child("garmin").child(uid).child("token");
		DatabaseReference sref = getDatabaseReference().child("tracker").child("garmin").child(uid).child("secret");

		tref.setValue(token);
		sref.setValue(secrets);
	}






	public static void sendNutritionInfoToFirebase(Map<String,Object> info, String type){
		// Appends info under inhouse/gatherer/barcode/all with a fresh push key.
		DatabaseReference ref = getDatabaseReference().child("inhouse/gatherer").child("barcode").child("all").push();
		ref.setValue(info);
	}
	public static void sendMyFoodToFirebase( Map<String,Object> info) {
		// Appends the user's food record under community/myFood/all.
		DatabaseReference ref = getDatabaseReference().child("community/myFood/all").push();
		ref.setValue(info);
	}

	public static void sendMyBarcodeToCommunity( Map<String,Object> info) {
		// Appends the record under community/myBarcode/all.
		DatabaseReference ref = getDatabaseReference().child("community/myBarcode/all").push();
		ref.setValue(info);
	}


	
	/**
	 * Reads the campaign node and sends getMarketing with it as a campaign table. A missing node
	 * sends only the name, which is how Lua learns there is no campaign.
	 */
	public static void getMarketing(){

		
		getDatabaseReference().child("campaign").addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
				if(dataSnapshot.exists()){

					if(dataSnapshot.getValue() !=null){
						CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
							public void executeUsing(CoronaRuntime runtime) {
								LuaState L = setupDispatchEvent(runtime);

								final int eventtable = L.getTop();
							L.pushString("getMarketing");
							L.setField(eventtable, "name");


							pushDict(L, (HashMap<String,Object>) dataSnapshot.getValue(), eventtable, "campaign");


								L.call(2, 0);


						}};
						dispatcher.send(task);
					}else{

						CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
							public void executeUsing(CoronaRuntime runtime) {
								LuaState L = setupDispatchEvent(runtime);

								final int eventtable = L.getTop();
							L.pushString("getMarketing");
							L.setField(eventtable, "name");



								L.call(2, 0);


						}};
						dispatcher.send(task);
					}

				}else{
					CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
						public void executeUsing(CoronaRuntime runtime) {
							LuaState L = setupDispatchEvent(runtime);

							final int eventtable = L.getTop();
						L.pushString("getMarketing");
						L.setField(eventtable, "name");



							L.call(2, 0);


					}};
					dispatcher.send(task);
				}
			}

			@Override
			public void onCancelled(@NonNull DatabaseError databaseError) {

			}
		});
	}
	
	/**
	 * Reads recipeVersion and sends getRecipeVersion with it, defaulting to 0 when it is missing;
	 * the stored value must be a whole number.
	 */
	public static void getRecipeVersion(){
		getDatabaseReference().child("recipeVersion").addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
				if(dataSnapshot.exists()){

					if(dataSnapshot.getValue() != null) {
						
						CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
							public void executeUsing(CoronaRuntime runtime) {
								LuaState L = setupDispatchEvent(runtime);

								final int eventtable = L.getTop();
							L.pushString("getRecipeVersion");
							L.setField(eventtable, "name");

							L.pushNumber((long) dataSnapshot.getValue());
							L.setField(eventtable, "recipeVersion");



								L.call(2, 0);
						}};
						dispatcher.send(task);
					}else{
						
						CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
							public void executeUsing(CoronaRuntime runtime) {
								LuaState L = setupDispatchEvent(runtime);

								final int eventtable = L.getTop();
							L.pushString("getRecipeVersion");
							L.setField(eventtable, "name");

							L.pushInteger( 0);
							L.setField(eventtable, "recipeVersion");



								L.call(2, 0);
						}};
						dispatcher.send(task);
					}

				}else{

					CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
						public void executeUsing(CoronaRuntime runtime) {
							LuaState L = setupDispatchEvent(runtime);

							final int eventtable = L.getTop();
						L.pushString("getRecipeVersion");
						L.setField(eventtable, "name");

						L.pushInteger( 0);
						L.setField(eventtable, "recipeVersion");



							L.call(2, 0);
					}};
					dispatcher.send(task);
				}
			}

			@Override
			public void onCancelled(@NonNull DatabaseError databaseError) {

			}
		});
	}

	/**
	 * Forwards a sign-in status string to Lua as a googleSignInCallback event.
	 */
	public static void sendGoogleSignInResult(final String status){
		CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
			public void executeUsing(CoronaRuntime runtime) {
				LuaState L = setupDispatchEvent(runtime);
				final int eventtable = L.getTop();
			L.pushString("googleSignInCallback");
			L.setField(eventtable, "name");
			L.pushString(status);
			L.setField(eventtable, "status");

			L.call(2, 0);
		}};
		dispatcher.send(task);
	}
	/**
	 * Takes the id from the auth instance's current user rather than from the argument, checks or
	 * creates the membership record, and sends loginResult "complete". A null user sends a
	 * loginFacebook event with status failed instead.
	 */
	public static void checkIfNewUser(FirebaseUser user){
		if(user != null){
			// make sure the membership entry exists for this user

			FirebaseUser cuser = mAuth.getCurrentUser();
			uid  = cuser.getUid();
			MY_UID = uid;


			createMembershipForFacebook(cuser.getEmail());

			sendLoginResult("complete");
		}else{
			loginStatus("failed",null);
		}

	}
	/**
	 * Checks membership/<uid>. An existing record gives loginStatus "logged". A missing one is
	 * created with premium "false" and the email, and gives "createdUser". Both outcomes reach Lua
	 * as a loginFacebook event.
	 */
	private static void createMembershipForFacebook(final String email){

		DatabaseReference ref = getDatabaseReference().child("membership").child(uid );
		

		ProUtil.log("createMembershipForFacebook : "+ ref.toString());

		ref.addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

				if(dataSnapshot.exists()){
					if(dataSnapshot.getValue() == null) {
						DatabaseReference ref = getDatabaseReference().child("membership").child(uid);
						Map<String, Object> dict = new HashMap<>();
						dict.put("premium", "false");
						dict.put("email", email);
						ref.setValue(dict);

						loginStatus("createdUser", email);
					}else{
						loginStatus("logged", email);
					}
				}else{
					// createMembership runs before loginStatus, so the record write is queued
					// before Lua hears that the user was created.
					createMembership(email);
					loginStatus("createdUser",email);
				}
			}

			@Override
			public void onCancelled(@NonNull DatabaseError databaseError) {
				
			}
		});


	}

	/**
	 * Decides whether Lua must ask the signed-in user for an email. A missing membership email
	 * sends need "yes"; an existing one sends need "no" with the email and uid. A signed-in user
	 * is required.
	 */
	public static void isNeededToAskForEmail(){
		FirebaseUser  newUser = mAuth.getCurrentUser();
		if(newUser.getUid() !=null){
			uid =  newUser.getUid();
		}
		MY_UID = newUser.getUid();

		getDatabaseReference().child("membership").child(uid).child("email").addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

				if(!dataSnapshot.exists()){
					CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
						public void executeUsing(CoronaRuntime runtime) {
							LuaState L = setupDispatchEvent(runtime);

							final int eventtable = L.getTop();
						L.pushString("isNeededToAskForEmail");
						L.setField(eventtable, "name");

						L.pushString("yes");
						L.setField(eventtable, "need");



							L.call(2, 0);
					}};
					dispatcher.send(task);
				}else{
					CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
						public void executeUsing(CoronaRuntime runtime) {
							LuaState L = setupDispatchEvent(runtime);

							final int eventtable = L.getTop();
						L.pushString("isNeededToAskForEmail");
						L.setField(eventtable, "name");

						L.pushString((String) dataSnapshot.getValue());
						L.setField(eventtable, "email");

						L.pushString(uid);
						L.setField(eventtable, "uid");

						L.pushString("no");
						L.setField(eventtable, "need");
							L.call(2, 0);
					}};
					dispatcher.send(task);
				}
			}

			@Override
			public void onCancelled(@NonNull DatabaseError databaseError) {

			}
		});
	}
	/**
	 * Works like createMembershipForFacebook for accounts without an email, so a created record
	 * holds only premium "false".
	 */
	private static void createMembershipForFacebookWithNoEmail(){
		ProUtil.log("createMembershipForFacebookWithNoEmail");
		getDatabaseReference().child("membership").child(uid ).addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

				if(dataSnapshot.exists()){
					if(dataSnapshot.getValue() == null) {
						DatabaseReference ref = getDatabaseReference().child("membership").child(uid);
						Map<String, Object> dict = new HashMap<>();
						dict.put("premium", "false");
						ref.setValue(dict);

						loginStatus("createdUser", null);
					}else{
						loginStatus("logged", null);
					}
				}else{
					createMembership(null);
					loginStatus("createdUser",null);
				}
			}

			@Override
			public void onCancelled(@NonNull DatabaseError databaseError) {
				
			}
		});


		
	}
	/**
	 * Sends a loginFacebook event with the given status. For "logged" or "createdUser" it also
	 * adds the current user's email and uid and refreshes uid and MY_UID. That refresh happens
	 * when the task runs on the runtime, not when this method is called.
	 */
	public static void loginStatus(final String status, final String email){
		CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
			public void executeUsing(CoronaRuntime runtime) {
				LuaState L = setupDispatchEvent(runtime);

				final int eventtable = L.getTop();
			L.pushString("loginFacebook");
			L.setField(eventtable, "name");

			if(status.equalsIgnoreCase("logged") || status.equalsIgnoreCase("createdUser")){
				FirebaseUser user = mAuth.getCurrentUser();
				if(user != null) {
					if(user.getEmail() != null){
						L.pushString(user.getEmail());
						L.setField(eventtable, "email");
					}
					if (user.getUid() != null) {
						uid = user.getUid();
						MY_UID = user.getUid();
				L.pushString(uid);
				L.setField(eventtable, "uid");
					}

				}
			}

			L.pushString(status);
			L.setField(eventtable, "status");

			L.call(2, 0);
		}};
		dispatcher.send(task);
	}
	/**
	 * Sends an isLoggedIn event with the given status and, when a user is signed in, their email
	 * and uid; uid and MY_UID are refreshed as the task runs.
	 */
	private static void updateUserStatusToLua(final String status){
		CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
			public void executeUsing(CoronaRuntime runtime) {
				LuaState L = runtime.getLuaState();
				L.getGlobal("Runtime");
			L.getField(-1, "dispatchEvent");
			L.pushValue(-2);

				L.newTable();
				final int eventtable = L.getTop();
				FirebaseUser currentUser = mAuth.getCurrentUser();
				if(currentUser != null){
				L.pushString(currentUser.getEmail());
				L.setField(eventtable, "email");
				L.pushString(currentUser.getUid());
				L.setField(eventtable, "uid");
					uid  = currentUser.getUid();
					MY_UID = currentUser.getUid();

				}
			L.pushString("isLoggedIn");
			L.setField(eventtable, "name");
				
			L.pushString(status);
			L.setField(eventtable, "status");
				L.call(2, 0);


		}};
		dispatcher.send(task);
	}
	
	
	/**
	 * Clears the cached ids and token, runs removeCompetitionListener, signs out of both the
	 * Facebook SDK and Firebase, then tells Lua with an isLoggedIn event whose status is
	 * "signOut".
	 */
	public static void signOut(){
		MY_UID = null;
		uid = null;
		fcm = null;
		removeCompetitionListener();

		LoginManager.getInstance().logOut();
		FirebaseAuth.getInstance().signOut();

		updateUserStatusToLua("signOut");
	}
	/**
	 * Sends loginResult with the status and whichever of the signed-in user's email, uid, token
	 * and photo URL exist. When the task runs it also resets uid and MY_UID and starts
	 * updateFCMToken. The token fetch is asynchronous, so on a first login fcm is still null here
	 * and the event has no fcm field.
	 */
	public static void sendLoginResult(final String status){

		CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
			public void executeUsing(CoronaRuntime runtime) {
				LuaState L = runtime.getLuaState();
				L.getGlobal("Runtime");
			L.getField(-1, "dispatchEvent");
			L.pushValue(-2);

				L.newTable();
				final int eventtable = L.getTop();
			L.pushString("loginResult");
			L.setField(eventtable, "name");
			L.pushString(status);
			L.setField(eventtable, "status");


			FirebaseUser user = mAuth.getCurrentUser();
			if(user != null) {
				if(user.getEmail() != null){
					L.pushString(user.getEmail());
					L.setField(eventtable, "email");
				}
				if (user.getUid() != null) {
					uid = user.getUid();
					MY_UID = user.getUid();

                    L.pushString(MY_UID);
                    L.setField(eventtable, "uid");

					ProUtil.log("log in as " + user.getUid());
					updateFCMToken(uid);
				}
				if(fcm != null){
					L.pushString(fcm);
					L.setField(eventtable, "fcm");
				}
				if(user.getPhotoUrl() != null){
					ProUtil.log("profileImage as " + user.getPhotoUrl().toString());

					L.pushString(user.getPhotoUrl().toString());
					L.setField(eventtable, "profileImage");
				}
			}

			L.call(2, 0);
		}};
		dispatcher.send(task);


	}
	/**
	 * Turns off ProUtil logging; nothing else changes.
	 */
	public static void setProduction(){

		ProUtil.disableLog();





	}
	/**
	 * Must run before the rest of the class. It stores the activity and its dispatcher, creates
	 * the auth instance and the Facebook callback manager, and restores uid and MY_UID from a user
	 * that Firebase kept signed in across launches.
	 */
	public static void init(CustomCoronaActivity coronaActivity){
		activity = coronaActivity;
		dispatcher = coronaActivity.getRuntimeTaskDispatcher();
		mAuth= FirebaseAuth.getInstance();
		callbackManager = CallbackManager.Factory.create();
		database =FirebaseDatabase.getInstance();


		FirebaseUser currentUser = mAuth.getCurrentUser();
		if(currentUser != null){
			uid = currentUser.getUid();
			MY_UID = currentUser.getUid();
		}

	}
	/**
	 * Sets both id fields directly, without checking the auth state.
	 */
	public static void setMyUid( String uuid){
		uid  = uuid;
		MY_UID = uuid;
	}

	/**
	 * Messaging token cached after the first successful fetch; null means it has not been fetched
	 * yet or the user signed out. The topic methods do nothing while it is null.
	 */
	private static  String fcm;
	/**
	 * Fetches the instance token once per sign-in. A cached token ends the call early; otherwise
	 * the fetched token is cached and written to usersInfo/<uid>/fcm so that others can message
	 * this user. A failed fetch is logged and leaves fcm null, so the next call tries again.
	 */
	public static void updateFCMToken(final String uid){

		if(uid == null){
			return;
		}
		if(fcm != null){
			ProUtil.log("token : " +  fcm);
			return;
		}
		FirebaseInstanceId.getInstance().getInstanceId()
				.addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
					@Override
					public void onComplete(@NonNull Task<InstanceIdResult> task) {
						if (!task.isSuccessful()) {
							ProUtil.log("FCM token failed");
							return;
						}

						// Get new Instance ID token
						final String token = task.getResult().getToken();
						ProUtil.log("token : " +  token);
						fcm = token;
						updateFCMTokenToFirebase(uid, token);
					}
				});
	}

	public static void subscribeToTopic(final String tp) {
		// Subscribing is skipped until a token has been fetched; the result is only logged.
		if(fcm == null){ return; }
				FirebaseMessaging.getInstance().subscribeToTopic(tp).addOnCompleteListener(new OnCompleteListener<Void>() {
					@Override
					public void onComplete(@NonNull Task<Void> task) {

						String msg = "subscribed to " + tp;
						if (!task.isSuccessful()) {
							msg = "failed subscribe to topic : " + tp;
						}
						ProUtil.log(msg);
					}
				});
	}
	/**
	 * Behaves like subscribeToTopic, including the token check and the log-only result.
	 */
	public static void subscribe(final String tp, Map<String, Object> dict){
		if(fcm == null){ return; }
				FirebaseMessaging.getInstance().subscribeToTopic(tp).addOnCompleteListener(new OnCompleteListener<Void>() {
					@Override
					public void onComplete(@NonNull Task<Void> task) {

						String msg = "subscribed to " +  tp;
						if (!task.isSuccessful()) {
							msg = "failed subscribe to topic : " +  tp;
						}
						ProUtil.log(msg);
					}
				});
	}
	
	public static void unsubscribeFromTopic(String tp){
		// Skipped when no token is cached; the result is only logged.
		if(fcm == null) return;

		FirebaseMessaging.getInstance().unsubscribeFromTopic(tp).addOnCompleteListener(new OnCompleteListener<Void>() {
			@Override
			public void onComplete(@NonNull Task<Void> task) {
				String msg= "unsubscribeFromTopic  " + tp;
				if (!task.isSuccessful()) {
					msg = "failed unsubscribeFromTopic : " + tp;
				}
				ProUtil.log(msg);
			}
		});
	}


	/**
	 * Overwrites the token stored for uid; sendMessageToFriendWithUid reads this child.
	 */
	public static void updateFCMTokenToFirebase(String uid, String token){
		DatabaseReference ref = getDatabaseReference().child("usersInfo").child(uid).child("fcm");
		ProUtil.log("updating fcm to firebase : " + uid + " : " + token);
		ref.setValue(token);
	}

	/**
	 * Reads a user's stored token and sends getFCMTokenForThisUser with it as token, or with only
	 * the name when none is stored.
	 */
	public static void getFCMTokenForThisUser(String uid){
		getDatabaseReference().child("usersInfo").child(uid).child("fcm").addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
				if(dataSnapshot.exists()){
					if(dataSnapshot.getValue() == null){

						CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
							public void executeUsing(CoronaRuntime runtime) {
								LuaState L = setupDispatchEvent(runtime);

								final int eventtable = L.getTop();
							L.pushString("getFCMTokenForThisUser");
							L.setField(eventtable, "name");


								L.call(2, 0);
						}};
						dispatcher.send(task);
					}else{

						CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
							public void executeUsing(CoronaRuntime runtime) {
								LuaState L = setupDispatchEvent(runtime);

								final int eventtable = L.getTop();
							L.pushString("getFCMTokenForThisUser");
							L.setField(eventtable, "name");

							L.pushString((String) dataSnapshot.getValue());
							L.setField(eventtable, "token");



								L.call(2, 0);
						}};
						dispatcher.send(task);
					}

				}else{

					CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
						public void executeUsing(CoronaRuntime runtime) {
							LuaState L = setupDispatchEvent(runtime);

							final int eventtable = L.getTop();
						L.pushString("getFCMTokenForThisUser");
						L.setField(eventtable, "name");


							L.call(2, 0);
					}};
					dispatcher.send(task);
				}
			}

			@Override
			public void onCancelled(@NonNull DatabaseError databaseError) {

			}
		});
	}
	/**
	 * Reports a reset failure through the same okResetPassword event used for success; status
	 * carries the reason, "facebook" or "no", instead of "ok".
	 */
	private static void errorResetPassword(final String reason) {

		CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
			public void executeUsing(CoronaRuntime runtime) {
				LuaState L = setupDispatchEvent(runtime);
				final int eventtable = L.getTop();
			L.pushString("okResetPassword");
			L.setField(eventtable, "name");
			L.pushString(reason);
			L.setField(eventtable, "status");

			L.call(2, 0);
		}};
		dispatcher.send(task);
	}
	/**
	 * Asks Firebase to email a reset link. It sends okResetPassword with status "ok", or with
	 * status "no" through errorResetPassword when sending fails.
	 */
	private static void okResetPassword(String email){

		FirebaseAuth.getInstance().sendPasswordResetEmail(email)
				.addOnCompleteListener(new OnCompleteListener<Void>() {
					@Override
					public void onComplete(@NonNull Task<Void> task) {
						if (task.isSuccessful()) {
							

							CoronaRuntimeTask task3 = new CoronaRuntimeTask(){@Override
								public void executeUsing(CoronaRuntime runtime) {
									LuaState L = setupDispatchEvent(runtime);
									final int eventtable = L.getTop();
								L.pushString("okResetPassword");
								L.setField(eventtable, "name");
								L.pushString("ok");
								L.setField(eventtable, "status");

								L.call(2, 0);
							}};
							dispatcher.send(task3);
						} else {
							
							ProUtil.log("no email");
							errorResetPassword("no");
						}
					}
				});


	}

	/**
	 * Refuses a reset for accounts that sign in with Facebook, reporting status "facebook";
	 * otherwise it sends the reset email. If the sign-in method lookup itself fails, status is
	 * "no".
	 */
	public static void sendResetPassword(final String email){

		FirebaseAuth.getInstance().fetchSignInMethodsForEmail(email).addOnCompleteListener(new OnCompleteListener<SignInMethodQueryResult>() {
			@Override
			public void onComplete(@NonNull Task<SignInMethodQueryResult> task) {
				if (task.isSuccessful()) {

					for (String method : task.getResult().getSignInMethods()) {
						ProUtil.log(method);
						// A single "facebook.com" entry among the account's sign-in methods is
						// enough to refuse, even when a password method is also linked.
						if (method.equalsIgnoreCase("facebook.com")) {
							errorResetPassword("facebook");
							return;
						}
					}
					ProUtil.log("okResetPassword");

					// An empty method list also reaches this call, so the reset email's own result
					// decides the event.
					okResetPassword(email);

				} else {

					ProUtil.log("error resetpassword");
					errorResetPassword("no");
				}
			}
		});


	}
	/**
	 * Reads popularSearch and sends getPopularSearch with it as info; a missing node or an error
	 * sends nothing.
	 */
	public static void getPopularSearch() {
		DatabaseReference ref = getDatabaseReference().child("popularSearch");

		ProUtil.log("getPopularSearch ref : " + ref.toString());
		ref.addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
				if(dataSnapshot.exists()) {

					ProUtil.log("getPopularSearch : " + dataSnapshot.getValue());
					CoronaRuntimeTask task = new CoronaRuntimeTask(){
						@Override
						public void executeUsing(CoronaRuntime runtime) {
							LuaState L = setupDispatchEvent(runtime);

							final int eventtable = L.getTop();
						L.pushString("getPopularSearch");
						L.setField(eventtable, "name");

						pushDict(L , (HashMap<String,Object>) dataSnapshot.getValue(), eventtable, "info");

					L.call(2, 0);
					}};
					dispatcher.send(task);
				}
			}

			@Override
			public void onCancelled(@NonNull DatabaseError databaseError) {
			}
		});
	}
	
	/**
	 * Reads a user's entire step history, with no limit, and sends getUserStep with it as info; no
	 * event is sent when the node is missing.
	 */
	public static void getUserStep(String oid){
		getDatabaseReference().child("user").child(oid).child("step").addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
				if(dataSnapshot.exists()){
					
					CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
						public void executeUsing(CoronaRuntime runtime) {
							LuaState L = setupDispatchEvent(runtime);

							final int eventtable = L.getTop();
						L.pushString("getUserStep");
						L.setField(eventtable, "name");
						pushDict(L , (HashMap<String,Object>) dataSnapshot.getValue(), eventtable, "info");


							L.call(2, 0);

					}};
					dispatcher.send(task);

				}
			}

			@Override
			public void onCancelled(@NonNull DatabaseError databaseError) {

			}
		});
	}
	
	
	/**
	 * Reads walk/topthree/walk and sends getTopThree with it as info, only when the node exists.
	 */
	public static void getTopThree(){
		getDatabaseReference().child("/walk/topthree/walk").addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
				if(dataSnapshot.exists()){
					CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
						public void executeUsing(CoronaRuntime runtime) {
							LuaState L = setupDispatchEvent(runtime);

							final int eventtable = L.getTop();
						L.pushString("getTopThree");
						L.setField(eventtable, "name");

						pushDict(L, (HashMap<String, Object>) dataSnapshot.getValue(), eventtable, "info");

						L.call(2, 0);
					}};
					dispatcher.send(task);
				}
			}

			@Override
			public void onCancelled(@NonNull DatabaseError databaseError) {

			}
		});


	}
	
	/**
	 * Reads membership/<uid> and always sends getv1UserMembershipStatus once the read succeeds,
	 * with info only when the record exists; the absence of info tells Lua there is no record.
	 * Nothing is sent when uid is null.
	 */
	public static void getv1UserMembershipStatus(){

		if(uid == null){
			ProUtil.log("uid is null for getv1UserMembershipStatus");
			return;
		}

		getDatabaseReference().child("membership").child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(@NonNull final DataSnapshot dataSnapshot) {

				ProUtil.log(TAG,"getv1UserMembershipStatus >>> " + dataSnapshot);
				CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override public void executeUsing(CoronaRuntime runtime) {
					LuaState L = setupDispatchEvent(runtime);

					final int eventtable = L.getTop();
				L.pushString("getv1UserMembershipStatus");
				L.setField(eventtable, "name");

				if(dataSnapshot.exists()) {
					pushDict(L, (HashMap<String, Object>) dataSnapshot.getValue(), eventtable, "info");
				}

				L.call(2, 0);
			}};
				dispatcher.send(task);

			}

			@Override
			public void onCancelled(@NonNull DatabaseError databaseError) {

			}
		});
	}
	



	
	/**
	 * Sends getSettings with the settings node as info, only when the node exists.
	 */
	public static void getSettings(){
		getDatabaseReference().child("settings").addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
				if(dataSnapshot.exists()){
					CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
						public void executeUsing(CoronaRuntime runtime) {
							LuaState L = setupDispatchEvent(runtime);

							final int eventtable = L.getTop();
						L.pushString("getSettings");
						L.setField(eventtable, "name");

						pushDict(L, (HashMap<String, Object>) dataSnapshot.getValue(), eventtable, "info");

						L.call(2, 0);
					}};
					dispatcher.send(task);
				}
			}

			@Override
			public void onCancelled(@NonNull DatabaseError databaseError) {

			}
		});
	}
	/**
	 * Sends checkVersion with androidVersion, which must be a whole number; nothing is sent when
	 * the node is missing.
	 */
	public static void checkVersion(){
		getDatabaseReference().child("androidVersion").addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
				if(dataSnapshot.exists()){
					CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
						public void executeUsing(CoronaRuntime runtime) {
							LuaState L = setupDispatchEvent(runtime);

							final int eventtable = L.getTop();
						L.pushString("checkVersion");
						L.setField(eventtable, "name");

							L.pushNumber((long)dataSnapshot.getValue()  );
							L.setField(eventtable, "version");
							L.call(2, 0);
					}};
					dispatcher.send(task);
				}
			}

			@Override
			public void onCancelled(@NonNull DatabaseError databaseError) {

			}
		});

	}
	
	/**
	 * Uploads a local JSON file to production/barcode/user/<targetUID>.json in Storage, replacing
	 * earlier uploads for that uid, and sends uploadBarcodeStatus with complete or failed.
	 */
	public static void uploadBarcode(final String targetUID, final String filePath) {
		final StorageReference pathReference = FirebaseStorage.getInstance().getReference().child("production/barcode/user/"+ targetUID+".json");

		try {

			Uri filef = Uri.fromFile(new File(filePath));


			pathReference.putFile(filef).addOnFailureListener(new OnFailureListener() {
				@Override
				public void onFailure(@NonNull Exception exception) {
					
					CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
						public void executeUsing(CoronaRuntime runtime) {
							LuaState L = setupDispatchEvent(runtime);

							final int eventtable = L.getTop();
						L.pushString("uploadBarcodeStatus");
						L.setField(eventtable, "name");

						L.pushString("failed");
						L.setField(eventtable, "status");
							L.call(2, 0);
					}};
					dispatcher.send(task);

				}
			}).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
				@Override
				public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
					
					CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
						public void executeUsing(CoronaRuntime runtime) {
							LuaState L = setupDispatchEvent(runtime);

							final int eventtable = L.getTop();
						L.pushString("uploadBarcodeStatus");
						L.setField(eventtable, "name");

						L.pushString("complete");
						L.setField(eventtable, "status");
							L.call(2, 0);
					}};
					dispatcher.send(task);
				}
			});
		}catch(Exception e){
			
		}
	}

	public static void deleteFirebaseEntry(String date, String meal, String id){

		// Nothing is deleted until a signed-in uid is set.
		if(uid == null){

			return;
		}

		// Removes one entry under entries/<date>/<meal>. A listener from setupThisDayListener on
		// that date sees this as a change to the meal, or as the meal's removal when it was the
		// meal's last entry.
		DatabaseReference ref = getDatabaseReference().child("user").child(uid).child("entries").child(date).child(meal).child(id);
		ref.setValue(null);
		
	}
	/**
	 * Builds a string of 0 to 4 characters, each with a code point from 32 to 127. nextInt(5)
	 * gives the length and nextInt(96)+32 each code: rolls of 2, then 33 and 34, give "AB", and a
	 * first roll of 0 gives an empty string.
	 */
	public static String genRandomString(){
		Random rand = new Random();
		StringBuilder sb = new StringBuilder();

		int  length = rand.nextInt(5);

		for(int x = 0 ; x < length; x++){
			char randomChar = (char)(rand.nextInt(96) + 32);
			sb.append(randomChar);

		}


		return sb.toString();
	}
	public static void addFirebaseEntry(String date, String meal, Map<String,Object>amap){
		if(uid == null){
			return;
		}
		// The entry's own uid field names its child, so amap must hold a String there.
		String id = (String) amap.get("uid");

		// setValue replaces the whole entry; updateFirebaseEntry merges instead.
		DatabaseReference ref = getDatabaseReference().child("user").child(uid).child("entries").child(date).child(meal).child(id);
		ref.setValue(amap);
	}

	/**
	 * The uid parameter shadows the static field, so any user's recent node can be cleared.
	 */
	public static void removeRecentOnFirebase(String uid){
		if(uid == null){
			return;
		}
		DatabaseReference rref = getDatabaseReference().child("user").child(uid).child("recent");
		rref.removeValue();
	}

	public static void updateFirebaseEntry(String date, String meal, Map<String,Object>amap){
		if(uid == null){
			return;
		}
		String id = (String) amap.get("uid");

		DatabaseReference ref = getDatabaseReference().child("user").child(uid).child("entries").child(date).child(meal).child(id);
		// updateChildren changes only the keys in amap and keeps the entry's other fields.
		ref.updateChildren(amap);
	}






	public static void linkSubscriptionToUID( String uid, String itemId){
		// Database keys cannot contain '.', so dots are dropped: item id "a.b.c" becomes key
		// "abc". sendPurchaseInfoToFirebase uses the same rule, so both methods reach one node.
		String key = itemId.replace(".", "");
		getDatabaseReference().child("store").child(key).child("linkWith").setValue(uid);
	}
	public static void sendPurchaseInfoToFirebase(Map<String,Object> receiptData, String itemId ){
		String key = itemId.replace(".", "");
		// setValue replaces the whole store/<key> node, including a linkWith written earlier, so
		// the link has to be written after the receipt.
		getDatabaseReference().child("store").child(key ).setValue(receiptData);
	}


	/**
	 * Looks up iap/token/<token> and sends checkRestoreByToken with the stored purchase as info,
	 * or with only the name when there is none; a missing info means nothing to restore. The token
	 * is used as a key exactly as given.
	 */
	public static void  checkRestoreByToken( String token){
		getDatabaseReference().child("iap/token").child(token).addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
				if(dataSnapshot.exists()){
					CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
						public void executeUsing(CoronaRuntime runtime) {
							LuaState L = runtime.getLuaState();
							L.getGlobal("Runtime");
						L.getField(-1, "dispatchEvent");
						L.pushValue(-2);

							L.newTable();
							final int eventtable = L.getTop();
						L.pushString("checkRestoreByToken");
						L.setField(eventtable, "name");



							pushDict(L , (HashMap<String,Object>) dataSnapshot.getValue(), eventtable, "info");

							L.call(2, 0);
					}};
					dispatcher.send(task);

				}else{
					CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
						public void executeUsing(CoronaRuntime runtime) {
							LuaState L = runtime.getLuaState();
							L.getGlobal("Runtime");
						L.getField(-1, "dispatchEvent");
						L.pushValue(-2);

							L.newTable();
							final int eventtable = L.getTop();
						L.pushString("checkRestoreByToken");
						L.setField(eventtable, "name");

							L.call(2, 0);
					}};
					dispatcher.send(task);
				}
			}

			@Override
			public void onCancelled(@NonNull DatabaseError databaseError) {

			}
		});


	}
	/**
	 * Looks up iap/byDate/<date>/<eventName>/<oid> and sends checkRestoreByDateOid in the same
	 * way; errors are only logged.
	 */
	public static void  checkRestoreByDateOid( String date, String eventName, final String oid){
		DatabaseReference dateref = getDatabaseReference().child("iap/byDate").child(date).child(eventName).child(oid);


		dateref.addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
				if(dataSnapshot.exists()){
					ProUtil.log("found matching oid " + dataSnapshot.toString());

					CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
						public void executeUsing(CoronaRuntime runtime) {
							LuaState L = runtime.getLuaState();
							L.getGlobal("Runtime");
						L.getField(-1, "dispatchEvent");
						L.pushValue(-2);

							L.newTable();
							final int eventtable = L.getTop();
						L.pushString("checkRestoreByDateOid");
						L.setField(eventtable, "name");

							pushDict(L , (HashMap<String,Object>) dataSnapshot.getValue(), eventtable, "info");
							L.call(2, 0);
					}};
					dispatcher.send(task);

				}else{
					ProUtil.log(" db not exist oid " + dataSnapshot.toString());

					CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
						public void executeUsing(CoronaRuntime runtime) {
							LuaState L = runtime.getLuaState();
							L.getGlobal("Runtime");
						L.getField(-1, "dispatchEvent");
						L.pushValue(-2);

							L.newTable();
							final int eventtable = L.getTop();
						L.pushString("checkRestoreByDateOid");
						L.setField(eventtable, "name");

							L.call(2, 0);
					}};
					dispatcher.send(task);
				}
			}

			@Override
			public void onCancelled(@NonNull DatabaseError databaseError) {

				ProUtil.log("found DatabaseError oid ");
			}
		});
	}
	/**
	 * Stores one purchase in up to three places. An analytics record is appended under
	 * analytics/<purchaseDate> only when a user is signed in. The purchase is always merged into
	 * iap/byDate/<purchaseDate>/<eventName>/<token> and iap/token/<token>, the nodes the restore
	 * checks read. pinfo must hold purchaseDate as a String.
	 */
	public static void storeIAPPurchaseInfo(Map<String,Object> pinfo, String eventName , String token){

		String purchaseDate = (String) pinfo.get("purchaseDate");
		if(MY_UID != null) {
			getDatabaseReference().child("analytics").child(purchaseDate).push().updateChildren(pinfo);
		}
		getDatabaseReference().child("iap/byDate").child(purchaseDate).child(eventName).child(token).updateChildren(pinfo);

		getDatabaseReference().child("iap/token").child(token).updateChildren(pinfo);
	}
	/**
	 * Merges pinfo into the signed-in user's usersInfo record. When its state is "purchased"
	 * (ignoring case), it also merges subscribeUntil, email and premium "yes" into membership.
	 * pinfo must hold a String state. Nothing is written without MY_UID.
	 */
	public static void updateMembershipStatus( final Map<String,Object> pinfo){
		if(MY_UID != null){
			ProUtil.log("updateMembershipStatus)");


			
			DatabaseReference ref = getDatabaseReference().child("usersInfo").child(MY_UID);
			ref.updateChildren(pinfo);
			
			if(((String)pinfo.get("state")).equalsIgnoreCase("purchased")) {
				Map<String, Object> uinfo = new HashMap<String, Object>();
				uinfo.put("subscribeUntil", pinfo.get("subscribeUntil"));
				uinfo.put("email", pinfo.get("email"));
				uinfo.put("premium", "yes");

				ref = getDatabaseReference().child("membership").child(MY_UID);
				ref.updateChildren(uinfo);
			}
			
		}else{
			ProUtil.log("updateMembershipStatus no.....");
		}
	}
	/**
	 * Merges info at an arbitrary path under the root.
	 */
	public static void updateToPath(final String path, final Map<String,Object> info){
		DatabaseReference ref = getDatabaseReference().child(path);
		ProUtil.log(TAG, "updating to path : " + ref);
		ref.updateChildren(info);
	}
	public static void updateToPathPush(final String path, final Map<String,Object> info){
		// Works like updateToPath, but writes under a new push key, so each call adds a record.
		DatabaseReference ref = getDatabaseReference().child(path).push();
		ProUtil.log(TAG, "updating to path push : " + ref);
		ref.updateChildren(info);
	}
	/**
	 * Reads the whole store node and only logs how many children it has; nothing is sent to Lua.
	 */
	public static void getAllPremiumMembers(){
		DatabaseReference ref = getDatabaseReference().child("store");
		
		
		
		ProUtil.log("getAllpremieumMembers ref : " + ref.toString());
		ref.addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
				ProUtil.log("---------------------------");
				ProUtil.log("lifetime : " + dataSnapshot.getChildrenCount());
				ProUtil.log("---------------------------");
			}

			@Override
			public void onCancelled(@NonNull DatabaseError databaseError) {
				
			}
		});
	}
	
	/**
	 * Replaces membership/<uid> with meminfo only when the stored record has no subscribeUntil, or
	 * when the new subscribeUntil is later than the stored one. Dates are parsed as MM/dd/yyyy,
	 * and if either fails to parse nothing is written. A missing record is left missing.
	 */
	public static void setPremiumToThisUser(final Map<String,Object> meminfo){
		getDatabaseReference().child("membership").child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
			// The reference is created once, together with the listener, using uid as it was at
			// that moment.
			final DatabaseReference rt = getDatabaseReference().child("membership").child(uid);
			@Override
			public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
				if(dataSnapshot.exists()){
					Map<String,Object> dd = (Map<String,Object>)dataSnapshot.getValue();

					if(dd.containsKey("subscribeUntil")){
						SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
						Date dbdate;
						Date fbDate;

						try{
							dbdate = sdf.parse((String) meminfo.get("subscribeUntil"));
							fbDate = sdf.parse((String) dd.get("subscribeUntil"));

							// compareTo is positive only for a strictly later date, so an equal
							// date leaves the record untouched.
							if(dbdate.compareTo(fbDate) > 0){
								rt.setValue(meminfo);
							}
						}catch(Exception e){}


					}else{
						rt.setValue(meminfo);
					}

				}else{
					ProUtil.log("setPremiumToThisUser membership data not exist");
				}
			}

			@Override
			public void onCancelled(@NonNull DatabaseError databaseError) {
				ProUtil.log("setPremiumToThisUser membership data not cacnelled");
			}
		});
	}

	/**
	 * Sends emailSigninResult with the status and, when a user is signed in, their email and uid.
	 * When the task runs it also refreshes the id fields and starts the token fetch.
	 */
	private static void sendEmailSigninResult(final String status){
		CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
			public void executeUsing(CoronaRuntime runtime) {
				LuaState L = runtime.getLuaState();
				L.getGlobal("Runtime");
			L.getField(-1, "dispatchEvent");
			L.pushValue(-2);

				L.newTable();
				final int eventtable = L.getTop();
			L.pushString("emailSigninResult");
			L.setField(eventtable, "name");
			L.pushString(status);
			L.setField(eventtable, "status");


			FirebaseUser user = mAuth.getCurrentUser();
			if(user != null) {
				if(user.getEmail() != null){
					L.pushString(user.getEmail());
					L.setField(eventtable, "email");
				}
				if (user.getUid() != null) {
					uid = user.getUid();
					MY_UID = user.getUid();

					L.pushString(uid);
					L.setField(eventtable, "uid");
					updateFCMToken(uid);
				}
			}
				L.call(2, 0);
		}};
		dispatcher.send(task);
	}
	/**
	 * Signs in with email and password and reports complete or failed through emailSigninResult.
	 * The listener is tied to the activity, so it is dropped if the activity stops before the task
	 * finishes.
	 */
	public static void loginUser(final String email, final String password){
		mAuth.signInWithEmailAndPassword(email,password).addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
			@Override
			public void onComplete(@NonNull Task<AuthResult> task) {
				if(task.isSuccessful()){
					FirebaseUser user = mAuth.getCurrentUser();

					uid = user.getUid();
					MY_UID = user.getUid();

					sendEmailSigninResult("complete");
					ProUtil.log("Log in complete");

				}else{
					sendEmailSigninResult("failed");
				}
			}
		});
	}



	/**
	 * Creates an email account. On success it records the uid, creates the membership record,
	 * sends isLoggedIn with "loggedAndUpdate", and then sends createResult complete with the email
	 * and uid. On failure it sends createResult failed with a fixed reason text.
	 */
	public static void  createUser(final String email, final String password){
		mAuth.createUserWithEmailAndPassword(email,password).addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
			// Kept on the listener so that both branches fill in the status they send.
			String result = "failed";

			@Override
			public void onComplete(@NonNull Task<AuthResult> task) {

				if(task.isSuccessful()){

					FirebaseUser user = mAuth.getCurrentUser();
					result = "complete";

					uid = user.getUid();
					MY_UID = user.getUid();

					createMembership(user.getEmail());
					updateUserStatusToLua("loggedAndUpdate");


					CoronaRuntimeTask task2 = new CoronaRuntimeTask(){@Override public void executeUsing(CoronaRuntime runtime) {
						LuaState L = setupDispatchEvent(runtime);
						final int eventtable = L.getTop();
					L.pushString("createResult");
					L.setField(eventtable, "name");
						L.pushString(result);
						L.setField(eventtable, "status");

						FirebaseUser user = mAuth.getCurrentUser();
						L.pushString(user.getEmail());
						L.setField(eventtable, "email");

						L.pushString(user.getUid());
						L.setField(eventtable, "uid");


						L.call(2, 0);
					}};
					
					dispatcher.send(task2);
				}else{
					result = "failed";

					CoronaRuntimeTask task3 = new CoronaRuntimeTask(){@Override public void executeUsing(CoronaRuntime runtime) {
						LuaState L = setupDispatchEvent(runtime);
						final int eventtable = L.getTop();
					L.pushString("createResult");
					L.setField(eventtable, "name");
					L.pushString(result);
					L.setField(eventtable, "status");
					// The reason is a fixed message meant to be shown to the user as is.
					L.pushString("ขออภัย ไม่สามารถสร้างบัญชีนี้ได้ค่ะ");
					L.setField(eventtable, "reason");


						L.call(2, 0);
					}};
					
					dispatcher.send(task3);
				}

			}
		});
	}
	/**
	 * Shared form of the event preamble. It leaves dispatchEvent, Runtime as self, and a new event
	 * table on the stack, so callers take L.getTop() as the table's index and finish with
	 * L.call(2, 0).
	 */
	private static LuaState setupDispatchEvent(CoronaRuntime runtime){
		LuaState L = runtime.getLuaState();
		L.getGlobal("Runtime");
	L.getField(-1, "dispatchEvent");
	L.pushValue(-2);

		L.newTable();
		return L;
	}
	
	/**
	 * Saves url as the user's profileImage in the database and as the photo of the signed-in auth
	 * user. Both arguments must be non-null. The database write happens even when no user is
	 * signed in. The uid parameter shadows the static field.
	 */
	public static void updateProfileImage(String url, String uid){
		if(uid == null){
			return;
		}
		if(url == null){
			return;
		}
		getDatabaseReference().child("usersInfo/"+uid+"/profileImage").setValue(url);
		UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder()
                .setPhotoUri(Uri.parse(url))
                .build();

		FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
		if(user == null){ return; }
		user.updateProfile(profileUpdates)
				.addOnCompleteListener(new OnCompleteListener<Void>() {
					@Override
					public void onComplete(@NonNull Task<Void> task) {
						if (task.isSuccessful()) {
							ProUtil.log( "User photo updated.");
						}
					}
				});
		
	}
	
	/**
	 *  Uploads a profile image and stores its download url for the given user.
	 * @param targetUID
	 */
	public static void uploadImageToFirebase(String filePath, final String targetUID) {
		// Does the same upload as uploadProfileImageToFirebase, but for targetUID and with a check
		// that the file exists; a missing file returns without an event. On success the download
		// URL is saved through updateProfileImage and sent as photouri.
		FirebaseStorage storage = FirebaseStorage.getInstance();
		StorageReference bucket = storage.getReference();

		final StorageReference pathReference = bucket.child("userProfile/"+ targetUID+".png");

		ProUtil.log( "Uploading to bucket "+pathReference.toString() + " " + bucket.toString() );
		try {

			File file = new File(filePath);
			ProUtil.log("path : " + file.getAbsolutePath());
			Uri filef = Uri.fromFile(file);

			if(!file.exists()){
				ProUtil.log(TAG, "file not exist for uploading");
				return;
			}
			pathReference.putFile(filef).addOnFailureListener(new OnFailureListener() {
				@Override
				public void onFailure(@NonNull Exception exception) {
					
					CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
						public void executeUsing(CoronaRuntime runtime) {
							LuaState L = setupDispatchEvent(runtime);
							final int eventtable = L.getTop();
						ProUtil.log("upload failed");


						L.pushString("uploadImageToFirebase");
						L.setField(eventtable, "name");

						L.pushString("failed");
						L.setField(eventtable, "status");
							L.call(2, 0);
					}};
					dispatcher.send(task);

				}
			}).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
				@Override
				public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
					
					pathReference.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
						@Override
						public void onSuccess(Uri uri) {
							ProUtil.log("profile image url : " +  uri.toString());
							final String url = uri.toString();
							// The URL save is started before the event is queued, so by the time
							// Lua hears complete the save is already under way.
							updateProfileImage(url, targetUID);
							CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
								public void executeUsing(CoronaRuntime runtime) {
									LuaState L = setupDispatchEvent(runtime);
									final int eventtable = L.getTop();
								ProUtil.log( "upload complete");
					L.pushString("uploadImageToFirebase"    );
								L.setField(eventtable, "name");

									L.pushString("complete");
									L.setField(eventtable, "status");

								L.pushString(url);
									L.setField(eventtable, "photouri");


									L.call(2, 0);
							}};
							dispatcher.send(task);
						}
					});



				}
			});
		}catch(Exception e){
			
		}
	}
	/**
	 * Opens the crop screen on a local image and writes the result back to the same file, at
	 * compression quality 20 and no larger than 500 by 500 with the aspect ratio kept.
	 * cropImageCaller records the source so that cropImageCallback sends editProfilePhoto.
	 */
	public static void editProfilePhoto(String filePath){

		File profileImage = new File(filePath);
		Uri uri = Uri.fromFile(profileImage);
		cropImageCaller = "editProfilePhoto";


		CropImage.activity()
				.setCropMenuCropButtonTitle("บันทึก")

				.setOutputUri(uri)
				.setOutputCompressQuality(20)
				.setRequestedSize(500, 500, CropImageView.RequestSizeOptions.RESIZE_INSIDE)
				.setGuidelines(CropImageView.Guidelines.ON)
				.start(activity);


	}
	/**
	 * Routes a crop result by the last caller that was set: "editProfilePhoto" goes to
	 * callbackCrop and anything else to callbackBeforeAfter. One of the two starter methods must
	 * have run first, since a null caller throws here.
	 */
	public static void cropImageCallback(String out){
		if(cropImageCaller.equalsIgnoreCase("editProfilePhoto")){
			callbackCrop(out);
		}else{
			callbackBeforeAfter(out);
		}
	}






	/**
	 * Set by editProfilePhoto and by chooseBeforeAfter; whichever ran last wins.
	 */
	private static String cropImageCaller;

	/**
	 * Records the target path in pickImageSvc and opens the system image chooser. The result
	 * returns to the activity under the CropImage chooser request code, and the crop callback then
	 * goes to callbackBeforeAfter.
	 */
	public static void chooseBeforeAfter(String filePath){


		File imagePath = new File(filePath);

		pickImageSvc = filePath;
		cropImageCaller = "chooseBeforeAfter";
		ProUtil.log("pick image "+imagePath);



			Intent getContentIntent = new Intent();
			getContentIntent.setType("image/*");
			getContentIntent.setAction(Intent.ACTION_GET_CONTENT);

			Intent chooserIntent = Intent.createChooser(getContentIntent, "Select Picture");
			activity.startActivityForResult(chooserIntent, CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE);



	}
	/**
	 * Path passed to the last chooseBeforeAfter call; it is public, so code outside this class can
	 * read it.
	 */
	public static String pickImageSvc;


	/**
	 * Sends callbackBeforeAfter with the file path as uri.
	 */
	public static void callbackBeforeAfter(final String filePath){

		CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
			public void executeUsing(CoronaRuntime runtime) {
				LuaState L = runtime.getLuaState();
				L.getGlobal("Runtime");
			L.getField(-1, "dispatchEvent");
			L.pushValue(-2);

				L.newTable();
				final int eventtable = L.getTop();
			L.pushString("callbackBeforeAfter");
			L.setField(eventtable, "name");
			L.pushString(filePath);
			L.setField(eventtable, "uri");
			L.call(2, 0);
		}};
		dispatcher.send(task);

	}
	
	/**
	 * Sends editProfilePhoto with the cropped file path as uri.
	 */
	public static void callbackCrop(final String filePath){

		CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
			public void executeUsing(CoronaRuntime runtime) {
				LuaState L = runtime.getLuaState();
				L.getGlobal("Runtime");
			L.getField(-1, "dispatchEvent");
			L.pushValue(-2);

				L.newTable();
				final int eventtable = L.getTop();
			L.pushString("editProfilePhoto");
			L.setField(eventtable, "name");
			L.pushString(filePath);
			L.setField(eventtable, "uri");
			L.call(2, 0);
		}};
		dispatcher.send(task);

	}
	/**
	 * Sends an event named callbackEvent with status failed and a reason, so one helper serves
	 * several flows.
	 */
	public static void dispatchFailReason(final String reason, final String callbackEvent){
		CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
			public void executeUsing(CoronaRuntime runtime) {
				LuaState L = setupDispatchEvent(runtime);

				final int eventtable = L.getTop();
			L.pushString(callbackEvent);
			L.setField(eventtable, "name");
			L.pushString("failed");
			L.setField(eventtable, "status");
			L.pushString(reason);
			L.setField(eventtable, "reason");


			L.call(2, 0);
		}};
		dispatcher.send(task);
	}
	/**
	 * Sends an event named callbackEvent with only a status.
	 */
	public static void dispatchSuccessOrFail(final String status, final String callbackEvent){
		CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
			public void executeUsing(CoronaRuntime runtime) {
				LuaState L = setupDispatchEvent(runtime);

				final int eventtable = L.getTop();
			L.pushString(callbackEvent);
			L.setField(eventtable, "name");
			L.pushString(status);
			L.setField(eventtable, "status");


			L.call(2, 0);
		}};
		dispatcher.send(task);
	}

	/**
	 * Downloads production/user/<uid>/<filename> from Storage into doc plus filename, then unzips
	 * it by name. ok is dispatched before unzipping starts, so the event does not confirm the
	 * unzip. A failed download sends failed.
	 */
	public static void downloadZipByName(final String filename, final String callbackEvent){

		if(uid == null){

			return;
		}
		StorageReference pathRef = FirebaseStorage.getInstance().getReference().child("production/user/"+uid+"/"+filename);

		ProUtil.log("downloading zip at : " + pathRef.toString());
		try {
			String filePath = doc+filename;
			
			



			File localFile = new File(filePath);

			pathRef.getFile(localFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
				@Override
				public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
					dispatchSuccessOrFail("ok", callbackEvent);

					ProUtil.log("download "+filename + " ok, unzipping now");
					ProUtil.unzipByName(filename);

				}
			}).addOnFailureListener(new OnFailureListener() {
				@Override
				public void onFailure(@NonNull Exception exception) {
					dispatchSuccessOrFail("failed", callbackEvent);

				}
			});
		}catch(Exception e){
			dispatchSuccessOrFail("failed", callbackEvent);

		}
	}

	/**
	 * Downloads the user's boxes.zip to a full local path and sends downloadBoxesZipFile with
	 * status complete or "fail" (not "failed" as elsewhere).
	 */
	public static void downloadBoxesZipFile(final String filePath) {
		StorageReference pathRef = FirebaseStorage.getInstance().getReference().child("production/user/" + uid + "/boxes.zip");

		ProUtil.log("downloading zip at : " +  pathRef.toString());
		try {

			File localFile = new File(filePath);

			
			
			
			pathRef.getFile(localFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
				@Override
				public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {

					CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
						public void executeUsing(CoronaRuntime runtime) {
							LuaState L = setupDispatchEvent(runtime);

							final int eventtable = L.getTop();
						L.pushString("downloadBoxesZipFile");
						L.setField(eventtable, "name");
						L.pushString("complete");
						L.setField(eventtable, "status");

							L.call(2, 0);

					}};
					dispatcher.send(task);
				}
			}).addOnFailureListener(new OnFailureListener() {
				@Override
				public void onFailure(@NonNull Exception exception) {
					CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
						public void executeUsing(CoronaRuntime runtime) {
							LuaState L = setupDispatchEvent(runtime);

							final int eventtable = L.getTop();
						L.pushString("downloadBoxesZipFile");
						L.setField(eventtable, "name");
						L.pushString("fail");
						L.setField(eventtable, "status");

							L.call(2, 0);

					}};
					dispatcher.send(task);
				}
			});
		}catch(Exception e){
			
		}
	}
	/**
	 * Syncs the id fields with the auth state. When nobody is signed in it clears them and the
	 * token. Returns true when signed out.
	 */
	public static boolean isLoggedOut(){
		FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
		if( currentUser == null ){
			MY_UID = null;
			uid = null;
			fcm = null;

		}else{
			uid  = currentUser.getUid();
			MY_UID = uid;
		}
		return currentUser == null;
	}
	/**
	 * Uploads doc plus path to production/user/<MY_UID>/before/<idx>.jpg, then fetches the
	 * download URL and sends uploadBeforeAfter with idx as day and the URL. Upload failure is only
	 * logged, so Lua only hears about success.
	 */
	public static void uploadBeforeAfter(String path, final String idx){
		if(MY_UID == null){
			return;
		}
		final StorageReference pathRef = FirebaseStorage.getInstance().getReference().child("production/user/"+MY_UID+"/before/"+ idx +".jpg");
		
		ProUtil.log( "uploadBeforeAfter  " +  pathRef.toString());
		try {

			String filePath = doc+path;
			File file = new File(filePath);
			Uri uri = Uri.fromFile(file);

			pathRef.putFile(uri).addOnFailureListener(new OnFailureListener() {
				@Override
				public void onFailure(@NonNull Exception exception) {
					
					ProUtil.log( "fail uploadAfter" );
				}
			}).addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
				@Override
				public void onComplete(@NonNull Task<UploadTask.TaskSnapshot> task) {
					
				}
			}).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
				@Override
				public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
					
					pathRef.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
						@Override
						public void onSuccess(Uri uri) {
							ProUtil.log(" success uploadBeforeAfter " +  uri);

							
							CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
								public void executeUsing(CoronaRuntime runtime) {
									LuaState L = setupDispatchEvent(runtime);

									final int eventtable = L.getTop();
								L.pushString("uploadBeforeAfter");
								L.setField(eventtable, "name");
								L.pushString(idx);
								L.setField(eventtable, "day");
								L.pushString(uri.toString());
								L.setField(eventtable, "url");

								L.pushString("ok");
								L.setField(eventtable, "status");
									L.call(2, 0);
							}};
							dispatcher.send(task);

						}
					});

				}
			});
		}catch(Exception e){
			ProUtil.log("error uploading ba " +  path);
		}
	}
	/**
	 * Uploads doc plus path to production/user/<MY_UID>/<path> and reports ok or failed through an
	 * event named callbackEvent.
	 */
	public static void uploadZipByName(String path, final String callbackEvent){
		if(MY_UID == null){
			return;
		}
		final StorageReference pathRef = FirebaseStorage.getInstance().getReference().child("production/user/"+MY_UID+"/"+path);
		ProUtil.log("uploadZipByName zip " +  pathRef.toString());
		try {

			String filePath = doc+path;
			File file = new File(filePath);
			Uri uri = Uri.fromFile(file);

			pathRef.putFile(uri).addOnFailureListener(new OnFailureListener() {
				@Override
				public void onFailure(@NonNull Exception exception) {
					
					dispatchSuccessOrFail("failed", callbackEvent);
				}
			}).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
				@Override
				public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
					
					dispatchSuccessOrFail("ok", callbackEvent);


				}
			});
		}catch(Exception e){
			ProUtil.log("error uploading zip " +  path);
		}
	}

	/**
	 * Uploads a file given by its full path to the user's boxes.zip, the object that
	 * downloadBoxesZipFile reads back, and sends uploadZipToFirebase with complete or failed.
	 */
	public static void uploadZipToFirebase(final String path){
		if(MY_UID == null){
			return;
		}
		final StorageReference pathRef = FirebaseStorage.getInstance().getReference().child("production/user/" + MY_UID + "/boxes.zip");
		ProUtil.log("uploading zip " +  pathRef.toString());
		try {

			File file = new File(path);

			Uri filef = Uri.fromFile(file);
			
			
			
			pathRef.putFile(filef).addOnFailureListener(new OnFailureListener() {
				@Override
				public void onFailure(@NonNull Exception exception) {
					CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
						public void executeUsing(CoronaRuntime runtime) {
							LuaState L = setupDispatchEvent(runtime);
							final int eventtable = L.getTop();
						ProUtil.log("upload failed");


						L.pushString("uploadZipToFirebase");
						L.setField(eventtable, "name");

						L.pushString("failed");
						L.setField(eventtable, "status");
							L.call(2, 0);
					}};
					dispatcher.send(task);

				}
			}).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
				@Override
				public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
					CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
						public void executeUsing(CoronaRuntime runtime) {
							LuaState L = setupDispatchEvent(runtime);
							final int eventtable = L.getTop();
						ProUtil.log( "upload complete");


						L.pushString("uploadZipToFirebase"    );
								L.setField(eventtable, "name");

									L.pushString("complete");
									L.setField(eventtable, "status");

									L.call(2, 0);
					}};
					dispatcher.send(task);

				}
			});
		}catch(Exception e){
			
		}
	}


	/**
	 * Exchanges a Facebook access token for a Firebase credential and signs in. On success the id
	 * fields are set and the membership record is checked, using the no-email variant when the
	 * account has no email. Failure goes to checkProviders.
	 */
	public static void loginFacebook( final String token) {

		AuthCredential credential = FacebookAuthProvider.getCredential(token);
		mAuth.signInWithCredential(credential).addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
			@Override
			public void onComplete(@NonNull Task<AuthResult> task) {

				if(task.isSuccessful()){
					FirebaseUser user = mAuth.getCurrentUser();

						uid = user.getUid();
						MY_UID = uid;
					if(user.getEmail() != null) {
						createMembershipForFacebook(user.getEmail());
					}else{
						createMembershipForFacebookWithNoEmail();
					}
				}else{

					checkProviders(task,"loginFacebook");

				}
			}
		});
	}
	
	/**
	 * Sorts a sign-in failure by its message. Text containing "provider" sends callbackEvent with
	 * reason "providers"; anything else sends loginFacebook failed. It is only called for an
	 * unsuccessful task, whose exception is set.
	 */
	public static void checkProviders(Task task, String callbackEvent){
		if(task.getException().getMessage().contains("provider")){
			ProUtil.log("privder fail");
			dispatchFailReason("providers",callbackEvent);
		}else{
			loginStatus("failed", null);
		}
	}
	/**
	 * Sends queryAllFirebaseEntries with status "last".
	 */
	private static void sendLastEntries(){
		CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
			public void executeUsing(CoronaRuntime runtime) {
				LuaState L = setupDispatchEvent(runtime);

				final int eventtable = L.getTop();
			L.pushString("queryAllFirebaseEntries");
			L.setField(eventtable, "name");
			L.pushString("last");
			L.setField(eventtable, "status");


			L.call(2, 0);
		}};
		dispatcher.send(task);
	}

	/**
	 * Mirrors one day's diary entries into Lua. Under entries/<date>, each child is a meal holding
	 * a map of entries. Every entry is sent as its own entryAdded, entryChanged or entryRemoved
	 * event, carrying mealName and the entry's fields. Only one date is watched at a time.
	 */
	public static void setupThisDayListener( final String thisDate){
		if(uid == null){
			ProUtil.log( "uid null ignoring");
			return;
		}
		

		// recentref is set here from uid.
		recentref = getDatabaseReference().child("user").child(uid).child("recent");


		ProUtil.log("Setting up this day listener : " + uid);
		// The old listener is removed from the old entriesRef before entriesRef is reassigned; in
		// the other order, it would stay attached to the previous date.
		if(entriesListener !=null){
			entriesRef.removeEventListener(entriesListener);
		}
		 entriesRef = getDatabaseReference().child("user").child(uid).child("entries").child(thisDate);

		 ProUtil.log("entries listener : " + entriesRef.toString());
		// Once attached, onChildAdded fires once for every meal already stored, so the first
		// events load the day's existing entries.
		entriesListener = entriesRef.addChildEventListener(new ChildEventListener() {
			@Override
			public void onChildAdded(@NonNull final DataSnapshot dataSnapshot, String s) {
				ProUtil.log("onChildAdded " + entriesRef.toString());

				if (!dataSnapshot.exists() ) return;
				if(dataSnapshot.getValue() == null) return;
				// Children named id, dietRandom or path are not meals and are skipped.
				if(dataSnapshot.getKey().equalsIgnoreCase("id")) return;
				if(dataSnapshot.getKey().equalsIgnoreCase("dietRandom")) return;
				if(dataSnapshot.getKey().equalsIgnoreCase("path")) return;


				final Map<String, Object> rdict = (Map<String, Object>) dataSnapshot.getValue();

				
				// Sends one event per entry: a meal with 3 entries sends 3 entryAdded events.
				for(final String k : rdict.keySet()) {

					CoronaRuntimeTask rowTask = new CoronaRuntimeTask() {
						@Override
						public void executeUsing(CoronaRuntime runtime) {
							LuaState L = setupDispatchEvent(runtime);


							final int eventtable = L.getTop();
							L.pushString("entryAdded");
							L.setField(eventtable, "name");
							L.pushString(dataSnapshot.getKey());
							L.setField(eventtable, "mealName");

							// The entry's fields are copied straight onto the event table, so Lua
							// reads them next to name and mealName.
							pushMap(L, (Map<String, Object>) rdict.get(k), eventtable);

							L.call(2, 0);

						}
					};
					dispatcher.send(rowTask);
				}
			}

			@Override
			public void onChildChanged(@NonNull DataSnapshot dataSnapshot, String s) {
				// A change to any entry resends every entry of that meal, so editing one of 3
				// breakfast entries sends 3 entryChanged events. Deleting one entry from a meal
				// that keeps others also arrives here, and the deleted entry is simply absent.
				ProUtil.log("onChildChanged " + entriesRef.toString());

				if (!dataSnapshot.exists()) return;
				if(dataSnapshot.getValue() == null) return;
				if(dataSnapshot.getKey().equalsIgnoreCase("id")) return;
				if(dataSnapshot.getKey().equalsIgnoreCase("dietRandom")) return;
				if(dataSnapshot.getKey().equalsIgnoreCase("path")) return;



				final Map<String, Object> rdict = (Map<String, Object>) dataSnapshot.getValue();


				for(final String k : rdict.keySet()) {

					CoronaRuntimeTask rowTask = new CoronaRuntimeTask() {
						@Override
						public void executeUsing(CoronaRuntime runtime) {
							LuaState L = setupDispatchEvent(runtime);

							final int eventtable = L.getTop();
							L.pushString("entryChanged");
							L.setField(eventtable, "name");
							L.pushString(dataSnapshot.getKey());
							L.setField(eventtable, "mealName");

							pushMap(L, (Map<String, Object>) rdict.get(k), eventtable);

							L.call(2, 0);

						}
					};
					dispatcher.send(rowTask);
				}
			}

			@Override
			public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
				// Fires when a whole meal goes, which happens when its last entry is deleted. The
				// snapshot holds the meal's data from before the removal, so each removed entry
				// gets one entryRemoved event.
				ProUtil.log("onChildRemoved " + entriesRef.toString());

				if (!dataSnapshot.exists()) return;
				if(dataSnapshot.getValue() == null) return;
				if(dataSnapshot.getKey().equalsIgnoreCase("id")) return;
				if(dataSnapshot.getKey().equalsIgnoreCase("dietRandom")) return;

				if(dataSnapshot.getKey().equalsIgnoreCase("path")) return;


				final Map<String, Object> rdict = (Map<String, Object>) dataSnapshot.getValue();


				for(final String k : rdict.keySet()) {

					CoronaRuntimeTask rowTask = new CoronaRuntimeTask() {
						@Override
						public void executeUsing(CoronaRuntime runtime) {
							LuaState L = setupDispatchEvent(runtime);
							final int eventtable = L.getTop();
							L.pushString("entryRemoved");
							L.setField(eventtable, "name");
							L.pushString(dataSnapshot.getKey());
							L.setField(eventtable, "mealName");

								pushMap(L, (Map<String, Object>) rdict.get(k), eventtable);

							L.call(2, 0);

						}
					};
					dispatcher.send(rowTask);
				}






			}

			@Override
			public void onChildMoved(@NonNull DataSnapshot dataSnapshot, String s) {
				// Moves are only logged.
				ProUtil.log("onChildRemoved " + entriesRef.toString());

			}

			@Override
			public void onCancelled(@NonNull DatabaseError databaseError) {
				ProUtil.log("onCancelled " + databaseError.getMessage());
			}
		});
	}



	public static void fbLogout(){
		// Logs out of the Facebook SDK only; Firebase stays signed in.
		LoginManager.getInstance().logOut();
	}
	/**
	 * Registers the Facebook login callback and starts login with the email and public_profile
	 * permissions. Success sends facebookCallbackEvent with type success and the access token,
	 * which loginFacebook can turn into a Firebase sign-in; cancel and error send type cancel or
	 * error. The login screen's result comes back through ActivityResultHandler, which passes it
	 * to callbackManager.
	 */
	public static void fb(){

		ProUtil.log("loging in facebook");
		LoginManager.getInstance().registerCallback(callbackManager,
				new FacebookCallback<LoginResult>() {

					@Override
					public void onSuccess(LoginResult loginResult) {



						final String token = loginResult.getAccessToken().getToken();
						CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
							public void executeUsing(CoronaRuntime runtime) {
								LuaState L = runtime.getLuaState();
								L.getGlobal("Runtime");
							L.getField(-1, "dispatchEvent");
							L.pushValue(-2);

								L.newTable();
								final int eventtable = L.getTop();
							L.pushString("facebookCallbackEvent");
							L.setField(eventtable, "name");
							L.pushString(token);
							L.setField(eventtable, "token");
							L.pushString("success");
							L.setField(eventtable, "type");
								L.call(2, 0);
						}};
						dispatcher.send(task);
					}

					@Override
					public void onCancel() {
						ProUtil.log("login facebook cancel");
						CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
							public void executeUsing(CoronaRuntime runtime) {
								LuaState L = runtime.getLuaState();
								L.getGlobal("Runtime");
							L.getField(-1, "dispatchEvent");
							L.pushValue(-2);

								L.newTable();
								final int eventtable = L.getTop();
							L.pushString("facebookCallbackEvent");
							L.setField(eventtable, "name");
							L.pushString("cancel");
							L.setField(eventtable, "type");
								L.call(2, 0);
						}};
						dispatcher.send(task);
					}

					@Override
					public void onError(FacebookException exception) {

						CoronaRuntimeTask task = new CoronaRuntimeTask(){@Override
							public void executeUsing(CoronaRuntime runtime) {
								LuaState L = runtime.getLuaState();
								L.getGlobal("Runtime");
							L.getField(-1, "dispatchEvent");
							L.pushValue(-2);

								L.newTable();
								final int eventtable = L.getTop();
							L.pushString("facebookCallbackEvent");
							L.setField(eventtable, "name");
							L.pushString("error");
							L.setField(eventtable, "type");
								L.call(2, 0);
						}};
						dispatcher.send(task);
					}
				});

		LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("email", "public_profile"));

	}


	/**
	 * Activity used for the sign-in listeners, Facebook login, cropping and the request queue; set
	 * by init.
	 */
	private static CustomCoronaActivity activity;


	/**
	 * Passes activity results to the Facebook callback manager and stops once the manager claims
	 * one; other results are not handled here.
	 */
	private static class ActivityResultHandler implements CoronaActivity.OnActivityResultHandler {
		public ActivityResultHandler() {

		}


		@Override
		public void onHandleActivityResult(CoronaActivity activity, int requestCode, int resultCode, Intent data) {
			ProUtil.log("ActivityResultHandler");

			if(callbackManager.onActivityResult(requestCode, resultCode, data)){
				return;
			}

			
		}






	};

	/**
	 * Request queue shared by every push request.
	 */
	private static RequestQueue fcmQueue;
	/**
	 * Returns null when no context is given, so the caller can skip sending. The queue is built on
	 * the application context, so it does not keep an activity alive.
	 */
	private static RequestQueue requestQueue(Context context){
		if(context == null){
			ProUtil.log("activity null");
			return null;
		}
		// One queue, started once, serves every message.
		if(fcmQueue == null) fcmQueue = Volley.newRequestQueue(context.getApplicationContext());
		return fcmQueue;
	}
	/**
	 * Endpoint read from the fcm.api system property, with a built-in default when the property is
	 * unset.
	 */
	private static String FCM_API = System.getProperty("fcm.api", "https://fcm.googleapis.com/fcm/send");
	/**
	 * Sent as the Authorization header of every push request.
	 */
	private static String serverKey = "key=YOUR_FCM_SERVER_KEY";


	/**
	 * Posts one notification to a single device token, with from as the title, bodyText as the
	 * body, and the default sound. A null token sends nothing. HTTP results are only logged, and a
	 * JSONException while building the body is printed.
	 */
	public static void sendFCM(String tokenID, String from, String bodyText, Context context){
		if(tokenID == null){ return; }
		try{
			ProUtil.log("Sending to : " + tokenID + " msg : " +  bodyText);
			// Create the FCM Message Object.
			JSONObject obj = new JSONObject();
			JSONObject subObj = new JSONObject();
			subObj.put("body", bodyText);
			subObj.put("title", from);
			subObj.put("sound", "default");
			obj.put("to", tokenID);
			obj.put("notification",  subObj);

			JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(FCM_API, obj,
					new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							ProUtil.log("Response:  " + response.toString());

						}
					}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					ProUtil.log("Error Response:  " + error.toString());
				}
			}){
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					Map<String, String> params = new HashMap<String, String>();
					params.put("Authorization",  serverKey);
					params.put("Content-Type", "application/json");
					return params;
				}
			};

			// Both calls return the same queue once it exists.
			if(requestQueue(context)!=null){
				requestQueue(context).add(jsonObjectRequest);
			}else{
				ProUtil.log("act null");
			}

		}catch( JSONException e){
			e.printStackTrace();
		}
	}
	

	
	/**
	 * Copies a map onto the Lua table at index, key by key. Long, Double and Boolean values become
	 * Lua numbers or booleans. A HashMap becomes a sub-table one level deep, whose non-number
	 * values are read as strings. Any other value is read as a String.
	 */
	private static void pushMap(LuaState L, Map<String,Object> map, int index){
		for(Map.Entry< String, Object> entry : map.entrySet() ){
			if(entry.getValue().getClass() == Long.class){
				L.pushNumber((long) entry.getValue() );

			}else if(entry.getValue().getClass() == HashMap.class) {
				HashMap<String,Object> dict = (HashMap<String, Object>) entry.getValue();
				L.newTable(0, dict.size());
				int dtable = L.getTop();
				for(Map.Entry< String, Object> entry2 : dict.entrySet()) {
					if (entry2.getValue().getClass() == Long.class) {
						L.pushNumber((long) entry2.getValue());

					}else if (entry2.getValue().getClass() == Double.class) {
						L.pushNumber((double) entry2.getValue());

					} else {
						if(entry2.getKey().equals("code")){
							ProUtil.log((String) entry2.getValue());
						}
						L.pushString((String) entry2.getValue());
					}
					L.setField(dtable, entry2.getKey());

				}
			}
			else if(entry.getValue().getClass() == Double.class){
				L.pushNumber((double) entry.getValue());

			}else if(entry.getValue().getClass() == Boolean.class){
				L.pushBoolean((boolean) entry.getValue());

			} else{
				L.pushString((String) entry.getValue() );
			}
			L.setField(index, entry.getKey());
		}
	}
	/**
	 * Recursive counterpart of pushMap: nested HashMaps become sub-tables at any depth, and
	 * Integer and String values are handled as well.
	 */
	public static void push(Map<String,Object> info, LuaState L, int index){
		for(Map.Entry<String,Object> entry: info.entrySet()) {
			if (entry.getValue().getClass() == Long.class) {
				L.pushNumber((long) entry.getValue());
			} else if (entry.getValue().getClass() == HashMap.class) {

				HashMap<String, Object> dict = (HashMap<String, Object>) entry.getValue();
				L.newTable(0, dict.size());
				final int dtable = L.getTop();
				push(dict, L, dtable);
			} else if (entry.getValue().getClass() == Double.class) {
				L.pushNumber((double) entry.getValue());
			} else if (entry.getValue().getClass() == Boolean.class) {
				L.pushBoolean((boolean) entry.getValue());
			} else if (entry.getValue().getClass() == Integer.class) {
				L.pushNumber((int)entry.getValue());
			} else if (entry.getValue().getClass() == String.class) {
				L.pushString((String) entry.getValue());
			}
			L.setField(index, entry.getKey());
		}
	}
	
	/**
	 * Builds a Lua table from dict and stores it as rtable[rkey]. Long, Double, Boolean, String
	 * and Integer values are copied, and nested HashMaps recurse into sub-tables; values of other
	 * classes, such as lists, are left out. Example: {"a":1,"b":{"c":"x"}} under "info" becomes
	 * event.info = {a=1, b={c="x"}}.
	 */
	public static void pushDict(LuaState L, HashMap<String,Object> dict, int rtable, String rkey){
		L.newTable(0, dict.size());
		final int dtable = L.getTop();
		for(Map.Entry<String,Object> entry: dict.entrySet()){
			if (entry.getValue().getClass() == Long.class ){
				L.pushNumber((long)entry.getValue());
				L.setField(dtable, entry.getKey());
			}else if (entry.getValue().getClass() == Double.class ){
				L.pushNumber((double)entry.getValue());
				L.setField(dtable, entry.getKey());
			}else if (entry.getValue().getClass() == Boolean.class ){
				L.pushBoolean((boolean)entry.getValue());
				L.setField(dtable, entry.getKey());
			}else if (entry.getValue().getClass() == String.class ){
				L.pushString((String) entry.getValue());
				L.setField(dtable, entry.getKey());
			}else if (entry.getValue().getClass() == Integer.class ){
				L.pushInteger((int) entry.getValue());
				L.setField(dtable, entry.getKey());
			}else if(entry.getValue().getClass() == HashMap.class) {
				pushDict(L, (HashMap<String, Object>) entry.getValue(), dtable, entry.getKey());
			}
		}
		// setField pops the finished table, so the stack is back where it was before the call.
		L.setField(rtable, rkey);

	}

	/**
	 * Returns today's local date as a four-digit year, month and day joined by hyphens, used as a
	 * grouping key.
	 */
	private static  String getToday() {
		Calendar c = Calendar.getInstance();
		Date d = c.getTime();

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.format(d);
	}
	/**
	 * Pushes a snapshot's value as the matching Lua type; a value of any other class pushes
	 * nothing.
	 */
	private static void pushValue(LuaState L, DataSnapshot dataSnapshot){
		if(dataSnapshot.getValue().getClass() == Long.class){
			L.pushNumber((long)dataSnapshot.getValue());
		}else if(dataSnapshot.getValue().getClass() == Double.class){
			L.pushNumber((double)dataSnapshot.getValue());
		}else if(dataSnapshot.getValue().getClass() == Boolean.class){
			L.pushBoolean((boolean)dataSnapshot.getValue());
		}else if(dataSnapshot.getValue().getClass() == String.class){
			L.pushString((String) dataSnapshot.getValue());
		}else if(dataSnapshot.getValue().getClass() == Integer.class){
			L.pushInteger((int)dataSnapshot.getValue());
		}
	}
}
