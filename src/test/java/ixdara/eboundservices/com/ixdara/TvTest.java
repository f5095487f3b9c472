/*
 * Exercises the video side of MainTabs and the activities it opens. It covers the Headlines, Talk
 * Shows and Dramas grids at pager positions 9, 10 and 11, the channel video lists they put in
 * place, PlayerMain with its related videos, sharing and feedback, and AllVideos. JSON built by
 * channels and videos is served through the Served rule under the paths each grid and list
 * requests. openChannel shows a grid, taps its single channel and waits for the video list
 * fragment. Each test that builds MainTabs ends with Served.leave, so its background tasks finish
 * first.
 */
package ixdara.eboundservices.com.ixdara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.eboundservices.ixdara.R;

import it.galrivia.fragments.DramaFragmentVideo;
import it.galrivia.fragments.HeadlinesVideosFragment;
import it.galrivia.fragments.TalkshowsVideoFragment;

import java.util.concurrent.CountDownLatch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TvTest {

    /**
     * Each channel's videos are served at this prefix followed by the channel id.
     */
    static final String VIDEOS = "videoservice.example/webservices/channelvideo/";

    @Rule
    public Served served = new Served();

    /**
     * A menu response holding one channel, whose thumbnail path is built from its id.
     */
    static String channels(String id, String name) {
        return "{\"items\":[{\"channel_id\":\"" + id + "\",\"channel_name\":\"" + name
                + "\",\"channel_thumb\":\"http://images.example/" + id + ".png\"}]}";
    }

    static String videos(String... ids) {
        StringBuilder json = new StringBuilder("{\"video\":[");
        for (String id : ids) {
            // The opening text {"video":[ is exactly 10 characters, so the first object gets no
            // comma and each later one gets one; for v1 and v2 the result is one object, a comma,
            // then the second.
            json.append(json.length() > 10 ? "," : "").append("{\"videoid\":\"").append(id)
                    .append("\",\"title\":\"Video ").append(id).append("\",\"full_title\":\"f\",\"url\":\"u\",")
                    .append("\"thumb\":\"http://images.example/").append(id).append(".png\",\"duration\":\"3:10\",")
                    .append("\"user-link\":\"l\",\"user-name\":\"n\",\"views\":\"12\",\"time-ago\":\"1 day ago\"}");
        }
        return json.append("]}").toString();
    }

    /** Shows the grid at page, taps its first channel and returns the video list put in container. */
    static ListView openChannel(ViewPager pager, int page, int grid, int container, Class<?> type) throws Exception {
        // Jumping without smooth scroll, then calling instantiateItem, returns the fragment
        // already attached at that position rather than a new one.
        pager.setCurrentItem(page, false);
        Fragment tab = (Fragment) pager.getAdapter().instantiateItem(pager, page);
        // The grid fills in the background, so both the view and its one channel are awaited.
        Served.waitFor(() -> tab.getView() != null && ((GridView) tab.getView().findViewById(grid)).getCount() == 1);
        GridView channels = tab.getView().findViewById(grid);
        channels.performItemClick(channels.getAdapter().getView(0, null, channels), 0, 0);
        // The tap replaces the container's fragment; the wait ends when a fragment of the expected
        // type is there.
        Served.waitFor(() -> type.isInstance(tab.getFragmentManager().findFragmentById(container)));
        // All three channel video fragments use the same list id.
        return tab.getFragmentManager().findFragmentById(container).getView().findViewById(R.id.listRecentAll);
    }

    static String rowTitle(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        // The title is read from a freshly built row view, not from the list's children.
        return ((TextView) row.findViewById(R.id.textVideoAccounnt1)).getText().toString();
    }

    @Test
    public void aTappedVideoOfAHeadlinesChannelPlaysWithItsRelatedVideos() throws Exception {
        // menu/3 feeds the Headlines grid, and the channel id 7 leads to VIDEOS + 7.
        served.put("api.example/webservices/menu/3", channels("7", "News One"));
        served.put(VIDEOS + "7", videos("v1", "v2"));
        // Related videos for v1 come from another host in a different JSON shape, with an item
        // array.
        served.put("media.example/webservices/livechannel/v1",
                "{\"item\":[{\"videoid\":\"v9\",\"title\":\"Related\",\"thumb\":\"http://images.example/v9.png\"}]}");
        ActivityController<MainTabs> tabs = Robolectric.buildActivity(MainTabs.class).setup();
        ListView list = openChannel(tabs.get().findViewById(R.id.pager), 9, R.id.listRecentHeadlinesNew,
                R.id.fragmentReplaceHeadline, HeadlinesVideosFragment.class);
        // Two videos plus one footer row make 3.
        Served.waitFor(() -> list.getCount() == 3);
        assertEquals("Video v2", rowTitle(list, 1));
        // Tapping the first row starts PlayerMain for v1.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent play = shadowOf(tabs.get()).getNextStartedActivity();
        assertEquals(PlayerMain.class.getName(), play.getComponent().getClassName());

        PlayerMain player = Robolectric.buildActivity(PlayerMain.class, play).setup().get();
        WebView web = player.findViewById(R.id.webView);
        // The player loads the embed page of the tapped video with autoplay on.
        assertEquals("http://media.example/embedlive/v1?autoplay=1", shadowOf(web).getLastLoadedUrl());
        ListView related = player.findViewById(R.id.listRelatedPlayer);
        Served.waitFor(() -> related.getAdapter() != null && related.getCount() == 1);
        TextView relatedTitle = related.getAdapter().getView(0, null, related).findViewById(R.id.textVideoRelated);
        assertEquals("Related", relatedTitle.getText().toString());
        // After the overlay icon is tapped the related list must be visible.
        player.findViewById(R.id.overlayIcon).performClick();
        assertEquals(View.VISIBLE, related.getVisibility());

        related.performItemClick(related.getAdapter().getView(0, null, related), 0, 0);
        // A tapped related video is stored as vid in poovee, then a new PlayerMain starts and this
        // one finishes.
        assertEquals("v9", player.getSharedPreferences("poovee", 0).getString("vid", ""));
        assertEquals(PlayerMain.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
        assertTrue(player.isFinishing());
        Served.leave(tabs);
    }

    @Test
    public void theTalkShowAndDramaGridsListTheirChannelsVideos() throws Exception {
        // The talk-show grid is read from a different host than the other two grids.
        served.put("tvservice.example/webservices/menu/4", channels("8", "Talk One"));
        served.put("api.example/webservices/menu/5", channels("9", "Drama One"));
        served.put(VIDEOS + "8", videos("t1"));
        served.put(VIDEOS + "9", videos("d1", "d2"));
        ActivityController<MainTabs> tabs = Robolectric.buildActivity(MainTabs.class).setup();
        ViewPager pager = tabs.get().findViewById(R.id.pager);
        ListView talk = openChannel(pager, 10, R.id.listRecentTalkshow, R.id.fragmentReplaceTalkshow,
                TalkshowsVideoFragment.class);
        // One video plus the footer row make 2.
        Served.waitFor(() -> talk.getCount() == 2);
        assertEquals("8", tabs.get().getSharedPreferences("poovee", 0).getString("channelid_talk", ""));
        // The videos also land in a static list in GlobalArraylist, which outlives the fragment.
        assertEquals("Video t1", it.utility.GlobalArraylist.arrScheduleVideosTalkshows.get(0)._smallTitle);
        ListView drama = openChannel(pager, 11, R.id.listRecentDrama, R.id.fragmentReplaceDrama,
                DramaFragmentVideo.class);
        Served.waitFor(() -> drama.getCount() == 3);
        assertEquals("Video d2", rowTitle(drama, 1));
        // The static drama list holds only the two videos; the footer row is not in it.
        assertEquals(2, it.utility.GlobalArraylist.arrDramaVideos.size());
        Served.leave(tabs);
    }

    @Test
    public void aTapWhileAGridReloadsOpensTheChannelItShows() throws Exception {
        // Each row gives the pager position, the menu path its grid loads and the poovee key that
        // a channel tap writes.
        String[][] grids = {{"9", "api.example/webservices/menu/3", "channelid_head"},
                {"10", "tvservice.example/webservices/menu/4", "channelid_talk"},
                {"11", "api.example/webservices/menu/5", "channelid_drama"}};
        int[] views = {R.id.listRecentHeadlinesNew, R.id.listRecentTalkshow, R.id.listRecentDrama};
        for (String[] grid : grids) {
            served.put(grid[1], channels("1", "Shown"));
        }
        ActivityController<MainTabs> tabs = Robolectric.buildActivity(MainTabs.class).setup();
        ViewPager pager = tabs.get().findViewById(R.id.pager);
        for (int g = 0; g < grids.length; g++) {
            int page = Integer.parseInt(grids[g][0]);
            pager.setCurrentItem(page, false);
            Fragment tab = (Fragment) pager.getAdapter().instantiateItem(pager, page);
            GridView channels = tab.getView().findViewById(views[g]);
            Served.waitFor(() -> channels.getCount() == 1);
            // The served grid now names channel 2, so a reload fetches a different channel from
            // the one on screen.
            served.put(grids[g][1], channels("2", "Other"));
            // Making the tab visible again starts the reload.
            tab.setUserVisibleHint(true);
            // the reload's fetch is done, its result not shown yet
            CountDownLatch fetched = new CountDownLatch(1);
            // The latch runs on the serial executor after the reload's background work, so once it
            // counts down the fetch is done but the main looper, not idled, has not shown the
            // result.
            AsyncTask.SERIAL_EXECUTOR.execute(fetched::countDown);
            fetched.await();
            channels.performItemClick(channels.getAdapter().getView(0, null, channels), 0, 0);
            // The tap must open channel 1, the one on screen, not channel 2 from the pending
            // reload.
            assertEquals("1", tabs.get().getSharedPreferences("poovee", 0).getString(grids[g][2], ""));
        }
        Served.leave(tabs);
    }

    @Test
    public void theFooterOpensAllVideosOfTheChannelListedOnceEachTimeAndBackShowsTheGrid() throws Exception {
        served.put("api.example/webservices/menu/3", channels("7", "News One"));
        served.put(VIDEOS + "7", videos("v1", "v2"));
        ActivityController<MainTabs> tabs = Robolectric.buildActivity(MainTabs.class).setup();
        ListView list = openChannel(tabs.get().findViewById(R.id.pager), 9, R.id.listRecentHeadlinesNew,
                R.id.fragmentReplaceHeadline, HeadlinesVideosFragment.class);
        Served.waitFor(() -> list.getCount() == 3);
        // The footer makes the adapter a HeaderViewListAdapter, and position 2 is the footer after
        // the two videos.
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
        adapter.getView(2, null, list).performClick();
        Intent all = shadowOf(tabs.get()).getNextStartedActivity();
        assertEquals(AllVideos.class.getName(), all.getComponent().getClassName());
        // The channel name is stored as cname, and the checks below find it again as the AllVideos
        // title.
        assertEquals("News One", tabs.get().getSharedPreferences("poovee", 0).getString("cname", ""));

        // Opening AllVideos twice with the same intent checks that the list holds two entries each
        // time rather than growing.
        for (int open = 0; open < 2; open++) {
            AllVideos videos = Robolectric.buildActivity(AllVideos.class, all).setup().get();
            ListView allList = videos.findViewById(R.id.listRecentAll);
            // The progress view going GONE marks the load as done.
            Served.waitFor(() -> videos.findViewById(R.id.progressRecentAll).getVisibility() == View.GONE);
            assertEquals(2, allList.getCount());
            assertEquals("News One", videos.getSupportActionBar().getTitle().toString());
        }
        // Back removes the channel video fragment, so the Headlines grid shows again.
        tabs.get().onBackPressed();
        Served.waitFor(() -> tabs.get().getSupportFragmentManager().findFragmentById(R.id.fragmentReplaceHeadline) == null);
        Served.leave(tabs);
    }

    @Test
    public void sharingIsIgnoredFromAPageOfAnotherHostAndTheCrossCloses() throws Exception {
        PlayerMain player = player();
        WebView web = player.findViewById(R.id.webView);
        PlayerMain.WebAppInterface page = (PlayerMain.WebAppInterface) shadowOf(web).getJavascriptInterface("Poovee");
        // The page that started is on another host, so the share below starts nothing.
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://elsewhere.example/", null);
        page.share("http://elsewhere.example/offer");
        assertNull(shadowOf(player).getNextStartedActivity());
        // After a page on media.example starts, the same call starts an activity with the link as
        // its data.
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://media.example/embedlive/v1", null);
        page.share("http://media.example/v1");
        assertEquals("http://media.example/v1", shadowOf(player).getNextStartedActivity().getDataString());
        player.findViewById(R.id.imageCrossIcon).performClick();
        assertTrue(player.isFinishing());
    }

    @Test
    public void feedbackRefusesAnEmptyMessageAndMailsAWrittenOne() throws Exception {
        PlayerMain player = player();
        // The feedback icon opens FeedbackActivity through an intent.
        player.findViewById(R.id.imageFeedback).performClick();
        Intent open = shadowOf(player).getNextStartedActivity();
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, open).setup().get();
        feedback.findViewById(R.id.buttonSend).performClick();
        assertEquals("Please write a message first", ShadowToast.getTextOfLatestToast());
        // An empty message shows a toast and starts nothing.
        assertNull(shadowOf(feedback).getNextStartedActivity());

        ((EditText) feedback.findViewById(R.id.editFeedback)).setText("Great app");
        feedback.findViewById(R.id.buttonSend).performClick();
        // The started intent wraps the mail intent under EXTRA_INTENT, as a chooser does.
        Intent mail = shadowOf(feedback).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals("Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Great app", mail.getStringExtra(Intent.EXTRA_TEXT));
        // The activity closes once the mail is handed off.
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void anOfflineGridSaysSo() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // No active network makes the device offline before MainTabs is built.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ActivityController<MainTabs> tabs = Robolectric.buildActivity(MainTabs.class).setup();
        ((ViewPager) tabs.get().findViewById(R.id.pager)).setCurrentItem(9, false);
        // The Headlines grid reports being offline with this toast.
        Served.waitFor(() -> ShadowToast.showedToast("No Internet Connection Found!"));
        Served.leave(tabs);
    }

    @Test
    public void withTheServiceDownTheListsStayEmpty() throws Exception {
        // Nothing is served in this test, so every request fails.
        ActivityController<MainTabs> tabs = Robolectric.buildActivity(MainTabs.class).setup();
        ViewPager pager = tabs.get().findViewById(R.id.pager);
        pager.setCurrentItem(9, false);
        Fragment grid = (Fragment) pager.getAdapter().instantiateItem(pager, 9);
        Served.waitFor(() -> grid.getView() != null
                && grid.getView().findViewById(R.id.progressRecentHeadlinesNew).getVisibility() == View.GONE);
        assertEquals(0, ((GridView) grid.getView().findViewById(R.id.listRecentHeadlinesNew)).getCount());

        PlayerMain player = player();
        ListView related = player.findViewById(R.id.listRelatedPlayer);
        Served.waitFor(() -> related.getAdapter() != null);
        // The related list gets an adapter but no rows.
        assertEquals(0, related.getCount());
        Served.leave(tabs);
    }

    static PlayerMain player() {
        // PlayerMain is built without an intent, so the video comes from vid in poovee; commit
        // stores it before the build.
        RuntimeEnvironment.getApplication().getSharedPreferences("poovee", 0).edit().putString("vid", "v1").commit();
        return Robolectric.buildActivity(PlayerMain.class).setup().get();
    }
}
