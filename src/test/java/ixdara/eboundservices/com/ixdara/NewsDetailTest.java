/*
 * Checks how NewsDetailActivity gets, stores and shows an article, and how it opens the source
 * page. The first test reaches the activity by tapping an item in MainTabs' first tab. The others
 * start it with no intent after choose writes the selected entry to the poovee preferences. Pages
 * come from the Served rule, and shown reads back what the activity displayed from the last
 * loadDataWithBaseURL call on its EntryView. One test calls FetcherService directly for a page
 * that is not served.
 */
package ixdara.eboundservices.com.ixdara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.eboundservices.ixdara.R;

import it.database.Contact;
import it.database.DatabaseHandler;
import it.ralveto.TopStoriesFragment;
import it.utility.EntryView;
import it.utility.FetcherService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NewsDetailTest {

    /**
     * The story sits in a div next to navigation, a script, a side div and a footer, so the saved
     * text shows which parts are kept and which are dropped.
     */
    static final String ARTICLE = "<html><head><script>track()</script></head><body><nav>Home | Sports</nav>"
            + "<div><p>Side note</p></div><div class=\"story\"><p>Rain fell all day in Lahore.</p>"
            + "<p>Roads were closed.</p></div><footer>Contact us</footer></body></html>";

    @Rule
    public Served served = new Served();

    @Test
    public void aTappedItemShowsItsFullArticleAndSavesIt() throws Exception {
        served.put(MainTabsTest.TOP_STORIES, Served.feed(new String[] {"Rain", "//images.example/rain.png",
                "Tue, 05 Mar 2019 09:30:00 GMT", "http://news.example/rain"}));
        served.put("news.example/rain", ARTICLE);
        ActivityController<MainTabs> tabs = Robolectric.buildActivity(MainTabs.class).setup();
        ListView list = Served.page(tabs.get(), TopStoriesFragment.class).getView().findViewById(R.id.listMainView);
        Served.waitFor(() -> list.getAdapter() != null && list.getCount() == 1);
        // The tap starts the detail activity through an intent, which is caught here and replayed
        // into a real NewsDetailActivity.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent open = shadowOf(tabs.get()).getNextStartedActivity();
        NewsDetailActivity detail = Robolectric.buildActivity(NewsDetailActivity.class, open).setup().get();
        DatabaseHandler db = new DatabaseHandler(detail);
        // The article is fetched in the background and written into the first contact row; the
        // wait ends once that row's saved text is no longer empty.
        Served.waitFor(() -> !db.getAllContacts().get(0)._savenews.isEmpty());
        String saved = db.getAllContacts().get(0)._savenews;
        assertTrue(saved, saved.contains("Rain fell all day in Lahore.") && saved.contains("Roads were closed."));
        // Only the story's paragraphs survive; navigation, script and side div are all absent.
        assertFalse(saved, saved.contains("Home | Sports") || saved.contains("track()") || saved.contains("Side note"));
        // The display can come after the save, so it is awaited separately.
        Served.waitFor(() -> shown(detail) != null && shown(detail).contains("Roads were closed."));
        assertTrue(shown(detail).contains("Rain"));
        Served.leave(tabs);
    }

    @Test
    public void aSavedArticleIsShownWithoutFetchingAndOfflineWithoutOneAToastTellsSo() throws Exception {
        served.put("news.example/rain", ARTICLE);
        Context context = RuntimeEnvironment.getApplication();
        DatabaseHandler db = new DatabaseHandler(context);
        // The World row already holds a saved copy while the page is also served, so the checks
        // below show that the copy is used instead of the fetched page.
        db.addWorld(new Contact("Rain", "//images.example/rain.png", "date", "desc", "http://news.example/rain",
                "<p>Saved copy</p>"));
        choose(context, "World", "<p>Saved copy</p>");
        NewsDetailActivity detail = Robolectric.buildActivity(NewsDetailActivity.class).setup().get();
        Served.waitFor(() -> shown(detail) != null);
        assertTrue(shown(detail).contains("Saved copy"));
        // The stored copy was not overwritten with the served article.
        assertEquals("<p>Saved copy</p>", db.getAllWorld().get(0)._savenews);

        // A null active network makes the device look offline.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // An empty saved text leaves only the network path, which is now unavailable.
        choose(context, "World", "");
        NewsDetailActivity offline = Robolectric.buildActivity(NewsDetailActivity.class).setup().get();
        assertEquals("No intenet connection found!", ShadowToast.getTextOfLatestToast());
        // Nothing is loaded into the EntryView while offline.
        assertNull(shown(offline));
    }

    @Test
    public void theLinkTextAndTheEntryControlsOpenTheOriginalPage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        choose(context, "Health", "<p>Saved copy</p>");
        NewsDetailActivity detail = Robolectric.buildActivity(NewsDetailActivity.class).setup().get();
        // Both the link text and the EntryView's full-text control must open NewsWebview.
        detail.findViewById(R.id.textNewsLink).performClick();
        Intent page = shadowOf(detail).getNextStartedActivity();
        assertEquals(NewsWebview.class.getName(), page.getComponent().getClassName());
        NewsWebview webview = Robolectric.buildActivity(NewsWebview.class, page).setup().get();
        // The WebView is the first child of the content root, so NewsWebview uses it as its whole
        // content.
        WebView web = (WebView) ((ViewGroup) webview.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://news.example/rain", shadowOf(web).getLastLoadedUrl());

        EntryView entry = detail.findViewById(R.id.webNews);
        ((EntryView.Controls) shadowOf(entry).getJavascriptInterface("entryView")).onClickFullText();
        assertEquals(NewsWebview.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fetcherServiceGivesTheDescriptionWhenThePageIsMissing() {
        // No file is served at this path, so the request fails and the description passed in comes
        // back unchanged.
        assertEquals("<p>desc</p>", new FetcherService(RuntimeEnvironment.getApplication())
                .mobilizeCurrentEntries("http://news.example/missing", "<p>desc</p>"));
    }

    /**
     * commit writes synchronously, so the values are in place before the activity is built; only
     * type and save differ between the tests.
     */
    static void choose(Context context, String type, String saved) {
        context.getSharedPreferences("poovee", 0).edit().putInt("id_news", 1).putString("title_news", "Rain")
                .putString("image_news", "//images.example/rain.png").putString("date_news", "date")
                .putString("desc_news", "desc").putString("link_news", "http://news.example/rain")
                .putString("type_news", type).putString("save_news", saved).commit();
    }

    static String shown(NewsDetailActivity detail) {
        EntryView entry = detail.findViewById(R.id.webNews);
        // null means the activity has not loaded any data yet.
        return shadowOf(entry).getLastLoadDataWithBaseURL() == null ? null
                : shadowOf(entry).getLastLoadDataWithBaseURL().data;
    }
}
