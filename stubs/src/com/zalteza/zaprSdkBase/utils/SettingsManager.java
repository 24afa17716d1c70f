// Stand-in for the Zapr SDK base's SettingsManager (the real SDK is not served by any registry):
// the settings the app reads and writes, kept in SharedPreferences of their own.
package com.zalteza.zaprSdkBase.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's kept settings: the settings app version, the home location and the last response.
 */
public class SettingsManager {

    private static final String PREFERENCE_NAME = "zapr_settings";

    private static final String KEY_SETTINGS_APP_VERSION = "settings_app_version";
    private static final String KEY_HOME_LATITUDE = "home_latitude";
    private static final String KEY_HOME_LONGITUDE = "home_longitude";
    private static final String KEY_RESPONSE_STRING = "response_string";

    /**
     * Returned while no version is stored. Callers compare against this literal by identity,
     * and SharedPreferences hands back the default it is given.
     */
    private static final String NO_APP_VERSION = "-1111";

    private static final String NO_RESPONSE = "Response default msg";

    private final SharedPreferences prefs;

    public SettingsManager(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored settings app version, or "-1111" when none is stored.
     */
    public String getSettingsAppVersion() {
        return prefs.getString(KEY_SETTINGS_APP_VERSION, NO_APP_VERSION);
    }

    /**
     * Stores the version; null removes it.
     */
    public void setSettingsAppVersion(String version) {
        prefs.edit().putString(KEY_SETTINGS_APP_VERSION, version).apply();
    }

    /**
     * Returns the stored home latitude, 0.0 when none is stored.
     */
    public double getHomeLatitude() {
        return Double.longBitsToDouble(prefs.getLong(KEY_HOME_LATITUDE, Double.doubleToLongBits(0.0)));
    }

    /**
     * Returns the stored home longitude, 0.0 when none is stored.
     */
    public double getHomeLongitude() {
        return Double.longBitsToDouble(prefs.getLong(KEY_HOME_LONGITUDE, Double.doubleToLongBits(0.0)));
    }

    public void setLatLong(double latitude, double longitude) {
        prefs.edit()
                .putLong(KEY_HOME_LATITUDE, Double.doubleToLongBits(latitude))
                .putLong(KEY_HOME_LONGITUDE, Double.doubleToLongBits(longitude))
                .apply();
    }

    /**
     * Returns the last stored response, or "Response default msg" when none is stored.
     */
    public String getResponseString() {
        return prefs.getString(KEY_RESPONSE_STRING, NO_RESPONSE);
    }

    public void setResponseString(String response) {
        prefs.edit().putString(KEY_RESPONSE_STRING, response).apply();
    }
}
