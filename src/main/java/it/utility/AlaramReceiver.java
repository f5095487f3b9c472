/*
 * Runs on a repeating alarm, re-arms it, then fetches a news RSS feed with Jsoup on a worker
 * thread and collects the item titles. If the fetch succeeds, it records "noti" = "send" in the
 * "poovee" preferences. Unless the "switch" flag in the "galrivia" preferences is false, it then
 * posts the first headline as a notification. goAsync keeps the broadcast open until the worker
 * calls finish.
 */
package it.utility;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.StrictMode;
import android.support.v4.app.NotificationCompat;

import com.eboundservices.ixdara.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import ixdara.eboundservices.com.ixdara.MainTabs;

public class AlaramReceiver extends BroadcastReceiver {

	/**
	 * MID stays 0, so each new notification replaces the previous one instead of stacking.
	 */
	int MID = 0;

	@Override
	public void onReceive(final Context context, Intent intent) {

		// Permits everything to StrictMode on the main thread. The Jsoup fetch below does network
		// I/O on a thread of its own, which keeps the broadcast pending until it ends, so
		// onReceive returns at once.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();

			StrictMode.setThreadPolicy(policy);
		}
		
		

		// Arming before the fetch schedules the next alarm even if the network call fails.
		arm(context);
		
		final PendingResult result = goAsync();
		new Thread(new Runnable() {
			public void run() {
				ArrayList<String> arrTitle = new ArrayList<String>();

		
				Document doc = null;
				// On IOException doc stays null, which skips the preferences write and the
				// notification.
				try {
					doc = Jsoup.connect("http://news.google.com/news?cf=all&hl=en&ned=en_pk&output=rss").get();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if(doc!=null){
					 Elements newsHeadlines = doc.select("item");
					 for (Element headline : newsHeadlines) {
						 // Each title element adds one entry in feed order; only entry 0 is used
						 // below.
						 Elements title = headline.select("title");
		         
				         for (Element desct : title) {
				   				 String unescapedHtml = desct.text();
				     				arrTitle.add(unescapedHtml);
				     			}
					 }
					SharedPreferences shp = context.getSharedPreferences("poovee",
							Context.MODE_PRIVATE);
					shp.edit().putString("noti", "send").commit();
			
					SharedPreferences shp1 = context.getSharedPreferences("galrivia",
							Context.MODE_PRIVATE);
					// Defaults to true when the key is absent, so notifications stay on until the
					// flag is set to false.
					boolean checkSwitch = shp1.getBoolean("switch", true);
					if(checkSwitch && !arrTitle.isEmpty()){
						sendNotificationNew(context, arrTitle.get(0), "Pakistan News");
					}
				}
				// Sits outside the null check so the pending broadcast is finished after both a
				// successful and a failed fetch.
				result.finish();
			}
		}).start();
	}

	/**
	 * Sets the alarm that brings this receiver every 6 hours. MainTabs arms it first; each
	 * delivery arms it again.
	 */
	public static void arm(Context context) {
		Intent alarmIntent = new Intent(context, AlaramReceiver.class);

		// The same intent, request code 0 and no flags are used on every call, so re-arming
		// matches the existing PendingIntent and the new alarm replaces the old one.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
				alarmIntent, 0);
		AlarmManager manager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		// 1000 * 60 * 360 = 21,600,000 ms, which is six hours and matches the first offset below.
		int interval = 1000 * 60 * 360;
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());

		// The zero minute and second additions change nothing, so the first trigger is now plus
		// six hours.
		calendar.add(Calendar.HOUR, 6);
		calendar.add(Calendar.MINUTE, 0);
		calendar.add(Calendar.SECOND, 0);

		manager.setRepeating(AlarmManager.RTC_WAKEUP,
				calendar.getTimeInMillis(), interval, pendingIntent);
	}

	private void sendNotificationNew(Context context, String headline, String PostType) {
		Bitmap bm = ((BitmapDrawable) context.getResources().getDrawable(
				R.drawable.logo)).getBitmap();

		Intent resultIntent = new Intent(context, MainTabs.class);

		// NEW_TASK is needed to start an activity from a receiver context; CLEAR_TASK opens
		// MainTabs in a fresh task.
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// FLAG_ONE_SHOT makes this PendingIntent usable only once.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0,
				resultIntent, PendingIntent.FLAG_ONE_SHOT);

		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(
				context).setContentTitle(PostType)
				.setSmallIcon(R.drawable.new_notif).setLargeIcon(bm);

		mNotifyBuilder.setContentIntent(resultPendingIntent);
		int defaults = 0;

		// The bits combine so the notification uses the default lights, vibration and sound
		// together.
		defaults = defaults | Notification.DEFAULT_LIGHTS;
		defaults = defaults | Notification.DEFAULT_VIBRATE;
		defaults = defaults | Notification.DEFAULT_SOUND;

		mNotifyBuilder.setDefaults(defaults);
		// setting the style to the notification.
		mNotifyBuilder
				.setStyle(new NotificationCompat.BigTextStyle().bigText(headline));

		// The notification is removed when the user taps it.
		mNotifyBuilder.setAutoCancel(true);
		mNotificationManager.notify(MID, mNotifyBuilder.build());

	}

}
