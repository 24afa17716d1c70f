/*
 * Drives the Registration form: typing a name, picking a birth year in the picker dialog, choosing
 * a gender and submitting. It then checks the Zapr preferences, the next started activity, and how
 * sign-up broadcasts, the update dialog and an offline retry end the screen. Helpers click real
 * views and read the latest dialog, toast or intent Robolectric recorded, so each step relies on
 * the one before it.
 */
package torrolia;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.zalteza.zapr.games.FavTeamGridActivity;
import com.zalteza.zapr.games.Predictor_Home;
import com.zalteza.zaprSdkBase.Zapr;
import com.zalteza.zaprSdkBase.utils.SettingsManager;

import gamebackend.GameBackend;

import in.zapr.zapreuropredictor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import testsupport.AppRun;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric gives each test a fresh copy of this preference file, so asserted values come
     * only from the test's own actions.
     */
    private final SharedPreferences pref = app.getSharedPreferences(Zapr.ZAPR_PREFERENCE_NAME, 0);

    @Test
    public void validFormOpensTheTeamGridAndSignUpClosesIt() {
        // Location permission is granted first because submit checks it before any field.
        grantLocation();
        Registration reg = Robolectric.buildActivity(Registration.class).setup().get();
        assertNull(ShadowDialog.getLatestDialog());
        ((EditText) reg.findViewById(R.id.name)).setText("Asha");
        Dialog picker = pickYear(reg);
        NumberPicker years = picker.findViewById(R.id.numberpicker2);
        // The picker spans 1900 to 2010 and opens on 2000, so saving untouched stores 2000, as
        // checked below.
        assertEquals(1900, years.getMinValue());
        assertEquals(2010, years.getMaxValue());
        assertEquals(2000, years.getValue());
        picker.findViewById(R.id.save).performClick();
        assertFalse(picker.isShowing());
        TextView male = reg.findViewById(R.id.maleText), female = reg.findViewById(R.id.femaleText);
        // A tap saves the gender at once and swaps the two backgrounds: the chosen view gets
        // rounded_rectangle and the other the transparent variant.
        female.performClick();
        assertEquals("female", pref.getString("selectedgender", ""));
        assertEquals(R.drawable.rounded_rectangle, shadowOf(female.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.rounded_rectangle_transparent, shadowOf(male.getBackground()).getCreatedFromResId());
        ((EditText) reg.findViewById(R.id.emailid)).setText("asha@mail.example.com");
        reg.findViewById(R.id.submit).performClick();

        // A valid submit stores every field and sets isRegisteredFromApp while leaving registered
        // false. It then opens FavTeamGridActivity; the form stays open until a sign-up broadcast
        // reports success.
        assertEquals("Asha", pref.getString("name", ""));
        assertEquals("2000", pref.getString("pickBirthday", ""));
        assertEquals("asha@mail.example.com", pref.getString("emailID", ""));
        assertTrue(pref.getBoolean("isRegisteredFromApp", false));
        assertFalse(pref.getBoolean("registered", true));
        assertEquals(FavTeamGridActivity.class.getName(),
                shadowOf(reg).getNextStartedActivity().getComponent().getClassName());

        // A "false" outcome only shows the failure toast, while "true" finishes the form.
        signUp(reg, "false");
        assertEquals("Registration process failed, please try again", ShadowToast.getTextOfLatestToast());
        assertFalse(reg.isFinishing());
        signUp(reg, "true");
        assertTrue(reg.isFinishing());
    }

    @Test
    public void formChecksRunInOrderAndEmailPattern() {
        Registration reg = Robolectric.buildActivity(Registration.class).setup().get();
        EditText name = reg.findViewById(R.id.name), email = reg.findViewById(R.id.emailid);
        name.setText("Ben");
        email.setText("ben@mail.example");
        // With valid name and email but no location permission, submit still stops at the location
        // message, so that check runs before the others.
        assertToast(reg, R.string.access_location);

        grantLocation();
        shadowOf(reg).clearNextStartedActivities(); // the permission requests
        name.setText("");
        assertToast(reg, R.string.access_name);
        name.setText("Ben");
        Dialog picker = pickYear(reg);
        ((NumberPicker) picker.findViewById(R.id.numberpicker2)).setValue(1985);
        // Reset discards the chosen year and empties the birthday field, so the next submit fails
        // on the birth year.
        picker.findViewById(R.id.reset).performClick();
        assertEquals("", ((EditText) reg.findViewById(R.id.pickBirthday)).getText().toString());
        assertToast(reg, R.string.access_birthyear);
        picker = pickYear(reg);
        ((NumberPicker) picker.findViewById(R.id.numberpicker2)).setValue(1985);
        picker.findViewById(R.id.save).performClick();
        email.setText("ben@mail");
        assertToast(reg, R.string.access_emailid);
        // None of the failed submits after the permission requests were cleared started an
        // activity or set isRegisteredFromApp.
        assertNull(shadowOf(reg).getNextStartedActivity());
        assertFalse(pref.getBoolean("isRegisteredFromApp", false));

        // Plus signs, dots, hyphens and underscores are accepted, as are hyphenated subdomains.
        // Rejected are addresses without a dot after the @, with a single letter after the last
        // dot, with a space, with an empty local part or with two dots in a row.
        assertTrue(reg.validate("ben+x.smith-1@mail.example.co"));
        assertTrue(reg.validate("b_2@sub-1.mail.example"));
        assertFalse(reg.validate("ben@mail"));
        assertFalse(reg.validate("ben@mail.c"));
        assertFalse(reg.validate("ben mail@mail.example"));
        assertFalse(reg.validate("@mail.example"));
        assertFalse(reg.validate("ben..x@mail.example"));
    }

    @Test
    public void otherStoredSettingsVersionShowsTheUpdateDialog() {
        // With 1.0 stored, setup raises no dialog; with 2.0 stored, the next Registration shows
        // the update dialog.
        new SettingsManager(app).setSettingsAppVersion("1.0");
        Registration same = Robolectric.buildActivity(Registration.class).setup().get();
        assertNull(ShadowDialog.getLatestDialog());

        new SettingsManager(app).setSettingsAppVersion("2.0");
        Registration reg = Robolectric.buildActivity(Registration.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs any work the click posted before the started intent and finishing state are
        // read; only the activity that showed the dialog finishes.
        shadowOf(getMainLooper()).idle();
        Intent market = shadowOf(reg).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=in.zapr.zapreuropredictor", market.getDataString());
        assertTrue(reg.isFinishing());
        assertFalse(same.isFinishing());
    }

    @Test
    public void registeredPlayerSkipsToTheGamesAndOfflineGetsTheRetryDialog() {
        // The server is static for the whole JVM and outlives each test, so a test that needs it
        // down stops it explicitly.
        GameBackend.stop();
        grantLocation();
        // With both flags set, Registration skips the form and fetches the game list; with the
        // server down that fetch ends in the retry dialog.
        pref.edit().putBoolean("isRegisteredFromApp", true).putBoolean("registered", true).commit();
        Registration reg = Robolectric.buildActivity(Registration.class).setup().get();
        // The fetch runs on another thread, so the test polls until the dialog appears instead of
        // idling once.
        AppRun.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        android.app.AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(retry.isShowing());
        assertFalse(reg.isFinishing());

        GameBackend.start();
        retry.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.until(() -> shadowOf(reg).peekNextStartedActivity() != null);
        assertTrue(reg.isFinishing());
        Intent home = shadowOf(reg).getNextStartedActivity();
        assertEquals(Predictor_Home.class.getName(), home.getComponent().getClassName());
        assertEquals("game00001", home.getStringExtra("GameID"));
        assertEquals("23", home.getStringExtra("GameType"));
        assertEquals("game00001", pref.getString("GameID", ""));
    }

    private static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Clicking the birthday field opens the year picker, which then is the latest recorded dialog.
     */
    private static Dialog pickYear(Registration reg) {
        reg.findViewById(R.id.pickBirthday).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Identifies which check failed by comparing the latest toast with the given string resource.
     */
    private static void assertToast(Registration reg, int text) {
        reg.findViewById(R.id.submit).performClick();
        assertEquals(reg.getString(text), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Idling after the broadcast lets the activity's receiver run before the caller asserts.
     */
    private static void signUp(Context c, String outcome) {
        LocalBroadcastManager.getInstance(c).sendBroadcast(new Intent("com.zaprsdkbase.signup").putExtra("SIGNUP_ACTION", outcome));
        shadowOf(getMainLooper()).idle();
    }
}
