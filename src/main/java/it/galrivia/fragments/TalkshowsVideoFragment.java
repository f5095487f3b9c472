package it.galrivia.fragments;

import it.utility.GlobalArraylist;

/**
 * The videos of the channel that TalkshowsFragment stored as "channelid_talk".
 */
public class TalkshowsVideoFragment extends ChannelVideosFragment {

	public TalkshowsVideoFragment() {
		super("channelid_talk", GlobalArraylist.arrScheduleVideosTalkshows,
				ixdara.eboundservices.com.ixdara.GlobalArraylist.arrTalkShows);
	}
}
