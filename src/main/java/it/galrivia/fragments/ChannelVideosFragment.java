/*
 * Lists the videos of one channel; each subclass fixes the preference key of the channel id and
 * the two shared lists. onCreateView empties the shared video list, sets an adapter that reads
 * that list directly, and starts GetChannelVideos. Its onPostExecute then fills the list and
 * refreshes the adapter. The chosen ids reach the next screen through the "poovee" preferences:
 * "vid" for PlayerMain, and "cid" and "cname" for AllVideos.
 */
package it.galrivia.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.eboundservices.ixdara.R;

import java.util.ArrayList;

import ixdara.eboundservices.com.ixdara.AllVideos;
import ixdara.eboundservices.com.ixdara.GetterSetter;
import ixdara.eboundservices.com.ixdara.PlayerMain;

/**
 * The video list of the channel that a grid stored under channelKey, put in place of the grid. It
 * fills the grid's shared list as AllVideos reads the channel's videos. A tap plays the video; the
 * footer opens AllVideos on the channel, whose name is looked up in the grid's list.
 */
public abstract class ChannelVideosFragment extends Fragment {

	private final String channelKey;
	/**
	 * A GlobalArraylist list, not a copy: every view creation empties it wherever else it is read.
	 */
	private final ArrayList<GetterSetter> videos;
	private final ArrayList<GetterSetter> channels;
	private SharedPreferences shp;
	private ListView listView;
	private ProgressBar progressRecent;
	private CustomAdapter adapter;

	/**
	 * Package-private, so only subclasses in this package supply the key and the lists.
	 */
	ChannelVideosFragment(String channelKey, ArrayList<GetterSetter> videos, ArrayList<GetterSetter> channels) {
		this.channelKey = channelKey;
		this.videos = videos;
		this.channels = channels;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Emptied before the adapter is set, so videos from an earlier load never show while the
		// new read runs.
		videos.clear();
		View view = inflater.inflate(R.layout.all_videos, container, false);
		shp = getActivity().getSharedPreferences("poovee", Context.MODE_PRIVATE);
		listView = (ListView) view.findViewById(R.id.listRecentAll);
		progressRecent = (ProgressBar) view.findViewById(R.id.progressRecentAll);

		View footer = inflater.inflate(R.layout.footer_list_view, listView, false);
		footer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String cId = shp.getString(channelKey, "");
				String cName = "";
				// There is no break: if several channels share the id, the last one's name wins,
				// and with no match cName stays empty.
				for (GetterSetter channel : channels) {
					if (channel._videoId.equals(cId)) {
						cName = channel._smallTitle;
					}
				}
				// commit writes synchronously, so AllVideos finds both values when it starts.
				shp.edit().putString("cid", cId).putString("cname", cName).commit();
				startActivity(new Intent(getActivity(), AllVideos.class));
			}
		});
		// The footer is not selectable, so onItemClick never sees its position, which equals
		// videos.size().
		listView.addFooterView(footer, null, false);
		adapter = new CustomAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// There is no header, so a row's position is its index in videos.
				shp.edit().putString("vid", videos.get(position)._videoId).commit();
				startActivity(new Intent(getActivity(), PlayerMain.class));
			}
		});
		new GetChannelVideos().execute();
		return view;
	}

	class CustomAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return videos.size();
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
			// convertView is not reused; every row is built anew.
			return AllVideos.videoRow(getActivity(), videos.get(position));
		}
	}

	/**
	 * Reads the channel's videos in the background and adds them to the shared list, which
	 * onCreateView emptied, on the UI thread.
	 */
	private class GetChannelVideos extends AsyncTask<Void, Void, ArrayList<GetterSetter>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressRecent.setVisibility(View.VISIBLE);
		}

		@Override
		protected ArrayList<GetterSetter> doInBackground(Void... params) {
			ArrayList<GetterSetter> found = new ArrayList<GetterSetter>();
			// Filled into a fresh list off the UI thread; only onPostExecute touches the shared
			// one.
			AllVideos.readChannelVideos(shp.getString(channelKey, ""), found);
			return found;
		}

		@Override
		protected void onPostExecute(ArrayList<GetterSetter> found) {
			super.onPostExecute(found);
			progressRecent.setVisibility(View.GONE);
			videos.addAll(found);
			// ListView must be told whenever its adapter's data changes, or it rejects the changed
			// count on its next layout.
			adapter.notifyDataSetChanged();
		}
	}
}
