/*
 * Shows a ranked leaderboard for one game, fetched as JSON from either a global or a friends path,
 * under a header with the user's name, points and two ranks taken from the fragment arguments.
 * onCreateView wires the views and calls onCreateViewTask, which resets all list and image state
 * and starts a BackgroundTaskFIFA_LeaderboardGlobal; its onPostExecute parses the reply into
 * LeaderboardItem lists and binds a new MyAdapter. Each row's profile image comes from a file in
 * external storage or else a network call in ImageDownloader, and is held in logoBitmapsH by
 * profile ID, with tasksH and tasksStatusH tracking downloads. runRecycler hands the held bitmaps
 * to the shared ImageCache reuse set and cancels downloads; it runs on refresh, on adapter switch
 * and in onStop.
 */
package com.zalteza.zapr.games;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalteza.zapr.BaseFragment;
import com.zalteza.zapr.CircularImageView;
import com.zalteza.zapr.ImageCache;
import com.zalteza.zapr.ImageCacheStore;
import com.zalteza.zapr.NetworkCaller_Z1;
import com.zalteza.zaprSdkBase.utils.SettingsManager;

import in.zapr.zapreuropredictor.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import torrolia.SplashScreen;

public class Leaderboard_Global_Fragment extends BaseFragment {

    private ListView leaderboardListView;
    /**
     * Shown with the list when rows exist; swipeLayout1 is shown instead when the reply is empty,
     * and both start refreshLG.
     */
    private SwipeRefreshLayout swipeLayout;
    private SwipeRefreshLayout swipeLayout1;
    private MyAdapter my_adapter;
    /**
     * Rows currently bound to the adapter; each load or switch replaces this reference with a new
     * list.
     */
    private ArrayList<LeaderboardItem> listData;

    /**
     * Filled by parseFIFA_LeaderboardFriends_Data in the same order and with the same rank strings
     * as listData.
     */
    private ArrayList<LeaderboardItem> listOverallLeaderboardData;
    /**
     * Bound by changeAdapter(1); in the code here it is only ever reset to a new empty list.
     */
    private ArrayList<LeaderboardItem> listWeeklyLeaderboardData;

    private ImageView mListTitle;

    private TextView mUserNameText;
    private TextView mUserPointsText;
    private TextView mUserGlobalRankText;
    private TextView mUserLocalRankText;

    private RelativeLayout mGlobalRankLayout;
    private RelativeLayout mLocalRankLayout;

    String deviceID;

    /**
     * Decoded profile image per profile ID; a null value means the image was released or never
     * loaded.
     */
    HashMap<String, Bitmap> logoBitmapsH = new HashMap<String, Bitmap>();
    /**
     * True once a download has been started for a profile ID; reset to null when that row's image
     * is released, which lets getView start a new download.
     */
    HashMap<String, Boolean> tasksStatusH = new HashMap<String, Boolean>();
    /**
     * Running downloader per profile ID, kept so that it can be cancelled when its row leaves the
     * window or the list reloads.
     */
    HashMap<String, ImageDownloader> tasksH = new HashMap<String, ImageDownloader>();

    private TextView noData;
    private String mUserName = "-";
    private String mUserScore;
    private String mRegion;
    private String mUserGlobalRank;
    private String mUserLocalRank;
    private String gameID = "";
    /**
     * Ranks read from the "rank" and "weekly_rank" keys of the last parsed reply; both stay "-"
     * until a reply holds them.
     */
    private String rankOfUser = "-";
    private String weeklyRankOfUser = "-";


    String packageName;

    public View progressBar;

    SettingsManager settingsManager;

    /**
     * Rows between the bound position and the rows whose images getView releases. It starts at 10
     * and grows by one for each row view inflated, so if 8 row views are created it ends at 18.
     */
    public int pageSize = 10;

    /**
     * Scroll speed in rows per second from onScrollListener; 0 means idle, and getView starts
     * downloads only when it is 0.
     */
    public double speed = 0;

    /**
     * Which path the last load used, so refreshLG reloads the same list.
     */
    private boolean mIsGlobal = true;
    
