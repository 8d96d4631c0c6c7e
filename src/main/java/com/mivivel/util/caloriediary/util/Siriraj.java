/*
 * Bridges the app's Lua layer, running on the Corona runtime, to Firebase. Write methods place
 * step-challenge data under stage/siriraj/stepChallenge and return at once. Read methods register
 * a single-value listener, and the listener's callback wraps the result in a CoronaRuntimeTask
 * sent through the shared dispatcher, so the Lua state is touched only inside executeUsing on the
 * runtime thread. Each reply reaches Lua as a Runtime event whose name field is the request's own
 * label, optionally with uid, status, walk or info fields; pushDict turns snapshot maps into
 * nested Lua tables. getSirirajReference must run before a callback reads dispatcher, which every
 * database read here ensures by building its query through it.
 */
package com.mivivel.util.caloriediary.util;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.mivivel.util.caloriediary.ProUtil;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.naef.jnlua.LuaState;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class Siriraj {
	
	
	/**
	 * Tag passed to ProUtil.log in getUserInfo2.
	 */
	private static String TAG = "Siriraj";
	
	/**
	 * Reassigned on every getSirirajReference call from the current Corona activity, so it holds
	 * the dispatcher fetched most recently; listener callbacks read it later to queue work on the
	 * Lua runtime thread.
	 */
	private static CoronaRuntimeTaskDispatcher dispatcher;
	
	/**
	 * Obtained once, when the class is first loaded; every database reference in this class
	 * derives from this instance.
	 */
	private static FirebaseDatabase database = FirebaseDatabase.getInstance();
	
	// Pushes the map as a new Lua table (nested maps recursively) and stores it as field "key" of the table at "table".
	private static void pushDict(LuaState luaState,HashMap<String,Object> hashMap,int table,String key) {
		// The second argument presizes the hash part for one slot per map entry; the array part
		// stays empty because all keys are strings.
		luaState.newTable(0,hashMap.size());
		// An absolute index is required because each push below shifts negative indices. For the
		// same reason the parent index passed as table must be absolute, which is why callers pass
		// getTop() values.
		int index = luaState.getTop();

		for (Map.Entry<String, Object> entry : hashMap.entrySet()) {
			
			// Matching uses exact class equality, so any value whose class is not one of those
			// listed, for example a list, is skipped and gets no field. Each branch pushes one
			// value and setField pops it, which keeps the new table on top.
			if (entry.getValue().getClass() == Long.class) {
				Long lg = (Long) entry.getValue();
				// Lua receives numbers as doubles, so a Long 12345 arrives as 12345.0, and whole
				// numbers above 2^53 lose precision.
				luaState.pushNumber(lg.doubleValue());
				luaState.setField(index, entry.getKey());
			} else if (entry.getValue().getClass() == Double.class) {
				luaState.pushNumber((Double) entry.getValue());
				luaState.setField(index, entry.getKey());
			} else if (entry.getValue().getClass() == Boolean.class) {
				luaState.pushBoolean((Boolean) entry.getValue());
				luaState.setField(index, entry.getKey());
			} else if (entry.getValue().getClass() == String.class) {
				luaState.pushString((String) entry.getValue());
				luaState.setField(index, entry.getKey());
			} else if (entry.getValue().getClass() == Integer.class) {
				luaState.pushInteger((Integer) entry.getValue());
				luaState.setField(index, entry.getKey());
			} else if (entry.getValue().getClass() == HashMap.class)  {
				// The recursive call builds the child table and stores it into this table under
				// the same key, leaving the stack as it found it.
				pushDict(luaState,(HashMap<String, Object>) entry.getValue(),index,entry.getKey());
			}
		}
		// Pops the finished table into the parent, so pushDict's net effect on the stack is zero.
		luaState.setField(table, key);
	}
	
	/**
	 * Downloads the archive at production/user/<muid>/boxes.zip from Firebase Storage to a fixed
	 * app-data file named <muid>.zip, then passes that file name to ProUtil.unzipSirirajProfile.
	 * The method returns before the download finishes.
	 */
	public static void bkknoiDownloadThisUserInfo(final String muid) {
		String box = "production/user/"+muid+"/boxes.zip";
		
		FirebaseStorage storage = FirebaseStorage.getInstance();
		
		StorageReference storageRef = storage.getReference();
		
		StorageReference pathReference = storageRef.child(box);
		
		final String path = "/data/user/0/com.mivivel.util.caloriediary/app_data/"+muid+".zip";
		
		ProUtil.log("downloading zip at : " + pathReference.toString());
		
		try {
			
			// getFile writes into the given local File, and the listeners attached here fire
			// asynchronously once the transfer settles.
			pathReference.getFile(new File(path))
			.addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
				@Override
				public void onSuccess(
						FileDownloadTask.TaskSnapshot taskSnapshot) {

					// Only the bare file name goes to the unzip call; for example, muid "ab12"
					// gives "ab12.zip".
					ProUtil.unzipSirirajProfile(""+muid+".zip");

				}
			}).addOnFailureListener(new OnFailureListener() {
				@Override
				public void onFailure(Exception exception) {
					// On failure Lua receives unzipCompleteSiriraj with status "failed". This
					// method itself dispatches no event on success.
					CoronaRuntimeTask task = new CoronaRuntimeTask() {
						@Override
						public void executeUsing(CoronaRuntime cr) {
							LuaState luaState = cr.getLuaState();
							// These steps leave Runtime, its dispatchEvent function, Runtime again
							// as self, and the event table on the stack. call(2,0) then runs
							// Runtime:dispatchEvent(event) and discards any results. Every event
							// in this class is sent with the same sequence.
							luaState.getGlobal("Runtime");
							luaState.getField(-1,"dispatchEvent");
							luaState.pushValue(-2);
							luaState.newTable();
							int index = luaState.getTop();
							luaState.pushString("unzipCompleteSiriraj");
							luaState.setField(index,"name");
							luaState.pushString("failed");
							luaState.setField(index,"status");
							luaState.call(2,0);
						}
					};
					
					// The dispatcher is fetched directly here because this path never goes through
					// getSirirajReference.
					CoronaEnvironment.getCoronaActivity()
					.getRuntimeTaskDispatcher().send(task);
				}
			});

		} catch (Exception e) {
		}
	
	    return;
	}

	/**
	 * As a side effect, refreshes dispatcher so that it is set for any callback registered on a
	 * reference returned from here. The returned node is the root of all database paths in this
	 * class.
	 */
	private static DatabaseReference getSirirajReference() {
		dispatcher = CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher();
		return database.getReference("stage/siriraj/stepChallenge");
	}
	
	/**
	 * Merges the map's keys into ranking/single/<uid>. updateChildren overwrites only the listed
	 * children, and each listed value replaces its child wholesale; the write is issued without
	 * waiting for completion.
	 */
	public static void bkknoiCheatValue(Map<String,Object> map,String uid) {
		
		getSirirajReference().child("ranking")
		.child("single")
		.child(uid)
		.updateChildren(map);
		
	
	}
	
	/**
	 * Writes under records/<date>/<uid>, which is the same tree that bkknoiGetRecords later reads
	 * in full.
	 */
	public static void bkkNoiSendPastRecords(String uid, String date, Map<String,Object> m) {
		getSirirajReference().child("records").child(date)
		.child(uid).updateChildren(m);
	}

	/**
	 * setValue replaces the whole node with the integer.
	 */
	public static void bkknoiSetLastFcm(int fcmId) {
		getSirirajReference().child("settings").child("lastFcm")
		.setValue(fcmId);
	}
	
	/**
	 * push() creates a child with a fresh unique key, so each call adds a message instead of
	 * replacing one. The message and sender fields are then written as two separate operations,
	 * not as one atomic update.
	 */
	public static void bkknoiFCMMessages(String msg,String sender) {
		DatabaseReference fcmRef =
		getSirirajReference().child("fcm").child("message").push();

		fcmRef.child("message").setValue(msg);
		fcmRef.child("sender").setValue(sender);
	}
	
	/**
	 * Entries are keyed by date, then by user. bkkNoiGetTodaySingleRanking reads the date level,
	 * and updatePastRecords and bkkNoiPasteWalk write the walk field of these same entries.
	 */
	public static void bkkNoiSendStepInfoForSingleRankings(String dateID,String uid,Map<String,Object> m) {
		getSirirajReference().child("ranking").child("single")
		.child(dateID).child(uid).updateChildren(m);
	}
	
	/**
	 * Merges into userInfo/<mobileUserID>/<dateID>, leaving other dates of the same user
	 * untouched.
	 */
	public static void bkknNoiSendIndividualInfo(String mobileUserID,String dateID,Map<String,Object>map) {
		getSirirajReference().child("userInfo").child(mobileUserID).child(dateID).updateChildren(map);
	}
	
	public static void testFirebase(Map<String,Object> map) {
		DatabaseReference ref = database.getReference();
		DatabaseReference st = ref.child("stage");
		DatabaseReference itemRef = st.child("what");
	}
	
	/**
	 * Team entries add a team level above the date: ranking/team/<teamID>/<dateID>/<uid>.
	 */
	public static void bkkNoiSendStepInfoForTeamRankings(String teamID,String dateID,String uid,Map<String,Object> map) {
		getSirirajReference().child("ranking")
		.child("team").child(teamID)
		.child(dateID)
		.child(uid)
		.updateChildren(map);
	}
	
	/**
	 * The "total" key sits beside the date keys under ranking/single, so a date ID equal to
	 * "total" would land in this subtree. setValue replaces any earlier total stored for the date.
	 */
	public static void bkkNoiSendTotalStepForSingle(String dateID,int total) {
		getSirirajReference()
		.child("ranking")
		.child("single")
		.child("total")
		.child(dateID).setValue(total);
	}
	
	/**
	 * The three fields are written independently, so a reader between the writes may see the new
	 * total alongside the old walk or updateDay.
	 */
	public static void bkkNoiUpdateUserInfoTotalAndWalk(String uid,String updateDay,int total,int walk) {
		DatabaseReference ref = getSirirajReference();
	    DatabaseReference pref = ref.child("userInfo").child(uid);
	    pref.child("total").setValue(total);
	    pref.child("walk").setValue(walk);
	    pref.child("updateDay").setValue(updateDay);
	}
	
	/**
	 * The target key comes from the map's own "uid" entry, which is stored in the profile as well.
	 * For example, {"uid":"u7","age":30} merges both fields into profile/u7.
	 */
	public static void bkknoiSendMyProfile(Map<String,Object> m) {
		String mobileUserID = (String) m.get("uid");
		
		getSirirajReference().child("profile")
		.child(mobileUserID)
		.updateChildren(m);
	}

	/**
	 * Each key of singleUsers is a user ID, and its value replaces that user's whole entry under
	 * ranking/single/<today>. For example, {"u1":{"walk":500}} drops any other u1 fields for that
	 * day, while users not listed stay as they were.
	 */
	public static void bkknoiUpdateTodaySingleBulk(Map<String,Object> singleUsers,String today) {
		getSirirajReference().child("ranking").child("single")
		.child(today)
		.updateChildren(singleUsers);
	}
	
	/**
	 * Each key of userInfo becomes a direct child of the userInfo node, and each listed child is
	 * replaced as a whole.
	 */
	public static void bkknoiUpdateUserInfoBulk(Map<String,Object> userInfo,String day) {
		DatabaseReference ref = getSirirajReference().child("userInfo");
		ref.updateChildren(userInfo);
	}
	
	/**
	 * Merges the given keys directly under productionUsersInfo; children not listed are kept.
	 */
	public static void bkknoiUploadProductionUsersInfoBulk(Map<String,Object> uploadAll) {
		getSirirajReference().child("productionUsersInfo")
		.updateChildren(uploadAll);
	}
	
	
	/**
	 * Profiler data is grouped per device under profiler/device/<deviceID>.
	 */
	public static void bkknoiSendProfilerInfo(Map<String,Object> map,String deviceID) {
		getSirirajReference().child("profiler")
		.child("device")
		.child(deviceID)
		.updateChildren(map);
	}
	
	/**
	 * Merges the given keys directly under walkData.
	 */
	public static void bkkNoiSendWalkData(Map<String,Object> full) {
		getSirirajReference().child("walkData")
		.updateChildren(full);
	}

	/**
	 * Reads userInfo2 once and replies with a myUserInfo event.
	 */
	public static void getUserInfo2() {
		getSirirajReference().child("userInfo2")
		.addListenerForSingleValueEvent(new ValueEventListener() {

			// A cancelled read dispatches nothing, so Lua gets no reply in that case.
			@Override
			public void onCancelled(DatabaseError databaseError) {
				
			}

			@Override
			public void onDataChange(DataSnapshot ds) {
				
				// Logs the snapshot's string form before any conversion.
				ProUtil.log(TAG,"userInfo2 XXXX " + ds);
				
			CoronaRuntimeTask task = new CoronaRuntimeTask() {
					
					@Override
					public void executeUsing(CoronaRuntime cr) {
						
						LuaState luaState = cr.getLuaState();

						luaState.getGlobal("Runtime");
						luaState.getField(-1,"dispatchEvent");
						luaState.pushValue(-2);
						luaState.newTable();
						
						int index = luaState.getTop();
						luaState.pushString("myUserInfo");
						luaState.setField(index, "name");
						
						// The snapshot is converted inside the task, on the runtime thread. info
						// is left out when the node is absent, which lets Lua tell an empty result
						// apart.
						if (ds.exists()) {
							HashMap<String,Object> info = (HashMap<String,Object>) ds.getValue();
							Siriraj.pushDict(luaState, info, index, "info");
						}
						
						luaState.call(2,0);
					}
				};
				
				dispatcher.send(task);
		
			}
			
		});
	}
	
	/**
	 * Reads user/<userid>/step, since child accepts a slash-separated path. Both a cancel and a
	 * successful read dispatch bkkNoiGetProductionStep with uid, but info is added only when data
	 * exists, so a cancel and an absent node look the same to Lua.
	 */
	public static void bkkNoiGetProductionStep(final String userid) {
		getSirirajReference()
		.child("user/" + userid + "/step")
		.addListenerForSingleValueEvent(new ValueEventListener() {

			@Override
			public void onCancelled(DatabaseError databaseError) {

				CoronaRuntimeTask task = new CoronaRuntimeTask() {
					
					@Override
					public void executeUsing(CoronaRuntime cr) {
						
						LuaState luaState = cr.getLuaState();

						luaState.getGlobal("Runtime");
						luaState.getField(-1,"dispatchEvent");
						luaState.pushValue(-2);
						luaState.newTable();
						
						int index = luaState.getTop();
						luaState.pushString("bkkNoiGetProductionStep");
						luaState.setField(index, "name");
						
						// The uid is echoed back so that Lua can match each reply to its request
						// when several are outstanding.
						luaState.pushString(userid);
						luaState.setField(index,"uid");
						
						luaState.call(2,0);
					}
				};
				
				dispatcher.send(task);
			}

			@Override
			public void onDataChange(DataSnapshot ds) {

				CoronaRuntimeTask task = new CoronaRuntimeTask() {
					
					@Override
					public void executeUsing(CoronaRuntime cr) {
						
						LuaState luaState = cr.getLuaState();

						luaState.getGlobal("Runtime");
						luaState.getField(-1,"dispatchEvent");
						luaState.pushValue(-2);
						luaState.newTable();
						
						int index = luaState.getTop();
						luaState.pushString("bkkNoiGetProductionStep");
						luaState.setField(index, "name");
						
						if (ds.exists()) {
							// The cast expects the step node to hold keyed children; Long values
							// among them reach Lua as numbers.
							HashMap<String,Object> info = (HashMap<String,Object>) ds.getValue();
							Siriraj.pushDict(luaState, info, index, "info");
						}
						
						luaState.pushString(userid);
						luaState.setField(index,"uid");
						
						luaState.call(2,0);
					}
				};
				
				dispatcher.send(task);
				
			}
			
		});
	}
	
	/**
	 * Runs the same query as bkkNoiGetProductionStep but uses its own event name, so the Lua
	 * listeners for each request can be told apart.
	 */
	public static void bkkNoiGetProductionStepForWalkData(final String userid) {
		getSirirajReference()
		.child("user/" + userid + "/step")
		.addListenerForSingleValueEvent(new ValueEventListener() {

			@Override
			public void onCancelled(DatabaseError databaseError) {

				CoronaRuntimeTask task = new CoronaRuntimeTask() {
					
					@Override
					public void executeUsing(CoronaRuntime cr) {
						
						LuaState luaState = cr.getLuaState();

						luaState.getGlobal("Runtime");
						luaState.getField(-1,"dispatchEvent");
						luaState.pushValue(-2);
						luaState.newTable();
						
						int index = luaState.getTop();
						luaState.pushString("bkkNoiGetProductionStepForWalkData");
						luaState.setField(index, "name");
						
						luaState.pushString(userid);
						luaState.setField(index,"uid");
						
						luaState.call(2,0);
					}
				};
				
				dispatcher.send(task);
			}

			@Override
			public void onDataChange(DataSnapshot ds) {

				CoronaRuntimeTask task = new CoronaRuntimeTask() {
					
					@Override
					public void executeUsing(CoronaRuntime cr) {
						
						LuaState luaState = cr.getLuaState();

						luaState.getGlobal("Runtime");
						luaState.getField(-1,"dispatchEvent");
						luaState.pushValue(-2);
						luaState.newTable();
						
						int index = luaState.getTop();
						luaState.pushString("bkkNoiGetProductionStepForWalkData");
						luaState.setField(index, "name");
						
						if (ds.exists()) {
							HashMap<String,Object> info = (HashMap<String,Object>) ds.getValue();
							Siriraj.pushDict(luaState, info, index, "info");
						}
						
						luaState.pushString(userid);
						luaState.setField(index,"uid");
						
						luaState.call(2,0);
					}
				};
				
				dispatcher.send(task);
				
			}
			
		});
	}
	
	/**
	 * Reads usersInfo/<userid>, a different node from the userInfo tree written elsewhere in this
	 * class.
	 */
	public static void bkkNoiGetProductionUserProfile(final String userid) {
		getSirirajReference()
		.child("usersInfo/" + userid)
		.addListenerForSingleValueEvent(new ValueEventListener() {

			@Override
			public void onCancelled(DatabaseError databaseError) {

				CoronaRuntimeTask task = new CoronaRuntimeTask() {
					
					@Override
					public void executeUsing(CoronaRuntime cr) {
						
						LuaState luaState = cr.getLuaState();

						luaState.getGlobal("Runtime");
						luaState.getField(-1,"dispatchEvent");
						luaState.pushValue(-2);
						luaState.newTable();
						
						int index = luaState.getTop();
						luaState.pushString("bkkNoiGetProductionUserProfile");
						luaState.setField(index, "name");
						
						luaState.pushString(userid);
						luaState.setField(index,"uid");
						
						luaState.call(2,0);
					}
				};
				
				dispatcher.send(task);
			}

			@Override
			public void onDataChange(DataSnapshot ds) {

				CoronaRuntimeTask task = new CoronaRuntimeTask() {
					
					@Override
					public void executeUsing(CoronaRuntime cr) {
						
						LuaState luaState = cr.getLuaState();

						luaState.getGlobal("Runtime");
						luaState.getField(-1,"dispatchEvent");
						luaState.pushValue(-2);
						luaState.newTable();
						
						int index = luaState.getTop();
						luaState.pushString("bkkNoiGetProductionUserProfile");
						luaState.setField(index, "name");
						
						if (ds.exists()) {
							HashMap<String,Object> info = (HashMap<String,Object>) ds.getValue();
							Siriraj.pushDict(luaState, info, index, "info");
						}
						
						luaState.pushString(userid);
						luaState.setField(index,"uid");
						
						luaState.call(2,0);
					}
				};
				
				dispatcher.send(task);
				
			}
			
		});
	}

	/**
	 * Copies the step value stored under updateNumber into the day named by replaceUpdateNumber,
	 * for both the single ranking and userInfo, then reports the copied walk to Lua.
	 */
	public static void bkkNoiPasteWalk(final String userid,String updateNumber,final String replaceUpdateNumber) {
		

		getSirirajReference()
		.child("user/" + userid + "/step/" + updateNumber)
		.addListenerForSingleValueEvent(new ValueEventListener() {
			
			@Override
			public void onDataChange(final DataSnapshot dataSnapshot) {
				
				if (dataSnapshot.exists()) {
					// The cast expects a whole number, which Firebase delivers as Long. For
					// example, 8421 is written as walk to
					// ranking/single/<replaceUpdateNumber>/<userid> and to userInfo/<userid>.
					Long copy = (Long) dataSnapshot.getValue();
					getSirirajReference()
					.child("ranking/single/" + replaceUpdateNumber)
					.child(userid)
					.child("walk")
					.setValue(copy);
					
					getSirirajReference()
					.child("userInfo")
					.child(userid)
					.child("walk")
					.setValue(copy);
					
					// updateDay records the target day, and the next write stamps the updater
					// field with a fixed marker string.
					getSirirajReference()
					.child("userInfo")
					.child(userid)
					.child("updateDay")
					.setValue(replaceUpdateNumber);
					
					getSirirajReference()
					.child("userInfo")
					.child(userid)
					.child("updater")
					.setValue("dimo");
					
					CoronaRuntimeTask task = new CoronaRuntimeTask() {
						
						@Override
						public void executeUsing(CoronaRuntime cr) {
							
							LuaState luaState = cr.getLuaState();
							luaState.getGlobal("Runtime");
							luaState.getField(-1,"dispatchEvent");
							luaState.pushValue(-2);
							luaState.newTable();
							
							int index = luaState.getTop();
							
							luaState.pushString("bkkNoiPasteWalk");
							luaState.setField(index, "name");
							// The task re-reads the captured snapshot and sends walk as a double,
							// such as 8421.0.
							luaState.pushNumber(((Long)dataSnapshot.getValue()).doubleValue());
							luaState.setField(index,"walk");
							luaState.pushString(userid);
							luaState.setField(index,"uid");
							luaState.call(2,0);
						}
					};
					
					dispatcher.send(task);
				} else {
					
					// When the source value is absent, nothing is written, and the event carries
					// only name and uid, the same as on cancel.
					CoronaRuntimeTask task = new CoronaRuntimeTask() {
						
						@Override
						public void executeUsing(CoronaRuntime cr) {
							
							LuaState luaState = cr.getLuaState();
							luaState.getGlobal("Runtime");
							luaState.getField(-1,"dispatchEvent");
							luaState.pushValue(-2);
							luaState.newTable();
							
							int index = luaState.getTop();
							luaState.pushString("bkkNoiPasteWalk");
							luaState.setField(index, "name");
							luaState.pushString(userid);
							luaState.setField(index,"uid");
							luaState.call(2,0);
						}
					};
					
					dispatcher.send(task);
				}
			}

			@Override
			public void onCancelled(DatabaseError databaseError) {
				
				CoronaRuntimeTask task = new CoronaRuntimeTask() {
					
					@Override
					public void executeUsing(CoronaRuntime cr) {
						
						LuaState luaState = cr.getLuaState();
						luaState.getGlobal("Runtime");
						luaState.getField(-1,"dispatchEvent");
						luaState.pushValue(-2);
						luaState.newTable();
						
						int index = luaState.getTop();
						luaState.pushString("bkkNoiPasteWalk");
						luaState.setField(index, "name");
						luaState.pushString(userid);
						luaState.setField(index,"uid");
						luaState.call(2,0);
					}
				};
				
				dispatcher.send(task);
			}
		});

	}
	

	/**
	 * Reads the entire settings node, which includes lastFcm written by bkknoiSetLastFcm and the
	 * profilerStatus child.
	 */
	public static void bkkNoiGetTimeline() {
		getSirirajReference().child("settings")
		.addListenerForSingleValueEvent(new ValueEventListener() {
			
			@Override
			public void onDataChange(final DataSnapshot dataSnapshot) {
				
				if (dataSnapshot.exists()) {
					
					CoronaRuntimeTask task = new CoronaRuntimeTask() {
						
						@Override
						public void executeUsing(CoronaRuntime cr) {
							
							LuaState luaState = cr.getLuaState();

							luaState.getGlobal("Runtime");
							luaState.getField(-1,"dispatchEvent");
							luaState.pushValue(-2);
							luaState.newTable();
							
							int index = luaState.getTop();
							luaState.pushString("bkkNoiGetTimeline");
							luaState.setField(index, "name");
							
							// Existence was checked first, so the cast only ever receives a
							// present node.
							HashMap<String,Object> info = (HashMap<String,Object>) dataSnapshot.getValue();
							Siriraj.pushDict(luaState, info, index, "info");
							
							luaState.call(2,0);
						}
					};
					
					dispatcher.send(task);
					
				} else {
					
					
					CoronaRuntimeTask task = new CoronaRuntimeTask() {
						
						@Override
						public void executeUsing(CoronaRuntime cr) {
							
							LuaState luaState = cr.getLuaState();

							luaState.getGlobal("Runtime");
							luaState.getField(-1,"dispatchEvent");
							luaState.pushValue(-2);
							luaState.newTable();
							
							int index = luaState.getTop();
							luaState.pushString("bkkNoiGetTimeline");
							luaState.setField(index, "name");
							
							luaState.call(2,0);
						}
					};
					
					dispatcher.send(task);
				}
			}

			// A cancelled read dispatches nothing, so Lua gets no bkkNoiGetTimeline event.
			@Override
			public void onCancelled(DatabaseError databaseError) {
				
			}
		});
	}
	
	
	
	/**
	 * Replaces only the walk child of the ranking/single/<date>/<uid> entry; the entry's other
	 * fields are kept.
	 */
	public static void updatePastRecords(final String uid,final String date,final int walk) {
		
		getSirirajReference().child("ranking/single/" + date)
		.child(uid)
		.child("walk")
		.setValue(walk);
		
		
	}
	
	/**
	 * Reads the whole records tree; each date becomes a nested table under info.
	 */
	public static void bkknoiGetRecords() {
		getSirirajReference()
		.child("records")
		.addListenerForSingleValueEvent(new ValueEventListener() {
			
			@Override
			public void onDataChange(final DataSnapshot dataSnapshot) {
				
				if (dataSnapshot.exists()) {
					
					CoronaRuntimeTask task = new CoronaRuntimeTask() {
						
						@Override
						public void executeUsing(CoronaRuntime cr) {
							
							LuaState luaState = cr.getLuaState();

							luaState.getGlobal("Runtime");
							luaState.getField(-1,"dispatchEvent");
							luaState.pushValue(-2);
							luaState.newTable();
							
							int index = luaState.getTop();
							luaState.pushString("bkknoiGetRecords");
							luaState.setField(index, "name");
							
							HashMap<String,Object> info = (HashMap<String,Object>) dataSnapshot.getValue();
							Siriraj.pushDict(luaState, info, index, "info");
							
							luaState.call(2,0);
						}
					};
					
					dispatcher.send(task);
					
				} else {
					
					
					CoronaRuntimeTask task = new CoronaRuntimeTask() {
						
						@Override
						public void executeUsing(CoronaRuntime cr) {
							
							LuaState luaState = cr.getLuaState();

							luaState.getGlobal("Runtime");
							luaState.getField(-1,"dispatchEvent");
							luaState.pushValue(-2);
							luaState.newTable();
							
							int index = luaState.getTop();
							luaState.pushString("bkknoiGetRecords");
							luaState.setField(index, "name");
							
							luaState.call(2,0);
						}
					};
					
					dispatcher.send(task);
				}
			
			}

			// A cancel sends the same name-only event as an absent node, so Lua cannot tell the
			// two apart.
			@Override
			public void onCancelled(DatabaseError databaseError) {

				CoronaRuntimeTask task = new CoronaRuntimeTask() {
					
					@Override
					public void executeUsing(CoronaRuntime cr) {
						
						LuaState luaState = cr.getLuaState();

						luaState.getGlobal("Runtime");
						luaState.getField(-1,"dispatchEvent");
						luaState.pushValue(-2);
						luaState.newTable();
						
						int index = luaState.getTop();
						luaState.pushString("bkknoiGetRecords");
						luaState.setField(index, "name");
						
						luaState.call(2,0);
					}
				};
				
				dispatcher.send(task);
			
			}
			
		});
	}


	/**
	 * Reads the single value at user/<muid>/step/<timeline>. The event includes walk only when
	 * that value exists, and uid is always included.
	 */
	public static void bkknoiCheat(final String muid, String timeline) {
		
				getSirirajReference().child("user")
				.child(muid)
				.child("step")
				.child(timeline)
				.addListenerForSingleValueEvent(new ValueEventListener() {
					
					@Override
					public void onDataChange(final DataSnapshot dataSnapshot) {
						
						if (dataSnapshot.exists()) {
							
							CoronaRuntimeTask task = new CoronaRuntimeTask() {
								
								@Override
								public void executeUsing(CoronaRuntime cr) {
									
									LuaState luaState = cr.getLuaState();

									luaState.getGlobal("Runtime");
									luaState.getField(-1,"dispatchEvent");
									luaState.pushValue(-2);
									luaState.newTable();
									
									int index = luaState.getTop();
									luaState.pushString("bkknoiCheat");
									luaState.setField(index, "name");
									
									// The cast expects a whole-number value, delivered as Long,
									// which is converted to a Lua number.
									luaState.pushNumber(((Long)dataSnapshot.getValue()).doubleValue());
									luaState.setField(index,"walk");
									luaState.pushString(muid);
									luaState.setField(index,"uid");
									
									luaState.call(2,0);
									
								}
							};
							
							dispatcher.send(task);
							
						} else {
							
							CoronaRuntimeTask task = new CoronaRuntimeTask() {
								
								@Override
								public void executeUsing(CoronaRuntime cr) {
									
									LuaState luaState = cr.getLuaState();

									luaState.getGlobal("Runtime");
									luaState.getField(-1,"dispatchEvent");
									luaState.pushValue(-2);
									luaState.newTable();
									
									int index = luaState.getTop();
									luaState.pushString("bkknoiCheat");
									luaState.setField(index, "name");
									luaState.pushString(muid);
									luaState.setField(index,"uid");
									
									luaState.call(2,0);
								}
							};
							
							dispatcher.send(task);
						}
						
						
						
					}

					@Override
					public void onCancelled(DatabaseError databaseError) {
						
						CoronaRuntimeTask task = new CoronaRuntimeTask() {
							
							@Override
							public void executeUsing(CoronaRuntime cr) {
								
								LuaState luaState = cr.getLuaState();

								luaState.getGlobal("Runtime");
								luaState.getField(-1,"dispatchEvent");
								luaState.pushValue(-2);
								luaState.newTable();
								
								int index = luaState.getTop();
								luaState.pushString("bkknoiCheat");
								luaState.setField(index, "name");
								luaState.pushString(muid);
								luaState.setField(index,"uid");
								
								luaState.call(2,0);
							}
						};
						
						dispatcher.send(task);
					}
					
				});

	}


	/**
	 * Reads the whole userInfo tree. When the node is absent, the event has no info; a cancel
	 * sends nothing.
	 */
	public static void bkkNoiGetIndividualInfo() {
		getSirirajReference().child("userInfo").addListenerForSingleValueEvent(new ValueEventListener() {
			
			@Override
			public void onDataChange(final DataSnapshot dataSnapshot) {
				
				if (dataSnapshot.exists()) {
				
					
			
					CoronaRuntimeTask task = new CoronaRuntimeTask() {
						
						@Override
						public void executeUsing(CoronaRuntime cr) {
							
							LuaState luaState = cr.getLuaState();

							luaState.getGlobal("Runtime");
							luaState.getField(-1,"dispatchEvent");
							luaState.pushValue(-2);
							luaState.newTable();
							
							int index = luaState.getTop();
							luaState.pushString("bkkNoiGetIndividualInfo");
							luaState.setField(index, "name");
							
							HashMap<String,Object> info = (HashMap<String,Object>) dataSnapshot.getValue();
							Siriraj.pushDict(luaState, info, index, "info");
							
							luaState.call(2,0);
							
						}
					};
				
					dispatcher.send(task);
						
				} else {
				
	
					CoronaRuntimeTask task = new CoronaRuntimeTask() {
						
						@Override
						public void executeUsing(CoronaRuntime cr) {
							
							LuaState luaState = cr.getLuaState();

							luaState.getGlobal("Runtime");
							luaState.getField(-1,"dispatchEvent");
							luaState.pushValue(-2);
							luaState.newTable();
							
							int index = luaState.getTop();
							luaState.pushString("bkkNoiGetIndividualInfo");
							luaState.setField(index, "name");
							
							luaState.call(2,0);
							
						}
					};
				
					dispatcher.send(task);

					
				}
				
			}
			
			@Override
			public void onCancelled(DatabaseError databaseError) {

			}
		});
	}


	/**
	 * Reads settings/profilerStatus. No event is sent when the node is absent or the read is
	 * cancelled.
	 */
	public static void bkknoiGetProfilerStatus() {
		getSirirajReference().child("settings/profilerStatus")
		.addListenerForSingleValueEvent(new ValueEventListener() {
			
			@Override
			public void onDataChange(final DataSnapshot dataSnapshot) {
				
				if (dataSnapshot.exists()) {
				
					CoronaRuntimeTask task = new CoronaRuntimeTask() {
						
						@Override
						public void executeUsing(CoronaRuntime cr) {
							
							LuaState luaState = cr.getLuaState();

							luaState.getGlobal("Runtime");
							luaState.getField(-1,"dispatchEvent");
							luaState.pushValue(-2);
							luaState.newTable();
							
							int index = luaState.getTop();
							luaState.pushString("bkknoiGetProfilerStatus");
							luaState.setField(index, "name");
							// The cast expects the node to hold a string value.
							luaState.pushString((String)dataSnapshot.getValue());
							luaState.setField(index, "status");
							luaState.call(2,0);
							
						}
					};
				
					dispatcher.send(task);
				}
			}
			
			@Override
			public void onCancelled(DatabaseError databaseError) {

			}
			
		});
	}


	/**
	 * Reads the same userInfo node as bkkNoiGetIndividualInfo under a different event name. Unlike
	 * that method, it sends no event when the node is absent.
	 */
	public static void bkknoiGetUserInfo() {
		getSirirajReference().child("userInfo")
		.addListenerForSingleValueEvent(new ValueEventListener() {
			
			@Override
			public void onDataChange(final DataSnapshot dataSnapshot) {
				if (dataSnapshot.exists()) {
				
					CoronaRuntimeTask task = new CoronaRuntimeTask() {
						
						@Override
						public void executeUsing(CoronaRuntime cr) {
							
							LuaState luaState = cr.getLuaState();

							luaState.getGlobal("Runtime");
							luaState.getField(-1,"dispatchEvent");
							luaState.pushValue(-2);
							luaState.newTable();
							
							int index = luaState.getTop();
							luaState.pushString("bkknoiGetUserInfo");
							luaState.setField(index, "name");
							
							HashMap<String,Object> info = (HashMap<String,Object>) dataSnapshot.getValue();
							Siriraj.pushDict(luaState, info, index, "info");
							
							luaState.call(2,0);
							
						}
					};
				
					dispatcher.send(task);
				}
			}
			
			@Override
			public void onCancelled(DatabaseError databaseError) {

			}
			
		});
		
	}


	/**
	 * Reads the whole profile tree written by bkknoiSendMyProfile and sends an event only when it
	 * exists.
	 */
	public static void bkknoiGetProfile() {
		getSirirajReference().child("profile")
		.addListenerForSingleValueEvent(new ValueEventListener() {
			
			@Override
			public void onDataChange(final DataSnapshot dataSnapshot) {
				
				if (dataSnapshot.exists()) {
			
					CoronaRuntimeTask task = new CoronaRuntimeTask() {
						
						@Override
						public void executeUsing(CoronaRuntime cr) {
							
							LuaState luaState = cr.getLuaState();

							luaState.getGlobal("Runtime");
							luaState.getField(-1,"dispatchEvent");
							luaState.pushValue(-2);
							luaState.newTable();
							
							int index = luaState.getTop();
							luaState.pushString("bkknoiGetProfile");
							luaState.setField(index, "name");
							
							HashMap<String,Object> info = (HashMap<String,Object>) dataSnapshot.getValue();
							Siriraj.pushDict(luaState, info, index, "info");
							
							luaState.call(2,0);
							
						}
					};
				
					dispatcher.send(task);
				}
			}
			
			@Override
			public void onCancelled(DatabaseError databaseError) {

			}
			
			
		});
	}
	
	
	/**
	 * Returns without dispatching when uid is null, so Lua receives no event in that case.
	 */
	public static void bkkNoiGetTodaySingleRanking(final String date,final String uid) {
		
		if (uid == null) return;
		
		// The query is ordered by each user's walk child. The status field tells Lua whether the
		// date has any ranking entries at all.
		getSirirajReference().child("ranking")
		.child("single")
		.child(date)
		.orderByChild("walk")
		.addListenerForSingleValueEvent(new ValueEventListener() {
			
			
			@Override
			public void onDataChange(final DataSnapshot dataSnapshot) {
				
				if (dataSnapshot.exists()) {
				
					CoronaRuntimeTask task = new CoronaRuntimeTask() {
						
						@Override
						public void executeUsing(CoronaRuntime cr) {
							
							LuaState luaState = cr.getLuaState();

							luaState.getGlobal("Runtime");
							luaState.getField(-1,"dispatchEvent");
							luaState.pushValue(-2);
							luaState.newTable();
							
							int index = luaState.getTop();
							luaState.pushString("bkkNoiGetTodaySingleRanking");
							luaState.setField(index, "name");
							// "in rank" comes with the date's entries under info, while the "no
							// rank" branch below sends no info.
							luaState.pushString("in rank");
							luaState.setField(index, "status");
							
							HashMap<String,Object> info = (HashMap<String,Object>) dataSnapshot.getValue();
							Siriraj.pushDict(luaState, info, index, "info");
							
							luaState.call(2,0);
							
						}
					};
				
					dispatcher.send(task);
				
				} else {
					
					CoronaRuntimeTask task = new CoronaRuntimeTask() {
						
						@Override
						public void executeUsing(CoronaRuntime cr) {
							
							LuaState luaState = cr.getLuaState();

							luaState.getGlobal("Runtime");
							luaState.getField(-1,"dispatchEvent");
							luaState.pushValue(-2);
							luaState.newTable();
							
							int index = luaState.getTop();
							luaState.pushString("bkkNoiGetTodaySingleRanking");
							luaState.setField(index, "name");
							luaState.pushString("no rank");
							luaState.setField(index, "status");
							
							luaState.call(2,0);
							
						}
					};
				
					dispatcher.send(task);
				}
				
				
			}
			
			// A cancelled read dispatches nothing.
			@Override
			public void onCancelled(DatabaseError databaseError) {

			}
			
		});
	}
	
}
