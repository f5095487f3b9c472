/*
 * Drives MainTabs under Robolectric against feeds written through the Served rule, which stores
 * each URL without its scheme as a file. Each activity test first puts the Top Stories feed, then
 * builds the activity and waits with Served.waitFor while the main looper is idled. It ends with
 * Served.leave, so no task it started runs on into the next test. Together the tests check the
 * pager's tab titles, the first tab's list, the repeating alarm and its notification, and the
 * notification switch in the menu, plus one time conversion.
 */
package ixdara.eboundservices.com.ixdara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.eboundservices.ixdara.R;

import it.ralveto.TopStoriesFragment;
import it.utility.Timeconversion;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {

    /**
     * Kept without its scheme, so Served.put writes it to the same path the app's request maps to;
     * NewsDetailTest reuses it.
     */
    static final String TOP_STORIES = "news.google.com/news?cf=all&hl=en&ned=en_pk&output=rss";

    @Rule
    public Served served = new Served();

    @Test
    public void opensOnItsTwelveTabsAndFillsTheFirstFromItsFeed() throws Exception {
        // One item, given as title, image src, pubDate and link, the order Served.feed expects.
        served.put(TOP_STORIES, Served.feed(new String[] {"Rain in Lahore", "//images.example/a.png",
                "Tue, 05 Mar 2019 09:30:00 GMT", "http://news.example/a"}));
        ActivityController<MainTabs> controller = Robolectric.buildActivity(MainTabs.class).setup();
        ViewPager pager = controller.get().findViewById(R.id.pager);
        // Titles are read from the adapter, not from tab views, so every page is covered even if
        // it was never shown.
        String[] titles = new String[pager.getAdapter().getCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = pager.getAdapter().getPageTitle(i).toString();
        }
        assertEquals("[Top Stories, Pakistan News, World, Business, Technology, Entertainment, Sports, Health, "
                + "Science, Headlines, Talk Shows, Dramas]", Arrays.toString(titles));
        ListView list = Served.page(controller.get(), TopStoriesFragment.class).getView()
                .findViewById(R.id.listMainView);
        // The feed loads in the background, so right after setup the adapter can still be null or
        // empty; waitFor idles the main looper until one row is there.
        Served.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        TextView title = list.getAdapter().getView(0, null, list).findViewById(R.id.textTitle);
        assertEquals("Rain in Lahore", title.getText().toString());
        // Pausing stops the tabs' polling and lets started tasks finish while the views still
        // exist.
        Served.leave(controller);
    }

    @Test
    public void theAlarmThatMainTabsArmsPostsTheFirstHeadlineAndArmsItselfAgain() throws Exception {
        served.put(TOP_STORIES, Served.feed(
                new String[] {"First headline", "//images.example/a.png", "Tue, 05 Mar 2019 09:30:00 GMT", "x"},
                new String[] {"Second headline", "//images.example/b.png", "Tue, 05 Mar 2019 09:00:00 GMT", "y"}));
        ActivityController<MainTabs> controller = Robolectric.buildActivity(MainTabs.class).setup();
        AlarmManager alarms = controller.get().getSystemService(AlarmManager.class);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // Six hours in milliseconds: 6 × 60 × 60 × 1000 = 21,600,000.
        assertEquals(6 * 60 * 60 * 1000L, alarm.getIntervalMs());
        // Cancelling first leaves no alarm scheduled, so the one found again below can only have
        // been armed by the alarm's own work.
        alarms.cancel(alarm.operation);

        // Sending the PendingIntent by hand stands for the alarm firing.
        alarm.operation.send();
        NotificationManager notifications = controller.get().getSystemService(NotificationManager.class);
        Served.waitFor(() -> shadowOf(notifications).size() == 1);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // The title is the fixed text Pakistan News, while the big text is the first feed item,
        // not the second.
        assertEquals("Pakistan News", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("First headline", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(MainTabs.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // The alarm's work has armed a new alarm with the same six-hour interval.
        assertEquals(6 * 60 * 60 * 1000L, shadowOf(alarms).getNextScheduledAlarm().getIntervalMs());

        // a feed that is slow to answer keeps the main thread free
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // The socket is bound on loopback but never accepts, so nothing sent to it gets an
            // answer; its port goes into http.proxyPort.
            System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
            long start = System.currentTimeMillis();
            alarm.operation.send();
            shadowOf(Looper.getMainLooper()).idle();
            // Sending and draining the main looper must return within five seconds, which holds
            // only if the fetch does not block the main thread.
            assertTrue(System.currentTimeMillis() - start < 5000);
        }
        Served.leave(controller);
    }

    @Test
    public void theMenuSwitchIsStoredAndSilencesTheNotification() throws Exception {
        served.put(TOP_STORIES, Served.feed(new String[] {"Headline", "//images.example/a.png",
                "Tue, 05 Mar 2019 09:30:00 GMT", "x"}));
        ActivityController<MainTabs> controller = Robolectric.buildActivity(MainTabs.class).setup();
        // A MenuBuilder takes the place of the menu the framework would pass, so items can be read
        // and toggled directly.
        MenuBuilder menu = new MenuBuilder(controller.get());
        controller.get().onCreateOptionsMenu(menu);
        MenuItem item = menu.getItem(0);
        assertEquals("Notifications", item.getTitle().toString());
        // The item starts checked while nothing is stored yet.
        assertTrue(item.isChecked());
        controller.get().onOptionsItemSelected(item);
        assertFalse(item.isChecked());
        // The default here is true, so a missing switch key would fail the check; only a stored
        // false passes.
        assertFalse(controller.get().getSharedPreferences("galrivia", 0).getBoolean("switch", true));

        AlarmManager alarms = controller.get().getSystemService(AlarmManager.class);
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        // noti set to send in poovee marks that the alarm's work has run, so the zero count below
        // is not read too early.
        Served.waitFor(() -> "send".equals(controller.get().getSharedPreferences("poovee", 0).getString("noti", "")));
        assertEquals(0, shadowOf(controller.get().getSystemService(NotificationManager.class)).size());
        Served.leave(controller);
    }

    @Test
    public void timeConversionReadsPakistanTimeAsEpochSeconds() {
        // The string packs year, month, day, hour and minute; 14:30 in Pakistan, five hours ahead
        // of UTC, is 09:30 UTC, whose epoch second is 1551778200.
        assertEquals(1551778200L, new Timeconversion().timeConversion("201903051430"));
    }
}
