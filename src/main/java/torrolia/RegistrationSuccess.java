/*
 * Shows the outcome of a panel registration lookup. onCreate starts the SDK and compares the
 * version held by SettingsManager with the installed versionName, offering Registration's update
 * dialog when they differ. It then runs RegistrationCheck. That task takes the string
 * SettingsManager.getResponseString returns as its result. onPostExecute renders that result into
 * the responseresult TextView as viewer details, as a failure message or as the raw text.
 */
package torrolia;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.zalteza.zaprSdkBase.Zapr;
import com.zalteza.zaprSdkBase.utils.Logger;
import com.zalteza.zaprSdkBase.utils.SettingsManager;

import in.zapr.zapreuropredictor.R;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationSuccess extends AppCompatActivity {

    /**
     * Bound in onCreate before RegistrationCheck starts, and written only from onPostExecute on
     * the UI thread, so it is set by the time results arrive.
     */
    TextView responseResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_success);

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable((Color.parseColor("#971111"))));

        Zapr.start(RegistrationSuccess.this);
        String folderpath = getFilesDir().getAbsolutePath();
        Logger logger = new Logger(this);
        Logger.logcatE("folder path", folderpath);

        SettingsManager settingsManager = new SettingsManager(RegistrationSuccess.this);

        Registration registration = new Registration();
        responseResult = (TextView) findViewById(R.id.responseresult);

        // Stored values equal to the literal -1111 skip the check. Any other stored value triggers
        // the dialog unless it exactly equals getAppVersion. For example, stored 1.2 against
        // installed 1.3 shows it, and so does stored 1.3 against installed 1.2.
        if(!"-1111".equals(settingsManager.getSettingsAppVersion())) {
            if (!settingsManager.getSettingsAppVersion().equals(getAppVersion(this))) {
                registration.showAppUpdateDialog(RegistrationSuccess.this);
            }
        }

        // Started only after responseResult is bound, because onPostExecute writes to that view.
        RegistrationCheck regCheck = new RegistrationCheck();
        regCheck.execute("");
    }

    /**
     * Looks up this package's versionName. If the package manager throws NameNotFoundException,
     * the method returns the literal -12313, so callers get a String rather than an exception.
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
     * The String arguments passed to execute are ignored, and no progress is published.
     */
    public class RegistrationCheck extends AsyncTask<String, String, String> {



        @Override
        protected String doInBackground(String... params) {
            SettingsManager settingsManager = new SettingsManager(RegistrationSuccess.this);

            SharedPreferences pref = getSharedPreferences(Zapr.ZAPR_PREFERENCE_NAME, MODE_PRIVATE);
            String panelid = pref.getString("panelId","UNKNOWN");

            String url = "http://api.vendor.example:3001/api/getPanelInfo?panelbox=" + panelid + "&submit=Get";

            // The value handed to onPostExecute is this SettingsManager string.
            return settingsManager.getResponseString();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            Logger logger = new Logger(RegistrationSuccess.this);
            logger.write_log("Response received == " + result, "RegistrationSuccess");

            // These two literal strings are treated as status messages and shown as they are by
            // the else branch. Every other result is parsed as JSON.
            if (! result.equals("IOException occured") && ! result.equals("Response default msg")) {

                String name,dob,gender,panelID,outcome;

                try {
                    JSONObject jsonObject = new JSONObject(result);

                     outcome = jsonObject.optString("outcome");
                    SettingsManager settingsManager = new SettingsManager(RegistrationSuccess.this);


                    // optString returns an empty string for a missing key, so a response without
                    // outcome still takes this branch. All four fields are then empty, and the
                    // text shown is ", , , ".
                    if ((outcome != null) && (! outcome.equals("User not in Database"))) {
                        // The bracketed keys are flat strings looked up literally, not paths into
                        // nested objects.
                        name = jsonObject.optString("data[Viewer][name]");
                        dob = jsonObject.optString("data[Viewer][birthday]");
                        gender = jsonObject.optString("data[Viewer][gender]");
                        panelID = jsonObject.optString("data[Viewer][panelID]");
                        responseResult.setText(name + ", "
                                + dob + ", "
                                + gender + ", "
                                + panelID);

                    }
                    else {
                        // Reached only when outcome is exactly User not in Database. The
                        // SettingsManager string is shown instead of parsed fields.
                        responseResult.setText("Registration failed : " + "Response status : " + settingsManager.getResponseString());
                    }
                } catch (JSONException e) {

                    SettingsManager settingsManager = new SettingsManager(RegistrationSuccess.this);
                    // For malformed JSON, the SettingsManager string and the received result are
                    // both shown side by side.
                    responseResult.setText("JSON exception in the response " + settingsManager.getResponseString() + " Response from n.w : " + result);
                    e.printStackTrace();

                }

            }

            else {
                // A status message, shown verbatim.
                responseResult.setText(result);
            }


        }
    }
}
