/*
 * Shows a grid of drama channels fetched from a web menu endpoint and opens a channel's videos
 * when one is tapped. onCreateView checks connectivity, wires up the grid and starts
 * GetLiveHomeVideos. That task parses the JSON off the UI thread, then copies the result into the
 * shared static list GlobalArraylist.arrDrama and attaches a fresh CustomAdapterGallery. The
 * adapter and the click listener both index that shared list by grid position, so a tap maps to
 * the channel shown in that cell. setUserVisibleHint reloads the list each time the page becomes
 * visible after its view has been created.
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
import it.utility.GlobalArraylist;
import it.utility.ServiceHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ixdara.eboundservices.com.ixdara.GetterSetter;
import ixdara.eboundservices.com.ixdara.MainCategoriesAdapter;

public class DramaFragment extends Fragment {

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
	 * The Context argument is not used; each call returns a new fragment with no arguments.
	 */
	public static Fragment newInstance(Context conext) {
		DramaFragment s = new DramaFragment();
		return s;
	}

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Marks the view as created so later visibility changes in setUserVisibleHint trigger a
		// reload; the field initializer leaves it true until this runs.
		isFirstTime = false;
		View view = inflater.inflate(R.layout.drama_framgment, container,
				false);
		shp = getActivity().getSharedPreferences("poovee", Context.MODE_PRIVATE);

		listDataHeader = new ArrayList<String>();
		listChannelId = new ArrayList<String>();
		ConnectionDetector cd = new ConnectionDetector(getActivity());
		isInternetPresent = cd.isConnectingToInternet();
		// Without a connection the grid, progress bar and listener are never set up, and
		// isInternetPresent stays false, so setUserVisibleHint never starts a task that would use
		// those unassigned views.
		if (isInternetPresent) {

			listView = (GridView) view.findViewById(R.id.listRecentDrama);
			progressRecent = (ProgressBar) view
					.findViewById(R.id.progressRecentDrama);
			// The listener below is attached before the task finishes, but taps can only reach it
			// once onPostExecute has filled arrDrama and set the adapter.
			new GetLiveHomeVideos().execute();

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View itemView,
						int position, long id) {

					// Clears arrDramaVideos so no entries from an earlier channel remain in it
					// when DramaFragmentVideo opens.
					GlobalArraylist.arrDramaVideos.clear();
					String cId = GlobalArraylist.arrDrama.get(position)._videoId;
					// The chosen channel id and category are passed to the next fragment through
					// preferences rather than arguments; "5" is the same number as the menu path
					// in the request URL, and commit writes synchronously before the transaction
					// below runs.
					shp.edit().putString("channelid_drama", cId)
							.putString("catid_drama", "5").commit();
					DramaFragmentVideo dramaChannelsFragment = new DramaFragmentVideo();
					// Replaces whatever is in fragmentReplaceDrama and records the step on the
					// back stack, so Back returns to this grid.
					getFragmentManager()
							.beginTransaction()
							.replace(R.id.fragmentReplaceDrama,
									dramaChannelsFragment, null)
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
		// Needs a prior onCreateView and a connection, because the task uses listView and
		// progressRecent, which only onCreateView assigns. Each switch to visible starts another
		// task, and the last one to finish decides the list.
		if (isVisibleToUser && !isFirstTime && isInternetPresent) {
			new GetLiveHomeVideos().execute();
		}
	}

	/**
	 * Rows come straight from GlobalArraylist.arrDrama by position, so the count and every row
	 * reflect whatever the shared list holds at that moment.
	 */
	class CustomAdapterGallery extends BaseAdapter {
		int pos;

		public int getCount() {

			return GlobalArraylist.arrDrama.size();

		}

		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			adapter.notifyDataSetChanged();
		}

		@Override
		public Object getItem(int position) {

			// Returns the position itself, not the channel; callers that need the channel read
			// arrDrama.
			return position;
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A new custom_gallery row is inflated on every call and convertView is not reused;
			// only the title and thumbnail are filled, so textTime and textLive keep their layout
			// values.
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

			
			
			textVideo.setText(GlobalArraylist.arrDrama.get(position)
					._smallTitle);
			// Picasso shows the black drawable until the thumbnail has loaded into the image view.
			Picasso.with(getActivity())
					.load(GlobalArraylist.arrDrama.get(position)._thumb)
					.placeholder(R.drawable.black).into(imageVideoAccount);

			return view;
		}

	}

	private class GetLiveHomeVideos extends AsyncTask<Void, Void, Void> {

		// Read in the background, then put in place of arrDrama on the UI thread, where the
		// grid and its clicks read it.
		private final ArrayList<GetterSetter> channels = new ArrayList<GetterSetter>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before the request; onPostExecute hides the bar again whether
			// or not parsing succeeded.
			progressRecent.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... params) {

			// Creating service handler class instance

			String url = "http://api.example/webservices/menu/5";
			ServiceHandler sh = new ServiceHandler();

			// Making a request to url and getting response

			String jsonStr = sh.makeServiceCall(url, 1);

			try {
				// A failed response leaves only the items read before the error, possibly none.
				JSONObject jsonObj = new JSONObject(jsonStr);
				// Each element of "items" must carry channel_id, channel_name and channel_thumb;
				// for example, two complete items give two GetterSetter entries in response order.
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
			// Clear then addAll replaces the contents of the same list object, so everything
			// holding it sees the new items; an empty result leaves the grid empty.
			GlobalArraylist.arrDrama.clear();
			GlobalArraylist.arrDrama.addAll(channels);
			// A new adapter is attached on each load rather than notifying the previous one.
			listView.setAdapter(new CustomAdapterGallery());

		}
	}

}
