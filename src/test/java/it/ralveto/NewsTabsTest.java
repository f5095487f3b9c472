/*
 * Drives the news tabs of MainTabs under Robolectric, with feeds put into the Served rule before
 * each activity starts. The tests check what a tab shows and stores, and that a refresh stores
 * only new items. They also check that each tab writes its own table and how feed fields become
 * stored columns. Finally, a shown tab must run a single polling thread, and a fetch ending after
 * the activity is destroyed must throw nothing. Waits for rows go through Served.waitFor.
 */
package it.ralveto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.eboundservices.ixdara.R;

import it.database.Contact;
import it.database.DatabaseHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import ixdara.eboundservices.com.ixdara.MainTabs;
import ixdara.eboundservices.com.ixdara.NewsDetailActivity;
import ixdara.eboundservices.com.ixdara.Served;

@RunWith(RobolectricTestRunner.class)
public class NewsTabsTest {

    /**
     * Tab i reads FEED + TOPICS[i] + "output=rss", and TOPICS follows pager positions 0 to 8. Top
     * Stories has no topic, so position 0 reads FEED + "output=rss", while position 4, Technology,
     * reads FEED + "topic=tc&output=rss".
     */
    static final String FEED = "news.google.com/news?cf=all&hl=en&ned=en_pk&";
    static final String[] TOPICS = {"", "topic=n&", "topic=w&", "topic=b&", "topic=tc&", "topic=e&", "topic=s&",
            "topic=m&", "topic=snc&"};

    @Rule
    public Served served = new Served();

    /**
     * Builds an item as title, image, GMT date and link, the same four fields as the literal item
     * in the first test.
     */
    static String[] item(String title, String image) {
        return new String[] {title, image, "Tue, 05 Mar 2019 09:30:00 GMT", "http://news.example/" + title};
    }

    @Test
    public void aTabStoresItsFeedListsTheRowsAndATapOpensTheItem() throws Exception {
        served.put(FEED + "output=rss", Served.feed(item("One", "//images.example/1.png"),
                new String[] {"Two", "//images.example/2.png", "Mon, 04 Mar 2019 20:15:00 +0000", "http://news.example/2"}));
        ActivityController<MainTabs> controller = Robolectric.buildActivity(MainTabs.class).setup();
        TopStoriesFragment tab = Served.page(controller.get(), TopStoriesFragment.class);
        ListView list = tab.getView().findViewById(R.id.listMainView);
        Served.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Two", ((TextView) row.findViewById(R.id.textTitle)).getText().toString());
        // The date is shown in Pakistan time: Mon 20:15 +0000 plus five hours is Tue 01:15 PKT.
        assertEquals("Tue, 05 Mar 2019 01:15:00 PKT", ((TextView) row.findViewById(R.id.textDate)).getText().toString());

        // Tapping row 1 must start NewsDetailActivity and leave the item's fields in the "poovee"
        // preferences.
        list.performItemClick(row, 1, 1);
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(NewsDetailActivity.class.getName(), next.getComponent().getClassName());
        SharedPreferences shp = controller.get().getSharedPreferences("poovee", 0);
        // The second item stored gets id 2.
        assertEquals(2, shp.getInt("id_news", 0));
        assertEquals("Two", shp.getString("title_news", ""));
        assertEquals("//images.example/2.png", shp.getString("image_news", ""));
        assertEquals("Tue, 05 Mar 2019 01:15:00 PKT", shp.getString("date_news", ""));
        assertEquals("<img src=\"//images.example/2.png\"><p>About Two</p>", shp.getString("desc_news", ""));
        assertEquals("http://news.example/2", shp.getString("link_news", ""));
        assertEquals("Top Stories", shp.getString("type_news", ""));
        // A null default makes a missing key fail; "" is the savenews of an article not yet
        // fetched.
        assertEquals("", shp.getString("save_news", null));
        Served.leave(controller);
    }

    @Test
    public void aSecondFetchStoresOnlyTheNewItems() throws Exception {
        served.put(FEED + "topic=n&output=rss", Served.feed(item("Old", "//images.example/old.png")));
        ActivityController<MainTabs> controller = Robolectric.buildActivity(MainTabs.class).setup();
        PakistanNewsFragment tab = Served.page(controller.get(), PakistanNewsFragment.class);
        ListView list = tab.getView().findViewById(R.id.listMainView);
        Served.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);

