/*
 * Shows a list of world news items that are fetched from an RSS feed, stored in a local database
 * and read back for display. GetRSS runs when the view is created and again each time the fragment
 * becomes visible. It shows a progress bar, parses the feed with Jsoup into parallel scratch
 * lists, stores items whose link is not yet in the database, and then reloads every stored row
 * into the lists the adapter reads. While the fragment is shown, a polling thread starts
 * CheckGetRSS every 5 s, which does the same work without the progress bar. Tapping a row copies
 * that row into shared preferences and opens NewsDetailActivity.
 */
package it.ralveto;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.eboundservices.ixdara.R;
import com.squareup.picasso.Picasso;

import it.database.Contact;
import it.database.DatabaseHandler;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import ixdara.eboundservices.com.ixdara.NewsDetailActivity;

/**
 * Keeps two sets of parallel lists. The arr* lists hold one feed parse and are filled on a
 * background thread. The arr*DB lists mirror the database rows, and their index equals the list
 * position.
 */
public class WorldFragment extends Fragment {

    /**
     * Scratch lists for one parse, cleared at the start of each doInBackground. Both task classes
     * write to them, and index i is meant to refer to the same feed item in each.
     */
    private ArrayList<String> arrImage = new ArrayList<String>();
    private ArrayList<String> arrDate = new ArrayList<String>();
    private ArrayList<String> arrTitle = new ArrayList<String>();
    private ArrayList<String> arrDescription = new ArrayList<String>();
    private ArrayList<String> arrLink = new ArrayList<String>();

    /**
     * Rebuilt together in onPostExecute from db.getAllWorld(), so index i in every list belongs to
     * the same stored row. The adapter and the click handler both rely on that.
     */
    private ArrayList<Integer> arrIdDB = new ArrayList<Integer>();
    private ArrayList<String> arrImageDB = new ArrayList<String>();
    private ArrayList<String> arrDateDB = new ArrayList<String>();
    private ArrayList<String> arrTitleDB = new ArrayList<String>();
    private ArrayList<String> arrDescriptionDB = new ArrayList<String>();
    private ArrayList<String> arrLinkDB = new ArrayList<String>();
    private ArrayList<String> arrSaveNewsDB = new ArrayList<String>();
    private ArrayList<String> arrTitleCheck = new ArrayList<String>();

    private DatabaseHandler db;
    private ProgressBar progressRSS;
    private ListView itcItems;
    private CustomAdapter adapter;
    private SharedPreferences shp;
    private CountDownTimer timer;
    /**
     * Cleared in onCreateView. While it is still true, setUserVisibleHint starts no polling and no
     * GetRSS, because GetRSS.onPreExecute needs progressRSS, which exists only after the view is
     * inflated.
     */
    private boolean isFirstTime = true;

    /**
     * Returns a new fragment with no arguments set; the context parameter is not read.
     */
    public static Fragment newInstance(Context conext) {
        WorldFragment f = new WorldFragment();
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        isFirstTime=false;
        View rootView = inflater.inflate(R.layout.newslist_fragment, container, false);
        // The same preferences file receives the tapped row in the click handler.
        this.shp = getActivity().getSharedPreferences("poovee", Context.MODE_PRIVATE);
        this.db = new DatabaseHandler(getActivity());
        adapter = new CustomAdapter();
        itcItems = (ListView)rootView.findViewById(R.id.listMainView);
        progressRSS = (ProgressBar) rootView.findViewById(R.id.progressRSS);
        // Initial load. The adapter is attached only in GetRSS.onPostExecute, so the list stays
        // empty until this task finishes with at least one stored row.
        new GetRSS().execute();
        itcItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The position indexes the arr*DB lists directly, which holds because getCount is
                // arrTitleDB.size() and all DB lists are filled together. commit writes
                // synchronously, so every value is stored before the detail activity starts.
                shp.edit().putInt("id_news", arrIdDB.get(position)).
                        putString("title_news", arrTitleDB.get(position)).
                        putString("image_news", arrImageDB.get(position)).
                        putString("date_news", arrDateDB.get(position)).
                        putString("desc_news", arrDescriptionDB.get(position)).
                        putString("link_news", arrLinkDB.get(position)).
                        putString("type_news", "World").
                        putString("save_news", arrSaveNewsDB.get(position)).
                        commit();
                Intent intent = new Intent( getActivity(), NewsDetailActivity.class);
                startActivity(intent);
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        // Clears the stop flag before starting a poller, otherwise the new thread would leave its
        // loop at once.
        super.onResume();
        checkLoop=false;
        timerRSS();
    }