    /**
     * Blocks overlapping loads in refreshLG; set when a load starts and cleared in onPostExecute.
     */
    private boolean isRefreshing = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.leaderboard_global, null);
        // getArguments() must not be null here; each key falls back to "-" except GameID, which
        // falls back to "gameid" and goes straight into the request path.
        mUserName = getArguments().getString("mUserName", "-");
        mUserScore = getArguments().getString("mUserScore", "-");
        mUserGlobalRank = getArguments().getString("mUserGlobalRank", "-");
        mUserLocalRank = getArguments().getString("mUserLocalRank", "-");
        gameID = getArguments().getString("GameID", "gameid");
        mRegion = getArguments().getString("mRegion", "-");

        // The ANDROID_ID value becomes the device identifier that the background task hands to
        // NetworkCaller_Z1.
        deviceID = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        packageName = getActivity().getApplicationContext().getPackageName();
        settingsManager = new SettingsManager(getActivity());

        // Called before tfThin and tfLight are applied to noData and to the rows.
        loadFonts(getActivity());

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        leaderboardListView = (ListView) view.findViewById(R.id.leaderboardListView);
        noData = (TextView) view.findViewById(R.id.noData);
        noData.setTypeface(tfThin);

        listData = new ArrayList<>();
        leaderboardListView.setOnScrollListener(onScrollListener);

        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                refreshLG();
            }

        });
        swipeLayout.setColorSchemeResources(R.color.color1, R.color.color2,
                R.color.color3, R.color.color4);
        // Both spinners start on because the first load is started at the end of this method.
        swipeLayout.setRefreshing(true);

        swipeLayout1 = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container1);
        swipeLayout1.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
               refreshLG();
            }

        });
        swipeLayout1.setColorSchemeResources(R.color.color1, R.color.color2,
                R.color.color3, R.color.color4);
        swipeLayout1.setRefreshing(true);
        
        // Matches the running spinners so that a pull during the first load does not start a
        // second request.
        isRefreshing = true;
        
        mListTitle = (ImageView) view.findViewById(R.id.list_name_image);

        mUserNameText = (TextView) view.findViewById(R.id.lead_username_text);
        mUserPointsText = (TextView) view.findViewById(R.id.lead_points_text);
        mUserGlobalRankText = (TextView) view.findViewById(R.id.global_ranking_value);
        mUserLocalRankText = (TextView) view.findViewById(R.id.local_ranking_value);
        mGlobalRankLayout = (RelativeLayout) view.findViewById(R.id.global_rank_layout);
        mLocalRankLayout = (RelativeLayout) view.findViewById(R.id.local_rank_layout);
        // Both rank panels share one listener, which switches between the global and friends
        // lists.
        mGlobalRankLayout.setOnClickListener(mLayoutClickListener);
        mLocalRankLayout.setOnClickListener(mLayoutClickListener);

        mUserNameText.setText(mUserName);
        mUserPointsText.setText(mUserScore);
        mUserGlobalRankText.setText(mUserGlobalRank);
        mUserLocalRankText.setText(mUserLocalRank);

        // The first load always uses the global path.
        onCreateViewTask(true);

        return view;
    }

    /**
     * Resets every list and image map, then starts the request for one path. With gameID "42",
     * true requests "games/global_leaderboard/42.json" and false requests
     * "games/friends_leaderboard/42.json". The maps are swapped for new ones, not cleared, so
     * downloads still running keep their old views but write into the new logoBitmapsH when they
     * finish; refreshLG calls runRecycler first for that reason.
     */
    public void onCreateViewTask(boolean isGlobal) {
        mIsGlobal = isGlobal;
        listData = new ArrayList<>();
        logoBitmapsH = new HashMap<String, Bitmap>();
        tasksStatusH = new HashMap<String, Boolean>();
        tasksH = new HashMap<String, ImageDownloader>();
        listData = new ArrayList<>();

        listOverallLeaderboardData = new ArrayList<>();
        listWeeklyLeaderboardData = new ArrayList<>();

        if (isGlobal) {
                BackgroundTaskFIFA_LeaderboardGlobal nt = new BackgroundTaskFIFA_LeaderboardGlobal(new NetworkCaller_Z1(
                        Leaderboard_Global_Fragment.this.getActivity()), true, deviceID, packageName);
                // THREAD_POOL_EXECUTOR runs the request in parallel with image downloads instead
                // of queuing it behind them on AsyncTask's default serial executor.
                nt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"games/global_leaderboard/" + gameID + ".json", "GET", "Getting Watchlist"});
            } else {
                BackgroundTaskFIFA_LeaderboardGlobal nt = new BackgroundTaskFIFA_LeaderboardGlobal(new NetworkCaller_Z1(
                        Leaderboard_Global_Fragment.this.getActivity()), true, deviceID, packageName);
                nt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"games/friends_leaderboard/" + gameID + ".json", "GET", "Getting Watchlist"});
            }
    }

    /**
     * Saves a bitmap as "<fileName>.png" in a subfolder of the app's external files directory, the
     * same path getBigBitmapFromFile reads. Nothing is written when sd_card_status() is false or
     * the fragment is not added, and every exception is logged rather than thrown.
     */
    public void writeBitmapToFile(Bitmap b, String fileName) {
        try {
            if (sd_card_status()) {
                if (isAdded()) {

                    String file_path = getActivity().getExternalFilesDir(null).getAbsolutePath() + "/CouchCast_Small";
                    File dir = new File(file_path);
                    // mkdirs also creates any missing parent folders.
                    if (!dir.exists())
                        dir.mkdirs();
                    // ImageDownloader passes "<profile ID>Chat" as the name, so each profile has
                    // one cached file that later loads reuse.
                    File file = new File(dir, fileName+ ".png");
                    FileOutputStream fOut = null;
                    try {
                        fOut = new FileOutputStream(file);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    if (b != null) {
                        try {
                            // PNG is lossless, so Android ignores the quality value 85 for this
                            // format.
                            b.compress(Bitmap.CompressFormat.PNG, 85, fOut);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        fOut.flush();
                        fOut.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes the PNG written by writeBitmapToFile under the same name. The result is null when
     * storage is unavailable, the fragment is not added, the file is absent or unreadable, or any
     * exception is raised; ImageDownloader takes null as a cache miss.
     */
    public Bitmap getBigBitmapFromFile(String fileName) {
        Bitmap bitmap = null;
        try {
            if (sd_card_status()) {
                if (isAdded()) {

                    String file_path = getActivity().getExternalFilesDir(null).getAbsolutePath() + "/CouchCast_Small/";
                    file_path = file_path + fileName + ".png";

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    BitmapFactory.decodeFile(file_path, options);
                    // On API 11 and later the options pass through ImageCache.addInBitmapOptions
                    // with the shared cache before the decode whose result is returned.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        ImageCache.addInBitmapOptions(options, ImageCacheStore.getImageCache());
                    }
                    bitmap = BitmapFactory.decodeFile(file_path, options);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Measures scrolling speed from the time between changes of the first visible row: speed =
     * 1000 / milliseconds, so two changes 50 ms apart give 20.0 rows per second. On the first
     * change previousEventTime is 0, so the interval is the whole clock value and speed is tiny
     * but not 0.
     */
    private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        private int previousFirstVisibleItem = 0;
        private long previousEventTime = 0;

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            if (previousFirstVisibleItem != firstVisibleItem) {
                long currTime = System.currentTimeMillis();
                long timeToScrollOneElement = currTime - previousEventTime;
                // If two changes fall in the same millisecond, double division by zero yields
                // Infinity, which still counts as moving.
                speed = ((double) 1 / timeToScrollOneElement) * 1000;
                previousFirstVisibleItem = firstVisibleItem;
                previousEventTime = currTime;
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Once scrolling stops, speed returns to 0 and invalidateViews rebinds the visible
            // rows, letting getView start the downloads it skipped while the list moved.
            if (scrollState == SCROLL_STATE_IDLE) {
                speed = 0;
                view.invalidateViews();
            }
        }
    };

    public String getOverallRank() {
        // Returns "-" until a parsed reply held a "rank" key.
        return "" + rankOfUser;
    }

    public String getWeeklyRank() {
        return "" + weeklyRankOfUser;
    }


    /**
     * Runs one NetworkCaller_Z1 request with params path, HTTP method and label, then updates the
     * list on the main thread. onPostExecute reads nc.responseResult and nc.responseString
     * directly, not the returned string.
     */
    public class BackgroundTaskFIFA_LeaderboardGlobal extends AsyncTask<String, Integer, String> {
        public NetworkCaller_Z1 nc;

        String deviceID;
        String packageName;

        private ProgressDialog pd;

        /**
         * Leaves nc null; only refreshLG builds an instance this way, and it cancels that instance
         * without executing it.
         */
        public BackgroundTaskFIFA_LeaderboardGlobal() {

        }

        /**
         * showProgressDialog is accepted, but only nc, deviceID and packageName are stored.
         */
        public BackgroundTaskFIFA_LeaderboardGlobal(NetworkCaller_Z1 nc, boolean showProgressDialog, String deviceID, String packageName) {
            this.nc = nc;
            this.deviceID = deviceID;
            this.packageName = packageName;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // getResources() throws IllegalStateException once the fragment is detached; that
                // is caught and logged, and the request still runs.
                nc.density = Leaderboard_Global_Fragment.this.getResources().getDisplayMetrics().density;
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Device id and package name are set statically for the network caller.
            NetworkCaller_Z1.deviceID = deviceID;
            SplashScreen.PACKAGE_NAME = packageName;

            // A blocking call, which is why it runs in doInBackground; its outcome is left in
            // nc.responseString and nc.responseResult.
            nc.makeNetworkCall(params[0], params[1], params[2]);

            if (nc.responseString != null && nc.responseResult) {
            }

            return nc.responseString;
        }

        @Override
        protected void onPostExecute(String result) {

            // The reply is parsed only when the call succeeded, and the isAdded check keeps
            // getActivity() from being used after the fragment is detached.
            if (nc.responseResult) {
                if (nc.responseString == null) {
                }
                if (nc.responseResult) {
                    if (isAdded()) {
                        if (nc.responseString != null) {
                            parseFIFA_LeaderboardFriends_Data(nc.responseString);

                            // An empty result shows the noData text and swaps which swipe
                            // container is visible, so pull-to-refresh still works over the empty
                            // view.
                            if (listData.size() > 0) {
                                // A new adapter is built for every load, wrapping the listData
                                // reference that the parse just filled.
                                my_adapter = new MyAdapter(getActivity(), listData);
                                leaderboardListView.setAdapter(my_adapter);

                                leaderboardListView.setVisibility(View.VISIBLE);
                                noData.setVisibility(View.GONE);
                                swipeLayout.setVisibility(View.VISIBLE);
                                swipeLayout1.setVisibility(View.INVISIBLE);

                            } else {
                                leaderboardListView.setVisibility(View.GONE);
                                noData.setVisibility(View.VISIBLE);
                                swipeLayout.setVisibility(View.INVISIBLE);
                                swipeLayout1.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    // Runs whether or not the fragment is still added, so isRefreshing is always
                    // released after a successful call.
                    swipeLayout.setRefreshing(false);
                    swipeLayout1.setRefreshing(false);
                    
                    isRefreshing = false;
                    super.onPostExecute(result);
                }
            } else {
                // A failed load stops the spinners too, so a later pull can try again.
                swipeLayout.setRefreshing(false);
                swipeLayout1.setRefreshing(false);
                isRefreshing = false;
            }
        }

    }

    /**
     * Expects an object with a "data" array of entries holding "name", "total" and optionally
     * "fb_user_id", plus top-level "rank" and "weekly_rank". All three lists are replaced first,
     * so old rows are gone even if parsing fails. A JSONException partway through the array keeps
     * the rows parsed so far.
     */
    public void parseFIFA_LeaderboardFriends_Data(String result) {
        listData = new ArrayList<LeaderboardItem>();
        listOverallLeaderboardData = new ArrayList<>();
        listWeeklyLeaderboardData = new ArrayList<>();
        try {
            JSONObject json = new JSONObject(result);
            JSONArray overall = json.getJSONArray("data");
            for (int i = 0; i < overall.length(); i++) {
                String profileID = "null";
                JSONObject item = overall.getJSONObject(i);
                String name = item.getString("name");
                try {
                    // A missing "fb_user_id" leaves profileID as the string "null", and that
                    // string then serves as the image map key and the download request.
                    profileID = item.getString("fb_user_id");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Points stay strings and ties compare them as text, so "80" and "80.0" count as
                // different scores.
                String points = item.getString("total");

                // Equal points share the rank of the previous entry
                if(i-1 >= 0 && points.equals(listOverallLeaderboardData.get(i-1).points)) {
                    listData.add(new LeaderboardItem("" + listOverallLeaderboardData.get(i-1).rank, name, profileID, points));
                    listOverallLeaderboardData.add(new LeaderboardItem("" + listOverallLeaderboardData.get(i-1).rank, name, profileID, points));
                } else {
                    // A new score takes its 1-based position, so ties leave a gap: totals 90, 80,
                    // 80, 70 give ranks 1, 2, 2, 4.
                    listData.add(new LeaderboardItem("" + (i + 1), name, profileID, points));
                    listOverallLeaderboardData.add(new LeaderboardItem("" + (i + 1), name, profileID, points));
                }
            }
            // The two keys are read in nested blocks, so a missing "rank" also skips reading
            // "weekly_rank" and both keep their previous values.
            try {
                rankOfUser = json.getString("rank");
                try {
                    weeklyRankOfUser = json.getString("weekly_rank");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds the stored overall list for 0 or the weekly list for 1; any other value does nothing.
     * An empty list leaves the current adapter and visibility unchanged. The stored list is bound
     * directly, not copied, so a later clearList on the adapter also empties it.
     */
    public void changeAdapter(int weekly) {
        if(weekly == 0) {
            listData = new ArrayList<LeaderboardItem>();
            if(listOverallLeaderboardData == null) {
                listOverallLeaderboardData = new ArrayList<LeaderboardItem>();
            }
            listData = listOverallLeaderboardData;
            if(listData.size() > 0) {
                leaderboardListView.setVisibility(View.VISIBLE);
                leaderboardListView.invalidateViews();
                if (isAdded()) {
                    my_adapter = new MyAdapter(getActivity(), listData);
                    my_adapter.notifyDataSetChanged();
                    // Releases every held image and cancels downloads before the new adapter is
                    // bound, so the rows of the other list start their images fresh.
                    runRecycler();
                    leaderboardListView.setAdapter(my_adapter);
                }
            }

        } else if(weekly == 1) {
            listData = new ArrayList<LeaderboardItem>();
            if(listWeeklyLeaderboardData == null) {
                listWeeklyLeaderboardData = new ArrayList<LeaderboardItem>();
            }
            listData = listWeeklyLeaderboardData;
            if(listData.size() > 0) {
                leaderboardListView.setVisibility(View.VISIBLE);
                leaderboardListView.invalidateViews();
                if (isAdded()) {
                    my_adapter = new MyAdapter(getActivity(), listData);
                    my_adapter.notifyDataSetChanged();
                    runRecycler();
                    leaderboardListView.setAdapter(my_adapter);
                }
            }
        }
    }

    /**
     * Loads one profile image for a row: first the "<userID>Chat" file on disk, otherwise a
     * NetworkCaller_Z1 call with the profile ID as the request, and a fetched image is then saved
     * to disk. On the main thread it draws the image into the CircularImageView captured when the
     * task was created, stores it in logoBitmapsH and rebinds the list.
     */
    class ImageDownloader extends AsyncTask<String, Integer, String> {
        Bitmap facebookImage;
        private String userID;
        private CircularImageView iv;
        private NetworkCaller_Z1 nc;

        public ImageDownloader(String userID, CircularImageView iv) {
            this.userID = userID;
            this.iv = iv;
            nc = new NetworkCaller_Z1(Leaderboard_Global_Fragment.this.getResources().getDisplayMetrics());
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected String doInBackground(String... params) {
            Bitmap b = getBigBitmapFromFile(userID + "Chat");
            if (b != null) {
                facebookImage = b;
                // Returns "" on the disk path and null after the network path; onPostExecute
                // ignores this and checks facebookImage instead.
                return "";
            } else {
                // Checked before the network call, so a row released while the disk read ran does
                // not trigger a download.
                if (isCancelled())
                    return "";
                try {
                    nc.density = Leaderboard_Global_Fragment.this.getResources().getDisplayMetrics().density;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    nc.makeNetworkCall(userID, "fetch image from facebook", "Facebook Image");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Only a fetched image is saved; a failed or empty fetch leaves facebookImage
                // null, and onPostExecute then changes nothing.
                if (nc.bitmap_image != null) {
                    facebookImage = nc.bitmap_image;
                    try {
                        writeBitmapToFile(facebookImage, userID + "Chat");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                if (isCancelled())
                    return "";
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (facebookImage != null) {


                // The placeholder background set by getView is replaced with transparent so it
                // does not show around the loaded image.
                iv.setImageBitmap(null);
                iv.setBackgroundResource(android.R.color.transparent);
                iv.setImageResource(android.R.color.transparent);
                iv.setImageBitmap(facebookImage);
                if (isCancelled())
                    return;
                // The first bitmap stored for a profile ID is kept; a later download for the same
                // ID only updates its own view.
                if (logoBitmapsH.get("" + userID) == null) {
                    logoBitmapsH.put("" + userID, facebookImage);
                }
                if (isCancelled())
                    return;
                // Rebinds the visible rows so that each reads the new entry from logoBitmapsH.
                leaderboardListView.invalidateViews();
                if (isCancelled())
                    return;
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Row adapter over the list it is given. modelList is that same list object, so clearList
     * empties the caller's list as well. The layout passed to super is not used for rows, because
     * getView inflates its own row layout.
     */
    public class MyAdapter extends ArrayAdapter<LeaderboardItem> {
        private final Activity context;
        private List<LeaderboardItem> modelList;
        private List<LeaderboardItem> listModelOrigin;

        public MyAdapter(Activity context, List<LeaderboardItem> friendsListItems) {
            super(context, R.layout.row_appinvite, friendsListItems);
            this.context = context;
            this.modelList = friendsListItems;
            listModelOrigin = new ArrayList<LeaderboardItem>();
            listModelOrigin.addAll(modelList);
        }

        int savedBitmaps = 0;

        @SuppressWarnings("deprecation")
        class ViewHolder {
            protected TextView textview;
            protected TextView points;
            protected TextView rank;
            protected CircularImageView imageview;

        }

        /**
         * Empties the shared list and redraws, so the old rows disappear at once while a new load
         * runs.
         */
        public void clearList() {
            this.modelList.clear();
            this.notifyDataSetChanged();
        }

        boolean checkAll_flag = false;
        boolean checkItem_flag = false;

        /**
         * Binds a row and manages image memory. A new row view grows pageSize by one. A recycled
         * view first releases the image state of the rows pageSize above and below this position:
         * with pageSize 18 and position 30, row 12 is released, and row 48 too when the list has
         * more than 48 rows. Both releases happen only once the position exceeds pageSize.
         */
        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View view = convertView;
            final ViewHolder viewHolder;
            if (view == null) {
                pageSize += 1;
                LayoutInflater inflator = getActivity().getLayoutInflater();
                view = inflator.inflate(R.layout.row_fifa_leaderboard, null);
                viewHolder = new ViewHolder();
                viewHolder.imageview = (CircularImageView) view
                        .findViewById(R.id.friendsImage);
                viewHolder.textview = (TextView) view
                        .findViewById(R.id.friendsNameText);
                viewHolder.points = (TextView) view
                        .findViewById(R.id.points);
                viewHolder.rank = (TextView) view
                        .findViewById(R.id.rank);
                view.setTag(viewHolder);
                // Each child view is also stored under its own id, alongside the holder tag that
                // the recycled path reads back.
                view.setTag(R.id.friendsNameText, viewHolder.textview);
                view.setTag(R.id.points, viewHolder.points);
                view.setTag(R.id.friendsImage, viewHolder.imageview);
                view.setTag(R.id.rank, viewHolder.rank);
            } else {
                // Release bitmaps and cancel downloads of rows one page away from this position
                try {
                    // A release moves the bitmap into the cache's reuse set as a SoftReference,
                    // nulls its map entry, clears its started flag and cancels its download, so
                    // the row can load again when it returns.
                    if (position - pageSize > 0) {
                        if (position > pageSize) {
                            if (logoBitmapsH.get(modelList.get(position - pageSize).getId()) != null) {
                                ImageCache imageCache = ImageCacheStore.getImageCache();
                                Set<SoftReference<Bitmap>> mReusableBitmaps = imageCache.mReusableBitmaps;
                                mReusableBitmaps.add(new SoftReference<Bitmap>(logoBitmapsH.get(modelList.get(position - pageSize).getId())));
                                logoBitmapsH.put(modelList.get(position - pageSize).getId(), null);
                                tasksStatusH.put(modelList.get(position - pageSize).getId(), null);
                                try {
                                    if (tasksH.get(modelList.get(position - pageSize).getId()) != null) {
                                        tasksH.get(modelList.get(position - pageSize).getId()).cancel(true);
                                    }
                                    tasksH.put(modelList.get(position - pageSize).getId(), null);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                tasksStatusH.put(modelList.get(position - pageSize).getId(), null);
                                if (tasksH.get(modelList.get(position - pageSize).getId()) != null) {
                                    tasksH.get(modelList.get(position - pageSize).getId()).cancel(true);
                                    tasksH.put(modelList.get(position - pageSize).getId(), null);

                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // The same release for the row pageSize further down, guarded so the index
                    // stays inside the list.
                    if (pageSize + position < modelList.size()) {
                        if (position > pageSize) {
                            if (logoBitmapsH.get(modelList.get(pageSize + position).getId()) != null) {
                                ImageCache imageCache = ImageCacheStore.getImageCache();
                                Set<SoftReference<Bitmap>> mReusableBitmaps = imageCache.mReusableBitmaps;
                                mReusableBitmaps.add(new SoftReference<Bitmap>(logoBitmapsH.get(modelList.get(pageSize + position).getId())));
                                logoBitmapsH.put(modelList.get(pageSize + position).getId(), null);
                                try {
                                    tasksStatusH.put(modelList.get(pageSize + position).getId(), null);
                                    if (tasksH.get(modelList.get(pageSize + position).getId()) != null) {
                                        tasksH.get(modelList.get(pageSize + position).getId()).cancel(true);
                                    }
                                    tasksH.put(modelList.get(pageSize + position).getId(), null);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                tasksStatusH.put(modelList.get(pageSize + position).getId(), null);
                                if (tasksH.get(modelList.get(pageSize + position).getId()) != null) {
                                    tasksH.get(modelList.get(pageSize + position).getId()).cancel(true);
                                    tasksH.put(modelList.get(pageSize + position).getId(), null);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                viewHolder = (ViewHolder) view.getTag();

            }


            // Typefaces and texts are set on every bind because recycled views carry the previous
            // row's values.
            viewHolder.textview.setTypeface(tfLight);
            viewHolder.points.setTypeface(tfLight);
            viewHolder.rank.setTypeface(tfLight);

            viewHolder.textview.setText(modelList.get(position).name);
            viewHolder.points.setText(modelList.get(position).points);
            viewHolder.rank.setText(modelList.get(position).rank);


            // Three cases: a cached bitmap that is not recycled is shown; no bitmap and no started
            // download shows the placeholder and may start one; no bitmap with a download already
            // started leaves the image blank until that download rebinds the list.
            if (logoBitmapsH.get(modelList.get(position).getId()) != null) {
                if (!logoBitmapsH.get(modelList.get(position).getId()).isRecycled()) {
                    viewHolder.imageview.setImageBitmap(null);
                    viewHolder.imageview.setImageBitmap(logoBitmapsH.get(modelList.get(position).getId()));
                }
            } else if (logoBitmapsH.get(modelList.get(position).getId()) == null && tasksStatusH.get(modelList.get(position).getId()) == null) {
                viewHolder.imageview.setImageBitmap(null);
                viewHolder.imageview.setBackgroundResource(R.drawable.male_center);
                try {
                    Bitmap b = logoBitmapsH.get(modelList.get(position).getId());
                    if (b != null) {
                        viewHolder.imageview.setImageBitmap(null);
                        viewHolder.imageview.setBackgroundResource(android.R.color.transparent);
                        viewHolder.imageview.setImageResource(android.R.color.transparent);
                        viewHolder.imageview.setImageBitmap(logoBitmapsH.get(modelList.get(position).getId()));

                    } else if (speed == 0 && sd_card_status()) {
                        // Only start downloads while the list is not scrolling
                        ImageDownloader ht = new ImageDownloader(modelList.get(position).getId(),viewHolder.imageview);
                        ht.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                new String[]{modelList.get(position).getId(), "fetch image from facebook", "Getting Image"});
                        // Recording the task allows a later release to cancel it, and the true
                        // flag stops getView from starting a second download for the same ID.
                        tasksH.put(modelList.get(position).getId(), ht);
                        tasksStatusH.put(modelList.get(position).getId(), true);


                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (logoBitmapsH.get(modelList.get(position).getId()) == null) {
                viewHolder.imageview.setImageBitmap(null);
            }
            return view;
        }
    }

    /**
     * Moves every held bitmap that is not recycled into the shared reuse set, redraws the list,
     * cancels all downloads and empties all three maps. After this, rows show placeholders and
     * fetch their images again on their next idle bind.
     */
    public void runRecycler() {
        Iterator it = logoBitmapsH.keySet().iterator();
        while (it.hasNext()) {
            String k = ("" + it.next());
            try {
                Bitmap b = logoBitmapsH.get(k);
                if (b != null) {
                    if (!b.isRecycled()) {
                        ImageCache imageCache = ImageCacheStore.getImageCache();
                        Set<SoftReference<Bitmap>> mReusableBitmaps = imageCache.mReusableBitmaps;
                        mReusableBitmaps.add(new SoftReference<Bitmap>(b));
                    }
                }
                // A put on a key that already exists is not a structural change to a HashMap, so
                // the key iterator stays valid.
                logoBitmapsH.put(k, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            // Rows are redrawn right away so they stop drawing bitmaps that were just handed to
            // the reuse set.
            leaderboardListView.invalidateViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
        it = tasksH.keySet().iterator();
        while (it.hasNext()) {
            String k = ("" + it.next());

            ImageDownloader task = tasksH.get(k);

            if (task != null) {
                // Cancelled tasks skip onPostExecute, so none of them writes into the maps after
                // they are cleared below.
                task.cancel(true);
            }
        }
        tasksH.clear();
        tasksStatusH.clear();
        logoBitmapsH.clear();
    }

    public void refreshLG() {
        // This flag blocks overlapping loads. It stays true from the first request in onCreateView
        // until the load ends.
        if(!isRefreshing) {
        	isRefreshing = true;
            swipeLayout.setRefreshing(true);
            BackgroundTaskFIFA_LeaderboardGlobal task = new BackgroundTaskFIFA_LeaderboardGlobal();
            task.cancel(true);
            try {
                // Old downloads are cancelled first; otherwise they would finish into the new
                // logoBitmapsH that onCreateViewTask installs.
                runRecycler();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Reloads the same global or friends list as the last load.
                onCreateViewTask(mIsGlobal);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStop() {
        // Images are released and downloads cancelled when the fragment stops; visible rows fetch
        // them again on their next idle bind.
        runRecycler();
        super.onStop();
    }
    
    /**
     * Switches the list between the global and friends paths: sets the matching header image,
     * empties the current rows at once, then starts the load.
     */
    private View.OnClickListener mLayoutClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.global_rank_layout:
				try {
					if(leaderboardListView != null) {
						mListTitle.setBackgroundResource(R.drawable.global_header);
						if (leaderboardListView.getAdapter() != null)
							((MyAdapter) leaderboardListView.getAdapter()).clearList();
						onCreateViewTask(true);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case R.id.local_rank_layout:
				try {
					if(leaderboardListView != null) {
						mListTitle.setBackgroundResource(R.drawable.regional_header);
						if (leaderboardListView.getAdapter() != null)
							((MyAdapter) leaderboardListView.getAdapter()).clearList();
						onCreateViewTask(false);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			default:
				break;
			}
		}
	};

    private class LeaderboardItem {
        /**
         * All fields are display strings: rank as computed during parsing, points as sent, and
         * profileID from "fb_user_id" or the string "null".
         */
        String rank;
        String name;
        String profileID;
        String points;

        public LeaderboardItem(String rank, String name, String profileID, String points) {
            this.rank = rank;
            this.name = name;
            this.profileID = profileID;
            this.points = points;
        }

        public String getId() {
            // The profile ID is the key for all three image maps, the download request and the
            // cached file name.
            return profileID;
        }
    }
}
