/*
 * Shows a user's profile header (name, points, global and local rank, region, picture) taken from
 * the launching Intent, with a leaderboard list below it that is fetched over the network.
 * onCreate fills the header and calls loadLeaderBoard, which wires the two swipe-to-refresh
 * containers and the rank layouts and then calls onCreateViewTask. onCreateViewTask starts a
 * BackgroundTaskFIFA_LeaderboardGlobal for the global or friends path. Its onPostExecute parses
 * the response into listData through parseFIFA_LeaderboardFriends_Data and shows either a
 * MyAdapter list or the no-data text. mIsGlobal remembers the last board chosen so refreshes
 * repeat it, and isRefreshing blocks overlapping pull-to-refresh loads; onFriendsRank and
 * onGlobalRank pass the same profile values on to LeaderBoard_Home.
 */
package com.zalteza.zapr.games;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalteza.zapr.BaseFragmentActivity;
import com.zalteza.zapr.CircularImageView;
import com.zalteza.zapr.NetworkCaller_Z1;
import com.zalteza.zapr.basesdk.net.GenericHttpRequest;
import com.zalteza.zapr.basesdk.net.GenericHttpResponse;
import com.zalteza.zapr.basesdk.net.NetworkError;
import com.zalteza.zapr.basesdk.net.NetworkRequestListener;
import com.zalteza.zapr.basesdk.net.NetworkRequestWorker;
import com.zalteza.zapr.basesdk.net.RequestPoolExecutor;
import com.zalteza.zaprSdkBase.utils.Logger;
import com.zalteza.zaprSdkBase.utils.SettingsManager;
import com.squareup.picasso.Picasso;

import in.zapr.zapreuropredictor.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import torrolia.SplashScreen;

public class UserProfileHome extends BaseFragmentActivity {

	/**
	 * Profile values read from the launching Intent in onCreate and forwarded unchanged by
	 * putExtraValues; gameID also forms the leaderboard request path.
	 */
	private String mUserName, mRegion, mUserScore, mUserGlobalRank, mUserLocalRank,
			mUserProfileImageUrl, gameID;
	private TextView mRegionText, mUserNameText, mUserGlobalRankText, mUserLocalRankText,
			mUserPointsText;
	private ImageView mUserProfileImage, mListTitle;
	private ArrayList<Reward> mRewards;
	private TextView noData;

	private RelativeLayout mGlobalRankLayout;

	/**
	 * Rows of the board currently shown, rebuilt on every load; MyAdapter wraps this same list
	 * object, so MyAdapter.clearList empties it as well.
	 */
	private ArrayList<LeaderboardItem> listData;

	/**
	 * Filled in step with listData during parsing so each row can look up the previous row's
	 * points and rank to detect ties; reset, along with the weekly list, on each load.
	 */
	private ArrayList<LeaderboardItem> listOverallLeaderboardData;
	private ArrayList<LeaderboardItem> listWeeklyLeaderboardData;

	private MyAdapter my_adapter;

	/**
	 * Field initializers run after the instance exists, so this holds the activity itself; Picasso
	 * uses it as its context.
	 */
	private Context mContext = this;

	SettingsManager settingsManager;

	/**
	 * Board requested most recently; refreshLG reloads this one, and it starts true to match the
	 * global load made by loadLeaderBoard.
	 */
	private boolean mIsGlobal = true;

	/**
	 * onPostExecute makes swipeLayout visible when rows exist and swipeLayout1 when there are
	 * none; a pull on either calls refreshLG.
	 */
	private SwipeRefreshLayout swipeLayout, swipeLayout1;

	private Logger logger;
	public View progressBar;

	ListView leaderboardListView;

	private RelativeLayout local_rank_layout;
	private RelativeLayout global_rank_layout;

	/**
	 * Stay "-" until a response carrying top-level "rank" and "weekly_rank" values is parsed;
	 * later loads overwrite them only when those keys are read.
	 */
	private String rankOfUser = "-", weeklyRankOfUser = "-";

	String deviceID;
	String packageName;

	/**
	 * Set when a load starts and cleared in onPostExecute, so refreshLG starts nothing while a
	 * load is in flight.
	 */
	private boolean isRefreshing = false;

