/*
 * Robolectric tests run the profile screen through LeaderBoard_HomeTest's helpers, since it has
 * the same list, spinners and rank boxes. They add checks on the profile header, the profile
 * picture and the links that open the full leaderboard. The backend is started before each test,
 * and the failure test stops it before the screen opens.
 */
package com.zalteza.zapr.games;

import static android.os.Looper.getMainLooper;
import static com.zalteza.zapr.games.LeaderBoard_HomeTest.FRIENDS;
import static com.zalteza.zapr.games.LeaderBoard_HomeTest.GLOBAL;
import static com.zalteza.zapr.games.LeaderBoard_HomeTest.after;
import static com.zalteza.zapr.games.LeaderBoard_HomeTest.assertFailedLoadRecovers;
import static com.zalteza.zapr.games.LeaderBoard_HomeTest.assertNoDataShown;
import static com.zalteza.zapr.games.LeaderBoard_HomeTest.loaded;
import static com.zalteza.zapr.games.LeaderBoard_HomeTest.pull;
import static com.zalteza.zapr.games.LeaderBoard_HomeTest.spinners;
import static com.zalteza.zapr.games.LeaderBoard_HomeTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import gamebackend.GameBackend;
import in.zapr.zapreuropredictor.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import testsupport.AppRun;

/**
 * Native graphics, as in LeaderBoard_HomeTest, so the profile picture is really decoded and its
 * width can be checked.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserProfileHomeTest {

    @Before
    public void backend() {
        GameBackend.start();
    }

    private static UserProfileHome open(Intent intent) {
        return Robolectric.buildActivity(UserProfileHome.class, intent).setup().get();
    }

    @Test
    public void profileShowsTheUserAndBoardsAndOpensTheLeaderboards() {
        // The extras PredictorD3.startUserProfile sends, with the values of rounds.json.
        UserProfileHome a = open(new Intent().putExtra("gameID", "game00001").putExtra("GameID", "game00001")
                .putExtra("username", "Test Player").putExtra("userscore", "10").putExtra("total_points_text", "10 points")
                .putExtra("userLocalRank", "2").putExtra("userGlobalRank", "4").putExtra("favourite_team", "ESP")
                .putExtra("userProfileImageUrl", "http://games.example/flags/esp.png").putExtra("region", "Delhi"));
        // The header here reads name, points, global rank, local rank, then region, each taken
        // unchanged from the extras.
        assertEquals("Test Player|10 points|4|2|Delhi", text(a, R.id.lead_username_text) + "|" + text(a, R.id.lead_points_text)
                + "|" + text(a, R.id.global_ranking_value) + "|" + text(a, R.id.local_ranking_value) + "|" + text(a, R.id.lead_region_text));
        ImageView picture = a.findViewById(R.id.user_profile_image);
        // Each poll first runs 300 ms of main-looper time so the picture can arrive. The wait ends
        // only once the drawable is a BitmapDrawable whose bitmap is 250 px wide, so a drawable of
        // another type or width keeps it waiting.
        AppRun.until(() -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
            return picture.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 250;
        });

        // The same board flow as the leaderboard screen's test: global first, friends after the
        // local box, a pull that reloads friends, then back to global.
        assertEquals(GLOBAL, loaded(a));
        assertEquals(FRIENDS, after(a, () -> a.findViewById(R.id.local_rank_layout).performClick()));
        assertEquals(FRIENDS, after(a, () -> pull(a, R.id.swipe_container)));
        assertEquals("false false", spinners(a));
        assertEquals(GLOBAL, after(a, () -> a.findViewById(R.id.global_rank_layout).performClick()));

        // Each link label is paired with the page the opened leaderboard must start on: 0 for
        // global and 1 for friends.
        int[][] links = {{R.string.global_leaderboard, 0}, {R.string.friends_leaderboard, 1}};
        for (int[] link : links) {
            LeaderBoard_HomeTest.button(a.getWindow().getDecorView(), a.getString(link[0])).performClick();
            Intent next = shadowOf(a).getNextStartedActivity();
            assertEquals(LeaderBoard_Home.class.getName(), next.getComponent().getClassName());
            assertEquals(link[1], next.getIntExtra("CurrentItem", -1));
            // Each of these extras must reach the leaderboard unchanged; a key missing from the
            // profile's intent reads as null on both sides and still matches.
            for (String key : new String[] {"gameID", "username", "total_points_text", "userGlobalRank",
                    "userLocalRank", "userProfileImageUrl", "region"}) {
                assertEquals(key, a.getIntent().getStringExtra(key), next.getStringExtra(key));
            }
        }
    }

    @Test
    public void boardWithoutDataShowsTheNoDataText() {
        // With no game id the board asked for is null.json, which the backend answers without "data".
        UserProfileHome a = open(new Intent());
        assertNoDataShown(a);
    }

    @Test
    public void failedLoadStopsTheSpinnersThenPullsAndBoxesLoad() {
        GameBackend.stop();
        // Stopped before opening, so the profile's first board load fails and the shared recovery
        // check applies.
        UserProfileHome a = open(new Intent().putExtra("gameID", "game00001"));
        assertFailedLoadRecovers(a);
    }
}
