// Stand-in for the Zapr SDK base's Zapr entry point (the real SDK is not served by any
// registry): the sign-up keeps the profile on the device and answers with the SDK's broadcast;
// no sign-up service is called, and the listening service is not started.
package com.zalteza.zaprSdkBase;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.zalteza.zaprSdkBase.utils.SettingsManager;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's entry points: permissions, sign-up and start.
 */
public class Zapr {

    /**
     * The preferences file the app and the SDK share.
     */
    public static final String ZAPR_PREFERENCE_NAME = "zapr_preferences";

    /**
     * Local broadcast sent after a sign-up, with SIGNUP_ACTION "true" or "false".
     */
    private static final String SIGNUP_BROADCAST_ACTION = "com.zaprsdkbase.signup";
    private static final String EXTRA_SIGNUP_ACTION = "SIGNUP_ACTION";

    private static final String TAG = "Zapr";

    private static final int LOCATION_PERMISSION_REQUEST = 1;

    /**
     * What the app passes for a profile value it does not have.
     */
    private static final String UNDEFINED = "undefined";

    /**
     * Asks for fine location while it is not granted.
     */
    public static void checkPermissions(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST);
        }
    }

    /**
     * Signs the user up. A profile with a name and an email is kept in the shared preferences,
     * gets a panel id when it has none, is stored as the panel record in SettingsManager's
     * response, and "registered" is set; then SIGNUP_ACTION "true" is broadcast. Without a name
     * or an email nothing changes and SIGNUP_ACTION "false" is broadcast. A location of 0.0,
     * 0.0 means none and leaves the stored home location as it is.
     */
    public static void start(Context context, String name, String gender, String birthday, String panelId,
            String email, String favouriteTeam, double lat, double lon) {
        if (isMissing(name) || isMissing(email)) {
            Log.d(TAG, "Sign-up refused: no name or no email");
            sendSignupResult(context, false);
            return;
        }
        if (isMissing(panelId)) {
            panelId = UUID.randomUUID().toString();
        }

        SettingsManager settingsManager = new SettingsManager(context);
        try {
            JSONObject panelRecord = new JSONObject();
            panelRecord.put("outcome", "success");
            panelRecord.put("data[Viewer][name]", name);
            panelRecord.put("data[Viewer][birthday]", birthday);
            panelRecord.put("data[Viewer][gender]", gender);
            panelRecord.put("data[Viewer][panelID]", panelId);
            settingsManager.setResponseString(panelRecord.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (lat != 0.0 || lon != 0.0) {
            settingsManager.setLatLong(lat, lon);
        }

        SharedPreferences.Editor editor = context.getSharedPreferences(ZAPR_PREFERENCE_NAME, Context.MODE_PRIVATE).edit();
        editor.putString("name", name);
        editor.putString("gender", gender);
        editor.putString("pickBirthday", birthday);
        editor.putString("emailID", email);
        editor.putString("favourite_team", favouriteTeam);
        editor.putString("panelId", panelId);
        editor.putBoolean("registered", true);
        editor.commit();

        sendSignupResult(context, true);
    }

    /**
     * Starts the SDK's listening service. The stand-in only logs, as the service needs a device.
     */
    public static void start(Context context) {
        Log.d(TAG, "start: the listening service is not part of this stand-in");
    }

    private static boolean isMissing(String value) {
        return value == null || value.trim().length() == 0 || UNDEFINED.equals(value);
    }

    private static void sendSignupResult(Context context, boolean success) {
        Intent intent = new Intent(SIGNUP_BROADCAST_ACTION);
        intent.putExtra(EXTRA_SIGNUP_ACTION, success ? "true" : "false");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
