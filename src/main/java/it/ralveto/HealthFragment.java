/*
 * Shows a list of health news that is kept in a local database and refreshed from an RSS feed.
 * GetRSS and CheckGetRSS both download the feed with Jsoup and fill five shared feed lists, one
 * entry per item. They insert each item whose link is not yet stored through DatabaseHandler, then
 * reload every stored row into the *DB lists that CustomAdapter and the click handler read. GetRSS
 * also drives the progress bar and attaches the adapter; CheckGetRSS only notifies it. A polling
 * thread, started by onResume and by becoming visible, launches CheckGetRSS every five seconds,
 * and checkLoop stops it.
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

public class HealthFragment extends Fragment {

    private ProgressBar progressRSS;
    private ListView itcItems;
    private CustomAdapter adapter;
    private DatabaseHandler db;
    private SharedPreferences shp;

    //feed lists
    private ArrayList<String> arrImage = new ArrayList<String>();
    private ArrayList<String> arrDate = new ArrayList<String>();
    private ArrayList<String> arrTitle = new ArrayList<String>();
    private ArrayList<String> arrDescription = new ArrayList<String>();
    private ArrayList<String> arrLink = new ArrayList<String>();

    //database list
    private ArrayList<Integer> arrIdDB = new ArrayList<Integer>();
    private ArrayList<String> arrImageDB = new ArrayList<String>();
    private ArrayList<String> arrDateDB = new ArrayList<String>();
    private ArrayList<String> arrTitleDB = new ArrayList<String>();
    private ArrayList<String> arrDescriptionDB = new ArrayList<String>();
    private ArrayList<String> arrLinkDB = new ArrayList<String>();
    private ArrayList<String> arrSaveNewsDB = new ArrayList<String>();
    private ArrayList<String> arrTitleCheck = new ArrayList<String>();

    private CountDownTimer timer;
    /**
     * Starts true and is cleared in onCreateView, so setUserVisibleHint starts no fetch before the
     * views exist.
     */
    private boolean isFirstTime = true;

    /**
     * Written on the UI thread and read by the polling thread; volatile makes each write visible
     * to that thread's next loop check.
     */
    private volatile boolean checkLoop = false;
    /**
     * Volatile because the polling thread compares itself with this field on every pass to find
     * out whether it has been replaced.
     */
    private volatile Thread pollThread;

    /**
     * Returns a new fragment each call; the context argument is not used.
     */
    public static Fragment newInstance(Context conext) {
        HealthFragment f = new HealthFragment();
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // From here on, setUserVisibleHint(true) may run GetRSS, whose onPreExecute and
        // onPostExecute use progressRSS and itcItems, which are assigned below.
        isFirstTime = false;


        View rootView = inflater.inflate(R.layout.newslist_fragment,
                container, false);

        // These preferences carry the tapped item to NewsDetailActivity, written by the click
        // handler below.
        shp = getActivity().getSharedPreferences("poovee", getActivity().MODE_PRIVATE);

        db = new DatabaseHandler(getActivity());

        adapter = new CustomAdapter();

        itcItems = (ListView) rootView.findViewById(R.id.listMainView);
        progressRSS = (ProgressBar) rootView.findViewById(R.id.progressRSS);


        // First load; its onPostExecute calls setAdapter, so the list stays unattached until this
        // task finishes with at least one stored row.
        new GetRSS().execute();

        itcItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // position indexes the *DB lists, which are filled in database order and so match
                // the adapter rows; tapping the third row writes arrIdDB.get(2), arrTitleDB.get(2)
                // and so on. commit() writes synchronously, so the values are stored before the
                // detail activity starts.
                shp.edit().putInt("id_news", arrIdDB.get(position)).putString("title_news", arrTitleDB.get(position)).putString("image_news", arrImageDB.get(position)).putString("date_news", arrDateDB.get(position)).putString("desc_news", arrDescriptionDB.get(position)).putString("link_news", arrLinkDB.get(position)).putString("type_news", "Health").putString("save_news", arrSaveNewsDB.get(position)).commit();

                startActivity(new Intent(getActivity(), NewsDetailActivity.class));

            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Cleared before timerRSS so the new thread's loop condition holds; a true value left from
        // onPause would end it at once.
        checkLoop = false;
        timerRSS();
    }

    // Polls the feed every 5 seconds until checkLoop is set
    private void timerRSS() {
        // Each call starts a new thread and interrupts the one before it, which then ends.
        // Setting checkLoop to true stops the current one.
        if (pollThread != null) {
            pollThread.interrupt();
        }
        // The loop sleeps first, so the first CheckGetRSS runs five seconds after start, not
        // immediately.
        pollThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (checkLoop == false && pollThread == Thread.currentThread()) {
                    try {
                        // An interrupt from a later timerRSS call lands here during the sleep and
                        // ends the thread through the return below.
                        Thread.sleep(5000);
                        new CheckGetRSS().execute();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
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
        // The polling thread only sees this after its current sleep ends, and it launches one more
        // CheckGetRSS before it rechecks the flag and exits.
        checkLoop = true;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            //Timer here
            if (isFirstTime == false) {
                // Showing the page starts a polling thread in place of the last one and an
                // immediate fetch with the progress bar. Hiding it stops polling without waiting for onPause.
                checkLoop = false;
                timerRSS();
                new GetRSS().execute();
            }

        } else {
            //No timer here
            Log.i("====", "TIME CANCEL");
            // Hiding the page ends polling the same way onPause does, after at most one more sleep
            // and fetch.
            checkLoop = true;
        }
    }

    /**
     * Rows come only from the *DB lists, so the list shows what the database held at the last
     * onPostExecute, not the raw feed.
     */
    public class CustomAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Every *DB list gets one entry per stored row in the same loop, so the title count
            // equals the row count.
            return arrTitleDB.size();
        }

        @Override
        public Object getItem(int position) {
            // No item object is exposed; callers use the position to index the *DB lists.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A fresh row view is inflated on every call; convertView is not reused.
            View view = inflater.inflate(R.layout.custom_list, null);

            ImageView images = (ImageView) view.findViewById(R.id.image);
            TextView textTitle = (TextView) view.findViewById(R.id.textTitle);
            TextView textDate = (TextView) view.findViewById(R.id.textDate);

            // An exception here is only logged, and the row is still returned with whatever fields
            // were set before it.
            try {

                textTitle.setText(arrTitleDB.get(position));

                textDate.setText(arrDateDB.get(position));

                //here we will use the Picasso Library to load the image from the Url and set it in the ImageView
                Picasso.with(getActivity())
                        .load("https:" + arrImageDB.get(position))
                        .placeholder(R.drawable.news_icon)
                        .error(R.drawable.news_icon)
                        .into(images); //This will set the image into the ImageView


            } catch (Exception e) {
                e.printStackTrace();
            }

            return view;
        }
    }

    /**
     * Background refresh started by the polling thread: the same download and insert as GetRSS,
     * with no progress bar and only a notify on the existing adapter.
     */
    public class CheckGetRSS extends AsyncTask<String, String, String> {

        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            // These lists are fields shared with GetRSS, so each run starts empty before it
            // appends the current feed.
            arrImage.clear();
            arrDate.clear();
            arrTitle.clear();
            arrDescription.clear();
            arrLink.clear();

            Document doc = null;
            try {
                // Connect to the web site
                doc = Jsoup.connect("https://news.google.com/news?cf=all&hl=en&ned=en_pk&topic=m&output=rss").get();

            } catch (IOException e) {
                e.printStackTrace();
            }


            if (doc != null) {

                // text() of an RSS description gives its escaped HTML as plain text. Parsing that
                // text again lets select("img").attr("src") read the src of the first image.
                for (Element in : doc.select("item description")) {
                    String temp = in.text();

                    if (temp.contains("img")) {

                        String imgSrc = Jsoup.parse(temp).select("img").attr("src");
                        System.out.println(imgSrc);

                        arrImage.add(imgSrc);

                    } else {

                        // An empty entry keeps arrImage at one entry per description even when an
                        // item has no image.
                        arrImage.add("");
                    }
                }

                // The insert loop below reads all five feed lists by the same index i. It relies on them
                // lining up entry for entry with the titles.
                for (Element in : doc.select("item description")) {
                    String temp = in.text();
                    arrDescription.add(temp);
                }

                // Each item's own link, pubDate and title are collected in three separate passes,
                // in document order.
                for (Element descLink : doc.select("item")) {

                    for (Element in : descLink.select("link")) {
                        String temp = in.text();
                        arrLink.add(temp);
                    }
                }

                for (Element descDate : doc.select("item")) {

                    for (Element in : descDate.select("pubDate")) {
                        String temp = in.text();
                        arrDate.add(temp);
                    }
                }

                for (Element descTitle : doc.select("item")) {

                    for (Element in : descTitle.select("title")) {
                        String temp = in.text();
                        arrTitle.add(temp);
                    }
                }

                //INSERT FUNCTION BEGIN
                List<Contact> contacts = db.getAllHealth();
                // The links of stored rows act as the duplicate key: a feed item whose link is
                // already here is skipped.
                ArrayList<String> arrCheckLInk = new ArrayList<String>();

                // A null result is treated as an empty database, so every feed item is inserted.
                if (contacts != null) {
                    for (Contact cn : contacts) {
                        arrCheckLInk.add(cn._link);
                    }
                }

                // arrCheckLInk isn't updated inside this loop, so a link that appears twice in one
                // feed is inserted once for each time it appears.
                for (int i = 0; i < arrTitle.size(); i++) {

                    if (!arrCheckLInk.contains(arrLink.get(i))) {

                        String dateCoverted = arrDate.get(i);

                        // Parsing and formatting with the same formatter, after setting the
                        // Karachi zone, converts the pubDate to that zone; a time of 10:00:00 GMT
                        // comes out as 15:00:00 +0500.
                        SimpleDateFormat input = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
                        String dateFinal = "";
                        try {
                            input.setTimeZone(TimeZone.getTimeZone("Asia/Karachi"));

                            Date newDate = input.parse(dateCoverted); // parse input

                            dateFinal = input.format(newDate);    // format output

                        } catch (Exception e) {
                        }

                        // lastIndexOf finds the "+" of the offset, and the substring cut at
                        // plusIndex - 1 drops the space before it too, so "… 15:00:00 +0500"
                        // becomes "… 15:00:00" and then gets " PKT". If parsing failed, dateFinal
                        // is "" with no "+", and the stored date is just " PKT".
                        int plusIndex = dateFinal.lastIndexOf("+");
                        String initialDate = plusIndex > 0 ? dateFinal.substring(0, plusIndex - 1) : dateFinal;

                        String pktDate = initialDate + " PKT";

                        db.addHealth(new it.database.Contact(arrTitle.get(i), arrImage.get(i), pktDate, arrDescription.get(i), arrLink.get(i), ""));
                    }
                }
                //INSERT FUNCTION END

            }

            // The result is unused; onPostExecute reads the database directly.
            return null;

        }

        @Override
        protected void onPostExecute(String strFromDoInBg) {
            // Runs on the UI thread after the inserts and rebuilds the displayed lists from the
            // whole table, not just the new items.
            super.onPostExecute(strFromDoInBg);

            Log.i("!!!","notify");
            //READ FUNCTION BEGIN
            List<Contact> contacts = db.getAllHealth();
            // When null, the *DB lists keep their earlier contents and the screen is not changed.
            if (contacts == null) {
                if (getActivity() != null) Toast.makeText(getActivity(), "No Item found in database", Toast.LENGTH_SHORT).show();
            } else {

                // All seven lists are cleared and refilled together, which keeps each position
                // pointing at the same row in every list.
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

                    // Called once for each row; with an empty, non-null result the lists are
                    // cleared but no notify is made.
                    adapter.notifyDataSetChanged();
                }

            }
            //READ FUNCTION END
        }

    }

    /**
     * Foreground load started from onCreateView and when the page becomes visible. It shows
     * progressRSS during the fetch and attaches the adapter to the ListView afterwards.
     */
    public class GetRSS extends AsyncTask<String, String, String> {

        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            // Runs on the UI thread before doInBackground, so the bar is visible for the whole
            // download and insert.
            progressRSS.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {

            // Same shared feed lists as CheckGetRSS; this task and a polling run both clear and
            // append them.
            arrImage.clear();
            arrDate.clear();
            arrTitle.clear();
            arrDescription.clear();
            arrLink.clear();

            Document doc = null;
            try {
                // Connect to the web site
                doc = Jsoup.connect("https://news.google.com/news?cf=all&hl=en&ned=en_pk&topic=m&output=rss").get();

            } catch (IOException e) {
                e.printStackTrace();
            }


            if (doc != null) {

                for (Element in : doc.select("item description")) {
                    String temp = in.text();

                    // Same image rule as CheckGetRSS: the first img src, or an empty entry when
                    // the text has no "img".
                    if (temp.contains("img")) {

                        String imgSrc = Jsoup.parse(temp).select("img").attr("src");
                        System.out.println(imgSrc);

                        arrImage.add(imgSrc);

                    } else {

                        arrImage.add("");
                    }
                }

                for (Element in : doc.select("item description")) {
                    String temp = in.text();
                    arrDescription.add(temp);
                }

                for (Element descLink : doc.select("item")) {

                    for (Element in : descLink.select("link")) {
                        String temp = in.text();
                        arrLink.add(temp);
                    }
                }

                for (Element descDate : doc.select("item")) {

                    for (Element in : descDate.select("pubDate")) {
                        String temp = in.text();
                        arrDate.add(temp);
                    }
                }

                for (Element descTitle : doc.select("item")) {

                    for (Element in : descTitle.select("title")) {
                        String temp = in.text();
                        arrTitle.add(temp);
                    }
                }

                //INSERT FUNCTION BEGIN
                List<Contact> contacts = db.getAllHealth();
                // Stored links serve as the duplicate key here too, checked against each feed
                // item's link below.
                ArrayList<String> arrCheckLInk = new ArrayList<String>();

                if (contacts != null) {
                    for (Contact cn : contacts) {
                        arrCheckLInk.add(cn._link);
                    }
                }

                for (int i = 0; i < arrTitle.size(); i++) {

                    if (!arrCheckLInk.contains(arrLink.get(i))) {

                        String dateCoverted = arrDate.get(i);

                        // Converts the pubDate to the Karachi zone, as in CheckGetRSS; the " PKT"
                        // suffix replaces the numeric offset below.
                        SimpleDateFormat input = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
                        String dateFinal = "";
                        try {
                            input.setTimeZone(TimeZone.getTimeZone("Asia/Karachi"));

                            Date newDate = input.parse(dateCoverted); // parse input

                            dateFinal = input.format(newDate);    // format output

                        } catch (Exception e) {
                        }

                        int plusIndex = dateFinal.lastIndexOf("+");
                        String initialDate = plusIndex > 0 ? dateFinal.substring(0, plusIndex - 1) : dateFinal;

                        String pktDate = initialDate + " PKT";

                        // Only items not already stored reach this insert; rows already in the
                        // table are left as they are.
                        db.addHealth(new it.database.Contact(arrTitle.get(i), arrImage.get(i), pktDate, arrDescription.get(i), arrLink.get(i), ""));
                    }
                }
                //INSERT FUNCTION END

            }

            return null;

        }

        @Override
        protected void onPostExecute(String strFromDoInBg) {
            super.onPostExecute(strFromDoInBg);

            // Hidden before the database read, so the bar is also cleared when that read returns
            // null.
            progressRSS.setVisibility(View.GONE);

            //READ FUNCTION BEGIN
            List<Contact> contacts = db.getAllHealth();
            if (contacts == null) {
                // getActivity() is checked because the fragment may have been detached while the
                // download ran.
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

                    // setAdapter runs once per row and attaches the adapter on the first pass;
                    // with an empty, non-null result this call is never made.
                    itcItems.setAdapter(adapter);
                }

            }
            //READ FUNCTION END
        }

    }
}
