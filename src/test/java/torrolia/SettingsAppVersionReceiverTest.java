/*
 * Sends SettingsAppVersionReceiver an explicit broadcast carrying app version 2.0 and checks that
 * SettingsManager then holds it. It then shows that a Registration built afterwards raises the
 * update dialog, and that both of its buttons finish the screen.
 */
package torrolia;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.zalteza.zaprSdkBase.utils.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsAppVersionReceiverTest {

    @Test
    public void aNewVersionMakesRegistrationOfferTheStorePage() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app.sendBroadcast(new Intent(app, SettingsAppVersionReceiver.class).putExtra("appversion", "2.0"));
        // The receiver runs on the main looper, so the looper is idled before the stored version
        // is read.
        shadowOf(getMainLooper()).idle();
        assertEquals("2.0", new SettingsManager(app).getSettingsAppVersion());

        Registration registration = Robolectric.buildActivity(Registration.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button opens this package's store page through ACTION_VIEW and finishes the
        // activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent store = shadowOf(registration).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        assertTrue(registration.isFinishing());

        // A second Registration sees the same stored version and shows the dialog again; declining
        // finishes it too, so neither answer leaves the form open.
        registration = Robolectric.buildActivity(Registration.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(registration.isFinishing());
    }
}
