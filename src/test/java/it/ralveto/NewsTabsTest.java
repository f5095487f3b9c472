package it.ralveto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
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

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ixdara.eboundservices.com.ixdara.MainTabs;
import ixdara.eboundservices.com.ixdara.NewsDetailActivity;
import ixdara.eboundservices.com.ixdara.Served;

@RunWith(RobolectricTestRunner.class)
public class NewsTabsTest {

    static final String FEED = "news.google.com/news?cf=all&hl=en&ned=en_pk&";
    static final String[] TOPICS = {"", "topic=n&", "topic=w&", "topic=b&", "topic=tc&", "topic=e&", "topic=s&",
            "topic=m&", "topic=snc&"};

    @Rule
    public Served served = new Served();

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
        assertEquals("Tue, 05 Mar 2019 01:15:00 PKT", ((TextView) row.findViewById(R.id.textDate)).getText().toString());

        list.performItemClick(row, 1, 1);
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(NewsDetailActivity.class.getName(), next.getComponent().getClassName());
        SharedPreferences shp = controller.get().getSharedPreferences("poovee", 0);
        assertEquals(2, shp.getInt("id_news", 0));
        assertEquals("Two", shp.getString("title_news", ""));
        assertEquals("//images.example/2.png", shp.getString("image_news", ""));
        assertEquals("Tue, 05 Mar 2019 01:15:00 PKT", shp.getString("date_news", ""));
        assertEquals("<img src=\"//images.example/2.png\"><p>About Two</p>", shp.getString("desc_news", ""));
        assertEquals("http://news.example/2", shp.getString("link_news", ""));
        assertEquals("Top Stories", shp.getString("type_news", ""));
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

        served.put(FEED + "topic=n&output=rss", Served.feed(item("New", "//images.example/new.png"),
                item("Old", "//images.example/old.png")));
        View progress = tab.getView().findViewById(R.id.progressRSS);
        tab.setUserVisibleHint(true);
        assertEquals(View.VISIBLE, progress.getVisibility());
        Served.waitFor(() -> progress.getVisibility() == View.GONE);
        assertEquals("[Old, New]", titles(new DatabaseHandler(controller.get()).getAllPakistanNews()).toString());
        Served.leave(controller);
    }

    @Test
    public void aTapWhileARefreshFetchesOpensTheItem() throws Exception {
        served.put(FEED + "output=rss", Served.feed(item("Top", "//images.example/top.png")));
        served.put(FEED + "topic=tc&output=rss", Served.feed(item("Tech", "//images.example/tech.png")));
        ActivityController<MainTabs> controller = Robolectric.buildActivity(MainTabs.class).setup();
        ViewPager pager = controller.get().findViewById(R.id.pager);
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
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            assertEquals(NewsDetailActivity.class.getName(),
                    shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        }
        Served.leave(controller);
    }

    @Test
    public void eachTabFillsItsOwnTableAndNoOther() throws Exception {
        for (int i = 0; i < TOPICS.length; i++) {
            served.put(FEED + TOPICS[i] + "output=rss", Served.feed(item("Tab" + i, "//images.example/" + i + ".png")));
        }
        ActivityController<MainTabs> controller = Robolectric.buildActivity(MainTabs.class).setup();
        ViewPager pager = controller.get().findViewById(R.id.pager);
        DatabaseHandler db = new DatabaseHandler(controller.get());
        for (int i = 0; i < TOPICS.length; i++) {
            pager.setCurrentItem(i, false);
            Fragment tab = (Fragment) pager.getAdapter().instantiateItem(pager, i);
            Served.waitFor(() -> tab.getView() != null && ((ListView) tab.getView().findViewById(R.id.listMainView))
                    .getCount() == 1);
        }
        List<List<String>> tables = new ArrayList<>();
        tables.add(titles(db.getAllContacts()));
        tables.add(titles(db.getAllPakistanNews()));
        tables.add(titles(db.getAllWorld()));
        tables.add(titles(db.getAllBuisness()));
        tables.add(titles(db.getAllTechnology()));
        tables.add(titles(db.getAllEntertainment()));
        tables.add(titles(db.getAllSports()));
        tables.add(titles(db.getAllHealth()));
        tables.add(titles(db.getAllScience()));
        assertEquals("[[Tab0], [Tab1], [Tab2], [Tab3], [Tab4], [Tab5], [Tab6], [Tab7], [Tab8]]", tables.toString());
        Served.leave(controller);
    }

    static List<String> titles(List<Contact> contacts) {
        List<String> titles = new ArrayList<>();
        for (Contact contact : contacts) {
            titles.add(contact._title);
        }
        return titles;
    }
}
