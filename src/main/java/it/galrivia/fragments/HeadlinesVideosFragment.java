package it.galrivia.fragments;

import ixdara.eboundservices.com.ixdara.GlobalArraylist;

/**
 * The videos of the channel that HeadlinesFragment stored as "channelid_head".
 */
public class HeadlinesVideosFragment extends ChannelVideosFragment {

	public HeadlinesVideosFragment() {
		super("channelid_head", GlobalArraylist.arrHeadlinesVideos, GlobalArraylist.arrHeadlines);
	}
}
