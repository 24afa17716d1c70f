/*
 * Shows a single-page ViewPager holding a global leaderboard fragment, fed with user and game
 * details from the launching intent. onCreateTask creates the fragment and copies intent extras
 * into its argument bundle under different key names. It then attaches an adapter whose page count
 * comes from the static FRAGMENTS and selects the page named by the "CurrentItem" extra. showRules
 * opens a fixed rules URL in GenericWebViewZapr.
 */
package com.zalteza.zapr.games;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.zalteza.zapr.BaseFragmentActivity;
import com.zalteza.zapr.GenericWebViewZapr;

import in.zapr.zapreuropredictor.R;

import java.util.ArrayList;
import java.util.List;

public class LeaderBoard_Home extends BaseFragmentActivity {
    private ViewPager pager;

    private List<Fragment> _fragments = new ArrayList<Fragment>();
    public static final int FRAGMENT_ONE = 0;

    public String globalTitle = "Leaderboard";
    /**
     * Static, so the value is shared by every instance. onCreateTask resets it to 1, and the
     * adapter reads it as its page count.
     */
    public static int FRAGMENTS = 1;
    private String gameID;
    private String mUserProfileImageUrl;

    private int currentItem = 0;

    private String mUserName;
    private String mUserScore;
    private String mUserGlobalRank;
    private String mUserLocalRank;

    private String mRegion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.games_leaderboard_home);

        onCreateTask();


    }



    private void onCreateTask() {
        pager = (ViewPager) findViewById(R.id.fifaPager);
        FRAGMENTS = 1;

        _fragments.add(0, new Leaderboard_Global_Fragment());


        Bundle bundle = new Bundle();
        mRegion = getIntent().getStringExtra("region");
        mUserName = getIntent().getStringExtra("username");
        mUserScore = getIntent().getStringExtra("userscore");
        // This second read overwrites the first, so the bundle's "mUserScore" carries the
        // "total_points_text" extra.
        mUserScore = getIntent().getStringExtra("total_points_text");
        mUserGlobalRank = getIntent().getStringExtra("userGlobalRank");
        mUserLocalRank = getIntent().getStringExtra("userLocalRank");
        mUserProfileImageUrl = getIntent().getStringExtra("userProfileImageUrl");
        gameID = getIntent().getStringExtra("gameID");

        // Keys are renamed for the fragment: the intent's "gameID" becomes "GameID", and the other
        // values get an "m" prefix.
        bundle.putString("GameID", gameID);
        bundle.putString("mUserName", mUserName);
        bundle.putString("mUserScore", mUserScore);
        bundle.putString("mUserGlobalRank", mUserGlobalRank);
        bundle.putString("mUserLocalRank", mUserLocalRank);
        bundle.putString("mUserProfileImageUrl", mUserProfileImageUrl);
        bundle.putString("mRegion", mRegion);
        // Arguments are attached before the adapter hands the fragment to the pager.
        _fragments.get(0).setArguments(bundle);


        FragmentPagerAdapter _fragmentPagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return FRAGMENTS;
            }

            @Override
            public Fragment getItem(int position) {
                return _fragments.get(position);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Page 0 gets globalTitle; any other position gets a null title.
                String title = null;
                switch (position) {
                    case 0:
                        title = globalTitle;
                        break;
                }

                return title;
            }

        };
        pager.setAdapter(_fragmentPagerAdapter);

        // Predictor_Home passes 1 from onFriendsRank, but there is only one page. ViewPager clamps
        // the value to the last page, so it lands on page 0.
        int setItem = getIntent().getIntExtra("CurrentItem", 0);

        pager.setCurrentItem(setItem);

        currentItem = setItem;

        navigationDrawerSetup();

    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    public void showRules()
    {
        Intent intent = new Intent(LeaderBoard_Home.this,
                GenericWebViewZapr.class);
        intent.putExtra("url", "http://www.example/pages/fifarules");
        startActivity(intent);
    }

}
