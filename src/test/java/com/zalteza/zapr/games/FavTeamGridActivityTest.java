/*
 * Tests FavTeamGridActivity under Robolectric, with the game backend started before each test. The
 * grid fills from a background team fetch, so helpers poll until it has the expected number of
 * cells. Other helpers read a cell's flag drawable and selection circle, send the SDK's local
 * sign-up broadcast, and hand a teams JSON straight to the activity's fetch task. The tests follow
 * a pick through sign-up to the games screen, saving with no pick or after a refused sign-up, and
 * how a stored pick and malformed responses are shown.
 */
package com.zalteza.zapr.games;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalteza.zaprSdkBase.Zapr;
import com.zalteza.zaprSdkBase.utils.SettingsManager;

import gamebackend.GameBackend;
import in.zapr.zapreuropredictor.R;

import java.lang.reflect.Constructor;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import testsupport.AppRun;

@RunWith(RobolectricTestRunner.class)
public class FavTeamGridActivityTest {

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Each test builds the activity and waits on its team fetch, so the backend must be up
        // first.
        GameBackend.start();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences(Zapr.ZAPR_PREFERENCE_NAME, 0);
    }

    @Test
    public void pickAndSaveSignUpWithTheUsersGenderAndOpenTheGamesOnce() throws Exception {
        // Name, birth year, e-mail and gender are stored before launch for the sign-up to use; the
        // saved record is checked for gender and name afterwards.
        prefs.edit().putString("name", "Asha").putString("pickBirthday", "1990").putString("emailID", "asha@example.com")
                .putString("selectedgender", "female").commit();
        FavTeamGridActivity activity = Robolectric.buildActivity(FavTeamGridActivity.class).setup().get();
        GridView grid = loadedGrid(activity, 6);
        assertEquals("France", ((TextView) grid.getChildAt(2).findViewById(R.id.favTeamName)).getText().toString());
        // Flags load in the background, so the main looper is advanced in 300 ms steps until the
        // first and last cells each show one.
        AppRun.until(() -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
            return flag(grid, 0) != null && flag(grid, 5) != null;
        });

        // The item click saves the pick to preferences as soon as the looper runs, before Save is
        // pressed.
        grid.performItemClick(grid.getChildAt(2), 2, 0);
        shadowOf(getMainLooper()).idle();
        assertEquals("FRA", prefs.getString("favourite_team", null));
        assertEquals(2, prefs.getInt("favourite_team_position", -1));
        for (int i = 0; i < 6; i++) {
            assertEquals(i == 2, marked(grid, i));
        }

        ((ViewGroup) grid.getParent()).getChildAt(2).performClick();
        assertTrue(activity.pd.isShowing());
        // This success broadcast comes on top of the activity's own sign-up result. The games
        // screen must still open only once, which is checked after the wait at the end.
        signupBroadcast(activity, "true"); // a second success broadcast
        AppRun.until(activity::isFinishing);
        Intent games = shadowOf(activity).getNextStartedActivity();
        assertEquals(Predictor_Home.class.getName(), games.getComponent().getClassName());
        assertEquals("game00001", games.getStringExtra("GameID"));
        assertFalse(activity.pd.isShowing());
        // SettingsManager's stored response parses as JSON whose keys are form field names such as
        // data[Viewer][gender].
        JSONObject record = new JSONObject(new SettingsManager(activity).getResponseString());
        assertEquals("female", record.getString("data[Viewer][gender]"));
        assertEquals("Asha", record.getString("data[Viewer][name]"));
        // Sleeping and idling give a late duplicate time to start a second screen; none may
        // appear.
        Thread.sleep(500);
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void saveNeedsAPickAndAFailedSignUpDropsTheDialog() {
        FavTeamGridActivity activity = Robolectric.buildActivity(FavTeamGridActivity.class).setup().get();
        GridView grid = loadedGrid(activity, 6);
        View save = ((ViewGroup) grid.getParent()).getChildAt(2);
        save.performClick();
        assertEquals(activity.getString(R.string.pick_fav_toast), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.pd.isShowing());

        grid.performItemClick(grid.getChildAt(1), 1, 0);
        // Toasts are counted from here so the refused sign-up's toasts can be measured.
        int toasts = ShadowToast.shownToastCount();
        save.performClick(); // no name stored: the SDK refuses the sign-up
        assertTrue(activity.pd.isShowing());
        shadowOf(getMainLooper()).idle();
        assertEquals("Registration process failed, please try again", ShadowToast.getTextOfLatestToast());
        // Each tap reuses the one receiver, so a later failure shows no more toasts than this one.
        int perFailure = ShadowToast.shownToastCount() - toasts;
        save.performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(perFailure, ShadowToast.shownToastCount() - toasts - perFailure);
        assertFalse(activity.pd.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void storedPickIsMarkedAndBadResponsesKeepTheirRules() throws Exception {
        // A position stored before launch must be marked as soon as the grid appears.
        prefs.edit().putInt("favourite_team_position", 4).commit();
        FavTeamGridActivity activity = Robolectric.buildActivity(FavTeamGridActivity.class).setup().get();
        GridView grid = loadedGrid(activity, 6);
        for (int i = 0; i < 6; i++) {
            assertEquals(i == 4, marked(grid, i));
        }
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        shadowOf(getMainLooper()).idle();
        for (int i = 0; i < 6; i++) {
            assertEquals(i == 1, marked(grid, i));
        }

        // a team whose flag can't load keeps the placeholder
        deliver(activity, "{\"teams\":[{\"teamId\":\"XX\",\"teamName\":\"Nowhere\",\"flagImageUrl\":\"http://games.example/flags/NO.png\"}]}");
        // The delivered team is added after the six already shown, so the grid grows to 7 cells
        // with that team at index 6.
        loadedGrid(activity, 7);
        AppRun.until(() -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
            return flag(grid, 0) != null && flag(grid, 5) != null;
        });
        ImageView noFlag = grid.getChildAt(6).findViewById(R.id.favTeamImage);
        assertNull(noFlag.getDrawable());
        assertEquals(R.drawable.default_flag, shadowOf(noFlag.getBackground()).getCreatedFromResId());

        // an entry without a key leaves the grid empty
        FavTeamGridActivity other = Robolectric.buildActivity(FavTeamGridActivity.class).create().get();
        // The second team lacks flagImageUrl, and the check expects the whole response to be
        // dropped, not just that team.
        deliver(other, "{\"teams\":[{\"teamId\":\"ESP\",\"teamName\":\"Spain\",\"flagImageUrl\":\"http://games.example/flags/esp.png\"},"
                + "{\"teamId\":\"GER\",\"teamName\":\"Germany\"}]}");
        assertNull(((GridView) other.findViewById(R.id.favTeamGrid)).getAdapter());
    }

    private static GridView loadedGrid(FavTeamGridActivity activity, int teams) {
        GridView grid = activity.findViewById(R.id.favTeamGrid);
        AppRun.until(() -> grid.getAdapter() != null && grid.getChildCount() == teams);
        return grid;
    }

    private static Object flag(GridView grid, int i) {
        return ((ImageView) grid.getChildAt(i).findViewById(R.id.favTeamImage)).getDrawable();
    }

    private static boolean marked(GridView grid, int i) {
        return grid.getChildAt(i).findViewById(R.id.select_circle).getVisibility() == View.VISIBLE;
    }

    private static void signupBroadcast(FavTeamGridActivity activity, String action) {
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent("com.zaprsdkbase.signup").putExtra("SIGNUP_ACTION", action));
    }

    /** Hands a teams response to the activity's own fetch task, as its background call would. */
    @SuppressWarnings("unchecked")
    private static void deliver(FavTeamGridActivity activity, String response) throws Exception {
        // Anonymous classes are named FavTeamGridActivity$1, $2 and so on. The loop takes the
        // first one that is an AsyncTask, and Class.forName ends it with ClassNotFoundException if
        // none is.
        for (int i = 1; ; i++) {
            Class<?> c = Class.forName(FavTeamGridActivity.class.getName() + "$" + i);
            if (AsyncTask.class.isAssignableFrom(c)) {
                // The anonymous class's constructor is called with the activity as its enclosing
                // instance, and onPostExecute then runs directly on the test thread.
                Constructor<?> k = c.getDeclaredConstructors()[0];
                k.setAccessible(true);
                c.getMethod("onPostExecute", String.class).invoke(k.newInstance(activity), response);
                return;
            }
        }
    }
}
