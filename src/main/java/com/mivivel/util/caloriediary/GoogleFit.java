/*
 * Bridges Google Fit step and move-minute data into the Corona Lua runtime by dispatching named
 * events ("isStepAuthorized", "isDenied", "dailyStepTask", "getGoogleFitData") through
 * Runtime.dispatchEvent. The path starts at isStepAuthorized, which checks Android runtime
 * permissions and then calls setupGooglefit, which checks the Google account consent. Once both
 * pass, a one-time recording subscription starts a Handler timer that repeatedly launches
 * DailyStepTask to read today's totals and refresh the foreground notification. Separately,
 * newStepQuery runs one StepTask per past date, and each StepTask does blocking history reads. The
 * permissionOK, hardDenied, isSubscribed and account fields gate which of these paths may run.
 */
package com.mivivel.util.caloriediary;

import android.Manifest;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.ansca.corona.permissions.PermissionState;
import com.ansca.corona.permissions.PermissionsServices;
import com.ansca.corona.permissions.PermissionsSettings;
import com.mivivel.util.caloriediary.notification.CalorieNotification;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Tasks;
import com.naef.jnlua.LuaState;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("WeakerAccess")
public class GoogleFit {
    /**
     * Static so that the static sendDenied can reach it; each new instance overwrites it, so
     * events go through the dispatcher of the most recently constructed activity.
     */
    private static CoronaRuntimeTaskDispatcher dispatcher;
    private GoogleSignInAccount account;
    private CustomCoronaActivity activity;
    private FitnessOptions fitnessOptions;
    /**
     * Set only when fine location is refused in the permission callback; while true,
     * createNewTaskForDaily and queryPastStep do nothing, until setupGooglefit reaches its granted
     * branch.
     */
    private boolean hardDenied;
    /**
     * Holds every DailyStepTask still running so cancelDailyStepTask can cancel them; a
     * copy-on-write list lets tasks remove themselves in onPostExecute while the list is being
     * iterated.
     */
    private List<DailyStepTask> dailyStepTaskLists;
    private DailyStepTask foregroundDT;
    private Handler foregroundUpdateHandler;
    private boolean forcingupdate;
    private float totalDistances = 0.0f;
    private int totalSteps = 0;
    private int moveMinutes = 0;
    int interval = 0;

    /**
     * Registers this instance with the activity and caches its dispatcher for the event senders
     * below.
     */
    public GoogleFit(CustomCoronaActivity coronaActivity) {
        activity = coronaActivity;
        dispatcher = coronaActivity.getRuntimeTaskDispatcher();
        coronaActivity.setGoogleFit(this);
    }

    /**
     * Leaves the Lua stack as Runtime, dispatchEvent, Runtime, new table, so callers fill the
     * table at getTop() and then call(2, 0) invokes Runtime:dispatchEvent(table) with Runtime as
     * self.
     */
    private static LuaState setupDispatchEvent(CoronaRuntime runtime) {
        LuaState L = runtime.getLuaState();
        L.getGlobal("Runtime");
        L.getField(-1, "dispatchEvent");

        // Prepare the Lua event listener table.
        L.pushValue(-2);
        L.newTable();

        return L;
    }

    /**
     * Stops the timer and running daily tasks, disables Fit for the signed-in account and resets
     * the subscription and permission flags. After this, the next setupGooglefit must subscribe
     * again, and past dates may be queried again.
     */
    public void disconnect() {
        cancelDailyStepTask();
        if (account != null)
            Fitness.getConfigClient(activity, account).disableFit();
        if (pastStep != null) pastStep.clear();
        isSubscribed = false;
        permissionOK = false;
        account = null;
    }

    /**
     * Answers at once when both the account and permissions were already confirmed; otherwise it
     * rebuilds the state through the runtime-permission check. Activity recognition is checked as
     * well only above API 28, and any missing permission leads to a system request instead of a
     * denial event.
     */
    public void isStepAuthorized() {
        if (account != null && permissionOK) {
            sendAuthorized();
        }
        else {
            PermissionsServices service = new PermissionsServices(CoronaEnvironment.getApplicationContext());
            PermissionState permissionState = service.getPermissionStateFor(Manifest.permission.ACCESS_FINE_LOCATION);
            if (permissionState == PermissionState.GRANTED) {
                if(Build.VERSION.SDK_INT > 28)
                {
                    permissionState = service.getPermissionStateFor(Manifest.permission.ACTIVITY_RECOGNITION);
                    if (permissionState == PermissionState.GRANTED) {
                        buildFitnessClient();
                        ProUtil.log("isStepAuthorized Access granted all");
                    }
                    else {
                        requestPermissions();
                        ProUtil.log("isStepAuthorized Location Granted by Recognition denied");
                    }
                }
                else
                {
                    buildFitnessClient();
                    ProUtil.log("isStepAuthorized Location Granted and below P");
                }

            } else {
                ProUtil.log("isStepAuthorized Access denied localtion");
                requestPermissions();
            }
        }
    }

