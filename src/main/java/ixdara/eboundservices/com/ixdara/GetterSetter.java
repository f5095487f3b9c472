/*
 * Holds one video's fields as public strings with no behaviour; the thirteen-argument constructor
 * fills thirteen of them and leaves _date, _likes, _adsStatus, _adsViews and _revenues null.
 */
package ixdara.eboundservices.com.ixdara;

public class GetterSetter {
	public String _videoId, _smallTitle, _fullTitle, _urlVideo, _watched, _liked, _wlater, _thumb, _duration, _userLink,
			_userName, _views, _timeAgo, _date, _likes, _adsStatus, _adsViews, _revenues;

	public GetterSetter(String videoId, String smallTitle, String fullTitle, String urlVideo, String watched,
			String liked, String wlater, String thumb, String duration, String userLink, String userName, String views,
			String timeAgo) {
		_videoId = videoId;
		_smallTitle = smallTitle;
		_fullTitle = fullTitle;
		_urlVideo = urlVideo;
		_watched = watched;
		_liked = liked;
		_wlater = wlater;
		_thumb = thumb;
		_duration = duration;
		_userLink = userLink;
		_userName = userName;
		_views = views;
		_timeAgo = timeAgo;
	};
	/**
	 * Sets only id, short title and thumbnail; every other field stays null, so videoRow would
	 * show such an entry as "null Views  null".
	 */
	public GetterSetter(String videoId, String smallTitle, String thumb) {
		_videoId = videoId;
		_smallTitle = smallTitle;
		_thumb = thumb;
	};
}
