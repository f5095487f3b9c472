/*
 * Shows a grid of talk-show channels loaded from a web service and opens a video list for the
 * tapped channel. When the view is created and the connection check passes, GetLiveHomeVideos
 * parses the JSON "items" array off the UI thread. Back on the UI thread it replaces the shared
 * static arrTalkShows list and sets a fresh CustomAdapterGallery on the grid. The adapter and the
 * click listener both index arrTalkShows by grid position, so that list must match what the grid
 * shows. A tap stores the channel id and category "4" in the "poovee" preferences, then swaps in
 * TalkshowsVideoFragment with a back-stack entry.
 */
package it.galrivia.fragments;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.eboundservices.ixdara.R;
import com.google.android.gms.ads.InterstitialAd;
import com.squareup.picasso.Picasso;

import it.utility.ConnectionDetector;
import it.utility.GlobalArraylist;
import it.utility.ServiceHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ixdara.eboundservices.com.ixdara.GetterSetter;
import ixdara.eboundservices.com.ixdara.MainCategoriesAdapter;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class TalkshowsFragment extends Fragment {

	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	private static final String TAG = "PagerFragment";
	private InterstitialAd interstitial;
	private boolean isFirstTime =true;

	/**
	 * The Context argument is ignored; the fragment is created with no arguments bundle.
	 */
	public static Fragment newInstance(Context conext) {
		TalkshowsFragment s = new TalkshowsFragment();
		return s;
	}

	SharedPreferences shp;
	private List<String> listDataHeader;
	private List<String> listChannelId;

	private GridView listView;
	@SuppressWarnings("deprecation")
	CustomAdapterGallery adapterGallery;
	private ProgressBar progressRecent;

	Vibrator vibe;
	MainCategoriesAdapter adapter;
	Boolean isInternetPresent = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Clearing the flag here lets setUserVisibleHint start reloads, but only after the view
		// exists.
		isFirstTime=false;

		View view = inflater.inflate(R.layout.talkshow_fragment, container,
				false);
		shp = getActivity().getSharedPreferences("poovee", Context.MODE_PRIVATE);
		listDataHeader = new ArrayList<String>();
		listChannelId = new ArrayList<String>();

		ConnectionDetector cd = new ConnectionDetector(getActivity());
		isInternetPresent = cd.isConnectingToInternet();

		// The grid and progress bar are looked up only when online. Offline they stay null, and
		// isInternetPresent stays false, which keeps setUserVisibleHint from starting a task that
		// would touch them.
		if (isInternetPresent) {
			listView = (GridView) view.findViewById(R.id.listRecentTalkshow);
			progressRecent = (ProgressBar) view
					.findViewById(R.id.progressRecentTalkshow);
			new GetLiveHomeVideos().execute();

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View itemView,
						int position, long id) {

					GlobalArraylist.arrScheduleVideosTalkshows.clear();
					// The grid position is used directly as an index into arrTalkShows, which
					// holds because getCount returns that list's size; _videoId carries the parsed
					// channel_id.
					String cId = ixdara.eboundservices.com.ixdara.GlobalArraylist.arrTalkShows.get(position)._videoId;
					// commit() writes synchronously, so both values are saved before the fragment
					// replacement is queued.
					shp.edit().putString("channelid_talk", cId).putString("catid_talk", "4").commit();
					TalkshowsVideoFragment videoListChannelsFragment = new TalkshowsVideoFragment();
					getFragmentManager().beginTransaction()
							.replace(R.id.fragmentReplaceTalkshow, videoListChannelsFragment)
							.addToBackStack(null).commit();

				}
			});

		} else {

			Toast.makeText(getActivity(), "No Internet Connection Found!",
					2000).show();

		}
		return view;
	}

	LiveFragment.CustomAdapterList adapter1;

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
	    super.setUserVisibleHint(isVisibleToUser);
	    // Reloads each time the page becomes visible, but not before onCreateView has run and not
	    // when the connection check failed.
	    if (isVisibleToUser && ! isFirstTime && isInternetPresent) {
	        // load your data
	    	new GetLiveHomeVideos().execute();
	    }
	}

	/**
	 * Reads the shared arrTalkShows list directly, so it is valid only while that list is
	 * unchanged; getItem and getItemId both return the position itself.
	 */
	class CustomAdapterGallery extends BaseAdapter {

		int pos;
		
		@Override
		public int getCount() {

			return ixdara.eboundservices.com.ixdara.GlobalArraylist.arrTalkShows.size();
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();

			adapter.notifyDataSetChanged();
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

			LayoutInflater inflater = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row view is inflated on every call and convertView is not reused.
			View view = inflater.inflate(R.layout.custom_gallery, null);

			ImageView imageVideoAccount = (ImageView) view
					.findViewById(R.id.imageVideoGallery);
			TextView textVideo = (TextView) view
					.findViewById(R.id.textVideoGallery);
			TextView textTime = (TextView) view
					.findViewById(R.id.textTimeGallery);
			TextView textLive = (TextView) view
					.findViewById(R.id.textVideoLives1);

			// The title comes from channel_name and the image from channel_thumb; Picasso shows
			// the black placeholder until the thumbnail loads.
			textVideo.setText(ixdara.eboundservices.com.ixdara.GlobalArraylist.arrTalkShows.get(position)._smallTitle);

			Picasso.with(getActivity())
					.load(ixdara.eboundservices.com.ixdara.GlobalArraylist.arrTalkShows.get(position)._thumb)
					.placeholder(R.drawable.black).into(imageVideoAccount);

			return view;
		}

	}
	
	int page = 1;
	int count = 0;
	private int params;
	private boolean isLoadedFirstTime = true;
	boolean flag = false;

	private View mFooter;
	String totalPages;

	/**
	 * Each reload runs a new instance, so channels starts empty every time.
	 */
	private class GetLiveHomeVideos extends AsyncTask<Void, Void, Void> {

		// Read in the background, then put in place of arrTalkShows on the UI thread, where the
		// grid and its clicks read it.
		private final ArrayList<GetterSetter> channels = new ArrayList<GetterSetter>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The progress bar stays visible from here until onPostExecute hides it.
			progressRecent.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... params) {

			// Menu 4 matches the catid_talk value of "4" that the click listener stores.
			String url = "http://tvservice.example/webservices/menu/4";

			// Creating service handler class instance
			ServiceHandler sh = new ServiceHandler();

			// Making a request to url and getting response
			String jsonStr = sh.makeServiceCall(url, 1);

			try {
				// A reload replaces entries instead of appending. If parsing fails, the list keeps
				// only the items read before the error.
				ixdara.eboundservices.com.ixdara.GlobalArraylist.arrHomeVideos.clear();
				JSONObject jobj = new JSONObject(jsonStr);
				JSONArray jsonArray = jobj.getJSONArray("items");

				// Iterate the jsonArray and collect the talk shows
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);

					// getString throws JSONException when a key is missing, which ends the loop in
					// the catch below.
					String videoId = jsonObject.getString("channel_id");

					String smallTitle = jsonObject.getString("channel_name");
					String thumb = jsonObject.getString("channel_thumb");

					channels.add(new GetterSetter(videoId,
							smallTitle, thumb));

				}
			} catch (JSONException e) {
				Log.e("Error", e.getMessage());
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			super.onPostExecute(result);
			progressRecent.setVisibility(View.GONE);
			// The swap happens on the UI thread, so the adapter and clicks never see a half-filled
			// list. A failed fetch leaves only what was parsed, possibly nothing, and the grid is
			// then empty.
			ixdara.eboundservices.com.ixdara.GlobalArraylist.arrTalkShows.clear();
			ixdara.eboundservices.com.ixdara.GlobalArraylist.arrTalkShows.addAll(channels);
			// A new adapter is set on each load instead of notifying the old one.
			listView.setAdapter(new CustomAdapterGallery());

		}
	}



	BroadcastReceiver mRegistrationBroadcastReceiver;


}
