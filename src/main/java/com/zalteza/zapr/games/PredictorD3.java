/*
 * Shows the rounds of one score-prediction game as a list of match rows and lets the user post a
 * predicted score for each open round. onCreateView reads the game's arguments and starts
 * GetRounds, which posts the game id, saves the JSON reply to a file and, back on the main thread,
 * hands it to parsePredictorJson. That method rebuilds questionsList, the team list and the flag
 * URL map; a fresh GamesAdapter is then attached and Team_ContestantsImageDownloader fills the
 * shared bitmaps map and redraws the list. Lock and completion are judged against the device clock
 * plus a server offset kept in the "myPrefs" preferences under "offset", which getTimeOffset
 * refreshes on each refresh. Tapping an open row opens a two-wheel score picker that updates the
 * row in place and sends PostPrediction, while isRefreshing keeps a second GetRounds from starting
 * during a load.
 */
package com.zalteza.zapr.games;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.zalteza.zapr.BaseFragment;
import com.zalteza.zapr.CircularImageView;
import com.zalteza.zapr.ImageCache;
import com.zalteza.zapr.ImageCacheStore;
import com.zalteza.zapr.NetworkCaller_Z1;
import com.zalteza.zaprSdkBase.networking.NetworkCaller;
import com.zalteza.zaprSdkBase.utils.Logger;
import com.zalteza.zaprSdkBase.utils.SettingsManager;

import in.zapr.zapreuropredictor.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import torrolia.SplashScreen;

/**
 * The nested tasks and the adapter are inner classes, so they read and write the fields below
 * directly instead of receiving them as parameters.
 */
public class PredictorD3 extends BaseFragment
{

    /**
     * Application package name, read in onCreateView and passed with deviceID to each GetRounds
     * started by this fragment.
     */
    String					packageName;

    /**
     * Settings.Secure.ANDROID_ID of the device, sent with the load requests built by GetRounds.
     */
    String					deviceID;

    // globals
    GamesAdapter			gamesAdapter;

    /**
     * One GamesQuestion per round, in the order of the "rounds" array. parsePredictorJson assigns
     * a new list object on every load, so an adapter built on the old list no longer sees the new
     * rounds; GetRounds therefore builds a new adapter after parsing.
     */
    private ArrayList<GamesQuestion>	questionsList;

    private GridView			predictGridView;

    /**
     * The rounds ListView; the download tasks, the score picker and the scroll listener invalidate
     * it to force rows to be rebound.
     */
    protected ListView		list;

    /**
     * Banner bitmap filled by ImageDownloader, from the big-image file folder first and the
     * network second.
     */
    public Bitmap			gameImage;

    /**
     * Starts true, so the refreshGames call from onResume right after creation does nothing while
     * the first GetRounds runs. It is cleared only in GetRounds.onPostExecute, in the branch for a
     * successful request or a detached fragment.
     */
    public boolean			isRefreshing	= true;

    private AlertDialog		dialog;

    /**
     * Header view filled with the response's "name" value during parsing.
     */
    TextView				usernameText;

    /**
     * Header view filled with the response's "points_earned" value during parsing.
     */
    TextView				pointsEarned;

    /**
     * icon and field's bitmaps
     **/
    private Map<String, Bitmap>	bitmaps;

    /**
     * Team short name to flag image URL, filled by parsePredictorJson and read by the flag
     * downloader for each team without a cached file.
     */
    private HashMap<String, String>	team_contestantNImageURL;

    private HashMap<String, ContestantDetails>	contestantItemHM;

    /**
     * Gets two entries per sports round, so a team playing several rounds is listed several times;
     * with storage available, later passes find the file written by the first.
     */
    ArrayList<String>			teamList;					// fetch the team-names

    /**
     * Captured once in onCreateView; only its ZONE_OFFSET is read, to shift server epoch seconds
     * in the date, time and lock calculations, so a zone change while the fragment lives is not
     * picked up.
     */
    Calendar					calOffset;

    private int					TYPE_HEADER_R		= 21;

    private int					TYPE_ELIMINATOR	= 22;

    /**
     * Contest code compared with the numeric GameType argument; only rounds of this type get team
     * names, flags, lock checks and the score picker.
     */
    private int					TYPE_SPORTS		= 23;

    public String				below_aligned		= "below_aligned";

    /**
     * Chosen by the parser for a finished round that has a winner but no team2_score.
     */
    public String				left_center_aligned	= "left_center_aligned";

    /**
     * Default alignment when a round has no "alignment" key; completed rows with this value also
     * get a winDesc built from both scores.
     */
    public String				center_aligned		= "center_aligned";

    private String				predictorDesc;

    private String				predictorToStart;

    private String				imageURL;

    /**
     * Path appended to the fixed server base by GetRounds; comes from the "predictionsIndexURL"
     * argument.
     */
    private String				predictionsIndexURL;

    /**
     * Path used by PostPrediction; fixed in onCreateView, not taken from the arguments.
     */
    private String				predictionsPostURL;

    /**
     * Game id from the "GameID" argument; sent as data[Game][_id] with both loads and posts and
     * used as the banner's cache file name.
     */
    private String				gameID;

    /**
     * String form of the contest code; parsePredictorJson runs Integer.parseInt on it for every
     * round, so it must hold a whole number.
     */
    private String				gameType;

    private String				username;

    /**
     * Overall score passed to the profile screen; forced to "0" when the response has no "score"
     * or its value prints as "null".
     */
    private String				score;

    /**
     * The "-" start value is replaced in onCreateView by the argument and later by the response.
     */
    private String				friends_rank		= "-";

    private String				global_rank		= "-";

    /**
     * Set to null by the parser when its key is missing; the three favourite fields are passed on
     * to the profile screen.
     */
    String					favourite_team		= "-";

    String					favourite_team_name	= "-";

    String					favourite_team_url	= "-";

    /**
     * Reset to an empty string before each parse so a missing key does not keep the value from the
     * previous load.
     */
    private String				region			= "-";

    /**
     * Falls back to the default_point_text resource when the response lacks the key.
     */
    private String				total_points_text	= "-";

    /**
     * Created once in onCreateView and shared by each GetRounds this fragment starts.
     */
    SettingsManager			settingsManager;

    /**
     * Row that scrollMyListViewToPosition selects after a load; the round loop in
     * parsePredictorJson lowers it to the first open round.
     */
    private int					scrollToPosition	= 1000;

    /**
     * Shared by all rounds: each sports round that has "win_by_type" overwrites it, so the last
     * such round decides the wording ("in" for "length", "by" otherwise) used by the parser's
     * later rounds and by the score picker.
     */
    private String				winbytype			= "difference";

    /**
     * Loads one flag bitmap per entry of teamList into bitmaps, trying the small-image folder on
     * external storage before the network, and redraws the list when done.
     */
    class Team_ContestantsImageDownloader extends AsyncTask<String, Integer, String>
    {

        /**
         * Built when the task object is constructed, which calls getResources(), so the task must
         * be created while the fragment is attached.
         */
        private NetworkCaller_Z1	nc				= new NetworkCaller_Z1(getResources().getDisplayMetrics());

        HashMap<String, String>	team_contestantNameImageURL	= new HashMap<String, String>();

        /**
         * doInBackground reads the fragment's teamList and team_contestantNImageURL fields as they
         * are when it runs, so parsing has to finish before the task is started.
         */
        public Team_ContestantsImageDownloader(HashMap<String, String> team_contestantNameImageURL, ArrayList<String> teamList)
        {

        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        protected String doInBackground(String... params)
        {

            try
            {
                // Density is set again before downloading; a failure here is printed and the loop
                // still runs with the value set at construction.
                nc.density = getResources().getDisplayMetrics().density;
            }
            catch (Exception e1)
            {
                e1.printStackTrace();
            }

            // Runs on a pool thread and writes into the synchronized bitmaps map while getView
            // reads it on the main thread.
            for (int i = 0; i < teamList.size(); i++)
            {

                String team_contID = teamList.get(i);

                // The team short name is the file name, so a flag is cached as <name>.png in the
                // small-image folder.
                Bitmap bitmapFromF = getBitmapFromFile(team_contID, "CouchCast_Small");

                if (bitmapFromF != null)
                {
                    // A file hit skips the network entirely; cached flags are not checked for age.
                    bitmaps.put(team_contID, bitmapFromF);
                }

                else
                {
                    String tcImageURL = team_contestantNImageURL.get(team_contID);

                    nc.cache = ImageCacheStore.getImageCache();

                    // makeNetworkCall runs synchronously on this background thread; success is
                    // read from responseResult and the image from bitmap_image afterwards.
                    nc.makeNetworkCall(tcImageURL, "fetch image", "Getting Image");

                    if (nc.responseResult)
                    {
                        bitmaps.put(team_contID, nc.bitmap_image);
                        // Writes the downloaded flag to the file cache so later loads, including
                        // those after onStop has emptied bitmaps, can skip the network.
                        writeBitmapToFile(nc.bitmap_image, team_contID, "CouchCast_Small");
                    }
                }
            }
            return "";
        }

        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            // Redraws visible rows so getView picks up the new flags; rows scrolled off screen
            // pick them up when they are bound again.
            list.invalidateViews();
        }

    }

