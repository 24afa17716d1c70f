/*
 * Stores the appversion string extra of each received broadcast through
 * SettingsManager.setSettingsAppVersion; if the extra is missing, null is passed.
 */
package torrolia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalteza.zaprSdkBase.utils.SettingsManager;

public class SettingsAppVersionReceiver extends BroadcastReceiver {
    public SettingsAppVersionReceiver() {


    }

    @Override
    public void onReceive(Context context, Intent intent) {

        SettingsManager settingsManager = new SettingsManager(context);
        settingsManager.setSettingsAppVersion(intent.getStringExtra("appversion"));
    }
}
