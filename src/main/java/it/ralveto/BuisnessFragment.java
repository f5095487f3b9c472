/*
 * Shows business news from a local database that is filled from an RSS feed downloaded over the
 * network. GetRSS runs when the view is created and again each time the page becomes visible. It
 * downloads the feed, stores items whose links are not yet stored, then reloads every stored row
 * into the parallel *DB lists and sets the adapter. While the fragment is resumed and visible, a
 * background thread starts CheckGetRSS every five seconds; it does the same download and store but
 * only notifies the adapter. Tapping a row copies that row's stored fields into shared preferences
 * and then opens the detail activity.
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
import org.jsoup.nodes.Element;

import ixdara.eboundservices.com.ixdara.NewsDetailActivity;

public class BuisnessFragment extends Fragment {

    private ListView itcItems;
    private ProgressBar progressRSS;
    private CustomAdapter adapter;
    private CountDownTimer timer;
    private DatabaseHandler db;
    private SharedPreferences shp;


    /**
     * Filled from one feed download, one entry per matching element; entries at the same index are
     * treated as one feed item when new items are stored.
     */
    private ArrayList<String> arrImage = new ArrayList<>();
    private ArrayList<String> arrDate = new ArrayList<>();
    private ArrayList<String> arrTitle = new ArrayList<>();
    private ArrayList<String> arrDescription = new ArrayList<>();
    private ArrayList<String> arrLink = new ArrayList<>();

    /**
     * Parallel lists holding every stored row in the order getAllBuisness returns them; the
     * adapter and the click handler both read position pos from each, so all seven are cleared and
     * refilled together.
     */
    private ArrayList<Integer> arrIdDB = new ArrayList<>();
    private ArrayList<String> arrImageDB = new ArrayList<>();
    private ArrayList<String> arrDateDB = new ArrayList<>();
    private ArrayList<String> arrTitleDB = new ArrayList<>();
    private ArrayList<String> arrDescriptionDB = new ArrayList<>();
    private ArrayList<String> arrLinkDB = new ArrayList<>();
    private ArrayList<String> arrSaveNewsDB = new ArrayList<>();

    private ArrayList<String> arrTitleCheck = new ArrayList<>();
    /**
     * Starts true and is cleared in onCreateView, so setUserVisibleHint starts a fetch and the
     * polling loop only after the view has been created at least once.
     */
    private boolean isFirstTime = true;
    /**
     * Volatile because the main thread writes it and the polling thread reads it; true makes the
     * loop exit at its next check.
     */
    private volatile boolean checkLoop = false;
    /**
     * The thread currently allowed to poll; any older loop exits once it sees that it is no longer
     * this thread.
     */
    private volatile Thread pollThread;

    /**
     * Ignores the context argument and returns a new fragment with no arguments.
     */
    public static Fragment newInstance(Context conext) {
        BuisnessFragment f = new BuisnessFragment();

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Cleared here because the first load is started just below; later visibility changes then
        // trigger their own refresh.
        isFirstTime = false;
        View view = inflater.inflate(R.layout.newslist_fragment, container,
                false);

        // A clicked row's fields are written to these preferences before the detail screen is
        // started.
        shp = getActivity().getSharedPreferences("poovee", Context.MODE_PRIVATE);

        db = new DatabaseHandler(getActivity());
        adapter = new CustomAdapter();
        itcItems = (ListView) view.findViewById(R.id.listMainView);
        progressRSS = (ProgressBar) view.findViewById(R.id.progressRSS);

        // Starts the first download; the list has no adapter until its onPostExecute finds at
        // least one stored row.
        new GetRSS().execute();

        itcItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {

                // pos indexes the *DB lists, which are the same lists getView reads, so the saved
                // fields belong to the tapped row. type_news is fixed to this page's category, and
                // commit writes synchronously, so the values are stored before the activity
                // starts.
                shp.edit().putInt("id_news", arrIdDB.get(pos)).putString("title_news", arrTitleDB.get(pos))
                        .putString("image_news", arrImageDB.get(pos)).putString("date_news", arrDateDB.get(pos))
                        .putString("desc_news", arrDescriptionDB.get(pos)).putString("link_news", arrLinkDB.get(pos))
                        .putString("type_news", "Buissness").putString("save_news", arrSaveNewsDB.get(pos)).commit();

                startActivity(new Intent(getActivity(), NewsDetailActivity.class));
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause left checkLoop true, and a new loop that starts with it still true would exit at
        // once, so it is reset before timerRSS.
        checkLoop = false;
        timerRSS();
    }

    /**
     * Each call starts a new polling thread in place of the last one, which it interrupts.
     * checkLoop is reset before every call so the new loop runs.
     */
    private void timerRSS() {
        if (pollThread != null) {
            pollThread.interrupt();
        }
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts a CheckGetRSS every 5 seconds until checkLoop is set or a newer loop
                // takes over. onPause and hiding the page set it.
                while (checkLoop == false && pollThread == Thread.currentThread()) {
                    try {
                        // Sleeps before each execute, so the first check comes five seconds after
                        // the loop starts; an interrupt during the sleep ends this thread through
                        // the catch.
                        Thread.sleep(5000);
                        new CheckGetRSS().execute();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                }
            }
        });
        // Assigned before start so that the new thread's first loop check already sees itself as
        // the current poller and does not exit.
        pollThread = t;
        t.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops polling at the loop's next check; a loop already in its sleep still starts one
        // more CheckGetRSS before it sees the flag.
        checkLoop = true;

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // On becoming visible after the view exists, this restarts polling and refreshes at once;
        // on becoming hidden, it stops polling. Before onCreateView, isFirstTime is still true, so
        // nothing starts.
        if (isVisibleToUser) {
            if (!isFirstTime) {

                checkLoop = false;
                timerRSS();
                new GetRSS().execute();
            }
        } else {
            Log.i("====", "TIME CANCEL");
            checkLoop = true;
        }
    }

    /**
     * Background refresh started by the polling thread. It follows the same fetch and store steps
     * as GetRSS but shows no progress bar, and after reloading stored rows it only notifies the
     * adapter instead of setting it.
     */
    public class CheckGetRSS extends AsyncTask<String, String, String> {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... strings) {

            // Cleared first so that each run holds only the current download's items.
            arrImage.clear();
            arrDate.clear();
            arrTitle.clear();
            arrDescription.clear();
            arrLink.clear();

            org.jsoup.nodes.Document doc = null;
            // If the download fails, doc stays null and nothing is stored, but onPostExecute still
            // reloads the rows already in the database.
            try {
                doc = Jsoup.connect("http://news.google.com/news?cf=all&hl=en&ned=en_pk&topic=b&output=rss").get();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (doc != null) {
                // Adds one entry per description, with an empty string when the text has no "img",
                // so arrImage stays index-aligned with arrDescription; attr returns the src of the
                // first matched img that has one.
                for (Element descl : doc.select("item description")) {
                    String val = descl.text(); // get value
                    if (val.contains("img")) {

                        org.jsoup.nodes.Document fragmentDocument = Jsoup.parse(val);
                        String img_url = fragmentDocument.select("img").attr("src");
                        System.out.println(img_url); // print value to log cat
                        arrImage.add(img_url);
                    } else {
                        arrImage.add("");
                    }
                }

                for (Element descl : doc.select("item description")) {
                    String desc = descl.text(); // get value
                    arrDescription.add(desc);
                }

                // Each item adds one entry per matching child element, so index k lines up across
                // the lists only when every item has exactly one link, pubDate, title and
                // description.
                for (Element descl : doc.select("item")) {
                    for (Element dt : descl.select("link")) {
                        String dates = dt.text();
                        arrLink.add(dates);
                    }
                }

                for (Element descl : doc.select("item")) {
                    for (Element dt : descl.select("pubDate")) {
                        String dates = dt.text();
                        arrDate.add(dates);
                    }
                }

                for (Element descl : doc.select("item")) {
                    for (Element ds : descl.select("title")) {
                        String title = ds.text();
                        arrTitle.add(title);
                    }
                }


                // contacts may be null, in which case the link list stays empty and every feed
                // item counts as new.
                List<Contact> contacts = db.getAllBuisness();
                ArrayList<String> arrCheckLInk = new ArrayList<>();
                if (contacts != null) {
                    for (Contact cn : contacts) {
                        arrCheckLInk.add(cn._link);
                    }
                }
                // Reads arrLink, arrDate, arrImage and arrDescription at k, so each must be at
                // least as long as arrTitle.
                for (int k = 0; k < arrTitle.size(); k++) {

                    // Uses the link as the identity of a stored item. A feed item is stored only
                    // if no stored row has the same link.
                    if (!arrCheckLInk.contains(arrLink.get(k))) {
                        String dateCoverted = arrDate.get(k);
                        String dateFinal = "";
                        // Parses the pubDate text with an RFC 822 style pattern and reformats it
                        // in Asia/Karachi, so 09:30:00 GMT prints as 14:30:00 +0500. If parsing
                        // fails, dateFinal stays empty and the stored date becomes " PKT".
                        SimpleDateFormat input = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
                        try {
                            input.setTimeZone(TimeZone.getTimeZone("Asia/Karachi"));
                            Date newDate = input.parse(dateCoverted);
                            dateFinal = input.format(newDate);
                        } catch (Exception e) {
                        }
                        // Keeps the text before the space that precedes the zone offset, then
                        // appends " PKT". In Asia/Karachi the offset is +0500, so "... 14:30:00
                        // +0500" becomes "... 14:30:00 PKT". Without a '+' the text is kept whole.
                        int plusIndex = dateFinal.lastIndexOf("+");
                        String exactdate = plusIndex > 0 ? dateFinal.substring(0, plusIndex - 1) : dateFinal;
                        String pkTime = exactdate + " PKT";

                        db.addBuissness(new Contact(arrTitle.get(k), arrImage.get(k), pkTime, arrDescription.get(k), arrLink.get(k), ""));
                    }

                }

            }
            // The result is ignored; onPostExecute reads the database again instead.
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            Log.i("!!!", "notify");
            // Reloads all stored rows, not only the new ones; a null result shows a toast only
            // while the fragment is still attached to an activity.
            List<Contact> contacts = db.getAllBuisness();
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
                    // Runs once per row, so a result with zero rows empties the lists without
                    // notifying the adapter.
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Foreground load used when the view is created and when the page becomes visible. It shows
     * progressRSS while it runs, fetches and stores like CheckGetRSS, then reloads stored rows and
     * sets the adapter.
     */
    public class GetRSS extends AsyncTask<String, String, String> {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown here and hidden in onPostExecute, both on the main thread.
            progressRSS.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {

            arrImage.clear();
            arrDate.clear();
            arrTitle.clear();
            arrDescription.clear();
            arrLink.clear();

            org.jsoup.nodes.Document doc = null;
            try {
                doc = Jsoup.connect("http://news.google.com/news?cf=all&hl=en&ned=en_pk&topic=b&output=rss").get();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (doc != null) {
                for (Element descl : doc.select("item description")) {
                    String val = descl.text(); // get value
                    if (val.contains("img")) {

                        org.jsoup.nodes.Document fragmentDocument = Jsoup.parse(val);
                        String img_url = fragmentDocument.select("img").attr("src");
                        System.out.println(img_url); // print value to log cat
                        arrImage.add(img_url);
                    } else {
                        arrImage.add("");
                    }
                }

                for (Element descl : doc.select("item description")) {
                    String desc = descl.text(); // get value
                    arrDescription.add(desc);
                }

                for (Element descl : doc.select("item")) {
                    for (Element dt : descl.select("link")) {
                        String dates = dt.text();
                        arrLink.add(dates);
                    }
                }

                for (Element descl : doc.select("item")) {
                    for (Element dt : descl.select("pubDate")) {
                        String dates = dt.text();
                        arrDate.add(dates);
                    }
                }

                for (Element descl : doc.select("item")) {
                    for (Element ds : descl.select("title")) {
                        String title = ds.text();
                        arrTitle.add(title);
                    }
                }


                List<Contact> contacts = db.getAllBuisness();
                ArrayList<String> arrCheckLInk = new ArrayList<>();
                if (contacts != null) {
                    for (Contact cn : contacts) {
                        arrCheckLInk.add(cn._link);
                    }
                }
                for (int k = 0; k < arrTitle.size(); k++) {

                    if (!arrCheckLInk.contains(arrLink.get(k))) {
                        String dateCoverted = arrDate.get(k);
                        String dateFinal = "";
                        SimpleDateFormat input = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
                        try {
                            input.setTimeZone(TimeZone.getTimeZone("Asia/Karachi"));
                            Date newDate = input.parse(dateCoverted);
                            dateFinal = input.format(newDate);
                        } catch (Exception e) {
                        }
                        int plusIndex = dateFinal.lastIndexOf("+");
                        String exactdate = plusIndex > 0 ? dateFinal.substring(0, plusIndex - 1) : dateFinal;
                        String pkTime = exactdate + " PKT";

                        db.addBuissness(new Contact(arrTitle.get(k), arrImage.get(k), pkTime, arrDescription.get(k), arrLink.get(k), ""));
                    }

                }

            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Hidden before the null check, so the bar goes away even when no rows are found.
            progressRSS.setVisibility(View.GONE);
            List<Contact> contacts = db.getAllBuisness();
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
                    // Runs once per row, so the list gets its adapter only when at least one row
                    // is stored; getCount then reads the refilled lists.
                    itcItems.setAdapter(adapter);
                }
            }
        }
    }

    //Adapter
    public class CustomAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The row count comes from arrTitleDB, so every other *DB list must be at least as
            // long.
            return arrTitleDB.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows are read by position straight from the *DB lists, not through this method.
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The click handler uses pos, not this id, to find the row.
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {

            // Inflates a new row view on every call instead of reusing the view passed in;
            // getActivity must be non-null, so the fragment must be attached.
            LayoutInflater inflter = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflter.inflate(R.layout.custom_list, null);

            ImageView image = (ImageView) view
                    .findViewById(R.id.image);
            TextView textTitle = (TextView) view.findViewById(R.id.textTitle);
            TextView textDate = (TextView) view.findViewById(R.id.textDate);

            // Any exception while filling the row is printed, and the row is returned partly
            // filled.
            try {

                textTitle.setText(arrTitleDB.get(position));
                textDate.setText(arrDateDB.get(position));


                Picasso.with(getActivity())
                        .load("http:" + arrImageDB.get(position))
                        .placeholder(R.drawable.news_icon)
                        .error(R.drawable.news_icon)
                        .into(image);


            } catch (Exception e) {
                e.printStackTrace();
            }

            return view;
        }

    }



}