	private RelativeLayout mLocalRankLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_profile);

		// The device ID and package name are handed to every leaderboard task, which writes them
		// into static fields before its network call.
		deviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		packageName = getApplicationContext().getPackageName();

		settingsManager = new SettingsManager(this);

		mRegionText = (TextView) findViewById(R.id.lead_region_text);
		mUserNameText = (TextView) findViewById(R.id.lead_username_text);
		mUserPointsText = (TextView) findViewById(R.id.lead_points_text);
		mUserGlobalRankText = (TextView) findViewById(R.id.global_ranking_value);
		mUserLocalRankText = (TextView) findViewById(R.id.local_ranking_value);
		mUserProfileImage = (ImageView) findViewById(R.id.user_profile_image);
		local_rank_layout = (RelativeLayout) findViewById(R.id.local_rank_layout);
		global_rank_layout = (RelativeLayout) findViewById(R.id.global_rank_layout);

		// These keys are the same ones putExtraValues writes, so values round-trip between this
		// screen and LeaderBoard_Home.
		mRegion = getIntent().getStringExtra("region");
		mUserName = getIntent().getStringExtra("username");
		mUserScore = getIntent().getStringExtra("userscore");
		// Because this read comes second, mUserScore ends up holding the "total_points_text"
		// extra; putExtraValues writes the score under both keys.
		mUserScore = getIntent().getStringExtra("total_points_text");
		mUserGlobalRank = getIntent().getStringExtra("userGlobalRank");
		mUserLocalRank = getIntent().getStringExtra("userLocalRank");
		mUserProfileImageUrl = getIntent().getStringExtra("userProfileImageUrl");
		gameID = getIntent().getStringExtra("gameID");

		logger = new Logger(this);

		mUserNameText.setText(mUserName);
		mUserPointsText.setText(mUserScore);
		mUserGlobalRankText.setText(mUserGlobalRank);
		mUserLocalRankText.setText(mUserLocalRank);
		mRegionText.setText(mRegion);

		// Picasso is only asked when a URL is present, and the image is scaled to 250 by 250
		// pixels before it is shown.
		if (!TextUtils.isEmpty(mUserProfileImageUrl)) {
			Picasso.with(mContext).load(mUserProfileImageUrl).resize(250, 250).into(mUserProfileImage);
		}

		// The first board loaded is the global one.
		loadLeaderBoard();

	}

	/**
	 * Fetches the leaderboard
	 */
	public void loadLeaderBoard() {

		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		leaderboardListView = (ListView) findViewById(R.id.leaderboardListView);

		noData = (TextView) findViewById(R.id.noData);
		noData.setTypeface(tfThin);

		listData = new ArrayList<>();

		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);

		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshLG();
			}
		});

		swipeLayout.setColorSchemeResources(R.color.color1, R.color.color2, R.color.color3, R.color.color4);

		// Both spinners are switched on and isRefreshing is set before the first fetch, so pull
		// gestures are ignored until onPostExecute clears it.
		swipeLayout.setRefreshing(true);

		swipeLayout1 = (SwipeRefreshLayout) findViewById(R.id.swipe_container1);

		swipeLayout1.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshLG();
			}
		});

		swipeLayout1.setColorSchemeResources(R.color.color1, R.color.color2, R.color.color3, R.color.color4);

		swipeLayout1.setRefreshing(true);
		isRefreshing = true;

		mListTitle = (ImageView) findViewById(R.id.list_name_image);
		mUserNameText = (TextView) findViewById(R.id.lead_username_text);
		mUserPointsText = (TextView) findViewById(R.id.lead_points_text);
		mUserGlobalRankText = (TextView) findViewById(R.id.global_ranking_value);
		mUserLocalRankText = (TextView) findViewById(R.id.local_ranking_value);

		mGlobalRankLayout = (RelativeLayout) findViewById(R.id.global_rank_layout);
		mLocalRankLayout = (RelativeLayout) findViewById(R.id.local_rank_layout);

		// One listener serves both rank layouts and tells them apart by view id.
		mGlobalRankLayout.setOnClickListener(mLayoutClickListener);
		mLocalRankLayout.setOnClickListener(mLayoutClickListener);

		mUserNameText.setText(mUserName);
		mUserPointsText.setText(mUserScore);
		mUserGlobalRankText.setText(mUserGlobalRank);
		mUserLocalRankText.setText(mUserLocalRank);

		// Matches the default of mIsGlobal, so a refresh before any tap also reloads the global
		// board.
		onCreateViewTask(true);
	}

	/**
	 * Switches boards: the global layout loads the global path under the global header image, and
	 * the local layout passes false, which loads the friends path under the regional header. The
	 * current adapter's list is cleared first so old rows disappear while the new fetch runs. Any
	 * exception is printed and the screen is left as it was.
	 */
	private View.OnClickListener mLayoutClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.global_rank_layout:
					try {
						if (leaderboardListView != null) {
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
						if (leaderboardListView != null) {
							mListTitle.setBackgroundResource(R.drawable.regional_header);
							if (leaderboardListView.getAdapter() != null)
								((MyAdapter) leaderboardListView.getAdapter()).clearList();
							onCreateViewTask(false);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
			}
		}
	};

	public void refreshLG() {

		// isRefreshing stops pull-to-refresh from starting a second load while one is running. It
		// is cleared in onPostExecute, whether the load worked or failed.
		if (!isRefreshing) {
			isRefreshing = true;
			swipeLayout.setRefreshing(true);

			BackgroundTaskFIFA_LeaderboardGlobal task = new BackgroundTaskFIFA_LeaderboardGlobal();
			task.cancel(true);
			try {
				// Reloads whichever board mIsGlobal names, which is the last one chosen by a
				// layout tap or the initial global load.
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
		super.onStop();
	}

	/**
	 * Builds a request for the rewards JSON and a listener that parses its "rewards" array into
	 * mRewards. Each entry needs "rewardImageUrl" and "rewardDetails". The listener then hands the
	 * list to showRewards on the UI thread, and the network error callback does nothing.
	 */
	private void loadRewards() {
		GenericHttpRequest adRequest = new GenericHttpRequest();
		adRequest.requestBaseUrl = "https://storage.example/rewards-data/teams_json.js";

		ScheduledThreadPoolExecutor executor = (ScheduledThreadPoolExecutor) RequestPoolExecutor.getExecutor();
		NetworkRequestWorker adRequestTask = new NetworkRequestWorker(adRequest, new NetworkRequestListener() {
			@Override
			public void onNetworkErrorOccurred(NetworkError error, GenericHttpRequest originalHttpRequest) {

			}

			@Override
			public void onNetworkRequestComplete(GenericHttpResponse response, GenericHttpRequest originalHttpRequest) {
				Log.i("FavGrid", "Request complete: " + response.responseData);

				// A fresh list is made for each response; if parsing throws part way, it keeps the
				// entries read so far and is still passed to showRewards.
				mRewards = new ArrayList<>();

				try {
					JSONObject rewardsResponse = new JSONObject(response.responseData);
					JSONArray rewardsArr = rewardsResponse.getJSONArray("rewards");
					for (int i = 0; i < rewardsArr.length(); i++) {
						Reward reward = new Reward();
						reward.rewardImageUrl = rewardsArr.getJSONObject(i).getString("rewardImageUrl");
						reward.rewardDetails = rewardsArr.getJSONObject(i).getString("rewardDetails");

						mRewards.add(reward);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// The result is posted through runOnUiThread so that showRewards, which reads
				// string resources, runs on the main thread.
				UserProfileHome.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showRewards(mRewards);
					}
				});
			}
		});

		// The task is submitted only when the shared executor is still running and the request's
		// httpMethod is "POST".
		if (!executor.isShutdown() && TextUtils.equals(adRequest.httpMethod, "POST")) {
			executor.submit(adRequestTask);
		}

	}

	/**
	 * Builds a local list of three Reward entries, for places one to three, from string resources
	 * and fixed image URLs.
	 */
	private void showRewards(ArrayList<Reward> rewards) {
		ArrayList<Reward> rewards1 = new ArrayList<>();
		Reward r = new Reward();
		r.rewardDetails = getString(R.string.top1text);
		r.rewardImageUrl = "http://guest-travel-writers.com/wp-content/uploads/2012/02/Australia-map.jpg";
		r.rewardHeader = getString(R.string.top1header);
		rewards1.add(r);

		r = new Reward();
		r.rewardDetails = getString(R.string.top2text);
		r.rewardImageUrl = "http://cdn01.androidauthority.net/wp-content/uploads/2016/03/Samsung-Galaxy-S7-Edge-photos-16-840x560.jpg";
		r.rewardHeader = getString(R.string.top2header);
		rewards1.add(r);

		r = new Reward();
		r.rewardDetails = getString(R.string.top3text);
		r.rewardImageUrl = "http://guest-travel-writers.com/wp-content/uploads/2012/02/Australia-map.jpg";
		r.rewardHeader = getString(R.string.top3header);
		rewards1.add(r);

	}

	/**
	 * Plain holder: loadRewards fills the image URL and details, and only showRewards sets the
	 * header.
	 */
	class Reward {
		public String rewardDetails;
		public String rewardImageUrl;
		public String rewardHeader;
	}

	/**
	 * Opens LeaderBoard_Home with "CurrentItem" 1; onGlobalRank does the same with 0.
	 */
	public void onFriendsRank(View v) {

		Intent intent = putExtraValues();

		intent.putExtra("CurrentItem", 1);

		startActivity(intent);
	}

	public void onGlobalRank(View v) {

		Intent intent = putExtraValues();
		intent.putExtra("CurrentItem", 0);

		startActivity(intent);
	}

	/**
	 * Builds the Intent for LeaderBoard_Home with the profile extras under the keys onCreate
	 * reads. The game ID goes under both "GameID" and "gameID", and "Activity" carries an empty
	 * string.
	 */
	public Intent putExtraValues() {

		Intent intent = new Intent(UserProfileHome.this, LeaderBoard_Home.class);
		intent.putExtra("GameID", gameID);
		intent.putExtra("Activity", "");

		intent.putExtra("gameID", gameID);
		intent.putExtra("GameID", gameID);
		intent.putExtra("username", mUserName);
		intent.putExtra("userscore", mUserScore);
		intent.putExtra("total_points_text", mUserScore);
		intent.putExtra("userLocalRank", mUserLocalRank);
		intent.putExtra("userGlobalRank", mUserGlobalRank);
		intent.putExtra("userProfileImageUrl", mUserProfileImageUrl);
		intent.putExtra("region", mRegion);

		return intent;
	}

	/**
	 * Starts loading the global or friends leaderboard for the current game
	 */

	public void onCreateViewTask(boolean isGlobal) {

		mIsGlobal = isGlobal;

		listData = new ArrayList<>();

		listData = new ArrayList<>();
		listOverallLeaderboardData = new ArrayList<>();
		listWeeklyLeaderboardData = new ArrayList<>();

		if (isGlobal) {
			new BackgroundTaskFIFA_LeaderboardGlobal(new NetworkCaller_Z1(this), true, deviceID, packageName)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "games/global_leaderboard/" + gameID + ".json",
							"GET", "Getting Watchlist");
		} else {
			new BackgroundTaskFIFA_LeaderboardGlobal(new NetworkCaller_Z1(this), true, deviceID, packageName)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "games/friends_leaderboard/" + gameID + ".json",
							"GET", "Getting Watchlist");
		}

	}

	/**
	 * Parsing friends leader board
	 * 
	 * @param result
	 */
	public void parseFIFA_LeaderboardFriends_Data(String result) {
		listData = new ArrayList<>();
		listOverallLeaderboardData = new ArrayList<>();
		listWeeklyLeaderboardData = new ArrayList<>();

		try {
			JSONObject j = new JSONObject(result);
			JSONArray overall = j.getJSONArray("data");

			for (int i = 0; i < overall.length(); i++) {
				String id = "null";
				JSONObject item = overall.getJSONObject(i);

				String name = item.getString("name");

				try {
					id = item.getString("fb_user_id");
				} catch (Exception e) {
					e.printStackTrace();
				}

				String points = item.getString("total");

				// Equal totals share the previous row's rank; otherwise rank is position plus one.
				// Totals 90, 90, 80 give ranks 1, 1, 3: row 0 gets 1, row 1 matches "90" and
				// copies 1, and row 2 differs and gets 3. The comparison is on strings, so "90"
				// and "90.0" count as different.
				if (i - 1 >= 0 && points.equals(listOverallLeaderboardData.get(i - 1).points)) {
					listData.add(
							new LeaderboardItem("" + listOverallLeaderboardData.get(i - 1).rank, name, id, points));

					listOverallLeaderboardData
							.add(new LeaderboardItem("" + listOverallLeaderboardData.get(i - 1).rank, name, id, points));
				} else {
					listData.add(new LeaderboardItem("" + (i + 1), name, id, points));

					listOverallLeaderboardData.add(new LeaderboardItem("" + (i + 1), name, id, points));
				}
			}

			// "weekly_rank" is only tried once "rank" has been read; a missing key leaves the
			// earlier value in place.
			try {
				rankOfUser = j.getString("rank");

				try {
					weeklyRankOfUser = j.getString("weekly_rank");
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
	 * Leader board
	 */
	public class BackgroundTaskFIFA_LeaderboardGlobal extends AsyncTask<String, Integer, String> {

		private ProgressDialog pd;

		public NetworkCaller_Z1 nc;

		String deviceID;
		String packageName;

		/**
		 * Constructor
		 * 
		 * @param nc
		 * @param showProgressDialog
		 * @param deviceID
		 * @param packageName
		 */
		public BackgroundTaskFIFA_LeaderboardGlobal(NetworkCaller_Z1 nc, boolean showProgressDialog, String deviceID,
				String packageName) {
			this.nc = nc;

			this.deviceID = deviceID;
			this.packageName = packageName;

		}

		public BackgroundTaskFIFA_LeaderboardGlobal() {
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {

			try {
				nc.density = getResources().getDisplayMetrics().density;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// These are static fields, so they are shared by every task and hold whatever was
			// written last when two tasks overlap.
			NetworkCaller_Z1.deviceID = deviceID;
			SplashScreen.PACKAGE_NAME = packageName;

			nc.makeNetworkCall(params[0], params[1], params[2]);

			if (nc.responseString != null && nc.responseResult) {

			}

			return nc.responseString;
		}

		@Override
		protected void onPostExecute(String result) {

			// When responseResult is false, the list is left as it is, but both spinners stop and
			// isRefreshing is cleared, so a later pull can try again.
			if (nc.responseResult) {

				if (null == nc.responseString) {

				}

				if (nc.responseResult && null != nc.responseString) {

					// Parsing refills listData, and each successful load then gets a new MyAdapter
					// over that list.
					parseFIFA_LeaderboardFriends_Data(nc.responseString);

					// With at least one row the list is shown inside swipeLayout. With none,
					// including a parse failure before the first row, the no-data text is shown
					// and swipeLayout1 becomes visible.
					if (listData.size() > 0) {
						my_adapter = new MyAdapter(UserProfileHome.this, listData);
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

				swipeLayout.setRefreshing(false);
				swipeLayout1.setRefreshing(false);
				isRefreshing = false;

				super.onPostExecute(result);
			} else {
				swipeLayout.setRefreshing(false);
				swipeLayout1.setRefreshing(false);
				isRefreshing = false;
			}

		}
	}

	/**
	 * Leader board item Model
	 */
	private class LeaderboardItem {
		String rank;
		String name;
		String profileID;
		String points;

		/**
		 * Constructor
		 * 
		 * @param rank
		 * @param name
		 * @param profileID
		 * @param points
		 */
		public LeaderboardItem(String rank, String name, String profileID, String points) {
			this.rank = rank;
			this.name = name;
			this.profileID = profileID;
			this.points = points;
		}

		/**
		 * get ID
		 * 
		 * @return
		 */
		public String getId() {
			// Returns the "null" string when the item had no "fb_user_id".
			return profileID;
		}

	}

	/**
	 * My adapter for list view
	 */
	public class MyAdapter extends ArrayAdapter<LeaderboardItem> {

		private final Activity context;

		int savedBitmaps = 0;
		boolean checkAll_flag = false;
		boolean checkItem_flag = false;

		private List<LeaderboardItem> modelList;

		private List<LeaderboardItem> listModelOrigin;

		/**
		 * Constructor for my adapter
		 * 
		 * @param context
		 * @param list
		 */
		public MyAdapter(Activity context, List<LeaderboardItem> list) {

			// The layout given to super is only used by ArrayAdapter's own getView, which is
			// overridden below; rows are inflated from row_fifa_leaderboard instead.
			super(context, R.layout.row_appinvite, list);

			this.context = context;

			this.modelList = list;

			this.listModelOrigin = new ArrayList<>();

			this.listModelOrigin.addAll(this.modelList);
		}

		/**
		 * Clear all Data of the list
		 */
		public void clearList() {

			this.modelList.clear();

			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {

			View rowView = view;

			MyAdapter.ViewHolder viewHolder;

			// New rows are inflated and their views cached in a ViewHolder stored as the row tag;
			// each view is also tagged under its own id. Recycled rows reuse the holder, while
			// text and typeface are set again on every call.
			if (rowView == null) {

				LayoutInflater inflater = getLayoutInflater();

				rowView = inflater.inflate(R.layout.row_fifa_leaderboard, null);

				viewHolder = new MyAdapter.ViewHolder();

				viewHolder.imageview = (CircularImageView) rowView.findViewById(R.id.friendsImage);

				viewHolder.textview = (TextView) rowView.findViewById(R.id.friendsNameText);

				viewHolder.points = (TextView) rowView.findViewById(R.id.points);
				viewHolder.rank = (TextView) rowView.findViewById(R.id.rank);

				rowView.setTag(viewHolder);

				rowView.setTag(R.id.friendsNameText, viewHolder.textview);

				rowView.setTag(R.id.points, viewHolder.points);

				rowView.setTag(R.id.friendsImage, viewHolder.imageview);

				rowView.setTag(R.id.rank, viewHolder.rank);

			} else {

				viewHolder = (MyAdapter.ViewHolder) rowView.getTag();
			}

			viewHolder.textview.setTypeface(tfLight);
			viewHolder.points.setTypeface(tfLight);
			viewHolder.rank.setTypeface(tfLight);

			viewHolder.textview.setText(modelList.get(position).name);
			viewHolder.points.setText(modelList.get(position).points);
			viewHolder.rank.setText(modelList.get(position).rank);

			return rowView;
		}

		/**
		 * View Holder
		 */
		class ViewHolder {

			protected CircularImageView imageview;

			protected TextView textview;

			protected TextView points;

			protected TextView rank;

		}

	}

	/**
	 * BaseAdapter over a Reward list; getItemId returns 0 for every position.
	 */
	class RewardsAdapter extends BaseAdapter {
		private ArrayList<Reward> rewards;
		private Activity context;

		public RewardsAdapter(ArrayList<Reward> rewards, Activity context) {
			this.rewards = rewards;
			this.context = context;
		}

		@Override
		public int getCount() {
			return rewards.size();
		}

		@Override
		public Reward getItem(int position) {
			return rewards.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder v;
			LayoutInflater inflator = context.getLayoutInflater();

			// A row is inflated only when none is offered for reuse; its views are cached in a
			// ViewHolder kept as the tag, and the text is reset on every call.
			if (convertView == null) {
				v = new ViewHolder();
				convertView = inflator.inflate(R.layout.rewards_list_item, null);

				v.imgPrize = (ImageView) convertView.findViewById(R.id.rewardImage);

				v.rewardDetails = (TextView) convertView.findViewById(R.id.rewardDetails);

				v.imgReward = (ImageView) convertView.findViewById(R.id.rewardImage2);

				v.rewardHeader = (TextView) convertView.findViewById(R.id.rewardHeader);

				convertView.setTag(v);
			} else {
				v = (ViewHolder) convertView.getTag();
			}

			v.rewardDetails.setText(rewards.get(position).rewardDetails);
			v.rewardHeader.setText(rewards.get(position).rewardHeader);

			// The first three places get their own prize and header artwork
			if (position == 0) {
				v.imgPrize.setBackgroundResource(R.drawable.prize_1);
				v.imgReward.setBackgroundResource(R.drawable.list_1_header);
			}
			if (position == 1) {
				v.imgPrize.setBackgroundResource(R.drawable.prize_2);
				v.imgReward.setBackgroundResource(R.drawable.list_2_header);
			}
			if (position == 2) {
				v.imgPrize.setBackgroundResource(R.drawable.prize_3);
				v.imgReward.setBackgroundResource(R.drawable.list_3_header);
			}

			return convertView;
		}

		public class ViewHolder {
			public ImageView imgPrize;
			public TextView rewardDetails;

			public ImageView imgReward;
			public TextView rewardHeader;
		}
	}

}