        // The second feed lists New before the already stored Old.
        served.put(FEED + "topic=n&output=rss", Served.feed(item("New", "//images.example/new.png"),
                item("Old", "//images.example/old.png")));
        View progress = tab.getView().findViewById(R.id.progressRSS);
        // Showing the tab starts a refresh, and the progress bar appears before the refresh ends.
        tab.setUserVisibleHint(true);
        assertEquals(View.VISIBLE, progress.getVisibility());
        Served.waitFor(() -> progress.getVisibility() == View.GONE);
        // Old keeps id 1 and is not stored again, while New is appended, so the stored order
        // differs from the feed order.
        assertEquals("[Old, New]", titles(new DatabaseHandler(controller.get()).getAllPakistanNews()).toString());
        Served.leave(controller);
    }

    @Test
    public void aTapWhileARefreshFetchesOpensTheItem() throws Exception {
        served.put(FEED + "output=rss", Served.feed(item("Top", "//images.example/top.png")));
        served.put(FEED + "topic=tc&output=rss", Served.feed(item("Tech", "//images.example/tech.png")));
        ActivityController<MainTabs> controller = Robolectric.buildActivity(MainTabs.class).setup();
        ViewPager pager = controller.get().findViewById(R.id.pager);
        // Pages 0 and 4 are Top Stories and Technology.
        for (int page : new int[] {0, 4}) {
            pager.setCurrentItem(page, false);
            Fragment tab = (Fragment) pager.getAdapter().instantiateItem(pager, page);
            ListView list = tab.getView().findViewById(R.id.listMainView);
            Served.waitFor(() -> list.getAdapter() != null && list.getCount() == 1);
            // the fetch of a refresh, whose result is not shown yet
            if (tab instanceof TopStoriesFragment) {
                ((TopStoriesFragment) tab).new GetRSS().doInBackground();
            } else {
                ((TechnologyFragment) tab).new GetRSS().doInBackground();
            }
            // A tap must still open the item while that fetch's result is pending.
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            assertEquals(NewsDetailActivity.class.getName(),
                    shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        }
        Served.leave(controller);
    }

    @Test
    public void eachTabFillsItsOwnTableAndNoOther() throws Exception {
        for (int i = 0; i < TOPICS.length; i++) {
            // Each feed carries a single item named after its tab's index.
            served.put(FEED + TOPICS[i] + "output=rss", Served.feed(item("Tab" + i, "//images.example/" + i + ".png")));
        }
        ActivityController<MainTabs> controller = Robolectric.buildActivity(MainTabs.class).setup();
        openEveryTab(controller, 1);
        List<List<String>> tables = new ArrayList<>();
        for (List<Contact> table : tables(new DatabaseHandler(controller.get()))) {
            tables.add(titles(table));
        }
        // Table i holds only Tab i, so no tab wrote to another tab's table.
        assertEquals("[[Tab0], [Tab1], [Tab2], [Tab3], [Tab4], [Tab5], [Tab6], [Tab7], [Tab8]]", tables.toString());
        Served.leave(controller);
    }

    /**
     * The French locale checks that stored dates keep English day and month names.
     */
    @Test
    @Config(qualifiers = "fr")
    public void everyTabAndItsRefreshStoreEachItemOfAFeedAsPublishedWhole() throws Exception {
        // Item A has a GMT date and an img tag in its escaped description. Item B has an
        // unparseable date and the word img but no tag. The channel is left open so that a third
        // item can be appended later.
        String feed = "<?xml version=\"1.0\"?><rss><channel><title>News</title><description>All the news</description>"
                + "<item><title>A</title><link>http://news.example/a</link><pubDate>Tue, 05 Mar 2019 09:30:00 GMT"
                + "</pubDate><description>&lt;img src=\"//images.example/a.png\"&gt;About A</description></item>"
                + "<item><title>B</title><link>http://news.example/b</link><pubDate>this morning</pubDate>"
                + "<description>An img caption</description></item>";
        for (String topic : TOPICS) {
            served.put(FEED + topic + "output=rss", feed + "</channel></rss>");
        }
        ActivityController<MainTabs> controller = Robolectric.buildActivity(MainTabs.class).setup();
        // Each tab must first list A and B.
        List<Fragment> tabs = openEveryTab(controller, 2);
        for (String topic : TOPICS) {
            // The refreshed feed adds item C.
            served.put(FEED + topic + "output=rss", feed + "<item><title>C</title><link>http://news.example/c</link>"
                    + "<pubDate>Tue, 05 Mar 2019 10:00:00 GMT</pubDate><description>About C</description></item></channel></rss>");
        }
        // Every news tab class has an inner AsyncTask named CheckGetRSS; because it is inner, its
        // constructor takes the tab.
        for (Fragment tab : tabs) {
            ((AsyncTask<String, ?, ?>) Class.forName(tab.getClass().getName() + "$CheckGetRSS")
                    .getConstructor(tab.getClass()).newInstance(tab)).execute();
        }
        DatabaseHandler db = new DatabaseHandler(controller.get());
        // Three rows per table means C was added and A and B were not stored twice.
        Served.waitFor(() -> tables(db).stream().allMatch(table -> table.size() == 3));
        for (List<Contact> table : tables(db)) {
            List<String> rows = new ArrayList<>();
            for (Contact contact : table) {
                rows.add(contact._title + "|" + contact._image + "|" + contact._date + "|" + contact._description);
            }
            // A takes its image from the img tag, 09:30 GMT becomes 14:30 PKT, and its description
            // is kept whole. B has no tag, which gives an empty image, and its unparsed date
            // leaves only " PKT". C's 10:00 GMT becomes 15:00 PKT.
            assertEquals("[A|//images.example/a.png|Tue, 05 Mar 2019 14:30:00 PKT|<img src=\"//images.example/a.png\">About A, "
                    + "B|| PKT|An img caption, C||Tue, 05 Mar 2019 15:00:00 PKT|About C]", rows.toString());
        }
        Served.leave(controller);
    }

    @Test
    public void aShownTabPollsItsFeedOnOneThread() throws Exception {
        // Threads alive before the activity starts are left out of the count.
        Set<Thread> earlier = Thread.getAllStackTraces().keySet();
        ActivityController<MainTabs> controller = Robolectric.buildActivity(MainTabs.class).setup();
        ViewPager pager = controller.get().findViewById(R.id.pager);
        // Tab 0 comes last, after every other tab was shown.
        for (int page : new int[] {1, 2, 3, 4, 5, 6, 7, 8, 0}) {
            pager.setCurrentItem(page, false);
            // The "$" prefix matches the tab's inner and anonymous classes.
            String tab = pager.getAdapter().instantiateItem(pager, page).getClass().getName() + "$";
            Served.waitFor(() -> {
                int pollers = 0;
                for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                    for (StackTraceElement frame : thread.getValue()) {
                        if (!earlier.contains(thread.getKey()) && frame.getClassName().startsWith(tab)
                                && frame.getMethodName().equals("run")) {
                            pollers++;
                        }
                    }
                }
                // Exactly one frame in run from the shown tab's classes may appear among the new
                // threads.
                return pollers == 1;
            });
        }
        Served.leave(controller);
    }

    @Test
    public void aFetchThatEndsAfterTheAppClosedEndsQuietly() throws Exception {
        CountDownLatch slowNetwork = new CountDownLatch(1);
        // AsyncTask.SERIAL_EXECUTOR runs one task at a time, so this blocker holds back any task
        // later queued on it until it is released.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                slowNetwork.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        ActivityController<MainTabs> controller = Robolectric.buildActivity(MainTabs.class).setup();
        // The activity is destroyed before the blocker lets anything queued behind it run.
        controller.pause().stop().destroy();
        slowNetwork.countDown();
        // Anything released here runs after destruction; the test passes when it ends without an
        // exception.
        Served.settle();
    }

    /** Shows each news tab in turn until its list has rows rows, and returns the tabs. */
    static List<Fragment> openEveryTab(ActivityController<MainTabs> controller, int rows) throws Exception {
        ViewPager pager = controller.get().findViewById(R.id.pager);
        List<Fragment> tabs = new ArrayList<>();
        for (int i = 0; i < TOPICS.length; i++) {
            pager.setCurrentItem(i, false);
            // instantiateItem returns the fragment that the pager already made for position i.
            Fragment tab = (Fragment) pager.getAdapter().instantiateItem(pager, i);
            // getView is null until the fragment has created its view.
            Served.waitFor(() -> tab.getView() != null && ((ListView) tab.getView().findViewById(R.id.listMainView))
                    .getCount() == rows);
            tabs.add(tab);
        }
        return tabs;
    }

    /** The tables of the tabs in TOPICS order, each empty when it holds no row. */
    static List<List<Contact>> tables(DatabaseHandler db) {
        List<List<Contact>> tables = new ArrayList<>();
        // The order follows TOPICS and the pager, with business before technology, not
        // DatabaseHandler's table order.
        tables.add(db.getAllContacts());
        tables.add(db.getAllPakistanNews());
        tables.add(db.getAllWorld());
        tables.add(db.getAllBuisness());
        tables.add(db.getAllTechnology());
        tables.add(db.getAllEntertainment());
        tables.add(db.getAllSports());
        tables.add(db.getAllHealth());
        tables.add(db.getAllScience());
        // getAll returns null for an empty table; an empty list keeps sizes and titles usable.
        tables.replaceAll(table -> table == null ? new ArrayList<>() : table);
        return tables;
    }

    /**
     * Titles in stored order, for comparing tables as strings.
     */
    static List<String> titles(List<Contact> contacts) {
        List<String> titles = new ArrayList<>();
        for (Contact contact : contacts) {
            titles.add(contact._title);
        }
        return titles;
    }
}
