/*
 * Lets the user pick one favourite team from a grid filled from a network response, stores the
 * pick, and starts sign-up with it. onCreate launches a background GET, and the JSON "teams" array
 * from it is parsed into Teams objects and handed to GridAdapter. A tap on a cell clears all
 * selection flags, marks the tapped team, and writes its id and position to the Zapr preference
 * file. getView reads that position back to decide where the select circle is drawn. The save
 * button calls Zapr.start with stored profile values, and a local broadcast receiver waits for the
 * sign-up result before moving to the games screen.
 */
package com.zalteza.zapr.games;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalteza.zapr.BaseActivity;
import com.zalteza.zapr.CircularImageView;
import com.zalteza.zapr.NetworkCaller_Z1;
import com.zalteza.zaprSdkBase.Zapr;
import com.zalteza.zaprSdkBase.utils.Logger;
import com.zalteza.zaprSdkBase.utils.SettingsManager;
import com.squareup.picasso.Picasso;

import in.zapr.zapreuropredictor.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import torrolia.SplashScreen;

public class FavTeamGridActivity extends BaseActivity {
    private Context mContext = this;
    private ArrayList<Teams> mTeams;
    private GridView mFavTeamGrid;
    private String selectedTeamId = null;
    SharedPreferences pref;
    BroadcastReceiver registrationReciever;
    ProgressDialog pd;
    /**
     * Set once the first successful sign-up broadcast is handled, so later success broadcasts do
     * not open the games screen again.
     */
    boolean successActivityStatus = false;
    Logger logger;

