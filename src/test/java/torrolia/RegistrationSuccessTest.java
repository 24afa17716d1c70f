/*
 * Checks the text RegistrationSuccess puts in its result view for each kind of stored sign-up
 * response, and when it raises the update dialog. Every check goes through shown(), which builds a
 * fresh activity that reads whatever is stored at that moment, so each test changes the stored
 * values first.
 */
package torrolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.zalteza.zaprSdkBase.Zapr;
import com.zalteza.zaprSdkBase.utils.SettingsManager;

import in.zapr.zapreuropredictor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import testsupport.AppRun;

@RunWith(RobolectricTestRunner.class)
public class RegistrationSuccessTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void showsTheRecordStoredBySignUp() {
        // After Zapr.start with these values, the view lists name, birth year, gender and the
        // fourth argument in that order, and no dialog opens.
        Zapr.start(app, "Asha", "female", "1990", "P-17", "asha@example.com", "FRA", 0.0, 0.0);
        assertEquals("Asha, 1990, female, P-17", shown());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void failedOddAndDefaultResponsesAndTheUpdateDialog() {
        SettingsManager settings = new SettingsManager(app);
        assertEquals("Response default msg", shown());
        settings.setResponseString("{\"outcome\":\"User not in Database\"}");
        assertEquals("Registration failed : Response status : {\"outcome\":\"User not in Database\"}", shown());
        settings.setResponseString("<html>down</html>");
        assertEquals("JSON exception in the response <html>down</html> Response from n.w : <html>down</html>", shown());

        // With 1.0 stored, no dialog opens, while 2.0 raises one; the text shown() returns is not
        // needed here, only the activity it builds.
        settings.setSettingsAppVersion("1.0");
        shown();
        assertNull(ShadowDialog.getLatestDialog());
        settings.setSettingsAppVersion("2.0");
        shown();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    private String shown() {
        RegistrationSuccess activity = Robolectric.buildActivity(RegistrationSuccess.class,
                new Intent(app, RegistrationSuccess.class)).setup().get();
        TextView text = activity.findViewById(R.id.responseresult);
        // The text can arrive after setup returns, so this polls, idling the main looper, until
        // the view is non-empty, failing after 20 s.
        AppRun.until(() -> text.getText().length() > 0);
        return text.getText().toString();
    }
}
