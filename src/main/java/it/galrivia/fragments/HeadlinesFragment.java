/*
 * Lists headline channels in a grid loaded from a web menu endpoint and, on a tap, opens that
 * channel's videos. onCreateView checks connectivity, finds the grid and progress bar, starts
 * GetLiveHomeVideos and installs the click listener. The task downloads and parses the channel
 * JSON in the background, then on the UI thread swaps it into the static
 * GlobalArraylist.arrHeadlines and sets a new CustomAdapterGallery. Both the adapter and the click
 * handler read that shared list by position. After the view exists, each return to visibility
 * through setUserVisibleHint fetches the list again.
 */
package it.galrivia.fragments;

import android.annotation.SuppressLint;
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
import it.utility.ServiceHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ixdara.eboundservices.com.ixdara.GetterSetter;
import ixdara.eboundservices.com.ixdara.GlobalArraylist;
import ixdara.eboundservices.com.ixdara.MainCategoriesAdapter;

@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class HeadlinesFragment extends Fragment {

	SharedPreferences shp;
	BroadcastReceiver mRegistrationBroadcastReceiver;
	private static final String TAG = "PagerFragment";

	Vibrator vibe;
	int page = 1;
	int count = 0;
	String totalPages;
	MainCategoriesAdapter adapter;
	private List<String> listDataHeader;
	private List<String> listChannelId;
	private GridView listView;
	private ProgressBar progressRecent;
	private View mFooter;
	private int params;
	CustomAdapterGallery adapterGallery;
	LiveFragment.CustomAdapterList adapter1;
	private boolean isLoadedFirstTime = true;
	private InterstitialAd interstitial;

	boolean flag = false;
	Boolean isInternetPresent = false;
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * Ignores its Context parameter and simply returns a fresh fragment without arguments.
	 */
	public static Fragment newInstance(Context conext) {
		HeadlinesFragment s = new HeadlinesFragment();
		return s;
	}

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Lets setUserVisibleHint reload from now on; until onCreateView runs, the field keeps its
		// initial true value and visibility changes do nothing.
		isFirstTime = false;
		View view = inflater.inflate(R.layout.headline_fragment, container,
				false);
		shp = getActivity().getSharedPreferences("poovee", Context.MODE_PRIVATE);

		listDataHeader = new ArrayList<String>();
		listChannelId = new ArrayList<String>();
		ConnectionDetector cd = new ConnectionDetector(getActivity());
		isInternetPresent = cd.isConnectingToInternet();
		// When offline, none of the views or the listener are wired, and isInternetPresent remains
		// false, which keeps setUserVisibleHint from starting a task on unassigned views.
		if (isInternetPresent) {

			listView = (GridView) view
					.findViewById(R.id.listRecentHeadlinesNew);
			progressRecent = (ProgressBar) view
					.findViewById(R.id.progressRecentHeadlinesNew);
			// Taps cannot happen before the task completes, because the grid has no adapter, and
			// so no cells, until onPostExecute sets one.
			new GetLiveHomeVideos().execute();

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View itemView,
						int position, long id) {

					// Position indexes the same shared list the adapter draws from, so the tapped
					// cell and the stored id match.
					String cId = GlobalArraylist.arrHeadlines.get(position)
							._videoId;

					// The channel id and category "3" are passed through preferences; "3" is the
					// menu number used in this fragment's request URL, and commit finishes writing
					// before the new fragment is created.
					shp.edit().putString("channelid_head", cId)
							.putString("catid_head", "3").commit();
					HeadlinesVideosFragment headline = new HeadlinesVideosFragment();
					// Puts HeadlinesVideosFragment into fragmentReplaceHeadline and adds the
					// change to the back stack so Back brings the grid back.
					getFragmentManager().beginTransaction()
							.replace(R.id.fragmentReplaceHeadline, headline)
							.addToBackStack(null).commit();

				}
			});

		} else {
			Toast.makeText(getActivity(), "No Internet Connection Found!", 2000)
					.show();
		}
		return view;
	}

	private boolean isFirstTime = true;
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Requires both an earlier onCreateView and a connection, since the task touches listView
		// and progressRecent; every time the page turns visible another fetch starts, and
		// whichever finishes last sets the list.
		if (isVisibleToUser && !isFirstTime && isInternetPresent) {
			new GetLiveHomeVideos().execute();
		}
	}

	/**
	 * Counts and rows are read live from GlobalArraylist.arrHeadlines by position, so the grid
	 * follows whatever that shared list contains.
	 */
	class CustomAdapterGallery extends BaseAdapter {
		int pos;

		public int getCount() {

			return GlobalArraylist.arrHeadlines.size();

		}

		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			adapter.notifyDataSetChanged();
		}

		@Override
		public Object getItem(int position) {

			// Gives back the position rather than a channel object; the channel itself is read
			// from arrHeadlines.
			return position;
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Inflates a fresh custom_gallery row for every call without reusing convertView; only
			// the title text and thumbnail are set, and textTime and textLive keep their layout
			// defaults.
			View view = ((LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.custom_gallery, null);

			ImageView imageVideoAccount = (ImageView) view
					.findViewById(R.id.imageVideoGallery);
			TextView textVideo = (TextView) view
					.findViewById(R.id.textVideoGallery);
			TextView textTime = (TextView) view
					.findViewById(R.id.textTimeGallery);
			TextView textLive = (TextView) view
					.findViewById(R.id.textVideoLives1);

			
			
			textVideo.setText(GlobalArraylist.arrHeadlines.get(position)
					._smallTitle);
			// The black drawable stays in place until Picasso finishes loading the thumbnail.
			Picasso.with(getActivity())
					.load(GlobalArraylist.arrHeadlines.get(position)
							._thumb).placeholder(R.drawable.black)
					.into(imageVideoAccount);

			return view;
		}

	}

	private class GetLiveHomeVideos extends AsyncTask<Void, Void, Void> {

		// Read in the background, then put in place of arrHeadlines on the UI thread, where the
		// grid and its clicks read it.
		private final ArrayList<GetterSetter> channels = new ArrayList<GetterSetter>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before the request begins; onPostExecute hides the bar again
			// even if parsing failed.
			progressRecent.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... params) {

			// Creating service handler class instance

			String url = "http://api.example/webservices/menu/3";
			ServiceHandler sh = new ServiceHandler();

			// Making a request to url and getting response

			String jsonStr = sh.makeServiceCall(url, 1);

			try {
				// A failed response leaves only the items read before the error, possibly none.
				JSONObject jsonObj = new JSONObject(jsonStr);
				// Each element of "items" has to provide channel_id, channel_name and
				// channel_thumb; for example, three complete elements produce three GetterSetter
				// entries, in the same order.
				JSONArray jsonArray = jsonObj.getJSONArray("items");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);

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
			// Clearing and refilling keeps the same list object, so other readers of it see the
			// new channels; if nothing was parsed the grid ends up empty.
			GlobalArraylist.arrHeadlines.clear();
			GlobalArraylist.arrHeadlines.addAll(channels);
			// Each completed load installs a new adapter instead of notifying the old one.
			listView.setAdapter(new CustomAdapterGallery());
			
		}
	}

}
