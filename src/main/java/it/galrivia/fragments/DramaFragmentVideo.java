package it.galrivia.fragments;

import it.utility.GlobalArraylist;

/**
 * The videos of the channel that DramaFragment stored as "channelid_drama".
 */
public class DramaFragmentVideo extends ChannelVideosFragment {

	public DramaFragmentVideo() {
		super("channelid_drama", GlobalArraylist.arrDramaVideos, GlobalArraylist.arrDrama);
	}
}
