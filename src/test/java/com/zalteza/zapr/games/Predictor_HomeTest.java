/*
 * Robolectric tests drive the game home screen end to end against the local game backend. start
 * writes the player preferences and builds the home with its launch extras, loadedList waits until
 * the round list holds three rows, and row inflates any row through the adapter so rows off screen
 * can still be checked. Dialogs are read back through Robolectric's latest-dialog shadows, a pull
 * is made with real touch events on the swipe container, and a posted prediction is checked in the
 * file the app writes. Tests that stop the backend start it again before they end.
 */
package com.zalteza.zapr.games;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.zalteza.zapr.GenericWebViewZapr;
import com.zalteza.zaprSdkBase.Zapr;

import gamebackend.GameBackend;
import in.zapr.zapreuropredictor.R;
import testsupport.AppRun;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The class holds no state of its own; each test builds a new home, and PredictorD3Test reuses
 * start and loadedList.
 */
@RunWith(RobolectricTestRunner.class)
public class Predictor_HomeTest {

    /** Starts the game home as SplashScreen does, with the preferences a registered player has. */
    static Predictor_Home start() {
        Context app = RuntimeEnvironment.getApplication();
        // Written before the activity is built, because setup runs onCreate at once and the screen
        // reads these values there.
        app.getSharedPreferences(Zapr.ZAPR_PREFERENCE_NAME, 0).edit().putString("name", "Test Player")
                .putString("emailID", "test@example.org").putString("favourite_team", "ESP").putBoolean("registered", true)
                .putString("GameID", "game00001").putString("GameType", "23").putString("score", "10").commit();
        Intent i = new Intent(app, Predictor_Home.class).putExtra("GameRules", "http://www.example/pages/fifarules")
                .putExtra("predictionsLockedURL", "predictions/locked.json").putExtra("score", "10")
                .putExtra("friends_rank", "2").putExtra("global_rank", "4").putExtra("GameID", "game00001")
                .putExtra("GameImageURL", "http://games.example/flags/game.png").putExtra("GameType", "23")
                .putExtra("Activity", "Football Predictor").putExtra("predictorDesc", "Predict every match.")
                .putExtra("predictorToStart", "Football Predictor").putExtra("predictionsIndexURL", "games/rounds.json")
                .putExtra("favourite_team", "ESP").putExtra("favourite_team_name", "Spain")
                .putExtra("favourite_team_url", "http://games.example/flags/esp.png");
        return Robolectric.buildActivity(Predictor_Home.class, i).setup().get();
    }

    static ListView loadedList(Predictor_Home home) {
        ListView list = home.findViewById(R.id.itemContainerCL);
        // Three rows is the round list the backend serves here: one completed, one live and one
        // open. getAdapter is read again on each poll because a load replaces the adapter.
        AppRun.until(() -> list.getAdapter().getCount() == 3);
        // Runs the work still posted on the main looper, such as moving the list to its current
        // row, so the selection and visible positions have settled.
        shadowOf(getMainLooper()).idle();
        return list;
    }

