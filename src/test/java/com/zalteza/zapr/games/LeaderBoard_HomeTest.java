/*
 * Robolectric tests drive the leaderboard screen against the local game backend and read its list
 * back as one string of "rank name points|" rows, which they compare with GLOBAL or FRIENDS.
 * UserProfileHomeTest reuses the static helpers, since that screen has the same list, the two
 * swipe containers and the global and local rank boxes. A usual test opens the activity and waits
 * with loaded until both spinners stop. It then wraps each click or pull in after, which waits for
 * the list to get a new adapter object before reading rows. Tests of failure stop the backend
 * before the screen opens and start it again before the recovery step.
 */
package com.zalteza.zapr.games;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import gamebackend.GameBackend;
import in.zapr.zapreuropredictor.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import testsupport.AppRun;

// Native graphics: the legacy shadows decode a bitmap even from a file that does not exist.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LeaderBoard_HomeTest {

    /**
     * Expected rows of the global board: equal points share a rank, so two rows carry rank 1 and
     * the next row is ranked 3. The trailing bar comes from rows, which ends every row with one.
     */
    static final String GLOBAL = "1 Asha 50|1 Ben 50|3 Chen 40|4 Test Player 10|";
    /**
     * Expected rows of the friends board, where the test player holds rank 2 instead of the 4
     * shown in GLOBAL.
     */
    static final String FRIENDS = "1 Ben 50|2 Dev 10|2 Test Player 10|";

    /**
     * Runs before each test, so every test starts with the backend up; a test that needs it down
     * stops it itself.
     */
    @Before
    public void backend() {
        GameBackend.start();
    }

    /** The rows the list shows, "rank name points|" each. */
    static String rows(Activity a) {
        // Runs 50 ms of main-looper time first, so queued work such as the adapter filling the
        // list can finish before the children are read.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        ListView list = a.findViewById(R.id.leaderboardListView);
        StringBuilder s = new StringBuilder();
        // getChildCount counts only the rows the ListView has laid out, so the string covers the
        // visible rows, not the whole adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            for (int id : new int[] {R.id.rank, R.id.friendsNameText, R.id.points}) {
                // Each row gives its rank, name and points texts, separated by spaces, with a bar
                // after the points; a row ranked 4 with 10 points reads "4 Test Player 10|".
                s.append(((TextView) list.getChildAt(i).findViewById(id)).getText()).append(id == R.id.points ? "|" : " ");
            }
        }
        return s.toString();
    }

    /** Waits for the first load to end, then gives its rows. */
    static String loaded(Activity a) {
        // Both containers must have stopped refreshing; reading rows earlier could catch the list
        // of a load that is still running.
        AppRun.until(() -> spinners(a).equals("false false"));
        return rows(a);
    }

    /** Runs the action and waits for the list's next adapter (a finished load). */
    static String after(Activity a, Runnable action) {
        ListView list = a.findViewById(R.id.leaderboardListView);
        // Captured before the action because a finished load installs a new adapter; comparing by
        // identity sees that even when the rows come out the same, as when a pull reloads the same
        // board.
        Object before = list.getAdapter();
        action.run();
        AppRun.until(() -> list.getAdapter() != before);
        return rows(a);
    }

    /** What a pull on the given container starts. */
    static void pull(Activity a, int container) {
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(a.findViewById(container), "mListener")).onRefresh();
    }

    /** Whether the list's and the no-data text's spinners turn, "true true". */
    static String spinners(Activity a) {
        // Gives for example "true false" when only the list's container spins; callers compare the
        // whole string with "false false" to mean that no load is running.
        return ((SwipeRefreshLayout) a.findViewById(R.id.swipe_container)).isRefreshing() + " "
                + ((SwipeRefreshLayout) a.findViewById(R.id.swipe_container1)).isRefreshing();
    }

    /** Waits for the load to end, then checks that the no-data text stands in place of the list. */
    static void assertNoDataShown(Activity a) {
        AppRun.until(() -> spinners(a).equals("false false"));
        // With no data, the no-data text and its container are visible, the list is GONE and its
        // container INVISIBLE, so only the no-data container can be seen.
        assertEquals(View.VISIBLE, a.findViewById(R.id.noData).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.swipe_container1).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.leaderboardListView).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.swipe_container).getVisibility());
    }

    /** After a failed load: the spinners stop, a pull starts a new load, and a box loads its board. */
    static void assertFailedLoadRecovers(Activity a) {
        AppRun.until(() -> spinners(a).equals("false false"));
        // After a failed load the list has no adapter set at all.
        assertNull(((ListView) a.findViewById(R.id.leaderboardListView)).getAdapter());
        // The pull goes through the refresh listener of the no-data text's container,
        // swipe_container1.
        pull(a, R.id.swipe_container1);
        assertEquals("true", spinners(a).split(" ")[0]); // the pull starts a new load
        AppRun.until(() -> spinners(a).equals("false false"));

        // The backend comes up only now, so the pull above fails too, and the box click is the
        // first load that can succeed.
        GameBackend.start();
        // Clicking the local rank box switches to the friends board, so FRIENDS is expected.
        assertEquals(FRIENDS, after(a, () -> a.findViewById(R.id.local_rank_layout).performClick()));
    }

    /**
     * Waits real elapsed time, not looper time, by polling through AppRun.until until the deadline
     * has passed; waitMs(500) returns once more than 500 ms have gone by.
     */
    static void waitMs(long ms) {
        long end = System.currentTimeMillis() + ms;
        AppRun.until(() -> System.currentTimeMillis() > end);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Searches the view tree depth first for the first Button whose text equals the given string,
     * and returns null if none matches.
     */
    static View button(View v, String text) {
        if (v instanceof Button && text.equals(((Button) v).getText().toString())) {
            return v;
        }
        // The loop condition also handles leaf views: for a view that is not a ViewGroup the
        // instanceof test fails before any cast is made.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = button(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Reads the resource id a drawable was created from through its Robolectric shadow, so tests
     * compare backgrounds by resource instead of by pixels.
     */
    static int resId(android.graphics.drawable.Drawable d) {
        return shadowOf(d).getCreatedFromResId();
    }

    private static LeaderBoard_Home open(Intent intent) {
        // setup() takes the activity through create, start and resume, so its views exist when the
        // test receives it.
        return Robolectric.buildActivity(LeaderBoard_Home.class, intent).setup().get();
    }

    @Test
    public void globalRankOnTheGameHomeOpensTheGamesBoard() {
        Intent fromSplash = new Intent().putExtra("GameID", "game00001").putExtra("GameType", "23")
                .putExtra("Activity", "Football Predictor").putExtra("predictorToStart", "Football Predictor")
                .putExtra("predictionsIndexURL", "games/rounds.json").putExtra("GameRules", "http://www.example/pages/fifarules")
                .putExtra("score", "10").putExtra("friends_rank", "2").putExtra("global_rank", "4");
        Predictor_Home home = Robolectric.buildActivity(Predictor_Home.class, fromSplash).setup().get();

        // The global rank button is found by its label. Under Robolectric the click only records
        // the intent it starts, so the board is built from that intent in the next step.
        button(home.getWindow().getDecorView(), home.getString(R.string.global_rank)).performClick();

        LeaderBoard_Home board = open(shadowOf(home).getNextStartedActivity());
        // The global board shows first, with no board chosen, and the no-data text stays GONE.
        assertEquals(GLOBAL, loaded(board));
        assertEquals(View.GONE, board.findViewById(R.id.noData).getVisibility());
    }

    @Test
    public void headerShowsTheUserAndItsBoxesSwitchBoardsThatPullsReload() {
        LeaderBoard_Home a = open(new Intent().putExtra("gameID", "game00001").putExtra("username", "Test Player")
                .putExtra("userscore", "10").putExtra("total_points_text", "10 points")
                .putExtra("userGlobalRank", "4").putExtra("userLocalRank", "2"));
        // The header shows the name, points and both ranks exactly as they were passed in the
        // extras.
        assertEquals("Test Player|10 points|4|2", text(a, R.id.lead_username_text) + "|" + text(a, R.id.lead_points_text)
                + "|" + text(a, R.id.global_ranking_value) + "|" + text(a, R.id.local_ranking_value));
        assertEquals(GLOBAL, loaded(a));

        assertEquals(FRIENDS, after(a, () -> a.findViewById(R.id.local_rank_layout).performClick()));
        // The header image follows the board: regional_header for friends and global_header for
        // global.
        assertEquals(R.drawable.regional_header, resId(a.findViewById(R.id.list_name_image).getBackground()));
        // A pull reloads the board last chosen, then the spinners stop.
        assertEquals(FRIENDS, after(a, () -> pull(a, R.id.swipe_container)));
        // Checked after the reload, so a spinner left turning by the pull would fail here.
        assertEquals("false false", spinners(a));

        assertEquals(GLOBAL, after(a, () -> a.findViewById(R.id.global_rank_layout).performClick()));
        assertEquals(R.drawable.global_header, resId(a.findViewById(R.id.list_name_image).getBackground()));
    }

    @Test
    public void boardWithoutDataShowsTheNoDataText() {
        // The backend answers an unknown game with {"error": ...}: no "data".
        LeaderBoard_Home a = open(new Intent().putExtra("gameID", "game00009"));
        // game00009 gives a load that succeeds but has no list, so the no-data layout is shown.
        assertNoDataShown(a);
    }

    @Test
    public void failedLoadStopsTheSpinnersThenPullsAndBoxesLoad() {
        // Stopped before the activity opens, so the very first load fails.
        GameBackend.stop();
        LeaderBoard_Home a = open(new Intent().putExtra("gameID", "game00001"));
        assertFailedLoadRecovers(a);
    }

    @Test
    public void avatarsKeepThePlaceholderUnlessCachedInTheirFile() throws Exception {
        // External storage is marked as mounted, so getExternalFilesDir gives a directory the test
        // can write to.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "CouchCast_Small");
        dir.mkdirs();
        Bitmap cached = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        cached.eraseColor(Color.RED);
        // This is the only file written to the cache directory, so at most one row can find a
        // cached avatar.
        File file = new File(dir, "1001Chat.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            cached.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Decoded once on this thread first: the native runtime sets up its file classes on the
        // first decode without a lock, and rows decoding at once then could abort the JVM.
        BitmapFactory.decodeFile(file.getPath());

        LeaderBoard_Home a = open(new Intent().putExtra("gameID", "game00001"));
        assertEquals(GLOBAL, loaded(a));
        ListView list = a.findViewById(R.id.leaderboardListView);
        ImageView asha = list.getChildAt(0).findViewById(R.id.friendsImage);
        // The row's bitmap arrives later than the list. The wait is first for any bitmap, then
        // waitMs gives any later update time to land, so the pixel check sees the final image.
        AppRun.until(() -> ((BitmapDrawable) asha.getDrawable()).getBitmap() != null);
        waitMs(500);
        // Red at the centre pixel (8, 8) of the 16x16 file shows that the displayed bitmap is the
        // one written above.
        assertEquals(Color.RED, ((BitmapDrawable) asha.getDrawable()).getBitmap().getPixel(8, 8));
        // When a cached image is used, the row's placeholder background is replaced by a
        // transparent one.
        assertEquals(android.R.color.transparent, resId(asha.getBackground()));
        // Rows 1 to 3 have no file, so each keeps the male_center placeholder background and a
        // bitmap drawable with no bitmap.
        for (int i = 1; i < 4; i++) {
            ImageView other = list.getChildAt(i).findViewById(R.id.friendsImage);
            assertEquals(R.drawable.male_center, resId(other.getBackground()));
            assertNull(((BitmapDrawable) other.getDrawable()).getBitmap());
        }
    }
}
