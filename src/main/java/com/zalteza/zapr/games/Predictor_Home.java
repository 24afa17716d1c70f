/*
 * Hosts a single PredictorD3 fragment in a ViewPager and forwards game and score details from the
 * launching intent to it under the same keys. Buttons open LeaderBoard_Home at the friends or
 * global page, or open the rules URL from the intent in a web view. The profile menu item is
 * routed to the current fragment. onStop and onResume copy the stored email and facebook id into
 * static fields of NetworkCaller_Z1, and the pager position is saved on stop and restored on
 * resume. broadCastReceiverEditProfile clears the "registered" flag and listens for a local
 * sign-up result.
 */
package com.zalteza.zapr.games;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zalteza.zapr.BaseFragmentActivity;
import com.zalteza.zapr.GenericWebViewZapr;
import com.zalteza.zapr.NetworkCaller_Z1;
import com.zalteza.zaprSdkBase.Zapr;
import com.zalteza.zaprSdkBase.utils.Logger;

import in.zapr.zapreuropredictor.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Predictor_Home extends BaseFragmentActivity {
    private ViewPager pager;
    private FragmentPagerAdapter _fragmentPagerAdapter;

    private List<Fragment> _fragments = new ArrayList<Fragment>();
    public static final int FRAGMENT_ONE = 0;

    private String predictorToStart;
    private String predictorDesc;
    private String predictionsLockedURL;
    private String predictionsIndexURL;
    private String activity;
    private String gameID;
    private String gameImageURL;
    private String gameRules;
    private String gameType;

    private String score;
    private String friends_rank;
    private String global_rank;

    private int currentItem = 0;
    Logger logger;
    String access_token;
    String name;
    private ProgressDialog pd;
    private BroadcastReceiver mReceiver;

    private BroadcastReceiver serviceBroadcastReceiver;
    private IntentFilter intentFilter;
    protected boolean getWeekly=false;



    protected boolean alreadyReset;
    /**
     * Static and shared across instances; onCreateTask resets it to 1 before the adapter reads it
     * as the page count.
     */
    public static int FRAGMENTS = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.games_play_home);



        navigationDrawerSetup();

        predictorToStart = getIntent().getStringExtra("predictorToStart");
        // The title comes from the "predictorToStart" extra, which onCreateTask reads again for
        // the fragment bundle.
        getSupportActionBar().setTitle(predictorToStart);
        logger=new Logger(this);
        displayFacebook();
        onCreateTask();


    }

    public void setCurrentFragment(int frag)
    {
        pager.setCurrentItem(frag);
    }
    private void onCreateTask() {
        pager = (ViewPager) findViewById(R.id.fifaPager);
        pager.setOffscreenPageLimit(2);


        FRAGMENTS = 1;
        // Index 0 is the only page. onOptionsItemSelected casts the current page to PredictorD3,
        // which holds while this is the only fragment.
        _fragments.add(0, new PredictorD3());

        predictorToStart = getIntent().getStringExtra("predictorToStart");
        predictorDesc = getIntent().getStringExtra("predictorDesc");
        predictionsLockedURL = getIntent().getStringExtra("predictionsLockedURL");
        predictionsIndexURL = getIntent().getStringExtra("predictionsIndexURL");
        activity = getIntent().getStringExtra("Activity");
        gameID = getIntent().getStringExtra("GameID");
        gameImageURL = getIntent().getStringExtra("GameImageURL");
        gameRules = getIntent().getStringExtra("GameRules");
        gameType = getIntent().getStringExtra("GameType");
        score = getIntent().getStringExtra("score");
        friends_rank = getIntent().getStringExtra("friends_rank");
        global_rank = getIntent().getStringExtra("global_rank");


        // Every extra is forwarded under the key it arrived with, so the fragment reads the same
        // names the launcher used.
        Bundle bundle = new Bundle();

        bundle.putString("predictorToStart", predictorToStart);
        bundle.putString("predictorDesc", predictorDesc);
        bundle.putString("predictionsLockedURL", predictionsLockedURL);
        bundle.putString("predictionsIndexURL", predictionsIndexURL);
        bundle.putString("Activity", activity);
        bundle.putString("GameID", gameID);
        bundle.putString("GameImageURL", gameImageURL);
        bundle.putString("GameRules", gameRules);
        bundle.putString("GameType", gameType);
        bundle.putString("score", score);
        bundle.putString("friends_rank", friends_rank);
        bundle.putString("global_rank", global_rank);


        _fragments.get(0).setArguments(bundle);

        _fragmentPagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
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
                String title = null;

                switch (position) {

                    case 0:
                        title = "";
                        break;

                }

                return title;
            }

        };
        pager.setAdapter(_fragmentPagerAdapter);

        // The font is loaded from assets again on each page selection. Only page 0 is handled: it
        // shows the totals view and records position 0.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageSelected(int arg0) {
                TextView totalPoints = (TextView) findViewById(R.id.totalPoints);
                Typeface tf = Typeface.createFromAsset(
                        getAssets(),
                        "fonts/FuturaStd-Book.otf");
                totalPoints.setTypeface(tf);

                switch (arg0) {
                    case 0:
                        totalPoints.setVisibility(View.VISIBLE);
                        currentItem = 0;
                        break;
                }

            }

        });


    }

    public void onFriendsRank(View view) {


        Intent intent = new Intent(Predictor_Home.this, LeaderBoard_Home.class);
        // Asks for page 1, but LeaderBoard_Home has one page, so the pager lands on page 0.
        intent.putExtra("CurrentItem", 1);
        intent.putExtra("gameID", gameID);
        intent.putExtra("Activity", activity);
        startActivity(intent);

    }

    public void onGlobalRank(View view) {


        Intent intent = new Intent(Predictor_Home.this, LeaderBoard_Home.class);
        intent.putExtra("CurrentItem", 0);
        intent.putExtra("gameID", gameID);
        // The extra was already put from the earlier field value, so this reread only affects the
        // log line and later calls.
        gameID = getIntent().getStringExtra("GameID");

        logger.logcatE("gameid PH",gameID+" showd");
        intent.putExtra("Activity", activity);
        startActivity(intent);

    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saved here so onResume can return the pager to the same page.
        currentItem = pager.getCurrentItem();


        // The email comes from the "email" preference file and the facebook id from "myPrefs",
        // each null when absent. The values go into static fields of NetworkCaller_Z1.
        String emailID = getSharedPreferences("email", MODE_PRIVATE).getString("email", null);
        NetworkCaller_Z1.emailID = emailID;
        String profileID = this.getSharedPreferences("myPrefs", Context.MODE_PRIVATE).getString("facebookid", null);
        NetworkCaller_Z1.facebookID = profileID;

    }

    @Override
    public void onResume() {

        String emailID = getSharedPreferences("email", MODE_PRIVATE).getString("email", null);
        NetworkCaller_Z1.emailID = emailID;
        String profileID = this.getSharedPreferences("myPrefs", Context.MODE_PRIVATE).getString("facebookid", null);
        NetworkCaller_Z1.facebookID = profileID;

        // Only position 0 is restored; any other saved value leaves the pager where it is.
        switch (currentItem) {

            case 0:
                pager.setCurrentItem(currentItem);
                break;

        }

        super.onResume();

    }

    @Override
    public void onDestroy() {
        // A failure in either unregister call is caught so that super.onDestroy below still runs.
        try {
            if (mReceiver != null) {
                LocalBroadcastManager.getInstance(Predictor_Home.this).unregisterReceiver(mReceiver);
            }

            unregisterReceiver(serviceBroadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();


        }
        super.onDestroy();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.predictor_menu, menu);
        return true;
    }


    public void onRules(View view) {
        // Shows a toast, then opens the same rules page as the menu item.
        Toast.makeText(this, "Rules Clicked", Toast.LENGTH_LONG).show();
        showRules();
    }

    public void showRules() {
        Intent intent = new Intent(Predictor_Home.this,
                GenericWebViewZapr.class);
        // gameRules holds the "GameRules" extra read in onCreateTask, and it is null if the
        // launcher did not supply it.
        intent.putExtra("url", gameRules);
        startActivity(intent);
    }

    public void showPointsBreakup(View view) {

    }



    /**
     * Marks the user as not registered before listening. The failure branch of the receiver sets
     * the flag back to true.
     */
    public void broadCastReceiverEditProfile() {

        SharedPreferences pref = getSharedPreferences(Zapr.ZAPR_PREFERENCE_NAME, MODE_PRIVATE);
        final SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean("registered", false);  // Resetting instant games preferences

        edit.commit();

        // Broadcast receiver

        intentFilter = new IntentFilter("android.intent.action.MAIN");

        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getStringExtra("SIGNUP_ACTION");


                // A SIGNUP_ACTION value of "true" is success; any other non-null value takes the
                // failure branch.
                if (action.equals("true")) {


                    final Map<String, String> map = new HashMap<String, String>();
                    map.put("Status", "Success");

                    SharedPreferences prefs = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
                    String facebookID = prefs.getString("facebookid", null);

                    if (facebookID != null)
                        if (!facebookID.equals("NULL") && !facebookID.equals("null")) {

                        }


                } else {


                    SharedPreferences pref = getSharedPreferences(Zapr.ZAPR_PREFERENCE_NAME, MODE_PRIVATE);
                    final SharedPreferences.Editor edit = pref.edit();
                    // On failure, the flag cleared at the start of this method is restored and the
                    // stored facebook id is set to null.
                    edit.putBoolean("registered", true);
                    edit.commit();

                    final Map<String, String> map = new HashMap<String, String>();
                    map.put("Status", "Failed");
                    SharedPreferences prefs = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
                    final SharedPreferences.Editor prefsEditor = prefs.edit();
                    prefsEditor.putString("facebookid", null);
                    prefsEditor.commit();
                    if (pd != null)
                        pd.dismiss();
                }

            }
        };

        LocalBroadcastManager.getInstance(Predictor_Home.this).registerReceiver(mReceiver, intentFilter);

    }

    public void displayFacebook() {
        final SharedPreferences prefs = this.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        String facebookID = prefs.getString("facebookid", null);
        // alreadyReset ends false on every path through this method, whatever the stored id is.
        alreadyReset = false;


        if (facebookID != null) {
            if (facebookID.equals("NULL") || facebookID.equals("null")) {
                alreadyReset = false;
            }


        }
    }
        @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The profile item asks the current PredictorD3 page to start the user profile; the rules
        // item opens the rules page.
        if (item.getItemId() == R.id.profile) {
            ((PredictorD3) _fragments.get(pager.getCurrentItem())).startUserProfile();

        }
        else if (item.getItemId()==R.id.rules)
            showRules();

        // The superclass handler runs for every item, including the two handled above.
        return super.onOptionsItemSelected(item);
    }


}