    /**
     * True means polling should stop. It is volatile because the polling thread reads it while the
     * main thread writes it.
     */
    private volatile boolean checkLoop=false;
    /**
     * Holds the current poller. The loop compares itself against this field, so a replaced thread
     * leaves its loop at its next check even if the interrupt came too late to wake it.
     */
    private volatile Thread pollThread;
    /**
     * Each call starts a new polling thread and interrupts the one before it, which then ends. The
     * flag is read only between sleeps, so one more CheckGetRSS can run up to 5 s after the flag
     * is set.
     */
    private void timerRSS(){
        if (pollThread != null) {
            pollThread.interrupt();
        }
        pollThread = new Thread(new Runnable() {
            public void run() {
                // The loop keeps running only while no stop was asked for and this thread is still
                // the current poller.
                while (!checkLoop && pollThread == Thread.currentThread()) {
                    try {
                        Thread.sleep(5000); // delay between background refreshes
                        // Each tick starts a new CheckGetRSS without waiting for the previous one
                        // to finish.
                        new CheckGetRSS().execute();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // Returning ends this thread; timerRSS interrupts the old poller when it
                        // replaces it.
                        return;
                    }
                }
            }
        });
        pollThread.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Sets only the flag, so the poller ends after its current sleep, and at most one more
        // CheckGetRSS may start.
        checkLoop=true;

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        // Once visible with the view already built, restarts polling and runs an immediate refresh
        // that shows the progress bar.
        if (isVisibleToUser) {
            if (!isFirstTime) {
                checkLoop=false;
                timerRSS();
                new GetRSS().execute();
            }
        }
        else {
            //fragment is no longer visible
            Log.i("====","TIME CANCEL");
            // Stops polling when the fragment is hidden; a running task still finishes.
            checkLoop=true;
        }
    }

