/*
 * Fetches an entertainment RSS feed with Jsoup, stores entries not yet in the local database, and
 * shows every stored entry in a list. GetRSS runs once when the view is created and again each
 * time the page becomes visible, showing a progress bar. CheckGetRSS does the same fetch-and-store
 * work silently, started every 5 seconds by a background thread while checkLoop is false; onPause
 * and hiding the page set it true. Both tasks share the same scratch lists for parsing and then
 * rebuild the database-backed lists that CustomAdapter and the click handler index by row
 * position. Tapping a row copies that row into SharedPreferences before opening
 * NewsDetailActivity.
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

import ixdara.eboundservices.com.ixdara.NewsDetailActivity;

public class EntertainmentFragment extends Fragment {

    /**
     * Scratch lists for one fetch, emptied and refilled in doInBackground of either task; one feed
     * entry's fields share a single index across all five.
     */
    private ArrayList<String> arrImage = new ArrayList<String>();
    private ArrayList<String> arrDate = new ArrayList<String>();
    private ArrayList<String> arrTitle = new ArrayList<String>();
    private ArrayList<String> arrDescription = new ArrayList<String>();
    private ArrayList<String> arrLink = new ArrayList<String>();

    /**
     * Rows as read back from the database in onPostExecute; the index equals the ListView
     * position, so getView and the click handler read the same row from each list.
     */
    private ArrayList<Integer> arrIdDB = new ArrayList<Integer>();
    private ArrayList<String> arrImageDB = new ArrayList<String>();
    private ArrayList<String> arrDateDB = new ArrayList<String>();
    private ArrayList<String> arrTitleDB = new ArrayList<String>();
    private ArrayList<String> arrDescriptionDB = new ArrayList<String>();
    private ArrayList<String> arrLinkDB = new ArrayList<String>();
    private ArrayList<String> arrSaveNewsDB = new ArrayList<String>();

    private ArrayList<String> arrTitleCheck = new ArrayList<String>();

    private ProgressBar progressRSS;
    private CustomAdapter adapter;
    private ListView itcItems;

    private SharedPreferences shp;
    /**
     * Created in onCreateView and used by both background tasks, so neither task may run before
     * the view has been created.
     */
    private DatabaseHandler db;

    /**
     * The context argument is not read; a new fragment with no arguments is returned.
     */
    public static Fragment newInstance(Context conext) {
        EntertainmentFragment f = new EntertainmentFragment();
        return f;
    }


    /**
     * Before onCreateView has run, progressRSS and db are still null, so setUserVisibleHint uses
     * this flag to skip starting GetRSS too early.
     */
    private boolean isFirstTime = true;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // Cleared at the start of view creation so that later visibility changes are allowed to
        // start fetches.
        isFirstTime = false;

        View view = inflater.inflate(R.layout.newslist_fragment, container, false);

        // Preferences file that the click handler writes the chosen item into.
        shp = getActivity().getSharedPreferences("poovee", Context.MODE_PRIVATE);
        db = new DatabaseHandler(getActivity());

        adapter = new CustomAdapter();

        itcItems = (ListView) view.findViewById(R.id.listMainView);
        progressRSS = (ProgressBar) view.findViewById(R.id.progressRSS);

        // First load: fetch, store new items, then attach the adapter with the stored rows.
        new GetRSS().execute();

        itcItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The position indexes the database-backed lists, which mirror the adapter's rows;
                // all fields of the row, a fixed type and the saved flag are written with commit,
                // which finishes writing before the detail screen is started.
                shp.edit()
                        .putInt("id_news", arrIdDB.get(position))
                        .putString("title_news", arrTitleDB.get(position))
                        .putString("image_news", arrImageDB.get(position))
                        .putString("date_news", arrDateDB.get(position))
                        .putString("desc_news", arrDescriptionDB.get(position))
                        .putString("link_news", arrLinkDB.get(position))
                        .putString("type_news", "Entertainment")
                        .putString("save_news", arrSaveNewsDB.get(position))
                        .commit();

                startActivity(new Intent(getActivity(), NewsDetailActivity.class));

            }
        });


        return view;
    }


    private CountDownTimer timer;
    /**
     * Written on the main thread and read by the poll thread, so volatile makes a stop request
     * visible to the loop.
     */
    private volatile boolean checkLoop = false;
    /**
     * The one thread currently allowed to poll; any thread that no longer matches this field
     * leaves its loop at the next check.
     */
    private volatile Thread pollThread;

    @Override
    public void onResume() {
        super.onResume();

        // The flag is cleared before timerRSS so the new poll thread can enter its loop.
        checkLoop = false;
        timerRSS();

    }


    // Polls the feed every 5 seconds until checkLoop is set.
    private void timerRSS() {

        // Every call starts a new thread and interrupts the one before it, which then ends. Setting
        // checkLoop true stops the current one only after its 5-second sleep, and one more
        // CheckGetRSS may still start.
        if (pollThread != null) {
            pollThread.interrupt();
        }
        Thread t = new Thread(new Runnable() {
            public void run() {
                // The identity test also ends an older thread whose interrupt arrived while it was
                // not sleeping.
                while (!checkLoop && pollThread == Thread.currentThread()) {
                    try {
                        Thread.sleep(5000);
                        // The loop does not wait for the started task to finish before sleeping
                        // again.
                        new CheckGetRSS().execute();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // An interrupt ends this thread at once rather than waiting for the
                        // identity check.
                        return;
                    }
                }
            }
        });
        // Assigned before start so the new thread's first loop test finds itself current.
        pollThread = t;
        t.start();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Only the flag is set here; the poll thread is not interrupted.
        checkLoop = true;

    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            // Polling restarts and a full fetch with the progress bar runs at once, but only after
            // the view exists.
            if (!isFirstTime) {

                checkLoop = false;

                timerRSS();
                new GetRSS().execute();
            }

        } else {

            Log.i("====", "TIME CANCEL");
            // A hidden page stops polling the same way onPause does.
            checkLoop = true;

        }

    }


    /**
     * Silent refresh started by the poll thread; its background work matches GetRSS, but it shows
     * no progress bar and only notifies the already attached adapter.
     */
    public class CheckGetRSS extends AsyncTask<String, String, String> {

        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... strings) {

            // These lists are fields shared with GetRSS, so they are emptied at the start of every
            // run.
            arrImage.clear();
            arrDate.clear();
            arrTitle.clear();
            arrDescription.clear();
            arrLink.clear();

            Document doc = null;

            try {
                // If the request fails, doc stays null; nothing is stored and onPostExecute only
                // reloads the database.
                doc = Jsoup.connect("http://news.google.com/news?cf=all&hl=en&ned=en_pk&topic=e&output=rss").get();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (doc != null) {

                // Descriptions carry HTML as text, so desc.text() yields markup that is parsed
                // again to take the src of the first img that has one; entries without "img" get
                // "" so the image list stays aligned with the descriptions.
                for (org.jsoup.nodes.Element desc : doc.select("item description")) {

                    String unescapedHtml = desc.text();

                    if (unescapedHtml.contains("img")) {


                        String imgSrc = org.jsoup.Jsoup.parse(unescapedHtml).select("img").attr("src");

                        System.out.println(imgSrc);

                        arrImage.add(imgSrc);

                    } else {
                        arrImage.add("");
                    }
                }

                // A second pass over the same elements, in the same order, so each description
                // lines up with its image.
                for (org.jsoup.nodes.Element desc : doc.select("item description")) {

                    String unescapedHtml = desc.text();

                    arrDescription.add(unescapedHtml);

                }

                // Every link inside each item is added, so exactly one link per item is what keeps
                // this list in step with the others; dates and titles below follow the same rule.
                for (org.jsoup.nodes.Element descl : doc.select("item")) {
                    for (org.jsoup.nodes.Element desc : descl.select("link")) {

                        String unescapedHtml = desc.text();

                        arrLink.add(unescapedHtml);


                    }
                }

                for (org.jsoup.nodes.Element descDate : doc.select("item")) {
                    for (org.jsoup.nodes.Element desc : descDate.select("pubDate")) {

                        String unescapedHtml = desc.text();

                        arrDate.add(unescapedHtml);


                    }
                }


                for (org.jsoup.nodes.Element descDate : doc.select("item")) {
                    for (org.jsoup.nodes.Element desc : descDate.select("title")) {

                        String unescapedHtml = desc.text();
                        arrTitle.add(unescapedHtml);

                    }
                }

                // A null result is treated as having no stored links.
                List<Contact> contacts = db.getAllEntertainment();

                // Items already stored are recognised by their link.
                ArrayList<String> arrCheckLInk = new ArrayList<>();
                if (contacts != null) {
                    for (Contact cn : contacts) {

                        arrCheckLInk.add(cn._link);

                    }
                }

                // arrCheckLInk is not updated inside this loop, so a link that appears twice in
                // one feed is added once per occurrence.
                for (int i = 0; i < arrTitle.size(); i++) {

                    // Index i is used across all five lists, so the i-th description, image, link,
                    // date and title must come from the same feed entry.
                    if (!arrCheckLInk.contains(arrLink.get(i))) {

                        String dateCoverted = arrDate.get(i);
                        String dateFinal = "";

                        // Parsing reads the zone written in the text and formatting writes Karachi
                        // time, so a pubDate at 09:30:00 +0000 is formatted as 14:30:00 +0500.
                        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
                        try {

                            sdf.setTimeZone(TimeZone.getTimeZone("Asia/Karachi"));

                            Date date = sdf.parse(dateCoverted);
                            // If parsing fails, dateFinal stays "" and the stored date becomes "
                            // PKT".
                            dateFinal = sdf.format(date);

                        } catch (Exception ex) {

                        }

                        // Replace the numeric zone offset with "PKT".
                        int plusIndex = dateFinal.lastIndexOf("+");
                        String initialDate = plusIndex > 0 ? dateFinal.substring(0, plusIndex - 1) : dateFinal;
                        // The cut ends one character before the last "+", so "Tue, 05 Mar 2019
                        // 14:30:00 +0500" becomes "Tue, 05 Mar 2019 14:30:00 PKT". With dateFinal
                        // "" or no "+", the text is kept whole.
                        String pktDate = initialDate + " PKT";

                        // Only links not yet in the table are added, so polling an unchanged feed
                        // writes nothing.
                        db.addEntertainment(new Contact(arrTitle.get(i), arrImage.get(i), pktDate, arrDescription.get(i), arrLink.get(i), ""));

                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);


            Log.i("!!!", "notify");

            List<Contact> contacts = db.getAllEntertainment();

            if (contacts == null) {
                // getActivity() is null once the fragment has been detached, which can happen
                // before this task finishes.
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

                    // Called once per row inside the loop; with an empty table it is not called at
                    // all.
                    adapter.notifyDataSetChanged();

                }
            }
        }
    }


    /**
     * Foreground load that shows progressRSS; its fetch, parse and store steps are the same as in
     * CheckGetRSS.
     */
    public class GetRSS extends AsyncTask<String, String, String> {

        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the main thread before doInBackground, so the bar shows for the whole
            // network and database work.
            progressRSS.setVisibility(View.VISIBLE);

        }

        @Override
        protected String doInBackground(String... strings) {

            arrImage.clear();
            arrDate.clear();
            arrTitle.clear();
            arrDescription.clear();
            arrLink.clear();

            Document doc = null;

            try {
                doc = Jsoup.connect("http://news.google.com/news?cf=all&hl=en&ned=en_pk&topic=e&output=rss").get();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (doc != null) {

                for (org.jsoup.nodes.Element desc : doc.select("item description")) {

                    String unescapedHtml = desc.text();

                    if (unescapedHtml.contains("img")) {


                        String imgSrc = org.jsoup.Jsoup.parse(unescapedHtml).select("img").attr("src");

                        System.out.println(imgSrc);

                        arrImage.add(imgSrc);

                    } else {
                        arrImage.add("");
                    }
                }

                for (org.jsoup.nodes.Element desc : doc.select("item description")) {

                    String unescapedHtml = desc.text();

                    arrDescription.add(unescapedHtml);

                }

                for (org.jsoup.nodes.Element descl : doc.select("item")) {
                    for (org.jsoup.nodes.Element desc : descl.select("link")) {

                        String unescapedHtml = desc.text();

                        arrLink.add(unescapedHtml);


                    }
                }

                for (org.jsoup.nodes.Element descDate : doc.select("item")) {
                    for (org.jsoup.nodes.Element desc : descDate.select("pubDate")) {

                        String unescapedHtml = desc.text();

                        arrDate.add(unescapedHtml);


                    }
                }


                for (org.jsoup.nodes.Element descDate : doc.select("item")) {
                    for (org.jsoup.nodes.Element desc : descDate.select("title")) {

                        String unescapedHtml = desc.text();
                        arrTitle.add(unescapedHtml);

                    }
                }

                List<Contact> contacts = db.getAllEntertainment();
                // Items already stored are recognised by their link.
                ArrayList<String> arrCheckLInk = new ArrayList<>();
                if (contacts != null) {
                    for (Contact cn : contacts) {

                        arrCheckLInk.add(cn._link);

                    }
                }

                for (int i = 0; i < arrTitle.size(); i++) {

                    // Index i is used across all five lists, so the i-th description, image, link,
                    // date and title must come from the same feed entry.
                    if (!arrCheckLInk.contains(arrLink.get(i))) {


                        String dateCoverted = arrDate.get(i);
                        String dateFinal = "";

                        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
                        try {

                            sdf.setTimeZone(TimeZone.getTimeZone("Asia/Karachi"));

                            Date date = sdf.parse(dateCoverted);
                            dateFinal = sdf.format(date);

                        } catch (Exception ex) {

                        }

                        // Replace the numeric zone offset with "PKT".
                        int plusIndex = dateFinal.lastIndexOf("+");
                        String initialDate = plusIndex > 0 ? dateFinal.substring(0, plusIndex - 1) : dateFinal;
                        // The cut ends one character before the last "+", so "Tue, 05 Mar 2019
                        // 14:30:00 +0500" becomes "Tue, 05 Mar 2019 14:30:00 PKT". With dateFinal
                        // "" or no "+", the text is kept whole.
                        String pktDate = initialDate + " PKT";

                        db.addEntertainment(new Contact(arrTitle.get(i), arrImage.get(i), pktDate, arrDescription.get(i), arrLink.get(i), ""));

                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // Hidden before the table is read, including when the fetch failed.
            progressRSS.setVisibility(View.GONE);

            List<Contact> contacts = db.getAllEntertainment();

            if (contacts == null) {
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

                    // Setting the adapter makes the ListView read the rebuilt lists from scratch;
                    // with an empty table it is never set, so CheckGetRSS's later notifications
                    // reach an adapter that is not yet attached.
                    itcItems.setAdapter(adapter);

                }
            }
        }
    }


    /**
     * Rows come from the enclosing fragment's database-backed lists, so any change to those lists
     * must be followed by notifyDataSetChanged or setAdapter before the ListView sees it.
     */
    public class CustomAdapter extends BaseAdapter {

        public CustomAdapter() {

        }

        @Override
        public int getCount() {
            // Titles set the row count; the other database-backed lists are filled in the same
            // loop and have the same length.
            return arrTitleDB.size();
        }

        @Override
        public Object getItem(int i) {
            // No item object is offered; the click handler reads the database-backed lists by
            // position instead.
            return null;
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the row id.
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {

            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row view is inflated on every call and convertView is not reused, so no state
            // from a recycled row carries over.
            convertView = inflater.inflate(R.layout.custom_list, null);

            ImageView image = (ImageView) convertView.findViewById(R.id.image);
            TextView textTitle = (TextView) convertView.findViewById(R.id.textTitle);
            TextView textDate = (TextView) convertView.findViewById(R.id.textDate);

            try {

                textTitle.setText(arrTitleDB.get(i));
                textDate.setText(arrDateDB.get(i));

                Picasso.with(getActivity()).load("http:" + arrImageDB.get(i)).placeholder(R.drawable.news_icon).error(R.drawable.news_icon)
                        .into(image);


            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return convertView;

        }
    }

}
