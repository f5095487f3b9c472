/*
 * Holds static state shared across the process: a GCM_ID string that starts empty and six mutable
 * GetterSetter lists. It is a separate class from the same-named GlobalArraylist that AllVideos
 * uses.
 */
package it.utility;

import java.util.ArrayList;

import ixdara.eboundservices.com.ixdara.GetterSetter;

public class GlobalArraylist
{
	public static String GCM_ID ="";
	
	public static ArrayList<GetterSetter> arrScheduleVideos = new ArrayList<GetterSetter>();
	public static ArrayList<GetterSetter> arrScheduleVideosTalkshows = new ArrayList<GetterSetter>();
	
	
	public static ArrayList<GetterSetter> arrDrama = new ArrayList<GetterSetter>();
	public static ArrayList<GetterSetter> arrDramaVideos = new ArrayList<GetterSetter>();
	
	
	public static ArrayList<GetterSetter> arrMorningshows = new ArrayList<GetterSetter>();
	public static ArrayList<GetterSetter> arrMorningshowsVideos = new ArrayList<GetterSetter>();
}
