/*
 * Checks where SplashScreen sends the user, based on three preferences (welcomescreen_completed,
 * isRegisteredFromApp and registered), the GPS state and the game list fetched from the server. A
 * first run goes to LoginActivity after a delay, a registered player goes to Predictor_Home once
 * the fetch succeeds, and others go to Registration once GPS is on. A failed or unusable fetch
 * shows a retry dialog. The last test calls parseGamesJson and onPostExecute directly.
 */
package torrolia;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;

import com.zalteza.zapr.LoginActivity;
import com.zalteza.zapr.NetworkCaller_Z1;
import com.zalteza.zapr.games.Predictor_Home;
import com.zalteza.zaprSdkBase.Zapr;

import gamebackend.GameBackend;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import testsupport.AppRun;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences pref = app.getSharedPreferences(Zapr.ZAPR_PREFERENCE_NAME, 0);

    @Test
    public void firstRunOpensTheWelcomePagesAfterTwoSeconds() {
        // No preferences are set, so this counts as a first run.
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();

        // Nothing has started at 1.9 s, and LoginActivity has started by 2.1 s, which pins the
        // delay near two seconds.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(splash).getNextStartedActivity());

        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(LoginActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void registeredPlayerGoesToTheGameHome() {
        // start() returns at once if the server already runs from an earlier test in this JVM.
        GameBackend.start();
        pref.edit().putBoolean("welcomescreen_completed", true).putBoolean("isRegisteredFromApp", true)
                .putBoolean("registered", true).commit();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();

        // The started intent carries the fetched values as string extras, and the game id is also
        // kept in preferences.
        Intent home = awaitStarted(splash);
        assertEquals(Predictor_Home.class.getName(), home.getComponent().getClassName());
        assertEquals("game00001", home.getStringExtra("GameID"));
        assertEquals("23", home.getStringExtra("GameType"));
        assertEquals("http://www.example/pages/fifarules", home.getStringExtra("GameRules"));
        assertEquals("Football Predictor", home.getStringExtra("predictorToStart"));
        assertEquals("10", home.getStringExtra("score"));
        assertEquals("2", home.getStringExtra("friends_rank"));
        assertEquals("4", home.getStringExtra("global_rank"));
        assertEquals("game00001", pref.getString("GameID", ""));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void backendDownShowsNoInternetAndTryAgainFetchesAnew() {
        GameBackend.stop();
        pref.edit().putBoolean("welcomescreen_completed", true).putBoolean("isRegisteredFromApp", true)
                .putBoolean("registered", true).commit();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();

        AppRun.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // While the retry dialog shows, no activity starts.
        assertEquals("No internet available.", shadowOf(dialog).getTitle().toString());
        assertNull(shadowOf(splash).peekNextStartedActivity());

        GameBackend.start();
        // The positive button fetches again, so with the server back the normal hand-over to
        // Predictor_Home follows.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Predictor_Home.class.getName(), awaitStarted(splash).getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void notRegisteredOnBothFlagsGoesToRegistrationOnceGpsIsOn() {
        // Without isRegisteredFromApp, the registered flag alone does not count, so with GPS on
        // the splash goes straight to Registration.
        pref.edit().putBoolean("welcomescreen_completed", true).putBoolean("registered", true).commit();
        gps(true);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertEquals(Registration.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        gps(false);
        // With GPS off, the splash waits for the REQUEST_CHECK_SETTINGS result instead of moving
        // on.
        splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertNotNull(splash.googleApiClient); // the settings request is made
        // A cancelled settings request leaves the splash waiting, while RESULT_OK moves it on to
        // Registration.
        splash.onActivityResult(SplashScreen.REQUEST_CHECK_SETTINGS, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());
        splash.onActivityResult(SplashScreen.REQUEST_CHECK_SETTINGS, Activity.RESULT_OK, null);
        assertEquals(Registration.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void gamesJsonRules() {
        pref.edit().putBoolean("welcomescreen_completed", true).commit();
        gps(false); // the splash then waits on the settings request
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // The game's type is stored with sports mapped to 23, Eliminator to 22 and Quiz kept as
        // written, and true is returned.
        assertTrue(splash.parseGamesJson(game("g0001", "sports"), splash, "d", "p"));
        assertEquals("23", pref.getString("GameType", ""));
        assertTrue(splash.parseGamesJson(game("g0002", "Eliminator"), splash, "d", "p"));
        assertEquals("22", pref.getString("GameType", ""));
        assertTrue(splash.parseGamesJson(game("g0003", "Quiz"), splash, "d", "p"));
        assertEquals("Quiz", pref.getString("GameType", ""));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // No id: nothing is stored and the retry dialog shows.
        assertFalse(splash.parseGamesJson("{\"games\":[{\"type\":\"SPORTS\"}]}", splash, "d", "p"));
        assertEquals("g0003", pref.getString("GameID", ""));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // An id shorter than 5 characters gives no game home but the dialog; Work Offline closes.
        SplashScreen.BackgroundTasks task = splash.new BackgroundTasks("d", "p", splash);
        // onPostExecute is fed a prepared network result by hand, so this check does not need the
        // server.
        task.networkCaller = new NetworkCaller_Z1();
        task.networkCaller.responseResult = true;
        task.networkCaller.responseString = game("g12", "SPORTS");
        // Clearing recorded dialogs ensures the dialog read below is the one onPostExecute raises.
        ShadowAlertDialog.reset();
        task.onPostExecute(null);
        assertNull(shadowOf(splash).getNextStartedActivity());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(splash.isFinishing());
    }

    /**
     * Builds a games document holding one game, with the id under _id.$id.
     */
    private static String game(String id, String type) {
        return "{\"games\":[{\"_id\":{\"$id\":\"" + id + "\"},\"type\":\"" + type + "\"}]}";
    }

    /**
     * Switches the GPS provider in Robolectric's LocationManager, which the splash consults before
     * Registration.
     */
    private void gps(boolean on) {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    /**
     * Polls until an intent is recorded, then takes it off the queue so the next read sees the
     * following one.
     */
    private static Intent awaitStarted(Activity activity) {
        AppRun.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }
}
