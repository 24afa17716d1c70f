/*
 * Registration screen that collects name, birth year, email and gender, stores them in the
 * preferences file named by Zapr.ZAPR_PREFERENCE_NAME, and then opens FavTeamGridActivity. Each
 * gender tap is committed at once and redrawn by setGenderToggle. The other fields are saved only
 * after the submit checks pass, in this order: location permission, name, birth year, email. A
 * local broadcast receiver closes the screen on signup success. Once both "isRegisteredFromApp"
 * and "registered" are true, onResume runs BackgroundTasks to fetch games.json. parseGamesJson
 * turns the first game into Predictor_Home extras and mirrors them into preferences, and the task
 * reads them back when parsing fails.
 */
package torrolia;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zalteza.zapr.BaseActivity;
import com.zalteza.zapr.NetworkCaller_Z1;
import com.zalteza.zapr.games.FavTeamGridActivity;
import com.zalteza.zapr.games.Predictor_Home;
import com.zalteza.zaprSdkBase.Zapr;
import com.zalteza.zaprSdkBase.constants.DefaultValues;
import com.zalteza.zaprSdkBase.utils.Logger;
import com.zalteza.zaprSdkBase.utils.SettingsManager;

import in.zapr.zapreuropredictor.R;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Registration extends BaseActivity implements View.OnClickListener {
    /**
     * Reads preferences data
     */
    SharedPreferences pref;
    /**
     * Holds the activity itself, so the anonymous listeners below can pass it where `this` would
     * mean the listener.
     */
    Context context;
    SettingsManager settingsManager;
    EditText pickBirthday, name, emailID;
    TextView femaleTextView, maleTextView;
    String gender = "male";
    /**
     * Set after the first success broadcast, so later success broadcasts do not call finish again.
     */
    boolean successActivityStatus = false;
    BroadcastReceiver registrationReciever;
    /**
     * Dismissed when a signup broadcast arrives, when onResume finds both registration flags set,
     * and in onDestroy.
     */
    ProgressDialog pd;
    Logger logger;
    private DatePickerDialog fromDatePickerDialog;
    private SimpleDateFormat dateFormatter;
    /**
     * Compiled in onCreate, so validate must not run before onCreate has reached that line.
     */
    Pattern pattern;
    private Matcher matcher;
    private static final String EMAIL_PATTERN =
            "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        getSupportActionBar().setTitle(getString(R.string.registration));
        logger = new Logger(this);
        pattern = Pattern.compile(EMAIL_PATTERN);
        context = this;
        // Asks for permissions up front; the submit button checks fine location again and asks
        // again if it is still missing.
        Zapr.checkPermissions(this);
        settingsManager = new SettingsManager(context);

        // Compares the stored version with the installed versionName. The "-1111" value skips the
        // check, and any other mismatch opens the update dialog, whose closing finishes this
        // activity.
        if (!"-1111".equals(settingsManager.getSettingsAppVersion()) && !settingsManager.getSettingsAppVersion().equals(getAppVersion(context))) {
            showAppUpdateDialog(context);
        }
        // Registered before the views are set up and unregistered in onDestroy, so it stays active
        // for the whole life of the activity.
        registrationReceiver();

        pref = getSharedPreferences(Zapr.ZAPR_PREFERENCE_NAME, MODE_PRIVATE);
        pd = new ProgressDialog(this);
        pd.setMessage("Registering with server...");
        pd.setCanceledOnTouchOutside(false);

        pickBirthday = (EditText) findViewById(R.id.pickBirthday);
        emailID = (EditText) findViewById(R.id.emailid);
        dateFormatter = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        setDateTimeField();
        name = (EditText) findViewById(R.id.name);
        // The listeners below all share this one editor. Puts made in submit stay pending until a
        // commit, and a gender tap's commit also writes any pending puts.
        SharedPreferences.Editor prefEditor = pref.edit();
        maleTextView = (TextView) findViewById(R.id.maleText);
        femaleTextView = (TextView) findViewById(R.id.femaleText);
        // Draws the toggle from the stored value, so a gender chosen on an earlier visit shows
        // again.
        setGenderToggle(pref, maleTextView, femaleTextView);

        maleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Commits right away, then redraws both labels from preferences instead of from a
                // local variable.
                prefEditor.putString("selectedgender", "male");
                prefEditor.commit();
                setGenderToggle(pref, maleTextView, femaleTextView);
            }
        });

        femaleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prefEditor.putString("selectedgender", "female");
                prefEditor.commit();
                setGenderToggle(pref, maleTextView, femaleTextView);
            }
        });

        Button submit = (Button) findViewById(R.id.submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without fine location, submit does nothing except show a toast and request
                // permissions again.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(context, getString(R.string.access_location), Toast.LENGTH_LONG).show();
                    Zapr.checkPermissions(Registration.this);
                } else {
                    logger.logcatD("name.getText().toString()", "HH" + name.getText().toString() + "HHH0" + pickBirthday.getText().toString());
                    // An empty name stops here, before anything is put into the editor.
                    if (name.getText().toString().length() == 0) {
                        Toast.makeText(context, getString(R.string.access_name), Toast.LENGTH_LONG).show();
                    } else {
                        prefEditor.putString("name", name.getText().toString());
                        // The birth year text is written only by pickBirthYear's save button, so
                        // an empty field means no year was ever saved.
                        if(!(name.getText().toString().length() == 0) && pickBirthday.getText().toString().length()==0){
                            Toast.makeText(context, getString(R.string.access_birthyear), Toast.LENGTH_LONG).show();
                        }
                        else {
                            prefEditor.putString("pickBirthday", pickBirthday.getText().toString());
                            // An empty email and one that fails the regex both get the same toast.
                            if (!(name.getText().toString().length() == 0) && !(pickBirthday.getText().toString().length()==0) && (emailID.getText().toString().length() == 0
                            || !validate(emailID.getText().toString()))) {
                                Toast.makeText(context, getString(R.string.access_emailid), Toast.LENGTH_LONG).show();
                            } else {
                                prefEditor.putString("emailID", emailID.getText().toString());
                                prefEditor.apply();
                                prefEditor.commit();

                                // The stored home coordinates are written back unchanged through
                                // setLatLong just before registration is flagged.
                                double homeLat = settingsManager.getHomeLatitude();
                                double homeLon = settingsManager.getHomeLongitude();
                                logger.logcatD("Latlong from ns", homeLat + "----------" + homeLon);

                                // Starts the next screen only if all three fields are filled and
                                // the email matches the regex.
                                if (!(name.getText().toString().isEmpty()) && !(pickBirthday.getText().toString().isEmpty()) &&
                                        !(name.getText().toString().length() == 0) && !(pickBirthday.getText().toString().length() == 0) &&
                                        !(emailID.getText().toString().length() == 0) && validate(emailID.getText().toString())) {

                                    settingsManager.setLatLong(homeLat, homeLon);
                                    prefEditor.putBoolean("isRegisteredFromApp", true);
                                    // Clears "registered", so onResume will not start the games
                                    // fetch until something sets it to true again.
                                    prefEditor.putBoolean("registered", false);
                                    prefEditor.commit();
                                    // This activity is not finished here. The signup receiver or
                                    // onResume decides when it closes.
                                    startActivity(new Intent(Registration.this,FavTeamGridActivity.class));
                                }

                            }
                        }
                    }
                }

            }
        });
    }

    /**
     * Uses matches(), so the whole string must fit the pattern; a valid address with trailing text
     * fails. Each call replaces the matcher field.
     */
    public boolean validate(String email) {
        matcher = pattern.matcher(email);
        return matcher.matches();

    }

    /**
     * Any stored value other than "male" (case-insensitive) marks female as selected. The selected
     * label gets the rounded background and dark text, and the other label gets a transparent
     * background and white text.
     */
    public void setGenderToggle(SharedPreferences pref, TextView maleTextView, TextView femaleTextView) {
        if (pref.getString("selectedgender", "male").equalsIgnoreCase("male")) {
            maleTextView.setBackgroundResource(R.drawable.rounded_rectangle);
            femaleTextView.setTextColor(Color.parseColor("#ffffff"));
            maleTextView.setTextColor(Color.parseColor("#454545"));
            femaleTextView.setBackgroundResource(R.drawable.rounded_rectangle_transparent);
        } else {
            femaleTextView.setTextColor(Color.parseColor("#454545"));
            maleTextView.setTextColor(Color.parseColor("#ffffff"));
            maleTextView.setBackgroundResource(R.drawable.rounded_rectangle_transparent);
            femaleTextView.setBackgroundResource(R.drawable.rounded_rectangle);
        }
    }

    /**
     * Sends taps on the birthday field to the activity's onClick, which opens the year picker.
     */
    private void setDateTimeField() {
        pickBirthday.setOnClickListener(this);
        pickBirthday.clearFocus();
    }

    @Override
    public void onClick(View view) {

        // Only the birthday field is routed here; any other view id is ignored.
        if (view.getId() == R.id.pickBirthday) {
            pickBirthYear();
        }

    }

    /**
     * Shows a bare Spinner inside an AlertDialog; its adapter is built on the year_picker layout
     * and gets no items in this method.
     */
    public void pickBirthYearWithSpinner() {
        ArrayAdapter adp = new ArrayAdapter(this, R.layout.year_picker);
        Spinner sp = new Spinner(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        sp.setLayoutParams(lp);

        sp.setAdapter(adp);
        AlertDialog.Builder adBuilder = new AlertDialog.Builder(this);
        adBuilder.setView(sp);
        adBuilder.create().show();
    }

    /**
     * Opens a titleless, full-width dialog anchored to the bottom of the screen. Tapping outside
     * does not close it, so only save or reset dismisses it.
     */
    public void pickBirthYear() {
        final Dialog dialog = new Dialog(this, R.style.DialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.year_picker);
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        wlp.gravity = Gravity.BOTTOM;
        // Clears the dim flag so the form stays fully visible behind the picker.
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);
        TextView save = (TextView) dialog.findViewById(R.id.save);
        TextView reset = (TextView) dialog.findViewById(R.id.reset);

        final NumberPicker numberPicker = (NumberPicker) dialog.findViewById(R.id.numberpicker2);
        // Years run from 1900 to 2010 and the wheel starts on 2000. Wrapping lets a scroll past
        // 2010 return to 1900.
        numberPicker.setMaxValue(2010);
        numberPicker.setMinValue(1900);
        numberPicker.setValue(2000);
        numberPicker.setWrapSelectorWheel(true);

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Writes just the year, for example "1985", into the birthday field; submit only
                // checks that this text is not empty.
                pickBirthday.setText("" + numberPicker.getValue());
                dialog.dismiss();
            }
        });

        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the dialog and leaves whatever year was saved before.
                dialog.dismiss();
            }
        });
        // An exception from show() is printed and ignored, so a failed show leaves the screen
        // without a picker.
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers a receiver for the signup broadcast;
     * on success the screen is closed, otherwise a failure message is shown.
     */
    public void registrationReceiver(){
        registrationReciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The null and hasExtra checks run before getStringExtra, so equals is never
                // called on a missing extra. Any other value, including a null intent, takes the
                // failure branch.
                if (intent != null && intent.hasExtra("SIGNUP_ACTION") && intent.getStringExtra("SIGNUP_ACTION").equals("true")) {
                    if (!successActivityStatus) {
                        finish();
                        if (pd != null) {
                            pd.dismiss();
                        }
                    }
                    // The flag is set even when finish was skipped, so later success broadcasts
                    // stay no-ops.
                    successActivityStatus = true;
                } else {
                    Toast.makeText(context, "Registration process failed, please try again", Toast.LENGTH_LONG).show();
                    if (pd != null) {
                        pd.dismiss();
                    }
                }
            }
        };
        // Uses LocalBroadcastManager, so only broadcasts sent inside this app process with this
        // action reach the receiver.
        IntentFilter intentFilter = new IntentFilter("com.zaprsdkbase.signup");
        LocalBroadcastManager.getInstance(this).registerReceiver(
                registrationReciever, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Unregistering is wrapped in a try, so a failure here cannot stop the progress dialog
            // from being dismissed below.
            LocalBroadcastManager.getInstance(this)
                    .unregisterReceiver(
                            registrationReciever);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (pd != null) {
            pd.dismiss();
        }
    }

    /**
     * Preferences are reloaded on every resume so that flags written while another screen was on
     * top are seen. When both registration flags are set, the games fetch starts and this screen
     * finishes once the game screen opens, so a failed fetch can still offer a retry.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Replaces the settings manager only when onCreate has already created one.
        if (settingsManager != null) {
            settingsManager = new SettingsManager(this);
        }
        pref = getSharedPreferences(Zapr.ZAPR_PREFERENCE_NAME, MODE_PRIVATE);
        boolean alreadyRegistered = pref.getBoolean("registered", false);
        // Both flags must be true; submit sets "registered" to false, so returning from the next
        // screen alone does not start the fetch.
        if(pref.getBoolean("isRegisteredFromApp",false) && alreadyRegistered){

            if(pd!=null)
                pd.dismiss();
            startGamesScreen();
        }

    }
    /**
     * Returns the installed versionName. If the package lookup fails it returns "-12313", which
     * will not match a stored version.
     */
    public String getAppVersion(Context context) {
        String version = "-12313";
        try {
            PackageInfo pInfo = context.getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Builds a cancelable update prompt. Both buttons call cancel, which also dismisses the
     * dialog. The cancel and dismiss listeners each cast mContext to Activity and finish it, so
     * mContext must be an Activity.
     */
    public void showAppUpdateDialog(final Context mContext) {
        try {
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
            try {
                final PackageManager pm = mContext.getPackageManager();
                String appName = (String) pm.getApplicationLabel(pm.getApplicationInfo(mContext.getPackageName(), 0));
            } catch (PackageManager.NameNotFoundException e) {
            }

            alertDialogBuilder.setTitle(mContext.getResources().getString(R.string.newUpdateAvailable));
            alertDialogBuilder
                    .setMessage("Please install the new version of the app available from the Google play store")
                    .setCancelable(true)
                    .setPositiveButton(mContext.getString(R.string.dialogPositiveButton), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Opens the store listing first and then cancels, so the activity
                            // finishes after the store intent is sent.
                            goToMarket(mContext);
                            dialog.cancel();
                        }
                    })
                    .setNegativeButton(mContext.getString(R.string.dialogNegativeButton), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            // create alert dialog
            android.support.v7.app.AlertDialog alertDialog = alertDialogBuilder.create();

            // show it
            alertDialog.show();
            // The listeners are attached after show(); they still fire because the dialog can only
            // close later, on a user action.
            alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    ((Activity) mContext).finish();
                }
            });
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    ((Activity) mContext).finish();

                }
            });
        } catch (NullPointerException e1) {
            e1.printStackTrace();
        } catch (IllegalStateException e2) {
            e2.printStackTrace();
        } catch (WindowManager.BadTokenException e3) {
            e3.printStackTrace();
        }
    }
    /**
     * Builds the store URI by appending this package name to DefaultValues.ROOT_PLAY_STORE_DEVICE.
     */
    private static void goToMarket(Context mContext) {
        mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(DefaultValues.ROOT_PLAY_STORE_DEVICE + mContext.getPackageName())));
    }
    /**
     * Reads the ANDROID_ID and the package name on the main thread and passes them to a new task;
     * each call starts a separate fetch.
     */
    public void startGamesScreen() {
        String deviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        String packageName = getApplicationContext().getPackageName();
        BackgroundTasks task = new BackgroundTasks(deviceID,packageName);
        task.execute("");
    }
    /**
     * Returns false if the response is not a JSON object with a "games" array, if that array is
     * empty, or if any step throws. It returns true once the game screen has been started and the
     * preferences committed.
     */
    public boolean parseGamesJson(String responseStr) {
        boolean isParsed = false;
        JSONArray jArray;
        try {
            try {
                JSONObject mainObject = new JSONObject(responseStr);
                // An empty "games" array makes the getJSONObject(0) call below throw a
                // JSONException. The outer catch then handles it, so the method returns false.
                jArray = mainObject.getJSONArray("games");
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }

            // only the first game is used
            JSONObject jObject = jArray.getJSONObject(0);

            try {
                jObject.getString("bubble_image");
            } catch (JSONException e) {
            }

            String game_id;
            try {
                // The id is nested as {"_id":{"$id":"..."}}. Any missing piece leaves game_id as
                // "".
                JSONObject id=jObject.getJSONObject("_id");
                game_id=id.getString("$id");
            } catch (JSONException e) {
                game_id="";
                e.printStackTrace();
            }

            try {
                jObject.getString("players");
            } catch (JSONException e) {
            }

            String score;
            try {
                score = jObject.getString("score");
            } catch (JSONException e) {
                score = "";
            }

            String friends_rank;
            try {
                friends_rank = jObject.getString("friends_rank");
            } catch (JSONException e) {
                friends_rank = "";
            }

            String global_rank;
            try {
                global_rank = jObject.getString("global_rank");
            } catch (JSONException e) {
                global_rank = "";
            }

            String gameType;
            try {
                // A missing type stays "" and matches neither branch below. Other values, such as
                // "QUIZ", pass through unchanged.
                gameType = jObject.getString("type");
            } catch (JSONException e) {
                gameType = "";
            }
            // map the server game type to its numeric code
            if (gameType.equalsIgnoreCase("SPORTS")) {
                gameType = "23";
            } else if (gameType.equalsIgnoreCase("ELIMINATOR")) {
                gameType = "22";
            }

            String name;
            try {
                name = jObject.getString("name");
            }catch (JSONException e){
                // A missing name or image becomes null, unlike the other fields, which fall back
                // to "".
                name=null;
            }

            String imageURL;
            try {
                imageURL = jObject.getString("image");
            }catch (JSONException e){
                imageURL=null;
            }

            String predictorToStart;
            try {
                // predictorToStart reads the same "name" key as name; only the fallback differs
                // ("" here, null above).
                predictorToStart = jObject.getString("name");
            }catch (JSONException e){
                predictorToStart="";
            }

            try {
                jObject.getString("count");
            } catch (JSONException e) {
            }

            String description;
            try {
                // Both description and predictorDesc read "text", so the empty-description
                // fallback below copies "" in the same case.
                description = jObject.getString("text");
            }catch (JSONException e){
                description="";
                e.printStackTrace();
            }

            String rules;
            try {
                rules = jObject.getString("rules");
            }catch (JSONException e){
                rules="";
            }

            String predictorDesc;
            try {
                predictorDesc = jObject.getString("text");
            }catch (JSONException e){
                predictorDesc="";
            }
            if(description.isEmpty()){
                description=predictorDesc;
            }

            // game_id falls back to "" and is never null here, so a game without an id still opens
            // the screen with an empty GameID. Example:
            // {"games":[{"_id":{"$id":"g1"},"type":"sports","name":"Cup"}]} gives GameID "g1",
            // GameType "23", Activity "Cup", score "" and GameImageURL null.
            if(game_id!=null){
                Intent pred;
                pred = new Intent(this, Predictor_Home.class);
                pred.putExtra("GameRules", rules);
                pred.putExtra("predictionsLockedURL", "predictions/locked.json");
                pred.putExtra("score", score);
                pred.putExtra("friends_rank", friends_rank);
                pred.putExtra("global_rank", global_rank);
                pred.putExtra("GameID", game_id);
                pred.putExtra("GameImageURL", imageURL);
                pred.putExtra("GameType", gameType);
                pred.putExtra("Activity", name);
                pred.putExtra("predictorDesc", description);
                pred.putExtra("predictorToStart", predictorToStart);
                pred.putExtra("predictionsIndexURL", "games/rounds.json");

                startActivity(pred);

                // Mirrors the extras into preferences, except the rules, so onPostExecute can
                // rebuild the intent when a later parse fails.
                SharedPreferences.Editor editor = getSharedPreferences(Zapr.ZAPR_PREFERENCE_NAME, MODE_PRIVATE).edit();
                editor.putString("predictionsLockedURL","predictions/locked.json");
                editor.putString("score", score);
                editor.putString("friends_rank", friends_rank);
                editor.putString("global_rank", global_rank);
                editor.putString("GameID", game_id);
                editor.putString("GameImageURL", imageURL);
                editor.putString("GameType", gameType);
                editor.putString("Activity", name);
                editor.putString("predictorDesc", description);
                editor.putString("predictorToStart", predictorToStart);
                editor.putString("predictionsIndexURL", "games/rounds.json");
                editor.commit();
                isParsed=true;
            }
        } catch (Exception e) {
            // Any other failure, including one after startActivity, is printed and leaves isParsed
            // at its last value.
            e.printStackTrace();
        }
        return isParsed;
    }
    /**
     * Fetches games.json off the main thread; onPostExecute reads nc.responseResult and
     * nc.responseString from the NetworkCaller_Z1 created in doInBackground.
     */
    class BackgroundTasks extends AsyncTask<String, Integer, String> {
        String deviceID;
        String packageName;
        NetworkCaller_Z1 nc;

        public BackgroundTasks(String id,String pn){
            deviceID = id;
            packageName = pn;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... arg0) {
            // The SettingsManager created here is not kept.
            new SettingsManager(Registration.this);
            nc = new NetworkCaller_Z1();
            // Both values go into static fields before the call, so they are shared process-wide
            // and a later task overwrites them.
            NetworkCaller_Z1.deviceID = deviceID;
            SplashScreen.PACKAGE_NAME = packageName;
            try {
                // Exceptions are caught, so onPostExecute always runs and decides from nc's result
                // fields.
                nc.makeNetworkCall("games.json","GET","Lounge");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A false result shows a non-cancelable dialog; the user must either retry or leave
            // the screen.
            if(!nc.responseResult) {

                android.app.AlertDialog.Builder url_err = new android.app.AlertDialog.Builder(Registration.this, android.app.AlertDialog.THEME_HOLO_DARK);
                url_err.setMessage("It appears that you have lost internet connectivity. Try again when connectivity resumes.");
                url_err.setTitle("No internet available.");
                url_err.setPositiveButton("Try again", new DialogInterface.OnClickListener() {
                    private BackgroundTasks task;
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        task = new BackgroundTasks(deviceID,packageName);
                        task.cancel(true);
                        // An AsyncTask instance can run only once, so a retry needs a fresh task
                        // with the same device id and package name.
                        BackgroundTasks task = new BackgroundTasks(deviceID,packageName);
                        task.execute("");
                    }
                });
                url_err.setNegativeButton("Work Offline", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Closes this screen without starting the game screen.
                            finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                try {
                    url_err.setCancelable(false);
                    url_err.show();

                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
            else {
                // If the games call succeeded but parseGamesJson returned false, the game screen
                // is rebuilt from the last values it stored. Score and ranks default to "-", the
                // rest to "", and the rules extra is the literal "rules"; this screen then finishes.
                // If parsing succeeded, the game screen was already started, so this screen just
                // finishes. A successful
                // call with a null response does nothing.
                if(nc.responseString!=null){
                    boolean isParsed=  parseGamesJson(nc.responseString);
                    if(!isParsed){
                        SharedPreferences pref = getSharedPreferences(Zapr.ZAPR_PREFERENCE_NAME, MODE_PRIVATE);
                        String score = pref.getString("score", "-");
                        String friends_rank = pref.getString("friends_rank", "-");
                        String global_rank = pref.getString("global_rank", "-");
                        String id = pref.getString("GameID", "");
                        String image = pref.getString("GameImageURL", "");
                        String type = pref.getString("GameType", "");
                        String activity = pref.getString("Activity", "");
                        String des = pref.getString("predictorDesc", "");
                        String pred = pref.getString("predictorToStart", "");

                        Intent startActivity = new Intent(Registration.this, Predictor_Home.class);
                        startActivity.putExtra("GameRules", "rules");
                        startActivity.putExtra("predictionsLockedURL", "predictions/locked.json");
                        startActivity.putExtra("score", score);
                        startActivity.putExtra("friends_rank", friends_rank);
                        startActivity.putExtra("global_rank", global_rank);

                        startActivity.putExtra("GameID", id);
                        startActivity.putExtra("GameImageURL", image);
                        startActivity.putExtra("GameType", type);

                        startActivity.putExtra("Activity", activity);
                        startActivity.putExtra("predictorDesc", des);
                        startActivity.putExtra("predictorToStart", pred);
                        startActivity.putExtra("predictionsIndexURL", "games/rounds.json");
                        // The rebuilt intent carries stored values, so a game screen can still
                        // open after a bad response, as long as an earlier parse saved them.
                        startActivity(startActivity);
                        finish();
                    }
                    else{
                        finish();
                    }

                }
            }

        }
    }

}
