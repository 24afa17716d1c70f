/*
 * Robolectric tests feed hand-built round JSON straight into PredictorD3.parsePredictorJson once
 * the game home's own first load is over, then check how the page's adapter classifies each round.
 * The round helper builds a round with a full set of keys, with its date and lock both set to one
 * epoch second, and tests add or remove keys from there. The time test changes only the "offset"
 * preference between calls and asks getItemViewType again without parsing again. A private field
 * is read by reflection to see which rounds survived parsing.
 */
package com.zalteza.zapr.games;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.widget.ListView;

import gamebackend.GameBackend;
import in.zapr.zapreuropredictor.R;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules PredictorD3 applies to the rounds the backend sends. */
@RunWith(RobolectricTestRunner.class)
public class PredictorD3Test {

    /** Round times come as local wall-clock epoch seconds. */
    static final long NOW = (System.currentTimeMillis() + TimeZone.getDefault().getRawOffset()) / 1000;

    /**
     * date and lock share one sec object, so a round starts and locks at lockSec, and the seconds
     * are sent as a string.
     */
    static JSONObject round(String id, long lockSec) throws Exception {
        JSONObject sec = new JSONObject().put("sec", String.valueOf(lockSec));
        return new JSONObject().put("_id", new JSONObject().put("$id", id)).put("round", "1").put("date", sec)
                .put("lock", sec).put("team1_name", "ESP").put("team1_full_name", "Spain").put("team1_image", "")
                .put("team2_name", "GER").put("team2_full_name", "Germany").put("team2_image", "")
                .put("win_by_unit", "goals").put("win_by_range_start", "1").put("win_by_range_end", "5");
    }

    /** Loads the home, then gives its page these rounds as GetRounds would. */
    static PredictorD3 parsed(JSONObject... rounds) throws Exception {
        // Each call starts the backend and builds its own home, which lets one test parse twice.
        GameBackend.start();
        Predictor_Home home = Predictor_HomeTest.start();
        Predictor_HomeTest.loadedList(home); // the first load is over before these rounds come
        // The page is taken to be the first fragment of the home; the cast would fail if another
        // fragment came first.
        PredictorD3 page = (PredictorD3) home.getSupportFragmentManager().getFragments().get(0);
        // The rounds are wrapped under a "rounds" key and passed as text, the shape
        // parsePredictorJson reads.
        page.parsePredictorJson(new JSONObject().put("rounds", new JSONArray(Arrays.asList(rounds))).toString());
        return page;
    }

    @SuppressWarnings("unchecked")
    static List<PredictorD3.GamesQuestion> rounds(PredictorD3 page) throws Exception {
        // questionsList is private, so it is reached through reflection.
        Field f = PredictorD3.class.getDeclaredField("questionsList");
        f.setAccessible(true);
        return (List<PredictorD3.GamesQuestion>) f.get(page);
    }

    @Test
    public void lockAndCompletionFollowTheServerOffset() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("myPrefs", 0);
        // This is the loop's first case of -120 minutes, so the offset at parse time is the same
        // as the first state checked.
        prefs.edit().putLong("offset", -2 * 3600000L).commit();
        // The soon round locks an hour ahead and the begun round locked an hour ago, both in local
        // wall-clock seconds.
        PredictorD3 page = parsed(round("soon", NOW + 3600), round("begun", NOW - 3600));
        PredictorD3.GamesAdapter a = page.gamesAdapter;
        // Minutes the server clock is ahead of the device's, and the row types it gives each round:
        // locked after the lock time, completed 6 h after it.
        long[] minutes = {-120, 0, 120, 390, 480};
        // At 120 minutes ahead, soon is one hour past its lock and begun three hours past, both
        // under six hours, so both are live. At 390 minutes, begun is 7.5 h past its lock and
        // completed while soon, at 5.5 h, stays live.
        int[][] types = {{a.TYPE_NORMAL, a.TYPE_NORMAL}, {a.TYPE_NORMAL, a.TYPE_LIVE}, {a.TYPE_LIVE, a.TYPE_LIVE},
                {a.TYPE_LIVE, a.TYPE_COMPLETED}, {a.TYPE_COMPLETED, a.TYPE_COMPLETED}};
        for (int i = 0; i < minutes.length; i++) {
            // Minutes times 60000 gives milliseconds. Nothing is parsed again, so the adapter has
            // to read the offset on every call for these checks to pass.
            prefs.edit().putLong("offset", minutes[i] * 60000).commit();
            assertEquals("offset " + minutes[i] + " min", types[i][0], a.getItemViewType(0));
            assertEquals("offset " + minutes[i] + " min", types[i][1], a.getItemViewType(1));
        }
    }

    @Test
    public void roundsFollowThePredictionWinnerAndRequiredKeyRules() throws Exception {
        // This prediction belongs to another round_id, so it must not count as the played round's
        // prediction.
        JSONObject foreign = new JSONObject().put("round_id", "other").put("prediction", "ESP").put("diff", "1")
                .put("team1_prediction", "2").put("team2_prediction", "1").put("points", "10").put("desc", "Correct winner");
        long later = NOW + 86400;
        PredictorD3 page = parsed(
                round("played", NOW - 86400).put("completed", "true").put("winner", "ESP")
                        .put("predictions", new JSONArray().put(foreign)),
                round("won", later).put("completed", "false").put("winner", "GER"),
                round("unwon", later).put("completed", "true").put("winner", ""));
        PredictorD3.GamesAdapter a = page.gamesAdapter;
        ListView list = page.list;
        // Clicking the played round, whose only prediction names another round, shows the
        // no-prediction message, so predictions are matched by round_id.
        a.getView(0, null, list).performClick();
        assertEquals(page.getString(R.string.no_prediction), Predictor_HomeTest.latestMessage());
        // The won round has completed "false" and a lock a day away, yet it is COMPLETED because
        // it names a winner. The unwon round has completed "true" but an empty winner and stays
        // NORMAL, so the winner field decides, not the completed flag.
        assertEquals(a.TYPE_COMPLETED, a.getItemViewType(1));
        assertEquals(a.TYPE_NORMAL, a.getItemViewType(2));

        JSONObject broken = round("broken", later);
        // Removing one required key from the middle round.
        broken.remove("team2_name");
        List<PredictorD3.GamesQuestion> kept = rounds(parsed(round("first", later), broken, round("third", later)));
        // Only the first round is kept: the valid third round is lost as well, so parsing stops at
        // the broken round instead of skipping it.
        assertEquals(1, kept.size());
        assertEquals("first", kept.get(0).round_id);
    }
}
