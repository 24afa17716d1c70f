/*
 * Routes the user from a launch screen, using flags in the SDK's private preference file as shared
 * state. On the games path, BackgroundTasks fetches games.json through NetworkCaller_Z1.
 * parseGamesJson stores the first game's fields in those preferences, and onPostExecute reads them
 * back as extras for Predictor_Home; if that fails, a retry dialog starts a new task. On the
 * location path, Google Play services checks the location settings. When a prompt is needed, its
 * outcome comes back through onActivityResult, which opens Registration or checks again.
 */
package torrolia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.crashlytics.android.answers.Answers;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.zalteza.zapr.LoginActivity;
import com.zalteza.zapr.NetworkCaller_Z1;
import com.zalteza.zapr.games.Predictor_Home;
import com.zalteza.zaprSdkBase.Zapr;
import com.zalteza.zaprSdkBase.utils.SettingsManager;

import in.zapr.zapreuropredictor.R;
import io.fabric.sdk.android.Fabric;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry screen. If the welcome flow is not done, it opens login after a delay. If the user is
 * registered from the app, it fetches games and opens Predictor_Home. Otherwise it opens
 * Registration, but only once GPS is enabled or the location settings check needs no prompt.
 */
public class SplashScreen extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Public, static and mutable. doInBackground overwrites it with the running app's package
     * name, so after a games fetch it no longer holds this initial literal.
     */
    public static String PACKAGE_NAME = "in.zapr.tvpanel";


    /**
     * Request code passed to startResolutionForResult and matched in onActivityResult.
     */
    protected static final int REQUEST_CHECK_SETTINGS = 0x1;
    /**
     * Delay in milliseconds before the login screen opens: 2000 ms is 2 seconds.
     */
    private static final long SPLASH_TIMEOUT = 2000;
    /**
     * Created lazily by settingsrequest on first use and disconnected in onDestroy. It stays null
     * when the location path is never taken.
     */
    GoogleApiClient googleApiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        //Appflyer start :
        AppsFlyerLib.getInstance().setGCMProjectID("YOUR_GCM_PROJECT_ID");
        AppsFlyerLib.getInstance().startTracking(this.getApplication(), getString(R.string.appflyer));

        //Appflyer end :

        //Crashlytics Start :
        Fabric.with(this, new Answers());
        //Crashlytics End :

        setContentView(R.layout.activity_splash_screen);


        Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // The routing flags come from the same preference file that parseGamesJson writes the game
        // fields into.
        SharedPreferences pref = getSharedPreferences(Zapr.ZAPR_PREFERENCE_NAME, MODE_PRIVATE);
        boolean alreadyRegistered = pref.getBoolean("registered", false);

        // Missing keys default to false, so with no stored flags the login screen is chosen.
        Boolean welcomescreen_completed = pref.getBoolean("welcomescreen_completed", false);

        if (welcomescreen_completed) {

            Boolean isRegisteredFromApp = pref.getBoolean("isRegisteredFromApp", false);
            // Both flags must be true for the games fetch. Either one alone falls through to the
            // Registration path.
            if (isRegisteredFromApp && alreadyRegistered) {
                startGamesScreen(SplashScreen.this);
            } else {
                LocationManager locationManager = (LocationManager) SplashScreen.this.getSystemService(LOCATION_SERVICE);
                // With GPS already on, Registration opens at once and the splash is finished.
                // Otherwise the asynchronous settings check decides.
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    startActivity(new Intent(SplashScreen.this, Registration.class));
                    finish();
                } else {
                    settingsrequest();
                }
            }


        } else {
            // Login opens only after SPLASH_TIMEOUT.
            startLoginActiviy();
        }


    }

    /**
     * Fetches the games list off the UI thread. Then, on the UI thread, it either launches
     * Predictor_Home with the stored game details or shows noInternetDialog. An AsyncTask runs
     * once, so each retry builds a new instance.
     */
    class BackgroundTasks extends AsyncTask<String, Integer, String> {
        /**
         * Assigned in doInBackground and read in onPostExecute, where its responseResult flag and
         * responseString body decide the route.
         */
        NetworkCaller_Z1 networkCaller;

        String deviceID, packageName;
        /**
         * In this file it is always the SplashScreen instance. It is used for preferences,
         * starting activities, finishing and the dialog.
         */
        Context context;

        public BackgroundTasks(String deviceID, String packageName, Context context) {
            this.deviceID = deviceID;
            this.packageName = packageName;
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... arg0) {

            SettingsManager settingsManager = new SettingsManager(context);

            networkCaller = new NetworkCaller_Z1();
            networkCaller.deviceID = deviceID;
            // Overwrites the shared static package name from the background thread before the
            // call.
            PACKAGE_NAME = packageName;

            // Exceptions are only logged. The outcome is judged in onPostExecute from
            // networkCaller's fields, and the String returned here is always null.
            try {
                networkCaller.makeNetworkCall("games.json", "GET", "Lounge");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Needs both a true responseResult and a non-null body; anything else shows the retry
            // dialog.
            if (networkCaller.responseResult == true && networkCaller.responseString != null) {

                if (networkCaller.responseString != null) {
                    // The boolean result is ignored, and success is judged by the GameID read back
                    // from preferences. When this parse writes nothing, values from an earlier
                    // successful parse remain and are read below.
                    parseGamesJson(networkCaller.responseString, context, deviceID, packageName);
                    SharedPreferences pref = context.getSharedPreferences(Zapr.ZAPR_PREFERENCE_NAME, Context.MODE_PRIVATE);

                    String score, friends_rank, global_rank;
                    // Score and ranks default to a dash when never stored.
                    score = pref.getString("score", "-");
                    friends_rank = pref.getString("friends_rank", "-");
                    global_rank = pref.getString("global_rank", "-");

                    String game_id = pref.getString("GameID", "");
                    // A GameID passes only with five or more characters. A four-character id such
                    // as abcd shows the retry dialog instead.
                    if (!game_id.isEmpty() && game_id.length() >= 5) {
                        String imageURL = pref.getString("GameImageURL", "");
                        String type = pref.getString("GameType", "");
                        String name = pref.getString("Activity", "");
                        String description = pref.getString("predictorDesc", "");
                        String title = pref.getString("predictorToStart", "");
                        // This default applies only if no parse has ever stored rules.
                        // parseGamesJson stores an empty string when the card has none.
                        String rules = pref.getString("rules", "http://vendor.example");

                        String favourite_team = pref.getString("favourite_team", "");
                        String favourite_team_name = pref.getString("favourite_team_name", "");
                        String favourite_team_url = pref.getString("favourite_team_url", "");


                        // Each stored game field is copied into an extra. The two URL extras are
                        // fixed relative paths, not values read from preferences.
                        Intent activityToStart = new Intent(context, Predictor_Home.class);
                        activityToStart.putExtra("GameRules", rules);
                        activityToStart.putExtra("predictionsLockedURL", "predictions/locked.json");
                        activityToStart.putExtra("score", score);
                        activityToStart.putExtra("friends_rank", friends_rank);
                        activityToStart.putExtra("global_rank", global_rank);
                        activityToStart.putExtra("GameID", game_id);
                        activityToStart.putExtra("GameImageURL", imageURL);
                        activityToStart.putExtra("GameType", type);
                        activityToStart.putExtra("Activity", name);
                        activityToStart.putExtra("predictorDesc", description);
                        activityToStart.putExtra("predictorToStart", title);
                        activityToStart.putExtra("predictionsIndexURL", "games/rounds.json");

                        activityToStart.putExtra("favourite_team", favourite_team);
                        activityToStart.putExtra("favourite_team_name", favourite_team_name);
                        activityToStart.putExtra("favourite_team_url", favourite_team_url);

                        context.startActivity(activityToStart);
                        // The splash is finished only after Predictor_Home has been started.
                        stopContextActivity(context);
                    } else
                        noInternetDialog(context, deviceID, packageName);


                }

            } else {

                noInternetDialog(context, deviceID, packageName);

            }
        }
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called from a thread
     * with one. Here that is onCreate on the main thread.
     */
    public void startLoginActiviy() {
        Handler handler = new Handler();

        // start the login screen after 2 seconds
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {

                // close this activity
                finish();

                // start Login activity
                startActivity(new Intent(SplashScreen.this, LoginActivity.class));
            }
        }, SPLASH_TIMEOUT);
    }

    /**
     * Reads ANDROID_ID and the application package name on the caller's thread, then hands them to
     * a fresh BackgroundTasks.
     */
    public void startGamesScreen(Context context) {
        String deviceID;
        deviceID = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        String packageName = context.getApplicationContext().getPackageName();

        BackgroundTasks fetchGames = new BackgroundTasks(deviceID, packageName, context);
        fetchGames.execute("");
    }

    /**
     * Finishes the context only when it is an Activity. Any other context is left alone, and
     * exceptions are only logged.
     */
    public void stopContextActivity(Context context) {

        try {
            if (context instanceof Activity)
                ((Activity) context).finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog is not cancelable, so the user must pick a button. Try again runs a new
     * BackgroundTasks with the same three arguments. Work Offline finishes the activity without
     * opening another screen.
     */
    public void noInternetDialog(final Context context, final String deviceID, final String packageName) {

        AlertDialog.Builder noInternetDialog = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_DARK);
        noInternetDialog.setMessage("It appears that you have lost internet connectivity. Try again when connectivity resumes.");
        noInternetDialog.setTitle("No internet available.");
        noInternetDialog.setPositiveButton("Try again",
                new DialogInterface.OnClickListener() {
                    private BackgroundTasks task;

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        task = new BackgroundTasks(deviceID, packageName, context);
                        task.cancel(true);
                        BackgroundTasks fetchGames = new BackgroundTasks(deviceID, packageName, context);
                        fetchGames.execute("");
                    }
                });
        noInternetDialog.setNegativeButton("Work Offline", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                stopContextActivity(context);
            }
        });

        // A failure to display the dialog is only logged.
        try {
            noInternetDialog.setCancelable(false);
            noInternetDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads only the first entry of the games array. Each field is read in its own try, so a
     * missing key leaves that field at its default instead of aborting the parse. Preferences are
     * written, and true returned, only when _id.$id is non-empty. An empty id opens
     * noInternetDialog and returns false. A missing games key, an empty array or non-JSON text
     * ends with false and nothing written.
     */
    public boolean parseGamesJson(String responseString, Context context, String device_id, String package_name) {
        boolean operationResult = false;
        try {
            JSONObject mainObject = new JSONObject(responseString);
            JSONArray cards;

            try {
                cards = mainObject.getJSONArray("games");
            } catch (JSONException e) {
                e.printStackTrace();
                return operationResult;
            }

            JSONObject card = cards.getJSONObject(0);
            // These three stay null when absent. SharedPreferences.Editor.putString with a null
            // value removes the key, so later reads get the caller's default.
            String favourite_team = null, favourite_team_name = null, favourite_team_url = null;

            try {
                favourite_team = card.getString("favourite_team");
            } catch (JSONException e) {

            }
            try {
                favourite_team_name = card.getString("favourite_team_name");
            } catch (JSONException e) {

            }
            try {
                favourite_team_url = card.getString("favourite_team_url");
            } catch (JSONException e) {

            }
            try {
                card.getString("bubble_image");
            } catch (JSONException e) {

            }

            String game_id = "";
            try {
                // The id is nested: {"_id":{"$id":"game01"}} yields game01.
                JSONObject id = card.getJSONObject("_id");

                game_id = id.getString("$id");
            } catch (JSONException e) {
                game_id = "";
                e.printStackTrace();
            }

            Log.e("gameid", game_id + " gid");

            try {
                card.getString("players");
            } catch (JSONException e) {

            }

            String score = "";
            try {
                score = card.getString("score");
            } catch (JSONException e) {

            }

            String friends_rank = "";
            try {
                friends_rank = card.getString("friends_rank");
            } catch (JSONException e) {

            }

            String global_rank = "";
            try {
                global_rank = card.getString("global_rank");
            } catch (JSONException e) {

            }


            // A missing type stays empty and is stored as an empty string.
            String type = "";
            try {
                type = card.getString("type");
            } catch (JSONException e) {
                Log.d("Type", "NA");
            }
            // Matched case-insensitively: sports or SPORTS becomes 23, eliminator becomes 22. Any
            // other value is stored unchanged.
            if (type.equalsIgnoreCase("SPORTS")) {
                type = "23";
            } else if (type.equalsIgnoreCase("ELIMINATOR")) {
                type = "22";
            }

            // name and imageURL stay null when absent, so their keys are removed rather than set.
            String name = null;
            try {
                name = card.getString("name");
            } catch (JSONException e) {

            }

            String imageURL = null;
            try {
                imageURL = card.getString("image");
            } catch (JSONException e) {

            }

            // Reads the same name key as above but defaults to an empty string. A missing name
            // therefore removes Activity while storing an empty predictorToStart.
            String title = "";
            try {
                title = card.getString("name");
            } catch (JSONException e) {

            }

            try {
                card.getString("count");
            } catch (JSONException e) {
                Log.d("Count", "NA");
            }

            String description = "";
            try {
                description = card.getString("text");
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d("Description", "NA");
            }

            String rules = "";
            try {
                rules = card.getString("rules");
            } catch (JSONException e) {
                Log.d("rules", "NA");
            }

            String subs = "";
            try {
                subs = card.getString("text");
            } catch (JSONException e) {
                Log.d("subs", "NA");
            }
            if (description.isEmpty()) {
                description = subs;
            }


            // Only a non-empty id leads to a write. Otherwise nothing changes and earlier stored
            // values remain.
            if ((game_id != null) && (!game_id.isEmpty())) {


                SharedPreferences pref = context.getSharedPreferences(Zapr.ZAPR_PREFERENCE_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor prefEditor = pref.edit();
                // The two URL entries are fixed relative paths stored alongside the parsed fields.
                prefEditor.putString("predictionsLockedURL", "predictions/locked.json");
                prefEditor.putString("score", score);
                prefEditor.putString("rules", rules);
                prefEditor.putString("friends_rank", friends_rank);
                prefEditor.putString("global_rank", global_rank);
                prefEditor.putString("GameID", game_id);
                prefEditor.putString("GameImageURL", imageURL);
                prefEditor.putString("GameType", type);
                prefEditor.putString("Activity", name);
                prefEditor.putString("predictorDesc", description);
                prefEditor.putString("predictorToStart", title);
                prefEditor.putString("predictionsIndexURL", "games/rounds.json");

                prefEditor.putString("favourite_team", favourite_team);
                prefEditor.putString("favourite_team_name", favourite_team_name);
                prefEditor.putString("favourite_team_url", favourite_team_url);


                // commit writes synchronously. onPostExecute reads these keys right after this
                // method returns.
                prefEditor.commit();

                operationResult = true;
            } else {
                noInternetDialog(context, device_id, package_name);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return operationResult;
    }


    /**
     * These three callbacks are required by the interfaces registered on googleApiClient. The
     * settings check in settingsrequest reports through its own ResultCallback instead.
     */
    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    //#################Location set############################

    public void settingsrequest()
    {
        // The client is built and connected once. Later calls, such as after a cancelled prompt,
        // reuse it.
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
            googleApiClient.connect();
        }
        // High accuracy, with a 30 s interval (30 * 1000 ms) and a 5 s fastest interval. The
        // request only describes what the settings check must satisfy; no location updates are
        // requested here.
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(30 * 1000);
        locationRequest.setFastestInterval(5 * 1000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

        builder.setAlwaysShow(true);

        // The check is asynchronous. onResult runs later and picks the next screen.
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                // Any status code not listed in the switch leaves the splash on screen with no
                // next step.
                final Status status = result.getStatus();
                final LocationSettingsStates state = result.getLocationSettingsStates();
                // RESOLUTION_REQUIRED continues the flow through onActivityResult. SUCCESS and
                // SETTINGS_CHANGE_UNAVAILABLE open Registration straight away.
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        // All location settings are satisfied. The client can initialize location
                        // requests here.
                        finish();
                        startActivity(new Intent(SplashScreen.this, Registration.class));
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied. But could be fixed by showing the user
                        // a dialog.
                        try {
                            // Show the dialog by calling startResolutionForResult(),
                            // and check the result in onActivityResult().
                            status.startResolutionForResult(SplashScreen.this, REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException e) {
                            // Ignore the error.
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        // Location settings are not satisfied. However, we have no way to fix the
                        // settings so we won't show the dialog, and registration opens without them.
                        finish();
                        startActivity(new Intent(SplashScreen.this, Registration.class));
                        break;
                }
            }
        });


    }


    @Override
    protected void onDestroy() {
        // Disconnects only if settingsrequest created the client.
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only REQUEST_CHECK_SETTINGS is handled. RESULT_OK opens Registration. RESULT_CANCELED
        // repeats the check, which prompts again while location stays off. Any other result code
        // does nothing.
        switch (requestCode) {
            case REQUEST_CHECK_SETTINGS:
                switch (resultCode) {
                    case Activity.RESULT_OK:


                        finish();

                        // start Registration activity
                        startActivity(new Intent(SplashScreen.this, Registration.class));
                        break;
                    case Activity.RESULT_CANCELED:
                        settingsrequest();//keep asking
                        break;
                }
                break;
        }
    }
}