    static View row(ListView list, int position) {
        // Builds a fresh row view with no recycled view, so it shows the adapter's current data
        // even if the list has not redrawn.
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()), "UTF-8");
        } catch (Exception e) {
            return ""; // not written yet
        }
    }

    /** Pulls the list down from its top as a finger would; the spinner's settle animation then ends. */
    static void pull(Predictor_Home home, ListView list) throws Exception {
        SwipeRefreshLayout swipe = home.findViewById(R.id.swipe_container);
        // The list goes back to its top first because SwipeRefreshLayout takes the drag only when
        // its child cannot scroll up.
        list.setSelection(0);
        shadowOf(getMainLooper()).idle();
        long t = SystemClock.uptimeMillis();
        // Moves from y 0 to 600 in 20 px steps, 20 ms apart in event time: one DOWN, then 30
        // MOVEs, which is enough drag to start a refresh.
        for (int y = 0; y <= 600; y += 20) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, y == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        // The UP at the same height releases the drag and lets the refresh begin.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 600, 0));
        // Child 1 of the swipe layout is taken as the spinner view, and calling its onAnimationEnd
        // by reflection ends the settle step the pull began.
        Method end = View.class.getDeclaredMethod("onAnimationEnd"); // no frames are drawn here
        end.setAccessible(true);
        end.invoke(swipe.getChildAt(1));
    }

    @Test
    public void roundsShowByStateAndAPredictionIsPostedAndRefreshed() throws Exception {
        GameBackend.start();
        Predictor_Home home = start();
        ListView list = loadedList(home);
        assertEquals("Test Player", text(home.getWindow().getDecorView(), R.id.username));
        assertEquals("10", text(home.getWindow().getDecorView(), R.id.pointsEarned));
        // The list opens on row 2, the open round, which is also the last visible row.
        assertEquals(2, list.getSelectedItemPosition());
        assertEquals(2, list.getLastVisiblePosition());

        View completed = row(list, 0);
        // Row 0 is the completed round: its result uses the winning team's full name and the
        // margin, here 1 goal.
        assertEquals("Spain won by 1 goal", text(completed, R.id.matchresult));
        assertEquals("10 points", text(completed, R.id.pointsScored));
        completed.performClick();
        // The click shows the points breakdown of the stored prediction, where two parts of 5 make
        // the 10 points shown in the row.
        assertEquals("Correct winner: 5 points\nCorrect margin: 5 points", latestMessage());

        View live = row(list, 1);
        assertEquals("Live Match", text(live, R.id.matchtime));
        live.performClick();
        assertEquals(home.getString(R.string.livematch_desc), latestMessage());

        View open = row(list, 2);
        assertEquals("ENG", text(open, R.id.team1Name));
        assertEquals("POR", text(open, R.id.team2Name));
        assertEquals("Friday, 15 June", text(open, R.id.matchdate));
        assertEquals("19:00", text(open, R.id.matchtime));
        assertEquals(R.drawable.default_flag,
                shadowOf(open.findViewById(R.id.team1Image).getBackground()).getCreatedFromResId());

        // Tapping team 2's goals opens the score picker; the first picker starts at 0 and the
        // second goes up to 20.
        open.findViewById(R.id.team2Goals).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        NumberPicker np1 = picker.findViewById(R.id.numberpicker1), np2 = picker.findViewById(R.id.numberpicker2);
        assertEquals(0, np1.getValue());
        assertEquals(20, np2.getMaxValue());
        np1.setValue(1);
        np2.setValue(3);
        // Saving updates the row at once: a fresh row view shows 1 and 3 before the backend
        // answers.
        picker.findViewById(R.id.save).performClick();
        assertEquals("1", text(row(list, 2), R.id.team1Goals));
        assertEquals("3", text(row(list, 2), R.id.team2Goals));

        // The app keeps the backend's answer to the post: the round now holds the prediction.
        File saved = new File(home.getFilesDir(), "prediction_gamesJSON.txt");
        // The file is polled instead of the list: the post is over once the app has written the
        // backend's answer, and read gives "" until the file exists.
        AppRun.until(() -> read(saved).contains("\"team2_prediction\":\"3\""));
        // Round index 2 is the open round, and its first prediction holds the post.
        JSONObject posted = new JSONObject(read(saved)).getJSONArray("rounds").getJSONObject(2)
                .getJSONArray("predictions").getJSONObject(0);
        // A score of 1 to 3 makes POR the predicted winner with a diff of 2, which is 3 minus 1.
        assertEquals("POR", posted.getString("prediction"));
        assertEquals("2", posted.getString("diff"));
        assertEquals("1", posted.getString("team1_prediction"));

        // A ten-day offset (864000000 ms) is stored so the wait can see the refresh write a new
        // one under a minute. The picker opening afterwards shows the round was not locked by the
        // old value.
        home.getSharedPreferences("myPrefs", 0).edit().putLong("offset", 864000000L).commit();
        ListAdapter before = list.getAdapter();
        pull(home, list);
        AppRun.until(() -> list.getAdapter() != before
                && Math.abs(home.getSharedPreferences("myPrefs", 0).getLong("offset", 0)) < 60000);
        row(list, 2).performClick();
        picker = ShadowDialog.getLatestDialog();
        // The picker opens again on 1 and 3, read back from the reloaded rounds.
        assertEquals(1, ((NumberPicker) picker.findViewById(R.id.numberpicker1)).getValue());
        assertEquals(3, ((NumberPicker) picker.findViewById(R.id.numberpicker2)).getValue());

        GameBackend.stop(); // drops the posted prediction for later tests
        GameBackend.start();
    }

    @Test
    public void backendDownOffersTryAgainAndWorkOffline() throws Exception {
        GameBackend.stop();
        Predictor_Home home = start();
        // With the backend stopped, the first load fails and an alert dialog appears.
        AppRun.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog noInternet = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No internet available.", shadowOf(noInternet).getTitle().toString());

        // The backend is started before Try again, the positive button, so the retry loads the
        // list.
        GameBackend.start();
        noInternet.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ListView list = loadedList(home);

        GameBackend.stop();
        pull(home, list);
        // A failed pull shows a new dialog, told apart from the first one by identity.
        AppRun.until(() -> ShadowAlertDialog.getLatestAlertDialog() != noInternet);
        // Pressing the negative button closes the home, so the activity is finishing afterwards.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(home.isFinishing());
        GameBackend.start();
    }

    @Test
    public void menuDrawerAndButtonsOpenProfileRulesAndLeaderboards() {
        GameBackend.start();
        Predictor_Home home = start();
        loadedList(home);

        shadowOf(home).clickMenuItem(R.id.profile);
        Intent profile = shadowOf(home).getNextStartedActivity();
        assertEquals(UserProfileHome.class.getName(), profile.getComponent().getClassName());
        // username is "tester" and region is "Delhi", although start stores the name "Test Player"
        // and sets no region, so the profile does not take these from the preferences start
        // writes.
        assertEquals("tester", profile.getStringExtra("username"));
        assertEquals("10 points", profile.getStringExtra("total_points_text"));
        assertEquals("4", profile.getStringExtra("userGlobalRank"));
        assertEquals("2", profile.getStringExtra("userLocalRank"));
        assertEquals("Delhi", profile.getStringExtra("region"));
        assertEquals("game00001", profile.getStringExtra("gameID"));

        shadowOf(home).clickMenuItem(R.id.rules);
        Intent rules = shadowOf(home).getNextStartedActivity();
        assertEquals(GenericWebViewZapr.class.getName(), rules.getComponent().getClassName());
        assertEquals("http://www.example/pages/fifarules", rules.getStringExtra("url"));

        ListView drawer = home.findViewById(R.id.left_drawer);
        // The rank buttons are reached by position: child 1 of the parent of the totalPoints view.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) home.findViewById(R.id.totalPoints).getParent()).getChildAt(1);
        // For page 0 the drawer's global entry and the Global rank button, child 1, are clicked;
        // for page 1 the friends entry and child 0. Each click starts one activity, so two intents
        // are taken, and both must carry the same CurrentItem.
        for (int page = 0; page < 2; page++) {
            assertEquals(home.getString(page == 0 ? R.string.global_leaderboard : R.string.friends_leaderboard),
                    drawer.getAdapter().getItem(page));
            drawer.performItemClick(drawer.getAdapter().getView(page, null, drawer), page, page);
            buttons.getChildAt(1 - page).performClick(); // the layout's Friends rank, Global rank buttons
            for (int click = 0; click < 2; click++) {
                Intent board = shadowOf(home).getNextStartedActivity();
                assertEquals(LeaderBoard_Home.class.getName(), board.getComponent().getClassName());
                assertEquals(page, board.getIntExtra("CurrentItem", -1));
            }
        }
    }
}
