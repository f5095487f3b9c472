/*
 * Holds process-wide video lists as static fields that any class can read and change; they live as
 * long as the process, not an activity. AllVideos clears arrAllVideos in onCreate, appends the
 * fetched channel videos after its background task, and its adapter reads rows from it by
 * position.
 */
package ixdara.eboundservices.com.ixdara;

import java.util.ArrayList;

public class GlobalArraylist {
	public static ArrayList<GetterSetter> arrLive = new ArrayList<GetterSetter>();

	/**
	 * The fields ending in Final nest lists: each entry is itself a list of videos.
	 */
	public static ArrayList<ArrayList<GetterSetter>> arrHomeVideosFinal = new ArrayList<ArrayList<GetterSetter>>();
	public static ArrayList<GetterSetter> arrHomeVideos = new ArrayList<GetterSetter>();
	public static ArrayList<GetterSetter> arrAllVideos = new ArrayList<GetterSetter>();

	public static ArrayList<GetterSetter> arrHeadlines = new ArrayList<GetterSetter>();
	public static ArrayList<GetterSetter> arrTalkShows = new ArrayList<GetterSetter>();
	
	
	public static ArrayList<ArrayList<GetterSetter>> arrHeadLinesVideosFinal = new ArrayList<ArrayList<GetterSetter>>();
	public static ArrayList<GetterSetter> arrHeadlinesVideos = new ArrayList<GetterSetter>();
	
	public static ArrayList<ArrayList<GetterSetter>> arrTalkshowVideosFinal = new ArrayList<ArrayList<GetterSetter>>();
	public static ArrayList<GetterSetter> arrTalkshowVideos = new ArrayList<GetterSetter>();
	
	public static ArrayList<ArrayList<GetterSetter>> arrDramaVideosFinal = new ArrayList<ArrayList<GetterSetter>>();
	public static ArrayList<GetterSetter> arrDramaVideos = new ArrayList<GetterSetter>();
	
	public static ArrayList<ArrayList<GetterSetter>> arrMorningshowVideosFinal = new ArrayList<ArrayList<GetterSetter>>();
	public static ArrayList<GetterSetter> arrMorningshowVideos = new ArrayList<GetterSetter>();
	
	
}
