/*
 * Runs MainTabs under Robolectric against the local server, and reports rather than checks. It
 * prints the action bar title, every tab title with the current one in brackets, and the title and
 * date of each row of the first tab. Background results reach the screen only when the test idles
 * the main looper, which is why it polls.
 */
package ixdara.eboundservices.com.ixdara;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.eboundservices.ixdara.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import stubs.LocalServer;

/**
 * Starts the app under Robolectric, its host here, with the local server of stubs/ serving the
 * sample data of stubs/data: prints what the first screen shows and saves it as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // The stub.data system property names the data folder; the server is closed when the block
        // ends, even on failure.
        try (LocalServer server = new LocalServer(new File(System.getProperty("stub.data")))) {
            // setup takes the activity through create, start, resume and visible.
            ActivityController<MainTabs> controller = Robolectric.buildActivity(MainTabs.class).setup();
            MainTabs app = controller.get();
            ViewPager pager = app.findViewById(R.id.pager);
            PagerAdapter tabs = pager.getAdapter();
            System.out.println(app.getSupportActionBar().getTitle());
            for (int i = 0; i < tabs.getCount(); i++) {
                System.out.println((i == pager.getCurrentItem() ? "[" : " ") + tabs.getPageTitle(i)
                        + (i == pager.getCurrentItem() ? "]" : " "));
            }
            // instantiateItem returns the fragment that the pager already holds for position 0.
            ListView list = ((android.support.v4.app.Fragment) tabs.instantiateItem(pager, 0)).getView()
                    .findViewById(R.id.listMainView);
            // At most 250 rounds of 20 ms, about five seconds; the rows are printed even if none
            // arrived.
            for (int i = 0; i < 250 && (list.getAdapter() == null || list.getCount() == 0); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            for (int i = 0; i < list.getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                System.out.println("  " + ((TextView) row.findViewById(R.id.textTitle)).getText() + " | "
                        + ((TextView) row.findViewById(R.id.textDate)).getText());
            }
            // Robolectric's clock moves only when told: this lets the images that Picasso batches arrive.
            for (int i = 0; i < 20; i++) {
                // Twenty steps of 100 ms move the looper clock two seconds in all.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
            }
            View screen = app.getWindow().getDecorView();
            // Drawn at the size the decor view was laid out to.
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            // Relative to the working directory.
            File png = new File("target/start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen saved as " + png.getAbsolutePath());
            // Paused before the server closes.
            controller.pause();
        }
    }
}
