/*
 * Shows the videos of one channel, whose id and name are read from the "poovee" preferences.
 * onCreate clears the shared arrAllVideos list and starts GetAllVideos. That task calls
 * readChannelVideos on a worker thread to fill a private list, then on the UI thread appends it to
 * arrAllVideos and sets the adapter again. CustomAdapter draws each entry of arrAllVideos with
 * videoRow. A tap writes that entry's video id under "vid" in the same preferences and opens
 * PlayerMain. The background image is downloaded on the main thread, which the relaxed StrictMode
 * policy allows.
 */
package ixdara.eboundservices.com.ixdara;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;

import it.utility.ServiceHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi") public class AllVideos extends AppCompatActivity {
	SharedPreferences shp;
	private RelativeLayout relativeTopAllVideos;
	private ListView listView;
	String cId, cName;
	private Button btnUnpublish;
	private static final String TAG = "PagerFragment";
	int page = 1;
	SharedPreferences sharedPrefs;
	CustomAdapter adapter;
	String totalPages;
	String storeVideoids = "";
	private ProgressBar progressRecent;
	int count = 0;
	private boolean isLoadedFirstTime = true;
	boolean flag = false;
	private ArrayList<String> arrVideoIds = new ArrayList<String>();
	private ArrayList<Integer> arrPosition = new ArrayList<Integer>();
	private View mFooter;
	private int params;

	@SuppressLint("NewApi") @Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.all_videos);
		// The permit-all policy lets the main thread do network I/O, which the getBitmapFromURL
		// call later in onCreate needs; with the default policy, newer platform levels throw
		// NetworkOnMainThreadException there.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bglist));
		AdView mAdView = (AdView) findViewById(R.id.adViewAboutAll);
		mAdView.setVisibility(View.GONE);
		// The channel id and name must be stored here before this activity starts; a missing key
		// yields an empty string.
		shp = getSharedPreferences("poovee", MODE_PRIVATE);
		cName = shp.getString("cname", "");
		cId = shp.getString("cid", "");
		actionBar.setTitle(cName);
		listView = (ListView) findViewById(R.id.listRecentAll);

		// The list is static and outlives this activity, so it is cleared first to keep rows of an
		// earlier channel out of this one.
		GlobalArraylist.arrAllVideos.clear();

		sharedPrefs = getSharedPreferences("sharedPrefs", MODE_PRIVATE);
		// This wipes every key in the "sharedPrefs" file only; the "poovee" file holding cid,
		// cname and vid is untouched.
		sharedPrefs.edit().clear().commit();
		shp = getSharedPreferences("poovee", MODE_PRIVATE);
		adapter = new CustomAdapter();
		progressRecent = (ProgressBar) findViewById(R.id.progressRecentAll);
		// The adapter is attached before the fetch, so the list starts empty while the progress
		// bar shows.
		listView.setAdapter(adapter);
		new GetAllVideos().execute();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row position indexes arrAllVideos directly, the same index getView uses, so
				// the tapped row and the stored id match.
				String vId = GlobalArraylist.arrAllVideos.get(position)._videoId;
				// commit writes synchronously, so the id is saved before PlayerMain starts; it
				// travels through preferences, not intent extras.
				shp.edit().putString("vid", vId).commit();
				Intent gotoplayer = new Intent(AllVideos.this, PlayerMain.class);
				startActivity(gotoplayer);
			}
		});
		RelativeLayout relativeMain = (RelativeLayout) findViewById(R.id.relativeMainAAll);
		// This blocks onCreate until the download ends; on failure getBitmapFromURL returns null.
		Bitmap myImage = getBitmapFromURL("http://wallpapers.example/images/wallpaper_app.jpg");
		Drawable dr = new BitmapDrawable(myImage);
		relativeMain.setBackgroundDrawable(dr);
	}

	private View createFooterListView() {
		LayoutInflater inflateFooter = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with a null parent means the root layout parameters from the footer's XML are
		// not applied.
		View v = inflateFooter.inflate(R.layout.footer_list_view, null);
		return v;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item, including the up arrow enabled in onCreate, closes this activity.
		finish();
		return super.onOptionsItemSelected(item);
	}

	// get image as bitmap

	public Bitmap getBitmapFromURL(String imageUrl) {
		try {
			URL url = new URL(imageUrl);

			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			try {
				connection.setDoInput(true);
				connection.connect();
				InputStream input = connection.getInputStream();
				// decodeStream returns null when the bytes are not a decodable image, so callers
				// get null both then and after an IOException.
				Bitmap myBitmap = BitmapFactory.decodeStream(input);
				return myBitmap;
			} finally {
				// Closes the stream and the connection, whether or not the download worked.
				connection.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Items and ids are just row positions; the data for each row is read straight from
	 * arrAllVideos.
	 */
	public class CustomAdapter extends BaseAdapter {

		SharedPreferences.Editor editor;

		@Override
		public int getCount() {
			// The count tracks the static list, so the list view sees new entries only once the
			// adapter is set again or notified.
			return GlobalArraylist.arrAllVideos.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is ignored, so every call inflates a new row instead of reusing one
			// scrolled off screen.
			return videoRow(AllVideos.this, GlobalArraylist.arrAllVideos.get(position));
		}
	}

	/**
	 * A fresh custom_home row showing video. The channel video lists of the TV grids show their
	 * rows the same way.
	 */
	public static View videoRow(Context context, GetterSetter video) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.custom_home, null);
		ImageView imageVideoAccount = (ImageView) view.findViewById(R.id.imageVideoAccount1);
		ImageView imageIconVideo = (ImageView) view.findViewById(R.id.imageIconVideo1);
		TextView textVideo = (TextView) view.findViewById(R.id.textVideoAccounnt1);
		TextView textTime = (TextView) view.findViewById(R.id.textTime1);
		TextView textVideoLives = (TextView) view.findViewById(R.id.textVideoLives1);
		TextView textVideoBy = (TextView) view.findViewById(R.id.textVideoBy);
		// Picasso loads the thumbnail off the UI thread and shows the black drawable until it
		// arrives.
		Picasso.with(context).load(video._thumb)
				.placeholder(R.drawable.black).into(imageVideoAccount);
		textVideo.setText(video._smallTitle);
		textTime.setText(video._duration);
		textVideoBy.setText(video._userName);
		// For views "120" and time-ago "3 days ago" the line reads "120 Views  3 days ago", with
		// two spaces.
		textVideoLives.setText(video._views + " Views  "
				+ video._timeAgo);

		return view;
	}

	/**
	 * Adds the videos of channel cId, read from the channelvideo service, to videos. The channel
	 * video lists of the TV grids read the same service.
	 */
	public static void readChannelVideos(String cId, ArrayList<GetterSetter> videos) {
		// Creating service handler class instance
		String url = "http://videoservice.example/webservices/channelvideo/" + cId;
		ServiceHandler service = new ServiceHandler();
		String jsonStr = service.makeServiceCall(url, 1);
		String videoId, smallTitle, fullTitle, urlVideo, thumb, duration, userLink, userName, views, timeAgo;
		try {
			JSONObject rootObject = new JSONObject(jsonStr);
			// A missing "video" array or any missing key in an entry throws JSONException, which
			// ends the loop; entries added before it stay in videos.
			JSONArray jsonArray = rootObject.getJSONArray("video");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				videoId = jsonObject.getString("videoid");
				smallTitle = jsonObject.getString("title");
				fullTitle = jsonObject.getString("full_title");
				urlVideo = jsonObject.getString("url");
				thumb = jsonObject.getString("thumb");
				duration = jsonObject.getString("duration");
				userLink = jsonObject.getString("user-link");
				userName = jsonObject.getString("user-name");
				views = jsonObject.getString("views");
				timeAgo = jsonObject.getString("time-ago");
				// The watched, liked and wlater fields get empty strings, and the fields this
				// constructor does not take stay null.
				videos.add(new GetterSetter(videoId, smallTitle, fullTitle, urlVideo, "", "",
						"", thumb, duration, userLink, userName, views, timeAgo));

			}
		} catch (JSONException e) {
			Log.e("Error", e.getMessage());
			e.printStackTrace();
		}
	}

	private class GetAllVideos extends AsyncTask<Void, Void, Void> {
		// Read in the background, then added to the shared list on the UI thread, where the list
		// view reads it.
		ArrayList<GetterSetter> found = new ArrayList<GetterSetter>();
		String msg;
		String member_id, type_id;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Showing progress bar
			progressRecent.setVisibility(View.VISIBLE);

		}

		@Override
		protected Void doInBackground(Void... params) {
			readChannelVideos(cId, found);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Hide the progress bar
			progressRecent.setVisibility(View.GONE);
			// Appending is enough because onCreate cleared the list before starting this task.
			GlobalArraylist.arrAllVideos.addAll(found);
			// Setting the adapter again makes the list redraw with the entries read in the
			// background.
			listView.setAdapter(adapter);

		}

	}

}
