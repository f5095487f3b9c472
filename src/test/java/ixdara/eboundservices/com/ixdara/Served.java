package ixdara.eboundservices.com.ixdara;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.android.controller.ActivityController;

import stubs.LocalServer;

/** The local server of stubs/ on a folder of the test's own, and waiting for the app's tasks. */
public class Served extends ExternalResource {

    private final TemporaryFolder folder = new TemporaryFolder();
    private LocalServer server;

    @Override
    protected void before() throws Throwable {
        folder.create();
        server = new LocalServer(folder.getRoot());
    }

    @Override
    protected void after() {
        try {
            server.close();
        } catch (Exception ignored) {
        }
        folder.delete();
    }

    /** Serves content at url, whatever its scheme. */
    public void put(String url, String content) throws Exception {
        File file = new File(folder.getRoot(), url.replaceFirst("^https?://", ""));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the main looper until done holds, while background tasks do their work. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /**
     * Pauses the activity, which stops its tabs' polling, and lets the tasks it started finish
     * while it still has its views, so that none of them ends in a later test.
     */
    public static void leave(ActivityController<?> controller) throws InterruptedException {
        controller.pause();
        settle();
    }

    /** Lets the tasks started so far finish, their results shown. */
    public static void settle() throws InterruptedException {
        AsyncTask<Void, Void, Void> last = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }
        }.execute();
        waitFor(() -> last.getStatus() == AsyncTask.Status.FINISHED);
    }

    /** The page of activity's pager that is a T. */
    public static <T extends Fragment> T page(AppCompatActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** An RSS feed of items, each given as title, image src, pubDate and link. */
    public static String feed(String[]... items) {
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\"?><rss><channel><title>News</title>");
        for (String[] item : items) {
            rss.append("<item><title>").append(item[0]).append("</title><link>").append(item[3])
                    .append("</link><pubDate>").append(item[2]).append("</pubDate><description>&lt;img src=\"")
                    .append(item[1]).append("\"&gt;&lt;p&gt;About ").append(item[0])
                    .append("&lt;/p&gt;</description></item>");
        }
        return rss.append("</channel></rss>").toString();
    }
}