    /**
     * Reads only the arr*DB lists, so rows change only after onPostExecute rebuilds them on the
     * main thread.
     */
    public class CustomAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return arrTitleDB.size();
        }

        @Override
        public Object getItem(int i) {
            // Gives no item object. Callers get row data by position from the arr*DB lists.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Inflates a fresh row on every call, and the recycled view passed in is replaced.
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view=inflater.inflate(R.layout.custom_list, null);
            ImageView image = (ImageView)view.findViewById(R.id.image);
            TextView textTitle = (TextView)view.findViewById(R.id.textTitle);
            TextView textDate = (TextView)view.findViewById(R.id.textDate);
            try {
                textTitle.setText(arrTitleDB.get(i));
                textDate.setText(arrDateDB.get(i));
                // The stored image value is prefixed with "http:", so a scheme-relative src such
                // as "//host/path" becomes a full URL. news_icon is shown while loading and on
                // load errors. Any exception is caught and logged, which may leave the row partly
                // filled.
                Picasso.with(getActivity()).load("http:"+arrImageDB.get(i)).placeholder(R.drawable.news_icon).error(R.drawable.news_icon).into(image);
            } catch(Exception e) {
                e.printStackTrace();
            }
            return view;
        }

    }


    /**
     * Background refresh started by the poller. Unlike GetRSS it shows no progress bar, and it
     * only notifies the adapter instead of attaching it.
     */
    public class CheckGetRSS extends AsyncTask<String, String, String> {

        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // These are the same scratch lists GetRSS uses, cleared here on the worker thread
            // before the new parse.
            arrImage.clear();
            arrDate.clear();
            arrTitle.clear();
            arrDescription.clear();
            arrLink.clear();
            Document doc=null;
            try {
                // On IOException doc stays null, so nothing is parsed or stored, but onPostExecute
                // still reloads the list from the database.
                doc = Jsoup.connect("https://news.google.com/news?cf=all&hl=en&ned=en_pk&topic=w&output=rss").get();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if(doc!=null) {
                // desc.text() unescapes the description into HTML text. When it contains "img",
                // that text is parsed again and the src of the first img carrying one is taken.
                // Otherwise "" is added, so arrImage gets one entry per description.
                for (Element desc : doc.select("item description")) {
                    String unescapedHtml = desc.text();
                    if(unescapedHtml.contains("img")) {
                        String src = Jsoup.parse(unescapedHtml).select("img").attr("src");
                        System.out.println(src);
                        arrImage.add(src);
                    } else {
                        arrImage.add("");
                    }
                }
                // The whole unescaped HTML text is kept as the description, not just its plain
                // text.
                for (Element desc : doc.select("item description")) {
                    String unescapedHtml = desc.text();
                    arrDescription.add(unescapedHtml);
                }
                // Every link child of an item is appended in document order. The link, date and
                // title lists grow one per matching child, not one per item.
                for(Element descl: doc.select("item")) {
                    for (Element desc : descl.select("link")) {
                        String unescapedHtml = desc.text();
                        arrLink.add(unescapedHtml);
                    }
                }
                for(Element descDate: doc.select("item")) {
                    for (Element desc : descDate.select("pubDate")) {
                        String unescapedHtml = desc.text();
                        arrDate.add(unescapedHtml);
                    }
                }
                for(Element descl: doc.select("item")) {
                    for (Element desc : descl.select("title")) {
                        String unescapedHtml = desc.text();
                        arrTitle.add(unescapedHtml);
                    }
                }
                // Builds the set of already-stored links, which serves as the duplicate key for
                // this table.
                List<Contact> contacts = db.getAllWorld();
                // A plain list, so each contains check below scans every stored link.
                ArrayList<String> arrCheckLInk = new ArrayList<String>();
                if(contacts!=null) {
                    for (Contact cn : contacts) {
                        arrCheckLInk.add(cn._link);
                    }
                }
                // Rows are matched only by index, so arrImage, arrDate, arrDescription and arrLink
                // must each hold at least arrTitle.size() entries. A row is stored only when its
                // link is not already in the table.
                for(int i=0;i<arrTitle.size();i++) {
                    if (!arrCheckLInk.contains(arrLink.get(i))) {
                        String dateCoverted = arrDate.get(i);
                        String dateFinal="";
                        // Parses the feed's pubDate and formats it again in Asia/Karachi. The
                        // substring then cuts the trailing " +hhmm" offset, meaning the space and
                        // everything after the last '+', and " PKT" is appended in its place. A
                        // date without '+' is kept whole.
                        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
                        try {
                            format.setTimeZone(TimeZone.getTimeZone("Asia/Karachi"));
                            Date newDate = format.parse(dateCoverted);
                            dateFinal = format.format(newDate);
                        } catch (Exception e) {

                        }
                        // Example: a pubDate ending "10:00:00 GMT" parses and formats in
                        // Asia/Karachi as "... 15:00:00 +0500". The last '+' sits after a space,
                        // so substring(0, plusIndex - 1) gives "... 15:00:00", and the result
                        // stored is "... 15:00:00 PKT". A failed parse leaves dateFinal empty, so
                        // only " PKT" is stored.
                        int plusIndex = dateFinal.lastIndexOf("+");
                        String initialDate = plusIndex > 0 ? dateFinal.substring(0, plusIndex - 1) : dateFinal;
                        String pktDate=initialDate+" PKT";
                        // The sixth value, read back as _savenews, starts empty for every new row.
                        db.addWorld(new Contact(arrTitle.get(i), arrImage.get(i), pktDate, arrDescription.get(i), arrLink.get(i),""));
                    }
                }
            }
            return null;
        }

        /**
         * Runs on the main thread and always reloads every stored row, whether or not the fetch
         * succeeded.
         */
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.i("!!!","notify");
            List<Contact> contacts = db.getAllWorld();
            if (contacts==null) {
                // getActivity() may be null if the task ends after the fragment is detached, so
                // the toast is skipped then.
                if (getActivity() != null) Toast.makeText(getActivity(), "No Item found in database", Toast.LENGTH_SHORT).show();
            } else {
                // All seven lists are cleared and refilled in one pass so their indexes stay
                // aligned with one another.
                arrIdDB.clear();
                arrTitleDB.clear();
                arrImageDB.clear();
                arrDateDB.clear();
                arrDescriptionDB.clear();
                arrLinkDB.clear();
                arrSaveNewsDB.clear();
                for (Contact cn : contacts) {
                    arrIdDB.add(cn._id);
                    arrTitleDB.add(cn._title);
                    arrImageDB.add(cn._image);
                    arrDateDB.add(cn._date);
                    arrDescriptionDB.add(cn._description);
                    arrLinkDB.add(cn._link);
                    arrSaveNewsDB.add(cn._savenews);
                    // The adapter is attached by GetRSS. Until then this notification reaches no
                    // list view and nothing on screen changes.
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Full load with a visible progress bar. The parsing, deduplication by link and storage match
     * CheckGetRSS, and this task is the one that attaches the adapter to the list.
     */
    public class GetRSS extends AsyncTask<String, String, String> {

        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the main thread before the fetch. onPostExecute hides it, even when the
            // fetch failed.
            progressRSS.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            arrImage.clear();
            arrDate.clear();
            arrTitle.clear();
            arrDescription.clear();
            arrLink.clear();
            Document doc=null;
            try {
                // On IOException doc stays null, and only the reload from the database in
                // onPostExecute takes place.
                doc = Jsoup.connect("https://news.google.com/news?cf=all&hl=en&ned=en_pk&topic=w&output=rss").get();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if(doc!=null) {
                // Same image extraction as in CheckGetRSS: the first img src in the unescaped
                // description, or "" when the text has no "img".
                for (Element desc : doc.select("item description")) {
                    String unescapedHtml = desc.text();
                    if(unescapedHtml.contains("img")) {
                        String src = Jsoup.parse(unescapedHtml).select("img").attr("src");
                        System.out.println(src);
                        arrImage.add(src);

                    } else {
                        arrImage.add("");
                    }
                }
                for (Element desc : doc.select("item description")) {
                    String unescapedHtml = desc.text();
                    arrDescription.add(unescapedHtml);
                }
                for(Element descl: doc.select("item")) {
                    for (Element desc : descl.select("link")) {
                        String unescapedHtml = desc.text();
                        arrLink.add(unescapedHtml);

                    }
                }
                for(Element descDate: doc.select("item")) {
                    for (Element desc : descDate.select("pubDate")) {
                        String unescapedHtml = desc.text();
                        arrDate.add(unescapedHtml);
                    }
                }
                for(Element descl: doc.select("item")) {
                    for (Element desc : descl.select("title")) {
                        String unescapedHtml = desc.text();
                        arrTitle.add(unescapedHtml);
                    }
                }
                List<Contact> contacts = db.getAllWorld();
                ArrayList<String> arrCheckLInk = new ArrayList<String>();
                if(contacts!=null) {
                    for (Contact cn : contacts) {
                        arrCheckLInk.add(cn._link);
                    }
                }
                // Same rule as in CheckGetRSS. A row is added only when its link is not yet
                // stored, and all lists are indexed by the title position.
                for(int i=0;i<arrTitle.size();i++) {
                    if (!arrCheckLInk.contains(arrLink.get(i))) {
                        String dateCoverted = arrDate.get(i);
                        String dateFinal="";
                        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
                        try {
                            format.setTimeZone(TimeZone.getTimeZone("Asia/Karachi"));
                            // The formatter's zone is set before parsing, so format() writes the
                            // time in Asia/Karachi with an offset that the steps below cut off.
                            Date newDate = format.parse(dateCoverted);
                            dateFinal = format.format(newDate);
                        } catch (Exception e) {

                        }
                        int plusIndex = dateFinal.lastIndexOf("+");
                        String initialDate = plusIndex > 0 ? dateFinal.substring(0, plusIndex - 1) : dateFinal;
                        String pktDate=initialDate+" PKT";
                        // New rows store the date with the PKT suffix and an empty sixth value, as
                        // in CheckGetRSS.
                        db.addWorld(new Contact(arrTitle.get(i), arrImage.get(i), pktDate, arrDescription.get(i), arrLink.get(i),""));
                    }
                }
            }
            return null;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Hidden before the reload so the bar goes away even when the database returns null.
            progressRSS.setVisibility(View.GONE);
            List<Contact> contacts = db.getAllWorld();
            if (contacts==null) {
                if (getActivity() != null) Toast.makeText(getActivity(), "No Item found in database", Toast.LENGTH_SHORT).show();
            } else {
                arrIdDB.clear();
                arrTitleDB.clear();
                arrImageDB.clear();
                arrDateDB.clear();
                arrDescriptionDB.clear();
                arrLinkDB.clear();
                arrSaveNewsDB.clear();
                for (Contact cn : contacts) {
                    arrIdDB.add(cn._id);
                    arrTitleDB.add(cn._title);
                    arrImageDB.add(cn._image);
                    arrDateDB.add(cn._date);
                    arrDescriptionDB.add(cn._description);
                    arrLinkDB.add(cn._link);
                    arrSaveNewsDB.add(cn._savenews);
                    // setAdapter runs once per row, so when the database returns an empty list the
                    // adapter is never attached by this call.
                    itcItems.setAdapter(adapter);
                }
            }
        }
    }
}