    /**
     * Loads the game's banner into gameImage, from the file cache first and then from the
     * "GameImageURL" argument, and redraws the list.
     */
    class ImageDownloader extends AsyncTask<String, Integer, String>
    {

        private NetworkCaller_Z1	nc	= new NetworkCaller_Z1(getResources().getDisplayMetrics());

        ImageView				iv;

        int					imageViewID;

        int					position;

        public ImageDownloader(int position, int imageViewID)
        {
            this.position = position;
            this.imageViewID = imageViewID;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        protected String doInBackground(String... params)
        {

            try
            {
                nc.density = getResources().getDisplayMetrics().density;
            }
            catch (Exception e1)
            {
                e1.printStackTrace();
            }

            // The file name is the game id in the big-image folder, so one banner is kept per
            // game.
            gameImage = getBitmapFromFile(gameID, "CouchCast_Big");

            if (gameImage == null)
            {
                nc.cache = ImageCacheStore.getImageCache();

                nc.makeNetworkCall(imageURL, "fetch image", "Getting Image");

                if (nc.responseResult)
                {
                    gameImage = nc.bitmap_image;
                    writeBitmapToFile(gameImage, gameID, "CouchCast_Big");
                }
            }

            return "";
        }

        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            list.invalidateViews();
        }
    }

    /** adapter class for the prediction game rounds **/
    public class GamesAdapter extends ArrayAdapter<GamesQuestion>
    {

        /**
         * Must equal the number of view types below; ListView recycles a convertView only among
         * rows of the same type, which is what lets getView reuse the per-type layouts without
         * inflating again.
         */
        private static final int	TYPE_MAX_COUNT	= 4;

        final int				TYPE_HEADER		= 0;

        final int				TYPE_NORMAL		= 1;

        final int				TYPE_COMPLETED		= 2;

        final int				TYPE_LIVE			= 3;

        /**
         * The list passed here becomes the adapter's data, while getView and getItemViewType read
         * questionsList directly, so both must be the same object; each call in this class passes
         * questionsList.
         */
        public GamesAdapter(FragmentActivity context, int activityPredict, List<GamesQuestion> subList)
        {
            super(context, activityPredict, subList);
        }

        @Override
        public int getItemViewType(int position)
        {
            // Also updates the model: it sets locked from the clock and, for locked rounds,
            // completed once 21600 seconds (six hours) have passed since the lock, so a row can
            // change type between two calls as time passes.
            int type = 0;
            // Positions outside the list fall through as type 0, TYPE_HEADER.
            if (position < questionsList.size())
            {
                SharedPreferences pref = getActivity().getSharedPreferences("myPrefs", Context.MODE_PRIVATE);

                if (isGameLocked(pref, position))
                {
                    // Flags are only raised to true here, never cleared, so a round stays locked
                    // until the next parse builds new objects.
                    questionsList.get(position).locked = true;

                    if (isGameCompleted(pref, position))
                    {
                        questionsList.get(position).completed = true;
                    }
                }

                // Rows built by parsePredictorJson always carry an empty question, so they never
                // match this test.
                if (questionsList.get(position).question.equals("HEADER"))
                {
                    type = TYPE_HEADER;
                }
                else if (questionsList.get(position).completed)
                {
                    type = TYPE_COMPLETED;
                }
                else if (questionsList.get(position).locked)
                {
                    type = TYPE_LIVE;
                }
                else
                {
                    type = TYPE_NORMAL;
                }
            }
            return type;
        }

        @Override
        public int getViewTypeCount()
        {
            return TYPE_MAX_COUNT;
        }

        /**
         * @brief displays content on screen
         **/
        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            View v = convertView;

            // The type is computed before inflation so a new view gets the layout for this row; a
            // recycled convertView already has that layout because getViewTypeCount reports all
            // four types.
            int type = getItemViewType(position);

            if (v == null)
            {
                LayoutInflater
                        inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                switch (type)
                {
                case TYPE_HEADER:
                    // Header rows reuse the completed layout. Inflating with a null parent drops
                    // the root's XML layout params, so the ListView applies its defaults.
                    v = inflater.inflate(R.layout.row_predictor_completed, null);
                    break;
                case TYPE_NORMAL:
                    v = inflater.inflate(R.layout.row_predictor_layout, null);
                    break;
                case TYPE_COMPLETED:
                    v = inflater.inflate(R.layout.row_predictor_completed, null);
                    break;
                case TYPE_LIVE:
                    v = inflater.inflate(R.layout.row_predictor_layout_live, null);
                    break;
                }
            }

            // Read after getItemViewType, which may just have set this item's locked or completed
            // flag.
            final GamesQuestion gameItem = questionsList.get(position);

            TextView venue = (TextView) v.findViewById(R.id.venuedetails);

            venue.setText(gameItem.venue);

