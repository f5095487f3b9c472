/*
 * Converts a yyyyMMddHHmm time string, read in GMT+5, into whole seconds since the Unix epoch.
 */
package it.utility;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class Timeconversion
{
	
	 DateFormat dfm = new SimpleDateFormat("yyyyMMddHHmm");
	 long unixtime;
	public long  timeConversion(String time)
	{
		dfm.setTimeZone(TimeZone.getTimeZone("GMT+5"));
		 try 
		{
			unixtime = dfm.parse(time).getTime();  
			unixtime=unixtime/1000;
		} catch (ParseException e) 
		{
			e.printStackTrace();
		}
		
		// After a parse failure this returns the previous result, or zero if none.
		return unixtime;
	}
}