    /**
     * The requested set matches what isStepAuthorized checks: fine location always, plus activity
     * recognition above API 28. The answer arrives in GoogleFitPermissionHandler.
     */
    private void requestPermissions() {
        ProUtil.log("requestPermissions");
        PermissionsSettings permissionsSettings;
        if(Build.VERSION.SDK_INT > 28) {
            permissionsSettings =  new PermissionsSettings(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACTIVITY_RECOGNITION
            });
        } else
        {
            permissionsSettings =  new PermissionsSettings(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION
            });
        }
        PermissionsServices service = new PermissionsServices(CoronaEnvironment.getApplicationContext());
        service.requestPermissions(permissionsSettings, new GoogleFitPermissionHandler());
    }

    /**
     * Re-reads the actual permission states rather than trusting grantResults, then either
     * continues to account setup or sends isDenied.
     */
    private class GoogleFitPermissionHandler implements CoronaActivity.OnRequestPermissionsResultHandler {
        @Override
        public void onHandleRequestPermissionsResult(CoronaActivity activity, int requestCode, String[] results, int[] grantResults) {
            // Unregisters itself so that this one-shot handler does not receive later permission
            // results.
            PermissionsSettings prevSettings = activity.unregisterRequestPermissionsResultHandler(this);
            if (prevSettings != null) {
                prevSettings.markAsServiced();
            }

            // Check if the requested permission has been allowed by the user.
            PermissionsServices service = new PermissionsServices(activity);

            PermissionState permissionState = service.getPermissionStateFor(Manifest.permission.ACCESS_FINE_LOCATION);
            if (permissionState == PermissionState.GRANTED) {
                // Same rule as isStepAuthorized. A denied recognition permission answers "isDenied"
                // as a denied location does.
                if(Build.VERSION.SDK_INT > 28)
                {
                    permissionState = service.getPermissionStateFor(Manifest.permission.ACTIVITY_RECOGNITION);
                    if (permissionState == PermissionState.GRANTED) {
                        ProUtil.log("Location and Recognition Granted");
                        buildFitnessClient();
                    }
                    else {
                        ProUtil.log("Location Granted by Recognition denied");
                        sendDenied();
                    }
                }
                else
                {
                    ProUtil.log("Location Granted and below P");
                    buildFitnessClient();
                }

            } else {
                // Only a refused location sets hardDenied; a refused activity recognition sends
                // isDenied but leaves hardDenied unchanged.
                ProUtil.log("Access denied");
                permissionOK = false;
                hardDenied = true;
                sendDenied();
            }
        }
    }

    /**
     * True only after GoogleSignIn.hasPermissions succeeded in setupGooglefit; it lets
     * isStepAuthorized and the daily-query methods skip the setup path.
     */
    private boolean permissionOK = false;

    /**
     * Both runtime permissions and account consent must be in place before any Fit client call.
     * This method handles the consent half, and its granted branch is where the timer chain
     * starts.
     */
    public void setupGooglefit() {
        ProUtil.log(" setupGoogleFit : setting up googlefit");
        // Built once and reused, so repeated setup calls compare against the same read-only step
        // data types.
        if (fitnessOptions == null) {
            fitnessOptions = FitnessOptions.builder()
                .addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
                .addDataType(DataType.AGGREGATE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
                .build();
        }
        account = GoogleSignIn.getLastSignedInAccount(activity);
        // With no signed-in user, an extension account tied to these options is used instead, so
        // consent can still be requested.
        if (account == null) {
            permissionOK = false;
            account = GoogleSignIn.getAccountForExtension(activity, fitnessOptions);
        }

        if (!GoogleSignIn.hasPermissions(account, fitnessOptions)) {
            ProUtil.log("has  no permission ");
            // Launches the Google consent screen through the activity, with GOOGLE_REQUEST_CODE
            // identifying the result; nothing else happens here until setup is called again.
            GoogleSignIn.requestPermissions(activity, GOOGLE_REQUEST_CODE, account, fitnessOptions);
        } else {
            hardDenied = false;
            permissionOK = true;
            sendAuthorized();
            // Gives Lua a first daily total straight away, subject to the 5-second throttle,
            // before the timer takes over.
            createNewTaskForDaily();
            ProUtil.log("has permission ");
            // The first time, the timer starts only after the recording subscription succeeds;
            // later calls restart it directly.
            if (!isSubscribed) {
                sub();
            } else {
                startDailyStepTask();
            }
        }
    }

    /**
     * Static so it can run without an instance; it relies on the static dispatcher, which the
     * constructor sets.
     */
    public static void sendDenied() {
        CoronaRuntimeTask task = new CoronaRuntimeTask() {
            @Override
            public void executeUsing(CoronaRuntime runtime) {

                // Set up the Lua event table.
                LuaState L = setupDispatchEvent(runtime);
                int topEventTable = L.getTop();

                // Push the event's name.
                L.pushString("isDenied");
                L.setField(topEventTable, "name");

                // Dispatch the event to Lua.
                L.call(2, 0);
            }
        };
        dispatcher.send(task);
    }

    /**
     * Tells Lua that step access is available, with the field authozied set to "yes".
     */
    public void sendAuthorized() {
        CoronaRuntimeTask task = new CoronaRuntimeTask() {
            @Override
            public void executeUsing(CoronaRuntime runtime) {

                // Set up the Lua event table.
                LuaState L = setupDispatchEvent(runtime);
                int topEventTable = L.getTop();

                // Push the event's name.
                L.pushString("isStepAuthorized");
                L.setField(topEventTable, "name");
                L.pushString("yes");
                L.setField(topEventTable, "authozied");
                // Dispatch the event to Lua.
                L.call(2, 0);
            }
        };
        dispatcher.send(task);
    }

    /**
     * Request code that the activity sees for the Google Fit consent result.
     */
    private static final int GOOGLE_REQUEST_CODE = FireConstants.GOOGLE_FIT_PERMISSIONS_REQUEST_CODE;

    /**
     * Set only in the subscribe success callback and cleared by disconnect.
     */
    private boolean isSubscribed = false;

    public void buildFitnessClient() {
        setupGooglefit();
    }

    /**
     * Subscribes to cumulative step recording for the account. If it fails, the error is only
     * logged and isSubscribed stays false, so the next setupGooglefit tries again and the timer
     * does not start.
     */
    public void sub() {
        if (isSubscribed) return;
        Fitness.getRecordingClient(activity, account)
                .subscribe(DataType.TYPE_STEP_COUNT_CUMULATIVE)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        isSubscribed = true;
                        setupHandlerForDailyStep();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        ProUtil.log("fit failed");
                    }
                });
    }

    /**
     * Delay between timer ticks in milliseconds, set by setQuery; the timer raises anything under
     * 6000 to 6000 before reposting.
     */
    private int queryTime = 30 * 1000;
    /**
     * Each tick launches one DailyStepTask, tracks it, then reschedules itself, which keeps the
     * chain going until cancelDailyStepTask removes it. Example: setQuery(3) gives 3000, so the
     * next tick is posted after 6000 ms; setQuery(30) gives 30000.
     */
    private Runnable updateNotificationTimer = new Runnable() {
        @Override
        public void run() {
            if(dailyStepTaskLists == null ) dailyStepTaskLists = new CopyOnWriteArrayList<>();
            DailyStepTask dailyStepTask = new DailyStepTask();
            dailyStepTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            dailyStepTaskLists.add(dailyStepTask);
            if (queryTime < 6000)
                queryTime = 6 * 1000;
            foregroundUpdateHandler.postDelayed(this, queryTime);
        }
    };

    /**
     * Two asynchronous reads are chained, so move minutes are read only after the step total
     * arrives. Because the listeners are added without an executor, they run on the main thread
     * after DailyStepTask has already returned. Lua and the notification are updated only once the
     * step read succeeds; a failed or throwing move-minutes read still sends, using the previous
     * moveMinutes value.
     */
    private void queryDaily() {
        Fitness.getHistoryClient(activity, account)
                .readDailyTotal(DataType.TYPE_STEP_COUNT_DELTA)
                .addOnSuccessListener(dataSet -> {

                    // An empty daily data set counts as zero steps; otherwise the first point's
                    // FIELD_STEPS value is used.
                    totalSteps = dataSet.isEmpty() ? 0 : dataSet.getDataPoints()
                            .get(0).getValue(Field.FIELD_STEPS).asInt();

                    try {
                        Fitness.getHistoryClient(activity, account)
                                .readDailyTotal(DataType.TYPE_MOVE_MINUTES)
                                .addOnSuccessListener(total -> {

                                    moveMinutes = total.isEmpty() ? 0 : total.getDataPoints().get(0)
                                            .getValue(Field.FIELD_DURATION).asInt();

                                    sendDaily();
                                    CalorieNotification.updateForegroundNotification(totalSteps);
                                })
                                .addOnFailureListener(e -> {
                                    sendDaily();
                                    CalorieNotification.updateForegroundNotification(totalSteps);
                                });
                    } catch (Exception e) {
                        sendDaily();
                        CalorieNotification.updateForegroundNotification(totalSteps);
                    }

                });
    }


    /**
     * Time in milliseconds of the last throttled daily query, used only by createNewTaskForDaily.
     */
    long lastCall = 0;
    /**
     * These locals shadow the fields, so past-day results never touch the live daily totals that
     * sendDaily reports. Tasks.await blocks, so this must run off the main thread, as it does
     * inside StepTask. Any exception, including a date that does not parse, is printed and nothing
     * is sent.
     */
    private void queryPastStep(String date) {
        try {
            int totalDistances = 0;
            int totalSteps = 0;
            int moveMinutes = 0;

            if (account == null) {
                ProUtil.log("account null");
                return;
            }
            if (hardDenied) return;

            Calendar cal = Calendar.getInstance();
            // The date must look like day, abbreviated English month, four-digit year. The parsed
            // value is local midnight, so startTime is the start of that day and endTime is one
            // calendar day later.
            cal.setTime(new SimpleDateFormat("d MMM yyyy",Locale.ENGLISH).parse(date));
            cal.add(Calendar.DAY_OF_WEEK, +1);
            long endTime = cal.getTimeInMillis();
            cal.add(Calendar.DAY_OF_WEEK, -1);
            long startTime = cal.getTimeInMillis();
            // Daily aggregation over a one-day range normally gives one bucket; the loops below
            // still add up every bucket and data set that comes back.
            DataReadRequest readRequest = new DataReadRequest.Builder()
                    .aggregate(DataType.TYPE_STEP_COUNT_DELTA, DataType.AGGREGATE_STEP_COUNT_DELTA)
                    .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                    .bucketByTime(1, TimeUnit.DAYS)
                    .build();
            DataReadResponse dataReadResult = Tasks.await(Fitness.getHistoryClient(activity, account).readData(readRequest));
            if (dataReadResult.getBuckets().size() > 0) {
                for (Bucket bucket : dataReadResult.getBuckets()) {
                    List<DataSet> dataSets = bucket.getDataSets();
                    for (DataSet dataSet : dataSets) {
                        List<DataPoint> dataPoints = dataSet.getDataPoints();
                        for (DataPoint dp : dataPoints) {
                            // Every field of each aggregate point is added, so the total relies on
                            // the aggregate type carrying only the step field.
                            for (Field field : dp.getDataType().getFields()) {
                                totalSteps += dp.getValue(field).asInt();
                            }
                        }
                    }
                }
            } else if (dataReadResult.getDataSets().size() > 0) {
                List<DataSet> dataSets = dataReadResult.getDataSets();
                for (DataSet dataSet : dataSets) {
                    List<DataPoint> dataPoints = dataSet.getDataPoints();
                    for (DataPoint dp : dataPoints) {
                        for (Field field : dp.getDataType().getFields()) {
                            totalSteps += dp.getValue(field).asInt();
                        }
                    }
                }
            }

            // Uses the same day window as the step read, so both totals describe the same day.
            DataReadRequest moveMinutesRequest = new DataReadRequest.Builder()
                    .aggregate(DataType.TYPE_MOVE_MINUTES, DataType.AGGREGATE_MOVE_MINUTES)
                    .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                    .bucketByTime(1, TimeUnit.DAYS)
                    .build();

            DataReadResponse moveMinutesResult = Tasks.await(Fitness.getHistoryClient(activity, account).readData(moveMinutesRequest));
            if (moveMinutesResult.getBuckets().size() > 0) {
                for (Bucket bucket : moveMinutesResult.getBuckets()) {
                    List<DataSet> dataSets = bucket.getDataSets();
                    for (DataSet dataSet : dataSets) {
                        List<DataPoint> dataPoints = dataSet.getDataPoints();
                        for (DataPoint dp : dataPoints) {
                            for (Field field : dp.getDataType().getFields()) {
                                moveMinutes += dp.getValue(field).asInt();
                            }
                        }
                    }
                }
            } else if (moveMinutesResult.getDataSets().size() > 0) {
                List<DataSet> dataSets = moveMinutesResult.getDataSets();
                for (DataSet dataSet : dataSets) {
                    List<DataPoint> dataPoints = dataSet.getDataPoints();
                    for (DataPoint dp : dataPoints) {
                        for (Field field : dp.getDataType().getFields()) {
                            moveMinutes += dp.getValue(field).asInt();
                        }
                    }
                }
            }

            // Days with zero steps send nothing to Lua, even when move minutes are non-zero;
            // distance is always sent as 0 from this method.
            if(totalSteps != 0) {
                sendGoogleFitData(date, totalSteps, totalDistances, moveMinutes);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * "today" is ignored here as well as in newStepQuery, so past-day events never carry the live
     * date. Dispatch failures are swallowed.
     */
    private void sendGoogleFitData(String date, int totalSteps, float totalDistances, int moveMinutes) {
        if (date.equalsIgnoreCase("today")) return;
        try {
            CoronaRuntimeTask task = new CoronaRuntimeTask() {
                @Override
                public void executeUsing(CoronaRuntime runtime) {

                    // Set up the Lua event table.
                    LuaState L = setupDispatchEvent(runtime);
                    int topEventTable = L.getTop();

                    // Push the event's name.
                    L.pushString("getGoogleFitData");
                    L.setField(topEventTable, "name");
                    L.pushString(date);
                    L.setField(topEventTable, "date");
                    L.pushInteger(totalSteps);
                    L.setField(topEventTable, "step");
                    L.pushNumber((totalDistances));
                    L.setField(topEventTable, "distance");
                    L.pushNumber(moveMinutes);
                    L.setField(topEventTable, "mmins");
                    L.call(2, 0);
                }
            };
            CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
            CoronaRuntimeTaskDispatcher dispatcher = activity.getRuntimeTaskDispatcher();
            dispatcher.send(task);
        }catch (Exception e)
        {

        }
    }

    /**
     * Reports the current field values, which queryDaily sets, as a dailyStepTask event.
     */
    private void sendDaily() {
        CoronaRuntimeTask task = new CoronaRuntimeTask() {
            @Override
            public void executeUsing(CoronaRuntime runtime) {
                // Set up the Lua event table.
                LuaState L = setupDispatchEvent(runtime);
                if (L == null) return;
                int topEventTable = L.getTop();

                // Push the event's name.
                L.pushString("dailyStepTask");
                L.setField(topEventTable, "name");
                L.pushNumber(totalSteps);
                L.setField(topEventTable, "step");
                L.pushNumber((totalDistances));
                L.setField(topEventTable, "distance");
                L.pushNumber(moveMinutes);
                L.setField(topEventTable, "mmins");
                L.call(2, 0);
            }
        };
        // If the static dispatcher was never set, it falls back to the current Corona activity;
        // when there is none, the event is dropped.
        if (dispatcher != null) dispatcher.send(task);
        else {
            CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
            if(activity != null) {
                CoronaRuntimeTaskDispatcher dispatcher = activity.getRuntimeTaskDispatcher();
                dispatcher.send(task);
            }
        }
    }

    /**
     * The Handler binds to the looper of the first thread that calls this, and the timer keeps
     * running on that thread. A delay of 0 makes the first tick run as soon as that looper is
     * free.
     */
    public void setupHandlerForDailyStep() {
        if (foregroundUpdateHandler == null) foregroundUpdateHandler = new Handler();
        foregroundUpdateHandler.postDelayed(updateNotificationTimer, 0);
    }

    /**
     * Removes the timer and every other pending message on this handler, then cancels in-flight
     * tasks. Cancelling does not stop Fit requests that queryDaily has already issued, so their
     * listeners may still send one more event.
     */
    public void cancelDailyStepTask() {
        if (foregroundUpdateHandler != null) {
            foregroundUpdateHandler.removeCallbacks(updateNotificationTimer);
            foregroundUpdateHandler.removeCallbacksAndMessages(null);
        }
        if (dailyStepTaskLists != null) {
            for (DailyStepTask task : dailyStepTaskLists) {
                if (task != null && !task.isCancelled())
                    task.cancel(true);
            }
            dailyStepTaskLists.clear();
        }
    }

    /**
     * Cancelling first means a restart never leaves two timer chains running.
     */
    public void startDailyStepTask() {
        if (account == null) {
            setupGooglefit();
        } else {
            cancelDailyStepTask();
            setupHandlerForDailyStep();
        }
    }

    /**
     * Marks dates whose StepTask is still running: the key maps to itself while in flight and to
     * null once it is done. Because get returns null for both a finished and an unknown date, a
     * date can be queried again after its task ends.
     */
    private HashMap<String, String> pastStep;

    /**
     * Null and "today" are rejected. A date with a query already in flight is ignored, so repeated
     * calls for the same date issue at most one read at a time.
     */
    public void newStepQuery(String s) {
        if (s == null) {
            ProUtil.log("s is null");
            return;
        }
        if (s.equalsIgnoreCase("today")) {
            ProUtil.log("s is today");
            return;
        }
        if (pastStep == null) pastStep = new HashMap<>();
        if (pastStep.get(s) != null) return;
        pastStep.put(s, s);
        new StepTask(s).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Takes seconds; for example, 10 becomes 10000 ms. Values below 6 are raised to 6 seconds when
     * the timer runs.
     */
    public void setQuery(int seconds) {
        queryTime = seconds * 1000;
    }

    /**
     * Unlike createNewTaskForDaily, this skips the 5-second throttle and the hardDenied check
     * whenever permission and account are in place.
     */
    public void forceNewTaskForDaily() {
        if(permissionOK && account != null)
        {
            if (dailyStepTaskLists == null) dailyStepTaskLists = new CopyOnWriteArrayList<>();
            forcingupdate = true;
            DailyStepTask dailyStepTask = new DailyStepTask();
            dailyStepTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            dailyStepTaskLists.add(dailyStepTask);
        }
        else
        {
            setupGooglefit();
        }

    }
    /**
     * Example of the throttle: a call at time t runs, a call at t+4000 ms returns early, and a
     * call at t+5000 ms runs and moves lastCall forward. Without permission it falls back to
     * setup; that setup's granted branch calls this method again.
     */
    public void createNewTaskForDaily() {
        if (hardDenied) return;
        if(!permissionOK || account == null )
        {
            setupGooglefit();
            return;
        }

        // Throttle: at most one daily query every 5 seconds.
        if (System.currentTimeMillis() - lastCall < 5 * 1000) return;
        lastCall = System.currentTimeMillis();
        if(dailyStepTaskLists == null ) dailyStepTaskLists = new CopyOnWriteArrayList<>();
        DailyStepTask dailyStepTask = new DailyStepTask();
        dailyStepTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        dailyStepTaskLists.add(dailyStepTask);

    }


    /**
     * Runs one blocking past-day query per date off the main thread; onPostExecute, which runs on
     * the main thread, releases the in-flight mark in pastStep.
     */
    private class StepTask extends AsyncTask<Void, Void, Void> {
        String date;

        public StepTask(String date) {
            this.date = date;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (pastStep != null) pastStep.put(date, null);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (account != null) {
                    queryPastStep(date);
                }
            } catch (Exception e) {
                ProUtil.log("error googlefitdata parsing " + e.getMessage());
            }
            return null;
        }

    }

    /**
     * Only issues the asynchronous daily reads; onPostExecute removes the task from the tracking
     * list once it finishes.
     */
    private class DailyStepTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (dailyStepTaskLists != null)
                dailyStepTaskLists.remove(this);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // With no account the whole timer chain is stopped, so ticks stop until
                // startDailyStepTask or setup restarts them.
                if (account == null) {
                    cancelDailyStepTask();
                    return null;
                }
                queryDaily();
            } catch (Exception e) {
                cancelDailyStepTask();
            }
            return null;
        }
    }
}