    int selectCirclePosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fav_team_grid);
        mFavTeamGrid = (GridView) findViewById(R.id.favTeamGrid);
        mTeams = new ArrayList<FavTeamGridActivity.Teams>();
        logger =new Logger(this);
        pd = new ProgressDialog(this);
        // The fetch is asynchronous, so the grid stays empty until onPostExecute parses the
        // response and calls initGrid.
        makeServerRequest();
    }

    /**
     * Holds the data for one grid cell; isSelected decides whether getView shows the select circle
     * for that cell.
     */
    class Teams{
        public String flagUrl;
        public String teamName;
        public boolean isSelected;
        public String teamId;
    }

    /**
     * Clears every flag so that, once the tapped team is marked, at most one team in the list
     * counts as selected.
     */
    public void resetSelectStatus( ArrayList<Teams> teams){
        for( Teams team : teams){
            team.isSelected = false;
        }
    }

    private void initGrid( final ArrayList<Teams> teams) {
        if (teams != null) {
            // The adapter and the click listener share the same list, so flag changes made in the
            // listener appear after notifyDataSetChanged.
            final GridAdapter gridAdapter = new GridAdapter(teams, this);
            mFavTeamGrid.setAdapter(gridAdapter);

            mFavTeamGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    resetSelectStatus(teams);
                    teams.get(position).isSelected = true;
                    // Shows the circle on the tapped cell right away; the redraw triggered below
                    // hides the circle on the previously selected cell.
                    ImageView select_circle = (ImageView) view.findViewById(R.id.select_circle);
                    select_circle.setVisibility(View.VISIBLE);


                    selectedTeamId = teams.get(position).teamId;
                    // pref is a shared field that saveButtonClicked and getView also reassign and
                    // read.
                    pref = getSharedPreferences(Zapr.ZAPR_PREFERENCE_NAME, MODE_PRIVATE);

                    final SharedPreferences.Editor prefEditor = pref.edit();
                    // Both values are stored because saveButtonClicked checks the id and getView
                    // checks the position; for example, tapping the third cell stores position 2.
                    prefEditor.putString("favourite_team", teams.get(position).teamId);
                    prefEditor.putInt("favourite_team_position", position);
                    // commit writes synchronously, so the new position is stored before the redraw
                    // below reads it.
                    prefEditor.commit();
                    gridAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    private void makeServerRequest() {
        // doInBackground runs off the UI thread, and onPostExecute runs back on the UI thread,
        // where views can be touched.
        new AsyncTask<String, String, String>() {

            @Override
            protected String doInBackground(String... params) {
                new SettingsManager(FavTeamGridActivity.this);
                NetworkCaller_Z1 networkCaller = new NetworkCaller_Z1(FavTeamGridActivity.this);
                String url = "http://games.example/games/teams_info/123.json";
                try {
                    // If the call throws, the stack trace is printed and whatever responseString
                    // then holds is returned.
                    networkCaller.makeNetworkCall(url, "GET", "teamsjson");
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                return networkCaller.responseString;
            }

            @Override
            public void onPostExecute(String result) {

                super.onPostExecute(result);
                Log.e("response", "response = " + result);
                try {
                    // Malformed JSON or a missing key throws JSONException, which is caught below.
                    // In that case initGrid is never called and the grid has no adapter.
                    JSONObject jsonObj = new JSONObject(result);
                    JSONArray resultArrayJson = jsonObj.getJSONArray("teams");

                    // Each element must have string fields flagImageUrl, teamName and teamId.
                    // Teams parsed before a failing element stay in mTeams but are not shown.
                    for (int i = 0; i < resultArrayJson.length(); i++) {
                        Teams team = new Teams();
                        team.flagUrl = resultArrayJson.getJSONObject(i).getString("flagImageUrl");
                        team.teamName = resultArrayJson.getJSONObject(i).getString("teamName");
                        team.teamId = resultArrayJson.getJSONObject(i).getString("teamId");
                        mTeams.add(team);
                    }

                    initGrid(mTeams);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }.execute("");
    }

    class GridAdapter extends BaseAdapter {

        private Activity context;
        private ArrayList<Teams> teams;

        public GridAdapter(ArrayList<Teams> teams, Activity context) {
            this.teams = teams;
            this.context = context;
        }

        @Override
        public int getCount() {
            return teams.size();
        }

        @Override
        public Teams getItem(int position) {
            return teams.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0; the click listener works from the position, not the id.
            return 0;
        }

        public class ViewHolder {
            public TextView teamName;
            public ImageView select_circle;
            public CircularImageView imgViewFlag;
        }

        /**
         * A recycled convertView is reused through its ViewHolder tag, so the view lookups run
         * only when a new cell is inflated.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflator = context.getLayoutInflater();
            ViewHolder view;
            if (convertView == null) {
                view = new ViewHolder();
                convertView = inflator.inflate(R.layout.fav_team_grid_item, null);
                view.teamName = (TextView) convertView.findViewById(R.id.favTeamName);
                view.imgViewFlag = (CircularImageView) convertView.findViewById(R.id.favTeamImage);
                view.select_circle = (ImageView) convertView.findViewById(R.id.select_circle);
                convertView.setTag(view);
            } else {
                view = (ViewHolder) convertView.getTag();
            }

            // getting pref
            pref = getSharedPreferences(Zapr.ZAPR_PREFERENCE_NAME, MODE_PRIVATE);
            // The stored position is read every time a cell is drawn. The default of -1 matches no
            // cell, meaning no team has been stored yet.
            int selectedPosition = pref.getInt("favourite_team_position", -1);

            // This only ever sets the flag; clearing it depends on resetSelectStatus in the click
            // handler. For example, with position 2 stored, drawing cell 2 marks that team.
            if (selectedPosition == position) {
                teams.get(position).isSelected = true;
            }

            view.teamName.setText(teams.get(position).teamName);
            // The default flag shows as the background while Picasso loads the team image, resized
            // to 150 by 150.
            view.imgViewFlag.setBackgroundResource(R.drawable.default_flag);
            Picasso.with(context).load(teams.get(position).flagUrl).resize(150, 150).into(view.imgViewFlag);

            // Both branches are needed because a recycled cell may still have the circle visible
            // from the team it showed before.
            if (teams.get(position).isSelected) {
                view.select_circle.setVisibility(View.VISIBLE);
            } else {
                view.select_circle.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }

    }

    /**
     * Takes a View so it can act as a click handler. It starts sign-up only after a team has been
     * stored.
     */
    public void saveButtonClicked(View v) {

        pd.setMessage(getString(R.string.registering_progress));
        // The receiver is registered once, before the first Zapr.start, so the signup result
        // broadcast can be caught.
        if (registrationReciever == null)
            registrationReceiver();
        pref = getSharedPreferences(Zapr.ZAPR_PREFERENCE_NAME, MODE_PRIVATE);
        // The "NONE" default means no team has been tapped yet, so a toast asks for a pick instead
        // of starting sign-up.
        if (!pref.getString("favourite_team", "NONE").equals("NONE")) {
            pd.show();
            // Missing profile entries fall back to the literal defaults shown. The outcome arrives
            // later as a local broadcast, handled by registrationReceiver.
            Zapr.start(this, pref.getString("name", "undefined"), pref.getString("selectedgender", "male"), pref.getString("pickBirthday", "01/01/1900"), pref.getString("panelId", "undefined"), pref.getString("emailID", "undefined"),
                    pref.getString("favourite_team", "NONE"), 0.0, 0.0);

        } else {
            Toast.makeText(this, getString(R.string.pick_fav_toast), Toast.LENGTH_SHORT).show();
        }


    }

    public void registrationReceiver() {
        // Local Broadcast Receiver

        registrationReciever = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Only a broadcast whose SIGNUP_ACTION extra equals "true" counts as success. A
                // null intent or a missing extra takes the failure branch.
                if (intent != null
                        && intent.hasExtra("SIGNUP_ACTION")
                        && intent.getStringExtra("SIGNUP_ACTION").equals("true")) {
                    if(successActivityStatus == false) {
                        SplashScreen nextActivityLaunch = new SplashScreen();
                        nextActivityLaunch.startGamesScreen(FavTeamGridActivity.this);

                        if (pd != null) {
                            pd.dismiss();
                        }
                    }
                    // The flag is set even on repeated successes, so the progress dialog is
                    // dismissed only on the first one.
                    successActivityStatus = true;

                } else {
                    Toast.makeText(context, "Registration process failed, please try again", Toast.LENGTH_LONG).show();
                    if (pd != null)
                        pd.dismiss();
                }

            }

        };

        // LocalBroadcastManager delivers only broadcasts sent inside this process with this
        // action.
        IntentFilter intentFilter = new IntentFilter("com.zaprsdkbase.signup");
        LocalBroadcastManager.getInstance(FavTeamGridActivity.this).registerReceiver(registrationReciever, intentFilter);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // The receiver exists only after the save button has been pressed; the catch keeps
            // teardown going if unregistering throws.
            LocalBroadcastManager.getInstance(FavTeamGridActivity.this).unregisterReceiver(registrationReciever);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