            // Open and live rows; both layouts must contain the team, goal, date and time views
            // looked up below, or findViewById returns null.
            if (!gameItem.completed)
            {
                TextView team1 = (TextView) v.findViewById(R.id.team1Name);
                team1.setTypeface(tfLight);

                TextView vs = (TextView) v.findViewById(R.id.versustext);
                vs.setTypeface(tfRegular, Typeface.BOLD);

                TextView team2 = (TextView) v.findViewById(R.id.team2Name);
                team2.setTypeface(tfLight);

                final TextView team1Goals = (TextView) v.findViewById(R.id.team1Goals);
                final TextView team2Goals = (TextView) v.findViewById(R.id.team2Goals);

                SharedPreferences pref = getActivity().getSharedPreferences("myPrefs", Context.MODE_PRIVATE);

                if (isGameLocked(pref, position))
                {
                    gameItem.locked = true;
                }

                if (gameItem.locked)
                {
                    team1Goals.setText(gameItem.team1PredictedGoals);
                    team2Goals.setText(gameItem.team2PredictedGoals);
                }

                TextView matchdate = (TextView) v.findViewById(R.id.matchdate);
                TextView matchtime = (TextView) v.findViewById(R.id.matchtime);

                SimpleDateFormat formatter_time = new SimpleDateFormat("HH:mm");

                if (gameItem.locked)
                {
                    // Once locked, the kickoff time is replaced by a fixed label.
                    matchtime.setText("Live Match");
                }
                else
                {
                    try
                    {
                        // Worked example: dateSec "3600" gives 3,600,000 ms; with a +1 h
                        // ZONE_OFFSET (3,600,000 ms) the subtraction gives 0, which the formatter
                        // in that same zone shows as "01:00", the UTC clock time of the input.
                        // DST_OFFSET is not subtracted. A dateSec that is not a whole number
                        // leaves the time view's previous text.
                        long ms = Long.parseLong(gameItem.dateSec) * 1000l;

                        String time = "" + formatter_time.format(ms - calOffset.get(Calendar.ZONE_OFFSET));

                        matchtime.setText(time);
                    }
                    catch (NumberFormatException e)
                    {

                    }
                    catch (Exception e)
                    {

                    }
                }

                matchdate.setText(gameItem.date);
                // Written whether or not the row is locked; "-" shows until a prediction exists.
                team1Goals.setText(gameItem.team1PredictedGoals);
                team2Goals.setText(gameItem.team2PredictedGoals);

                // Rows without a prediction get three tap targets, the row and both goal views,
                // and each rechecks the clock at tap time because the view can stay on screen past
                // the lock time.
                if (!gameItem.isPredicted)
                {

                    final GamesQuestion kbcItem = gameItem;

                    if (kbcItem.typeOfContest == TYPE_SPORTS)
                    {

                        v.setOnClickListener(new View.OnClickListener()
                        {

                            @Override
                            public void onClick(View arg0)
                            {
                                if (!kbcItem.locked)
                                {
                                    SharedPreferences pref = getActivity().getSharedPreferences("myPrefs", Context.MODE_PRIVATE);

                                    // A lock found at tap time is stored in the item so later taps
                                    // go straight to the lock dialog.
                                    if (isGameLocked(pref, position))
                                    {
                                        kbcItem.locked = true;

                                        showPredictionLockDialog();
                                    }

                                    else
                                    {
                                        GamesQuestion question = questionsList.get(position);

                                        try
                                        {
                                            // The picker opens with the item's current predicted
                                            // goals, if any, as its starting values.
                                            showNumberPickerDialog(kbcItem, position, kbcItem.showDrawDialog);
                                        }
                                        catch (Exception e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                else
                                {
                                    showPredictionLockDialog();
                                }
                            }

                        });

                        // Same behaviour as the row listener, so tapping a score opens the same
                        // picker.
                        team1Goals.setOnClickListener(new View.OnClickListener()
                        {

                            @Override
                            public void onClick(View view)
                            {
                                if (!kbcItem.locked)
                                {
                                    SharedPreferences pref = getActivity().getSharedPreferences("myPrefs", Context.MODE_PRIVATE);

                                    if (isGameLocked(pref, position))
                                    {
                                        kbcItem.locked = true;
                                        showPredictionLockDialog();
                                    }

                                    else
                                    {
                                        try
                                        {
                                            showNumberPickerDialog(kbcItem, position, kbcItem.showDrawDialog);
                                        }
                                        catch (Exception e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                else
                                {
                                    showPredictionLockDialog();
                                }
                            }
                        });

                        team2Goals.setOnClickListener(new View.OnClickListener()
                        {

                            @Override
                            public void onClick(View view)
                            {
                                if (!kbcItem.locked)
                                {
                                    SharedPreferences pref = getActivity().getSharedPreferences("myPrefs", Context.MODE_PRIVATE);

                                    if (isGameLocked(pref, position))
                                    {
                                        kbcItem.locked = true;

                                        showPredictionLockDialog();
                                    }
                                    else
                                    {
                                        try
                                        {
                                            showNumberPickerDialog(kbcItem, position, kbcItem.showDrawDialog);
                                        }
                                        catch (Exception e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                else
                                {
                                    showPredictionLockDialog();
                                }
                            }
                        });

                        team1.setText(kbcItem.team1);

                        team2.setText(kbcItem.team2);

                        CircularImageView team1Image = (CircularImageView) v.findViewById(R.id.team1Image);

                        // Flags are looked up by short name in the shared map; until the
                        // downloader has stored one, the default_flag drawable is shown as the
                        // background.
                        if (bitmaps.get(kbcItem.team1) != null)
                        {
                            // The old image is cleared first because the view may be recycled from
                            // a row of another team.
                            team1Image.setImageBitmap(null);
                            team1Image.setBackgroundColor(Color.TRANSPARENT);

                            team1Image.setImageBitmap(bitmaps.get(kbcItem.team1));

                            team1Image.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            // The image is cleared in this branch too, so a recycled view does not
                            // keep the previous team's flag drawn over the default background.
                            team1Image.setImageBitmap(null);
                            team1Image.setBackgroundColor(Color.TRANSPARENT);

                            team1Image.setBackgroundResource(R.drawable.default_flag);
                        }

                        CircularImageView team2Image = (CircularImageView) v.findViewById(R.id.team2Image);

                        if (bitmaps.get(kbcItem.team2) != null)
                        {
                            team2Image.setImageBitmap(null);
                            team2Image.setBackgroundColor(Color.TRANSPARENT);

                            team2Image.setImageBitmap(bitmaps.get(kbcItem.team2));

                            team2Image.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            team2Image.setImageBitmap(null);
                            team2Image.setBackgroundColor(Color.TRANSPARENT);

                            team2Image.setBackgroundResource(R.drawable.default_flag);
                        }
                    }
                }
                else
                {
                    // Already predicted rows: only the whole row is tappable, and it goes by the
                    // locked flag set in getItemViewType rather than a fresh clock check, so the
                    // score can be changed until the lock.
                    final GamesQuestion gameItemFinal = gameItem;

                    // in case if prediction view is loaded
                    if (gameItemFinal.typeOfContest == TYPE_SPORTS)
                    {
                        v.setOnClickListener(new View.OnClickListener()
                        {

                            @Override
                            public void onClick(View arg0)
                            {
                                if (!gameItemFinal.locked)
                                {
                                    try
                                    {
                                        // Reopens the picker preset to the saved score so the
                                        // prediction can be changed.
                                        showNumberPickerDialog(gameItemFinal, position, gameItemFinal.showDrawDialog);
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                                else
                                {
                                    showPredictionLockDialog();
                                }
                            }
                        });

                        team1.setText(gameItemFinal.team1);

                        team2.setText(gameItemFinal.team2);

                        CircularImageView team1Image = (CircularImageView) v.findViewById(R.id.team1Image);

                        if (bitmaps.get(gameItemFinal.team1) != null)
                        {
                            team1Image.setImageBitmap(null);
                            team1Image.setBackgroundColor(Color.TRANSPARENT);

                            team1Image.setImageBitmap(bitmaps.get(gameItemFinal.team1));

                            team1Image.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            team1Image.setImageBitmap(null);
                            team1Image.setBackgroundColor(Color.TRANSPARENT);

                            team1Image.setBackgroundResource(R.drawable.default_flag);
                        }

                        CircularImageView team2Image = (CircularImageView) v.findViewById(R.id.team2Image);

                        if (bitmaps.get(gameItemFinal.team2) != null)
                        {
                            team2Image.setImageBitmap(null);
                            team2Image.setBackgroundColor(Color.TRANSPARENT);

                            team2Image.setImageBitmap(bitmaps.get(gameItemFinal.team2));

                            team2Image.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            team2Image.setImageBitmap(null);
                            team2Image.setBackgroundColor(Color.TRANSPARENT);

                            team2Image.setBackgroundResource(R.drawable.default_flag);
                        }
                    }
                }

                // Repeats the date and goal text after both branches, so rows of other contest
                // types also show them.
                matchdate.setText(gameItem.date);
                team1Goals.setText(gameItem.team1PredictedGoals);
                team2Goals.setText(gameItem.team2PredictedGoals);
            }

            else if (gameItem.completed)
            {
                // Results rows show points_text, the response's match_result and the predicted
                // goals; tapping the row or the edit area opens the points breakdown instead of
                // the picker.
                TextView pointsScored = (TextView) v.findViewById(R.id.pointsScored);
                pointsScored.setTypeface(tfRegular);

                pointsScored.setText(gameItem.points_text);

                TextView team1Goals = (TextView) v.findViewById(R.id.team1Goals);
                TextView team2Goals = (TextView) v.findViewById(R.id.team2Goals);

                TextView team1 = (TextView) v.findViewById(R.id.team1Name);
                TextView team2 = (TextView) v.findViewById(R.id.team2Name);

                TextView matchresult = (TextView) v.findViewById(R.id.matchresult);
                matchresult.setText(gameItem.match_result);

                LinearLayout predictorEditLL = (LinearLayout) v.findViewById(R.id.predictorEditLL);

                if (gameItem.typeOfContest == TYPE_SPORTS)
                {
                    CircularImageView team1Image = (CircularImageView) v.findViewById(R.id.team1Image);

                    if (bitmaps.get(gameItem.team1) != null)
                    {
                        team1Image.setImageBitmap(null);
                        team1Image.setBackgroundColor(Color.TRANSPARENT);

                        team1Image.setImageBitmap(bitmaps.get(gameItem.team1));

                        team1Image.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        team1Image.setImageBitmap(null);
                        team1Image.setBackgroundColor(Color.TRANSPARENT);
                        team1Image.setBackgroundResource(R.drawable.default_flag);
                    }

                    CircularImageView team2Image = (CircularImageView) v.findViewById(R.id.team2Image);

                    if (bitmaps.get(gameItem.team2) != null)
                    {
                        team2Image.setImageBitmap(null);
                        team2Image.setBackgroundColor(Color.TRANSPARENT);

                        team2Image.setImageBitmap(bitmaps.get(gameItem.team2));

                        team2Image.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        team2Image.setImageBitmap(null);
                        team2Image.setBackgroundColor(Color.TRANSPARENT);

                        team2Image.setBackgroundResource(R.drawable.default_flag);
                    }

                    team1.setText(gameItem.team1);
                    team2.setText(gameItem.team2);

                    // winDesc is rebuilt from the actual scores only for centre-aligned results,
                    // e.g. team1 "T1", score1 "2", team2 "T2", score2 "1" gives "T1 : 2, T2:1"; it
                    // is stored on the item, and this method does not display it.
                    if (gameItem.winDescAlignment.equals(center_aligned))
                    {
                        team1Goals.setText(gameItem.team1PredictedGoals);
                        team2Goals.setText(gameItem.team2PredictedGoals);

                        gameItem.winDesc = gameItem.team1 + " : " + gameItem.score1 + ", " + gameItem.team2 + ":"
                                    + gameItem.score2;

                    }

                    TextView matchdate = (TextView) v.findViewById(R.id.matchdate);
                    TextView matchtime = (TextView) v.findViewById(R.id.matchtime);

                    SimpleDateFormat formatter_time = new SimpleDateFormat("HH:mm");

                    try
                    {
                        // Same time conversion as for open rows; a completed row shows its kickoff
                        // time, not the live label.
                        long ms = Long.parseLong(gameItem.dateSec) * 1000l;

                        String time = "" + formatter_time.format(ms - calOffset.get(Calendar.ZONE_OFFSET));

                        matchtime.setText(time);
                    }
                    catch (NumberFormatException e)
                    {

                    }
                    catch (Exception e)
                    {

                    }

                    matchdate.setText(gameItem.date);
                    team1Goals.setText(gameItem.team1PredictedGoals);
                    team2Goals.setText(gameItem.team2PredictedGoals);
                }

                // Only the exact default statement counts as no prediction; the breakdown then
                // shows the no_prediction string instead of the server's desc.
                if (gameItem.prediction_statement.equals("Pred - None"))
                {
                    gameItem.pointsDesc = getString(R.string.no_prediction);
                }

                // Captured in a final local so both listeners show the text as it was when the row
                // was bound.
                final String pointsSplitup = gameItem.pointsDesc;

                v.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View arg0)
                    {
                        showPointsBreakup(pointsSplitup);
                    }
                });

                predictorEditLL.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View arg0)
                    {
                        showPointsBreakup(pointsSplitup);
                    }
                });
            }

            return v;
        }
    }

    /**
     * @brief this is a blank game item where all the data is saved.
     **/
    class GamesQuestion
    {
        /**
         * Copied from the fragment's gameType for every round, so all rows of one load share it.
         */
        int				typeOfContest;

        String			question			= "";

        /**
         * The "$id" of the round's "_id" object; posted as data[round_id] and compared with a
         * prediction's round_id while parsing.
         */
        String			round_id;

        /**
         * Stays empty when the round has no "game_id"; posted as data[game_id].
         */
        String			game_id;

        String			roundNo			= "";

        String			noOfPredictions;

        /**
         * Set by the parser from the lock time and later only raised to true by the adapter; never
         * reset on the same object.
         */
        boolean			locked;

        /**
         * True when the last stored prediction belongs to this round, or after the user saves in
         * the picker; decides which set of tap handlers getView attaches.
         */
        boolean			isPredicted;

        boolean			completed;

        String			points				= "0";

        /**
         * Readable summary such as "Pred - T1 win by 2 goals"; sports rounds without a prediction
         * hold "Pred - None", which the results row tests for.
         */
        String			prediction_statement;

        /**
         * Raw predicted outcome: the "prediction" value from the response, or after the picker
         * team1Full, team2Full or "Draw".
         */
        String			predicted_option;

        /**
         * Text shown by showPointsBreakup when a completed row is tapped.
         */
        String			pointsDesc			= "";

        String			winDesc;

        String			prediction;

        /**
         * One of the fragment's alignment markers; read only in the results row.
         */
        String			winDescAlignment;

        /**
         * Goal strings shown in the goal views and parsed back to ints by the picker, so any value
         * other than "-" or empty must be a whole number.
         */
        String			team1PredictedGoals	= "-";

        String			team2PredictedGoals	= "-";

        String			match_result;

        String			points_text;

        String			venue				= "-";

        String			predictionText		= "";

        /**
         * The three "win_by_*" strings: the unit is appended to the stated margin while parsing,
         * and the range ends are only stored.
         */
        String			winByUnit;

        String			winByStart;

        String			winByEnd;

        /**
         * True only when the round's "show_draw" is "1"; passed into the picker.
         */
        boolean			showDrawDialog;

        ArrayList<ContestantDetails>	contestantList;

        String			endResultOption;

        String			team1;

        String			team2;

        String			team1Full;

        String			team2Full;

        String			team1Image;

        String			team2Image;

        String			score1;

        String			score2;

        String			date;

        /**
         * Epoch seconds as text, used for the kickoff time; date holds the formatted day.
         */
        String			dateSec;

        /**
         * Epoch seconds of the prediction lock as text; isGameLocked and isGameCompleted run
         * Long.parseLong on it without catching the failure, so every row the adapter shows needs
         * a numeric value.
         */
        String			lockSec;

        String			time;

        /**
         * Copies every argument as given; the field defaults above are replaced by whatever the
         * caller passes, including null.
         */
        public GamesQuestion(int typeOfContest, String question, String round_id, String game_id, String roundNo,
                    String noOfPredictions, boolean locked, boolean completed, boolean isPredicted, String points,
                    String prediction_statement, String predicted_option, String pointsDesc, String winDesc,
                    String endResultOption, String winDescAlignment, String prediction, String team1PredictedGoals,
                    String team2PredictedGoals, String match_result, String points_text, String venue,
                    ArrayList<ContestantDetails> contestantList, String team1, String team2, String team1Full,
                    String team2Full, String team1Image, String team2Image, String score1, String score2, String date,
                    String dateSec, String lockSec, String time, String predictionText, String winByUnit,
                    String winByStart, String winByEnd, boolean showDrawDialog)
        {
            this.typeOfContest = typeOfContest;
            this.question = question;
            this.round_id = round_id;
            this.game_id = game_id;
            this.roundNo = roundNo;
            this.noOfPredictions = noOfPredictions;
            this.locked = locked;
            this.completed = completed;
            this.isPredicted = isPredicted;
            this.points = points;
            this.prediction_statement = prediction_statement;
            this.pointsDesc = pointsDesc;
            this.predicted_option = predicted_option;
            this.winDesc = winDesc;
            this.winDescAlignment = winDescAlignment;
            this.prediction = prediction;
            this.team1PredictedGoals = team1PredictedGoals;
            this.team2PredictedGoals = team2PredictedGoals;
            this.match_result = match_result;
            this.points_text = points_text;
            this.venue = venue;

            this.contestantList = contestantList;
            this.endResultOption = endResultOption;
            this.team1 = team1;

            this.team2 = team2;
            this.team1Full = team1Full;
            this.team2Full = team2Full;
            this.team1Image = team1Image;
            this.team2Image = team2Image;
            this.score1 = score1;
            this.score2 = score2;
            this.date = date;
            this.dateSec = dateSec;

            this.lockSec = lockSec;
            this.time = time;
            this.predictionText = predictionText;
            this.winByUnit = winByUnit;
            this.winByStart = winByStart;
            this.winByEnd = winByEnd;
            this.showDrawDialog = showDrawDialog;
        }

    }

    /** @brief used for storing the contestant details to be used for the ui **/
    public class ContestantDetails
    {
        String	contestantName;
        String	contestantImageURL;
        String	contestantID;

        public ContestantDetails(String contestantName, String contestantImageURL, String contestantID)
        {
            this.contestantName = contestantName;
            this.contestantImageURL = contestantImageURL;
            this.contestantID = contestantID;
        }
    }

    /**
     * data file filename to which we will store the JSON received from the
     * server
     **/
    private String	jsonToFile	= "prediction_gamesJSON.txt";

    /**
     * @brief asynctask to get the list of rounds for a given game
     **/
    class GetRounds extends AsyncTask<String, Integer, String>
    {

        /**
         * Created in doInBackground and read again in onPostExecute on the main thread to pick the
         * outcome.
         */
        NetworkCaller	nc;

        ProgressDialog	pd;

        String		deviceID		= "";

        String		package_name		= "";

        SettingsManager	settingsManager	= null;

        /**
         * The passed settingsManager is handed to the NetworkCaller built in doInBackground.
         */
        public GetRounds(String deviceID, String package_name, SettingsManager settingsManager)
        {
            this.deviceID = deviceID;
            this.package_name = package_name;            
            this.settingsManager = settingsManager;
        }

        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params)
        {
            // These instances are constructed with the activity and not stored.
            new SettingsManager(getActivity());
            new Logger(getActivity());

            try
            {
                Logger.logcatE("predictionUrl", "http://appmm.example/" + predictionsIndexURL);

                nc = new NetworkCaller("http://appmm.example/" + predictionsIndexURL, "UTF-8", deviceID,
                            package_name, true, settingsManager);

                // The load request carries only the game id as a form field.
                nc.addFormField("data[Game][_id]", gameID);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            try
            {
                // finish() performs the request; responseResult and response are read afterwards,
                // here and in onPostExecute.
                nc.finish();

                if (nc.responseResult)
                {
                    if (nc.response != null)
                    {
                        // The raw reply is saved to jsonToFile through writeJSONToFile; parsing
                        // waits for onPostExecute because it sets views.
                        writeJSONToFile(nc.response, jsonToFile);
                    }
                }

            }

            catch (Exception e)
            {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            // A failed request shows a blocking dialog only while the fragment is attached.
            // isRefreshing stays true in this branch, so pull-to-refresh and onResume do nothing
            // until a retry succeeds.
            if (!nc.responseResult && isAdded())
            {
                AlertDialog.Builder noInternetDialog = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);

                noInternetDialog.setMessage("It appears that you have lost internet connectivity. Try again when connectivity resumes.");
                noInternetDialog.setTitle("No internet available.");

                noInternetDialog.setPositiveButton("Try again", new Dialog.OnClickListener()
                {
                    private GetRounds	task;

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        this.task = new GetRounds(deviceID, packageName, settingsManager);
                        this.task.cancel(true);
                        
                        // Retry builds a fresh task, since an AsyncTask instance can run only
                        // once.
                        new GetRounds(deviceID, packageName, settingsManager)
                                    .execute("");
                    }
                });

                noInternetDialog.setNegativeButton("Work Offline", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (isAdded())
                        {
                            // Stops the spinner before closing the host activity.
                            swipeLayout.setRefreshing(false);

                            try
                            {
                                getActivity().finish();
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                });

                try
                {
                    noInternetDialog.setCancelable(false);
                    noInternetDialog.show();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            else
            {
                // Parsing and adapter work need an attached fragment because they call
                // getActivity() and getString().
                if (nc.response != null && isAdded())
                {
                    // Must run before the downloader starts and before the adapter is built: it
                    // replaces questionsList, teamList, the URL map and bitmaps, handing the old
                    // bitmaps to the reuse pool first.
                    parsePredictorJson(nc.response);

                    // starting asynchronous task to download the team
                    // contestants images
                    new Team_ContestantsImageDownloader(team_contestantNImageURL, teamList).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                "");

                    if (isAdded())
                    {
                        // A new adapter is needed because parsePredictorJson replaced
                        // questionsList; the old adapter still points at the previous list.
                        gamesAdapter = new GamesAdapter(getActivity(), R.layout.game_page_layout, questionsList);

                        try
                        {
                            list.setAdapter(gamesAdapter);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                        // Jumps to the first round that is neither locked nor completed.
                        scrollMyListViewToPosition();
                    }
                }

                // Also cleared when the fragment was detached and nothing was parsed.
                isRefreshing = false;

                swipeLayout.setRefreshing(false);

                super.onPostExecute(result);
            }
        }

    }

    /**
     * @brief asynchronous task that posts a prediction for a given round
     ***/
    class PostPrediction extends AsyncTask<String, Integer, String>
    {
        NetworkCaller	nc;

        String		roundID				= "";

        String		gameId				= "";

        String		predictedOpt			= "";

        String		winbyDiff			= "";

        /**
         * Compared with TYPE_SPORTS; the picker always passes TYPE_SPORTS.
         */
        int			gameType			= 0;

        String		contestantID		= "";

        String		deviceID			= "";

        String		package_name		= "";

        SettingsManager	settingsManager	= null;

        String		team1;

        String		team2;

        int			team1Prediction;

        int			team2Prediction;

        /**
         * winbyDiff is the goal margin as text; the picker always passes zero or a positive
         * number.
         */
        public PostPrediction(String roundID, String gameID, String predictedOpt, String winbyDiff, String team1,
                    String team2, int team1Prediction, int team2Prediction, int gameType, String contestantID,
                    String deviceID, String package_name, SettingsManager settingsManager)
        {
            this.roundID = roundID;
            this.gameId = gameID;
            this.predictedOpt = predictedOpt;
            this.winbyDiff = winbyDiff;
            this.team1 = team1;
            this.team2 = team2;
            this.team1Prediction = team1Prediction;
            this.team2Prediction = team2Prediction;
            this.gameType = gameType;
            this.contestantID = contestantID;
            this.deviceID = deviceID;
            this.package_name = package_name;
            this.settingsManager = settingsManager;
        }

        @Override
        protected String doInBackground(String... params)
        {
            // Falls back to a new SettingsManager only when none was passed in.
            if (settingsManager == null)
            {
                settingsManager = new SettingsManager(getActivity());
            }

            try
            {
                nc = new NetworkCaller("http://appmm.example/" + predictionsPostURL, "UTF-8", deviceID,
                            package_name, true, settingsManager);

                // data[Game][_id] uses the fragment's gameID, while data[game_id] uses the round's
                // own game_id.
                nc.addFormField("data[Game][_id]", gameID);
                nc.addFormField("data[round_id]", roundID);
                nc.addFormField("data[game_id]", gameId);
                nc.addFormField("data[prediction]", predictedOpt);

                // Extra fields for sports rounds: e.g. a 2-1 pick for team "T1" posts prediction
                // "T1", diff "1", team1prediction "2" and team2prediction "1".
                if (gameType == TYPE_SPORTS)
                {
                    nc.addFormField("data[diff]", winbyDiff);
                    nc.addFormField("data[type]", "SPORTS");

                    nc.addFormField("data[team1]", team1);
                    nc.addFormField("data[team2]", team2);

                    nc.addFormField("data[team1prediction]", team1Prediction + "");
                    nc.addFormField("data[team2prediction]", team2Prediction + "");

                    nc.addFormField("data[empty]", "empty");

                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            try
            {
                nc.finish();

                if (nc.responseResult)
                {
                    if (nc.response != null)
                    {
                        // A successful reply overwrites the same file GetRounds writes the rounds
                        // JSON to.
                        writeJSONToFile(nc.response, jsonToFile);
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // Returns the reply text; onPostExecute does nothing more with it, so the list keeps
            // the locally updated row until the next load.
            return nc.response;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated with a null parent, so the root's XML layout params are not applied.
        View view = inflater.inflate(R.layout.game_page_layout, null);

        calOffset = Calendar.getInstance();

        usernameText = (TextView) view.findViewById(R.id.username);
        pointsEarned = (TextView) view.findViewById(R.id.pointsEarned);

        deviceID = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        packageName = getActivity().getApplicationContext().getPackageName();

        settingsManager = new SettingsManager(getActivity());

        // getArguments() must be non-null: the fragment reads GameID, GameType,
        // predictionsIndexURL and the other keys below from it.
        predictorToStart = getArguments().getString("predictorToStart");
        predictionsIndexURL = getArguments().getString("predictionsIndexURL");
        predictionsPostURL = "games/post_prediction";

        gameID = getArguments().getString("GameID");

        gameType = getArguments().getString("GameType");
        score = getArguments().getString("score");
        // Score starts at "0" whatever the argument holds and is set from the response by
        // parsePredictorJson.
        score = "0";

        friends_rank = getArguments().getString("friends_rank");
        global_rank = getArguments().getString("global_rank");

        imageURL = getArguments().getString("GameImageURL");

        // Fonts are loaded before any row can be drawn, since getView applies tfLight and
        // tfRegular.
        loadFonts(getActivity());

        predictorDesc = getArguments().getString("predictorDesc");

        // list init
        list = (ListView) view.findViewById(R.id.itemContainerCL);

        // questions list
        questionsList = new ArrayList<GamesQuestion>();

        // An empty adapter is attached first so the list has data to show before the first load
        // completes.
        gamesAdapter = new GamesAdapter(getActivity(), R.layout.game_page_layout, questionsList);

        // attaching adapters
        list.setAdapter(gamesAdapter);
        list.setOnScrollListener(onScrollListener);

        // Created before GetRounds starts so getView and the downloader always find a map.
        bitmaps = Collections.synchronizedMap(new HashMap<String, Bitmap>());

        team_contestantNImageURL = new HashMap<String, String>();

        contestantItemHM = new HashMap<String, ContestantDetails>();

        teamList = new ArrayList<String>();

        // Started before swipeLayout is assigned below; onPostExecute, which uses swipeLayout,
        // runs on the main thread and so only after onCreateView has returned.
        new GetRounds(deviceID, packageName, settingsManager).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");

        // pull down to refresh
        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);

        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // Shows the spinner, then asks refreshGames, which ignores the request while a
                // load is running.
                swipeLayout.setRefreshing(true);
                refreshGames();
            }
        });

        swipeLayout.setColorSchemeResources(R.color.color1, R.color.color2, R.color.color3, R.color.color4);
        // The spinner shows during the first load; GetRounds turns it off.
        swipeLayout.setRefreshing(true);

        return view;
    }

    protected void refreshGames()
    {
        // The isRefreshing guard keeps loads from overlapping. The offset task and GetRounds run
        // independently, so this load's parse may use the offset stored before this refresh.
        if (!isRefreshing)
        {
            isRefreshing = true;

            swipeLayout.setRefreshing(true);

            new GetRounds(deviceID, packageName, settingsManager).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
            getOffsetTask();
        }
    }

    // parses the rounds response into the questions list
    public void parsePredictorJson(String responseString)
    {
        // Everything from the previous load is replaced before parsing, so a failure part-way
        // leaves only the rounds parsed so far.
        questionsList = new ArrayList<GamesQuestion>();
        // Reset to the "none found" value; the round loop lowers it.
        scrollToPosition = 1000;
        // Old flags go to the reuse pool before bitmaps is replaced with an empty map; getView
        // then shows default flags until the downloader refills it.
        runRecycler();
        bitmaps = Collections.synchronizedMap(new HashMap<String, Bitmap>());

        team_contestantNImageURL = new HashMap<String, String>();

        teamList = new ArrayList<String>();

        contestantItemHM = new HashMap<String, ContestantDetails>();

        try
        {
            JSONObject predictorJson = new JSONObject(responseString);

            // fetching the username and profile header part
            try
            {
                // Missing header keys are handled one by one: username and the favourite fields
                // become null, while score and global_rank fall back as below.
                username = predictorJson.getString("username");
            }
            catch (JSONException e)
            {
                username = null;
            }

            try
            {
                favourite_team = predictorJson.getString("favourite_team");
            }
            catch (JSONException e)
            {
                favourite_team = null;
            }

            try
            {
                favourite_team_name = predictorJson.getString("favourite_team_name");
            }
            catch (JSONException e)
            {
                favourite_team_name = null;
            }

            try
            {
                favourite_team_url = predictorJson.getString("favourite_team_url");
            }
            catch (JSONException e)
            {
                favourite_team_url = null;
            }

            try
            {
                score = predictorJson.getString("score");
            }
            catch (Exception e)
            {
                e.printStackTrace();
                score = "0";
            }

            // Catches a JSON null read as the text "null", and also a Java null, since "" + null
            // is "null".
            if (("" + score).equals("null"))
            {
                score = "0";
            }

            try
            {
                global_rank = predictorJson.getString("global_rank");
            }
            catch (Exception e)
            {
                e.printStackTrace();
                global_rank = "-";
            }

            try
            {
                // optString returns an empty string for a missing key instead of throwing, so
                // friends_rank becomes empty rather than "-".
                friends_rank = predictorJson.optString("friends_rank");
            }
            catch (Exception e)
            {
                e.printStackTrace();
                friends_rank = "-";
            }

            String name = "";
            try
            {
                name = predictorJson.optString("name");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // Header views are set directly here, which is why this method must run on the main
            // thread.
            usernameText.setText(name);

            String points_earned = "";
            try
            {
                points_earned = predictorJson.optString("points_earned");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            pointsEarned.setText(points_earned);

            region = "";

            try
            {
                region = predictorJson.optString("region");
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            try
            {
                total_points_text = predictorJson.getString("total_points_text");
            }
            catch (Exception e)
            {
                e.printStackTrace();
                total_points_text = getString(R.string.default_point_text);
            }

            // "rounds" is required; without it the outer catch ends parsing with an empty list.
            JSONArray round = predictorJson.getJSONArray("rounds");

            for (int roundCount = 0; roundCount < round.length(); roundCount++)
            {
                JSONObject roundObject = round.getJSONObject(roundCount);

                // Parsed for every round from the same argument, so all rounds of one load share
                // one contest type.
                int typeOfContest = Integer.parseInt(gameType);
                String question;
                String round_id = "";
                String game_id = "";
                String roundNo = "";
                String noOfPredictions = "";
                boolean locked = false;
                boolean completed = false;
                boolean isPredicted = false;
                String points = "0";
                String prediction_statement = "";
                String predicted_option = "";
                String pointsDesc = "";
                String winDesc = "";
                String winDescAlignment = "";
                String prediction = "";
                question = "";
                String team1PredictedGoals = "-";
                String team2PredictedGoals = "-";
                String match_result = "";
                String points_text = getString(R.string.default_point_text);

                String venue = "";

                ArrayList<ContestantDetails> contestantList = new ArrayList<ContestantDetails>();

                String endResultOption = "";

                String team1 = "";
                String team2 = "";
                String team1Full = "";
                String team2Full = "";
                String team1Image = "";
                String team2Image = "";
                String score1 = "";
                String score2 = "";

                String dateSec = "";
                String lockSec = "";

                String date = "";
                String time = "";

                String predictionText = "";

                String winByUnit = "";
                String winByStart = "";
                String winByEnd = "";

                boolean showDrawDialog = false;

                // Each round needs an "_id" object with "$id" and a "round" value; a missing one
                // throws JSONException, the outer catch ends the loop and the remaining rounds are
                // dropped.
                JSONObject roundObject2 = roundObject.getJSONObject("_id");

                round_id = roundObject2.getString("$id");

                try
                {
                    game_id = roundObject.getString("game_id");
                }
                catch (Exception e)
                {

                }

                roundNo = roundObject.getString("round");

                // Weekday, two-digit day and full month name, with the same zone shift as the
                // kickoff time.
                final SimpleDateFormat formatter = new SimpleDateFormat("EEEE, dd MMMM");

                try
                {
                    // dateSec keeps the raw seconds for the time view; if "date" is not an object
                    // with numeric "sec", the raw "date" value becomes the display text instead.
                    date = roundObject.getJSONObject("date").getString("sec");

                    dateSec = date;

                    long ms = Long.parseLong(date) * 1000l;

                    date = "" + formatter.format(ms - calOffset.get(Calendar.ZONE_OFFSET));

                }
                catch (NumberFormatException e)
                {
                    e.printStackTrace();
                    date = roundObject.getString("date");
                }
                catch (Exception e)
                {
                    date = roundObject.getString("date");
                }

                try
                {
                    // lockSec stays empty when the round has no "lock" object.
                    lockSec = roundObject.getJSONObject("lock").getString("sec");
                }
                catch (NumberFormatException e)
                {

                }
                catch (Exception e)
                {

                }

                try
                {
                    noOfPredictions = roundObject.getString("no_of_predictions");
                }
                catch (Exception e)
                {

                }

                if (typeOfContest == TYPE_SPORTS)
                {
                    String sd = "";

                    try
                    {
                        sd = roundObject.getString("show_draw");
                    }
                    catch (Exception e)
                    {
                    }

                    // Only "1" enables the draw option; "0", an empty or missing value and any
                    // other text leave it false.
                    if (sd.equals("1"))
                    {
                        showDrawDialog = true;
                    }
                    else if (sd.equals("0") || sd.isEmpty())
                    {
                        showDrawDialog = false;
                    }

                    // Short name, full name and image field are required for both teams of a
                    // sports round.
                    team1 = roundObject.getString("team1_name");
                    team1Full = roundObject.getString("team1_full_name");

                    team1Image = roundObject.getString("team1_image");

                    try
                    {
                        score1 = roundObject.getString("team1_score");
                    }
                    catch (Exception e)
                    {
                    }

                    team2 = roundObject.getString("team2_name");
                    team2Full = roundObject.getString("team2_full_name");

                    team2Image = roundObject.getString("team2_image");

                    try
                    {
                        score2 = roundObject.getString("team2_score");
                    }
                    catch (Exception e)
                    {
                    }

                    // The image value from the response is replaced by a URL built from a fixed
                    // base plus the lower-cased short name and ".png"; short name "T1" gives a
                    // file named t1.png.
                    team1Image = "https://static-data.example/uefa_images/" + team1.toLowerCase() + ".png";
                    team2Image = "https://static-data.example/uefa_images/" + team2.toLowerCase() + ".png";

                    // A team in several rounds is written again with the same URL, since the URL
                    // depends only on the name.
                    team_contestantNImageURL.put(team1, team1Image);
                    team_contestantNImageURL.put(team2, team2Image);

                    teamList.add(team1);
                    teamList.add(team2);

                    // win_by_unit and both range ends are required keys here.
                    winByUnit = roundObject.getString("win_by_unit");
                    winByStart = roundObject.getString("win_by_range_start");
                    winByEnd = roundObject.getString("win_by_range_end");
                    String winner = "";

                    try
                    {
                        // optString gives an empty winner when the key is missing.
                        winner = roundObject.optString("winner");
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    try
                    {
                        venue = roundObject.getString("venue");
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    try
                    {
                        winDescAlignment = roundObject.getString("alignment");
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        // Rounds without an "alignment" key default to centre alignment.
                        winDescAlignment = center_aligned;
                    }

                    try
                    {
                        winbytype = roundObject.getString("win_by_type");
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    try
                    {
                        match_result = roundObject.getString("match_result");
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    try
                    {
                        // Completion is decided by "winner": when "completed" exists, a non-empty
                        // winner sets completed and an empty one clears it, whatever "completed"
                        // says; when "completed" is missing the exception skips this block and
                        // completed stays false.
                        String completedT = roundObject.getString("completed");

                        if (completedT.equals("true"))
                        {
                            completed = true;
                        }
                        else
                        {
                            completed = false;
                        }

                        if (!winner.isEmpty())
                        {
                            completed = true;

                            if (score2.isEmpty())
                            {
                                // A finished round without team2_score is marked
                                // left_center_aligned, so the results row skips the centre-aligned
                                // winDesc.
                                winDescAlignment = left_center_aligned;
                            }
                        }
                        else
                        {
                            completed = false;
                        }
                    }
                    catch (Exception e)
                    {

                    }

                    // Defaults that stay when the round has no matching prediction.
                    prediction_statement = "Pred - None";

                    prediction = "Pred - None";
                    predicted_option = "Pred - None";

                    SharedPreferences pref = getActivity().getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
                    // Same clock rule as isGameLocked, written inline: device time plus the stored
                    // server offset is compared with the lock instant shifted by ZONE_OFFSET. With
                    // both offsets 0, lockSec "1000" locks the round once the corrected clock
                    // passes 1,000,000 ms.
                    long timeOffset = pref.getLong("offset", 0);

                    Calendar cal = Calendar.getInstance();
                    Calendar cal_lock = Calendar.getInstance();

                    long currentMS = cal.getTimeInMillis() + timeOffset;
                    // lockSec must be numeric here; a NumberFormatException is not a
                    // JSONException, so this method's catch does not take it.
                    long lockedMS = Long.parseLong(lockSec);

                    cal.setTimeInMillis(currentMS);

                    cal_lock.setTimeInMillis(lockedMS * 1000l - calOffset.get(Calendar.ZONE_OFFSET));

                    if (cal.getTime().after(cal_lock.getTime()))
                    {
                        locked = true;
                    }

                    if (!completed && !locked)
                    {
                        // scrollToPosition keeps the smallest index of a round that is neither
                        // completed nor locked. Each parse starts it again at 1000.
                        if (roundCount < scrollToPosition)
                        {
                            scrollToPosition = roundCount;
                        }
                    }

                    // Only the last element of "predictions" is read, as the latest prediction; an
                    // empty array fails at index -1 and keeps the defaults.
                    if (roundObject.has("predictions"))
                    {
                        try
                        {
                            JSONArray predictionsArray = roundObject.getJSONArray("predictions");

                            int index = predictionsArray.length() - 1;

                            JSONObject predictionObject = predictionsArray.getJSONObject(index);

                            String winDiff = predictionObject.getString("diff");
                            String pred = predictionObject.getString("prediction");
                            String round_id1 = predictionObject.getString("round_id");

                            // optString gives empty strings for missing goal or text keys instead
                            // of throwing.
                            team1PredictedGoals = predictionObject.optString("team1_prediction");

                            team2PredictedGoals = predictionObject.optString("team2_prediction");
                            points_text = predictionObject.optString("points_text");

                            // checks whether the prediction belongs to this round
                            if (round_id1.equals(round_id))
                            {
                                // Worked example: winByUnit "goals", diff "1", prediction "T1",
                                // winbytype "difference" gives "Pred - T1 win by 1 goal", the unit
                                // losing its last letter for 1; diff "2" gives "Pred - T1 win by 2
                                // goals"; with winbytype "length" the word is "in"; a "Draw"
                                // prediction drops the margin; winByUnit "none" gives "Pred - T1
                                // will win".
                                if (!winByUnit.equals("none"))
                                {
                                    // A diff that already contains the unit text is used as is.
                                    if (!winDiff.contains(winByUnit))
                                    {
                                        if (winDiff.equals("1"))
                                        {
                                            winDiff = winDiff + " " + winByUnit.substring(0, winByUnit.length() - 1);
                                        }
                                        else
                                        {
                                            winDiff = winDiff + " " + winByUnit;
                                        }
                                    }

                                    if (winbytype.equals("length"))
                                    {
                                        if (!pred.equals("Draw"))
                                        {
                                            prediction = "Pred - " + pred + " win in " + winDiff;
                                            prediction_statement = "Pred - " + pred + " win in " + winDiff;
                                        }
                                        else
                                        {
                                            prediction = "Pred - " + pred;
                                            prediction_statement = "Pred - " + pred;
                                        }
                                    }
                                    else
                                    {
                                        if (!pred.equals("Draw"))
                                        {
                                            prediction = "Pred - " + pred + " win by " + winDiff;
                                            prediction_statement = "Pred - " + pred + " win by " + winDiff;
                                        }
                                        else
                                        {
                                            prediction = "Pred - " + pred;
                                            prediction_statement = "Pred - " + pred;
                                        }
                                    }
                                }
                                else
                                {
                                    prediction = "Pred - " + pred + " will win";
                                    prediction_statement = "Pred - " + pred + " will win";
                                }

                                predicted_option = pred;

                                // isPredicted is set only when the prediction matched this round.
                                isPredicted = true;

                                try
                                {

                                    // Missing points or desc keys give empty strings through
                                    // optString.
                                    points = predictionObject.optString("points");
                                    pointsDesc = predictionObject.optString("desc");

                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }

                }

                // Rounds of other contest types are still added, with the defaults above and no
                // team data.
                questionsList.add(new GamesQuestion(typeOfContest, question, round_id, game_id, roundNo,
                            noOfPredictions, locked, completed, isPredicted, points, prediction_statement,
                            predicted_option, pointsDesc, winDesc, endResultOption, winDescAlignment, prediction,
                            team1PredictedGoals, team2PredictedGoals, match_result, points_text, venue, contestantList,
                            team1, team2, team1Full, team2Full, team1Image, team2Image, score1, score2, date, dateSec,
                            lockSec, time, predictionText, winByUnit, winByStart, winByEnd, showDrawDialog));
            }

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /** @brief checks whether the game is locked or not **/
    public boolean isGameLocked(SharedPreferences pref, int position)
    {
        // Uses the offset stored by getTimeOffset, or 0 before the first sync. Example: a +1 h
        // ZONE_OFFSET (3,600,000 ms) and lockSec "7200" put the lock instant at 7,200,000 −
        // 3,600,000 = 3,600,000 ms; the round is locked once device time plus offset is later than
        // that. position must be a valid index.
        long timeOffset = pref.getLong("offset", 0);

        Calendar cal = Calendar.getInstance();
        Calendar cal_lock = Calendar.getInstance();
        Calendar cal_complete = Calendar.getInstance();

        long currentMS = cal.getTimeInMillis() + timeOffset;
        long lockedMS = Long.parseLong(questionsList.get(position).lockSec);

        cal.setTimeInMillis(currentMS);

        cal_lock.setTimeInMillis(lockedMS * 1000l - calOffset.get(Calendar.ZONE_OFFSET));
        cal_complete.setTimeInMillis((lockedMS + 21600l) * 1000l - calOffset.get(Calendar.ZONE_OFFSET));

        // Strictly after: at exactly the lock millisecond the round is still open.
        return cal.after(cal_lock);
    }

    public boolean isGameCompleted(SharedPreferences pref, int position)
    {
        long timeOffset = pref.getLong("offset", 0);

        Calendar cal = Calendar.getInstance();
        Calendar cal_lock = Calendar.getInstance();
        Calendar cal_complete = Calendar.getInstance();

        long currentMS = cal.getTimeInMillis() + timeOffset;
        long lockedMS = Long.parseLong(questionsList.get(position).lockSec);

        cal.setTimeInMillis(currentMS);

        cal_lock.setTimeInMillis(lockedMS * 1000l - calOffset.get(Calendar.ZONE_OFFSET));
        cal_complete.setTimeInMillis((lockedMS + 21600l) * 1000l - calOffset.get(Calendar.ZONE_OFFSET));

        // Completion comes 21600 seconds (six hours) after the lock: lockSec "1000" with both
        // offsets 0 gives (1000 + 21600) × 1000 = 22,600,000 ms.
        return cal.after(cal_complete);
    }

    // shows points breakup
    public void showPointsBreakup(String breakup)
    {
        // Plain dialog with the server's desc text; the Ok button only closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getString(R.string.points_earned));

        builder.setMessage(breakup);

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog,
                        int which)
            {

            }
        });

        builder.show();
    }

    public void getOffsetTask()
    {
        // Runs getTimeOffset on AsyncTask's default serial executor, apart from the thread-pool
        // tasks used for loading; its result reaches the rest of the code only through the stored
        // preference.
        new AsyncTask<String, Integer, String>()
        {

            @Override
            protected String doInBackground(String... params)
            {

                // isAdded is checked on the background thread; getTimeOffset checks again and
                // needs the activity for the content resolver and preferences.
                if (isAdded())
                {
                    getTimeOffset();
                }

                return "";
            }

        }.execute("");
    }

    public long getTimeOffset()
    {
        // Returns the new offset when the sync succeeds, otherwise the stored one, or 0 on a
        // number or other failure.
        long offset = 0;

        if (isAdded())
        {
            try
            {
                NetworkCaller_Z1 nc = new NetworkCaller_Z1();

                String android_id = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
                String PACKAGE_NAME = getActivity().getApplicationContext().getPackageName();

                // Writes the device id and package name into static fields of other classes before
                // the request.
                NetworkCaller_Z1.deviceID = android_id;
                SplashScreen.PACKAGE_NAME = PACKAGE_NAME;

                try
                {
                    nc.makeNetworkCall("viewers/timesync", "GET", "GET");
                    String response = nc.responseString; 
                    
                    if (nc.responseResult)
                    {
                        JSONObject obj = new JSONObject(response);
                        JSONArray ja = (JSONArray) obj.get("sec");
                        
                        // "sec" is a two-element array: element 0 is a fraction of a second,
                        // element 1 whole seconds. Example ["0.25", 100] gives 250 + 100,000 =
                        // 100,250 ms; with a local clock of 100,000 ms the offset is +250 ms,
                        // which the lock checks add to device time.
                        long fractionMs = (long) (Float.parseFloat(ja.get(0).toString()) * 1000L);
                        long secondsMs = Long.parseLong(ja.get(1).toString()) * 1000L;
                        long server_time = secondsMs + fractionMs;
                        long stop = System.currentTimeMillis(); 
                        offset = (server_time - stop);

                        SharedPreferences pref = getActivity().getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
                        SharedPreferences.Editor prefEdit = pref.edit();
                        prefEdit.putLong("offset", offset);
                        // commit() writes synchronously, which is acceptable here because this
                        // runs on a background thread.
                        prefEdit.commit();

                        return offset;

                    }

                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                // Reached when the request failed or its reply had no valid "sec" array; falls
                // back to the last stored value.
                SharedPreferences pref = getActivity().getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
                offset = pref.getLong("offset", 0);
            }
            catch (NumberFormatException e)
            {
                e.printStackTrace();
                offset = 0;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                offset = 0;
            }
        }

        return offset;
    }

    // function to store bitmap to a file
    public void writeBitmapToFile(Bitmap b, String fileName, String folder)
    {
        try
        {
            // Writes only when sd_card_status() reports storage; otherwise the bitmap stays in
            // memory only.
            if (sd_card_status())
            {
                // Files go to <app external files dir>/<folder>/<fileName>.png, the same path
                // getBitmapFromFile reads.
                String file_path = getActivity().getExternalFilesDir(null).getAbsolutePath() + "/" + folder;

                File dir = new File(file_path);

                if (!dir.exists())
                {
                    dir.mkdirs();
                }

                File file = new File(dir, fileName + ".png");

                FileOutputStream fOut = null;

                try
                {
                    fOut = new FileOutputStream(file);
                }
                catch (FileNotFoundException e)
                {

                    e.printStackTrace();
                }

                try
                {
                    // PNG is lossless, so the quality value 85 does not change the output.
                    b.compress(Bitmap.CompressFormat.PNG, 85, fOut);
                }
                catch (Exception e)
                {

                    e.printStackTrace();
                }

                try
                {
                    // Flushes and closes the stream so the file is complete before a later read.
                    fOut.flush();
                    fOut.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }

            }
        }

        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public Bitmap getBitmapFromFile(String fileName, String folder)
    {
        // Returns null when storage is unavailable, the file is missing or decoding fails; callers
        // treat that as a cache miss.
        Bitmap bitmap = null;

        try
        {
            if (sd_card_status())
            {
                try
                {
                    String file_path = getActivity().getExternalFilesDir(null).getAbsolutePath() + "/" + folder + "/";

                    file_path = file_path + fileName + ".png";

                    if (new File(file_path).exists())
                    {
                        BitmapFactory.Options options = new BitmapFactory.Options();

                        BitmapFactory.decodeFile(file_path, options);

                        // reuse a cached bitmap for decoding where supported
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        {
                            // ImageCache.addInBitmapOptions receives the options and the shared
                            // cache so the decode below can reuse a recycled bitmap; this path
                            // needs API 11 or later.
                            ImageCache.addInBitmapOptions(options, ImageCacheStore.getImageCache());
                        }

                        // The bitmap from this decode is the one returned.
                        bitmap = BitmapFactory.decodeFile(file_path, options);
                    }

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    bitmap = null;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            bitmap = null;
        }

        return bitmap;
    }

    // show alert dialog if the predictions locks
    public void showPredictionLockDialog()
    {
        // Shown whenever a tap hits a locked round; the button only closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getString(R.string.livematch_header));
        builder.setMessage(getString(R.string.livematch_desc));

        builder.setNegativeButton("Okay", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });

        builder.show();
    }

    /** @brief recycles all the bitmaps when the fragment is unloaded **/
    public void runRecycler()
    {
        // The map is synchronized because the flag downloader fills it on its own thread; the
        // loop walks a copy of the keys taken under the map's lock.
        for (String str : new ArrayList<String>(bitmaps.keySet()))
        {
            try
            {
                Bitmap b = bitmaps.get(str);

                if (b != null)
                {
                    // Each non-null bitmap is offered to the image cache's reuse set as a
                    // SoftReference so a later decode may draw into it; the entry is then nulled
                    // and the map cleared, after which getView shows default flags.
                    ImageCacheStore.getImageCache().mReusableBitmaps.add(new SoftReference<Bitmap>(bitmaps.get(str)));
                }

                bitmaps.put(str, null);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        bitmaps.clear();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Reloads whenever the fragment returns to the foreground, unless a load is running; a
        // successful load also brings back the flags dropped by onStop.
        refreshGames();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Hands all flag bitmaps to the reuse pool once the fragment is no longer visible.
        runRecycler();
    }

    /**
     * @brief shows the score picker and posts the prediction for a round
     **/
    public void showNumberPickerDialog(final GamesQuestion kbcItem, final int index, boolean showDraw)
    {
        // Start values default to 0-0; both are parsed when team1's goals are set, so team2's must
        // then be a whole number as well.
        int np1Startvalue = 0;
        int np2Startvalue = 0;

        if (!kbcItem.team1PredictedGoals.equals("-") && !kbcItem.team1PredictedGoals.isEmpty())
        {
            np1Startvalue = Integer.parseInt(kbcItem.team1PredictedGoals);
            np2Startvalue = Integer.parseInt(kbcItem.team2PredictedGoals);
        }

        final String deviceID = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        final String packageName = getActivity().getApplicationContext().getPackageName();

        final SettingsManager settingsManager = new SettingsManager(getActivity());

        // init a new dialog
        final Dialog dialog = new Dialog(getActivity(), R.style.DialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dual_number_picker);
        // Touching outside does not close it; Save or Reset closes it.
        dialog.setCanceledOnTouchOutside(false);

        Window window = dialog.getWindow();

        WindowManager.LayoutParams wlp = window.getAttributes();

        // Full-width sheet at the bottom of the screen with the dimming behind removed, so the
        // list stays visible.
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        wlp.gravity = Gravity.BOTTOM;
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);

        // init all the dialog objects
        // placing listeners on different objects
        TextView save = (TextView) dialog.findViewById(R.id.save);
        TextView reset = (TextView) dialog.findViewById(R.id.reset);

        final NumberPicker np1 = (NumberPicker) dialog.findViewById(R.id.numberpicker1);
        final NumberPicker np2 = (NumberPicker) dialog.findViewById(R.id.numberpicker2);

        // Each wheel covers 0 to 20 goals and wraps from 20 back to 0.
        np1.setMaxValue(20); // max value 20
        np1.setMinValue(0); // min value 0

        np1.setValue(np1Startvalue);

        np1.setWrapSelectorWheel(true);

        np2.setMaxValue(20); // max value 20
        np2.setMinValue(0); // min value 0

        np2.setValue(np2Startvalue);

        np2.setWrapSelectorWheel(true);

        save.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // The difference decides the outcome: 3-1 gives 2, team1 (full name stored, short
                // name posted); 1-3 gives −2, team2, and the sign is flipped to 2; 1-1 gives 0 and
                // "Draw".
                dialog.dismiss();
                int team1Prediction = np1.getValue();
                int team2Prediction = np2.getValue();

                String teamToPass = "Draw";

                int difference = np1.getValue() - np2.getValue();

                if (difference == 0)
                {
                    kbcItem.predicted_option = "Draw";

                    teamToPass = "Draw";
                }
                else if (difference > 0)
                {
                    kbcItem.predicted_option = kbcItem.team1Full;

                    teamToPass = kbcItem.team1;
                }
                else if (difference < 0)
                {
                    kbcItem.predicted_option = kbcItem.team2Full;

                    teamToPass = kbcItem.team2;

                    difference = difference * (-1);
                }

                // The statement is rebuilt from scratch, replacing wording read from the server,
                // e.g. "Pred - <team1Full> will win by 2", or "in 2" when winbytype is "length".
                questionsList.get(index).prediction_statement = "Pred - " + kbcItem.predicted_option + " will win";

                kbcItem.isPredicted = true;

                // kbcItem1 is the list element at index; it is the same object as kbcItem when the
                // adapter passes the row's own item.
                GamesQuestion kbcItem1 = questionsList.get(index);

                String p = questionsList.get(index).prediction_statement;

                if (winbytype.equals("length"))
                {
                    p = p + " in " + difference;
                }
                else
                {
                    p = p + " by " + difference;
                }

                kbcItem1.prediction_statement = p;
                kbcItem1.isPredicted = true;

                kbcItem1.team1PredictedGoals = "" + team1Prediction;
                kbcItem1.team2PredictedGoals = "" + team2Prediction;

                // The row is redrawn from the local values at once; the post's outcome is not
                // checked or shown in the list.
                list.invalidateViews();

                // posting the prediction
                new PostPrediction(kbcItem1.round_id, kbcItem1.game_id, teamToPass, difference + "", kbcItem1.team1,
                            kbcItem1.team2, team1Prediction, team2Prediction, TYPE_SPORTS, "", deviceID, packageName,
                            settingsManager).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
            }
        });

        reset.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Reset only closes the dialog; the item keeps its previous values.
                dialog.dismiss();
            }
        });

        try
        {
            // A failure to show, such as a detached activity, is printed instead of thrown.
            dialog.show();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // ------------------start user profile-------------------------
    /** @brief starts user's profile activity inorder to see the profile **/
    public void startUserProfile()
    {
        // Needs an attached fragment; passes the header values from the last parse, with the game
        // id under both "gameID" and "GameID".
        if (isAdded())
        {
            Intent intent = new Intent(getActivity(), UserProfileHome.class);

            // Re-read from the arguments, so it matches the value set in onCreateView.
            gameID = getArguments().getString("GameID");

            intent.putExtra("gameID", gameID);

            intent.putExtra("GameID", gameID);
            intent.putExtra("username", username);
            intent.putExtra("userscore", score);
            intent.putExtra("total_points_text", total_points_text);
            intent.putExtra("userLocalRank", friends_rank);
            intent.putExtra("userGlobalRank", global_rank);
            intent.putExtra("favourite_team", favourite_team);
            intent.putExtra("userProfileImageUrl", favourite_team_url);
            intent.putExtra("region", region);

            startActivity(intent);
        }
    }

    private void scrollMyListViewToPosition()
    {
        // Posted so the selection runs after the new adapter's rows are laid out; with no open
        // round it asks for position 1000.
        list.post(new Runnable()
        {
            @Override
            public void run()
            {
                list.setSelection(scrollToPosition);
            }
        });
    }

    // variables needed for pull down to refresh
    private SwipeRefreshLayout	swipeLayout;

    // - PULL DOWN TO REFRESH

    protected double			speed;

    /**
     * Estimates scroll speed in rows per second from the time between changes of the first visible
     * row.
     */
    private AbsListView.OnScrollListener	onScrollListener	= new AbsListView.OnScrollListener()
    {
        private int	previousFirstVisibleItem	= 0;

        private long	previousEventTime		= 0;

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
        {
            if (previousFirstVisibleItem != firstVisibleItem)
            {
                long currTime = System.currentTimeMillis();
                long timeToScrollOneElement = currTime - previousEventTime;

                // Example: 250 ms between row changes gives 1/250 × 1000 = 4 rows per second. The
                // first change measures from time 0 and gives a value near zero; a 0 ms gap gives
                // Infinity, since the division is on doubles.
                speed = ((double) 1 / timeToScrollOneElement) * 1000;

                previousFirstVisibleItem = firstVisibleItem;
                previousEventTime = currTime;
                Log.d("DBG", "Speed: " + speed + " elements/second");
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState)
        {
            // Speed is reset and rows are redrawn once scrolling stops.
            if (scrollState == SCROLL_STATE_IDLE)
            {
                speed = 0;
                // invalidateViews makes the list rebind every visible row through getView.
                view.invalidateViews();
            }

        }
    };

}
