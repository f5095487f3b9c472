/*
 * Fetches technology news from an RSS feed, stores items not already saved in a local database,
 * and lists every stored row. Tapping a row copies its fields into shared preferences and opens a
 * detail screen. GetRSS runs when the view is created and again each time the fragment becomes
 * visible. It shows a progress bar and attaches the adapter. A background thread started in
 * onResume or on becoming visible launches CheckGetRSS every five seconds, which does the same
 * fetch but only notifies the adapter. Both tasks fill the feed arrays by parallel index, insert
 * new items, then reload all rows into the DB arrays that the adapter and click handler read;
 * setting checkLoop on pause or hide stops the polling.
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

import ixdara.eboundservices.com.ixdara.NewsDetailActivity;

public class TechnologyFragment extends Fragment {

    private ListView itcItems;
    private DatabaseHandler db;
    private CustomAdapter adapter;
    private SharedPreferences shp;
    private ProgressBar progressRSS;
    /**
     * Feed arrays, rebuilt on each fetch. Index i names the same feed item across all five only
     * when every item has exactly one description, link, pubDate and title.
     */
    private ArrayList<String> arrImage = new ArrayList<String>();
    private ArrayList<String> arrDate = new ArrayList<String>();
    private ArrayList<String> arrTitle = new ArrayList<String>();
    private ArrayList<String> arrDescription = new ArrayList<String>();
    private ArrayList<String> arrLink = new ArrayList<String>();

    /**
     * Snapshot of every row returned by db.getAllTechnology(), in the same order, so a list
     * position indexes all seven arrays alike.
     */
    private ArrayList<Integer> arrIdDB = new ArrayList<Integer>();
    private ArrayList<String> arrImageDB = new ArrayList<String>();
    private ArrayList<String> arrDateDB = new ArrayList<String>();
    private ArrayList<String> arrTitleDB = new ArrayList<String>();
    private ArrayList<String> arrDescriptionDB = new ArrayList<String>();
    private ArrayList<String> arrLinkDB = new ArrayList<String>();
    private ArrayList<String> arrSaveNewsDB = new ArrayList<String>();
    private ArrayList<String> arrTitleCheck = new ArrayList<String>();
    private CountDownTimer timer;
    private boolean isFirstTime = true;
    /**
     * Written on the main thread and read by the poll thread, hence volatile.
     */
    private volatile boolean checkLoop = false;
    /**
     * The current poll thread; an older thread sees it is no longer this value and leaves its
     * loop.
     */
    private volatile Thread pollThread;

    /**
     * The context argument is not used; each call returns a new fragment with no arguments.
     */
    public static Fragment newInstance(Context conext) {
        TechnologyFragment s = new TechnologyFragment();
        return s;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Cleared once the view exists, so later visibility changes may use db and progressRSS,
        // which stay null until this method sets them.
        isFirstTime = false;

        View v = inflater.inflate(R.layout.newslist_fragment, container,
                false);
        // The click handler writes the chosen row into this preferences file under the *_news
        // keys.
        shp = getActivity().getSharedPreferences("poovee", Context.MODE_PRIVATE);
        db = new DatabaseHandler(getActivity());
        adapter = new CustomAdapter();

        itcItems = (ListView) v.findViewById(R.id.listMainView);
        progressRSS = (ProgressBar) v.findViewById(R.id.progressRSS);

        // First fetch; its onPostExecute attaches the adapter once rows have been loaded.
        new GetRSS().execute();

        itcItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The position indexes the DB arrays, which match the adapter because getCount
                // uses arrTitleDB.size(). commit() writes synchronously, so the values are stored
                // before the detail activity starts.
                shp.edit().putInt("id_news", arrIdDB.get(position))
                        .putString("title_news", arrTitleDB.get(position))
                        .putString("image_news", arrImageDB.get(position))
                        .putString("date_news", arrDateDB.get(position))
                        .putString("desc_news", arrDescriptionDB.get(position))
                        .putString("link_news", arrLinkDB.get(position))
                        .putString("type_news", "Technology")
                        .putString("save_news", arrSaveNewsDB.get(position))
                        .commit();

                startActivity(new Intent(getActivity(), NewsDetailActivity.class));

            }
        });

        return v;
    }

    /**
     * Builds each row from the DB arrays by position; the row count is the number of stored
     * titles.
     */
    public class CustomAdapter extends BaseAdapter {

        @Override
        public int getCount() {

            return arrTitleDB.size();
        }

        @Override
        public Object getItem(int position) {
            // Items are not exposed through the adapter; callers read the DB arrays by position
            // instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.custom_list, null);
            ImageView image = (ImageView) view.findViewById(R.id.image);
            TextView textTitle = (TextView) view.findViewById(R.id.textTitle);
            TextView textDate = (TextView) view.findViewById(R.id.textDate);

            try {
                textTitle.setText(arrTitleDB.get(position));
                textDate.setText(arrDateDB.get(position));

                // The stored image value gets an "http:" prefix, so it is expected to start with
                // "//". The placeholder and the error image are the same icon, so a missing or
                // failed image looks like one still loading.
                Picasso.with(getActivity())
                        .load("http:" + arrImageDB.get(position))
                        .placeholder(R.drawable.news_icon)
                        .error(R.drawable.news_icon)
                        .into(image);

            } catch (Exception e) {
                // If any step fails, the row is still returned with whatever fields were set
                // before the exception.
                e.printStackTrace();
            }


            return view;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reset first, or the new poll thread's loop condition would be false at once and it would
        // exit.
        checkLoop = false;
        timerRSS();
    }

    // Polls the feed every five seconds until checkLoop is set
    private void timerRSS() {
        // Interrupting wakes the old thread from its sleep; its catch block then returns, so only
        // one poll thread keeps running.
        if (pollThread != null) {
            pollThread.interrupt();
        }
        pollThread = new Thread(new Runnable() {

            @Override
            public void run() {
                // The thread only notices checkLoop between sleeps, so it may start one more check
                // up to five seconds after being stopped. A newer thread, which interrupts this
                // one, ends it at once.
                while (!checkLoop && pollThread == Thread.currentThread()) {
                    try {
                        Thread.sleep(5000);
                        // Each tick starts a new CheckGetRSS without waiting for the previous one,
                        // so a slow fetch can overlap the next.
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
        // Polling ends after the current sleep; any fetch task already started still runs to
        // completion.
        checkLoop = true;

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {

            // Before onCreateView has run, this branch is skipped, since db and progressRSS are
            // still null.
            if (!isFirstTime) {
                checkLoop = false;
                timerRSS();
                // A full fetch with the progress bar also runs, alongside the restarted polling.
                new GetRSS().execute();
            }

        } else {
            Log.i("====", "TIME CANCEL");
            // Stops polling when the fragment is hidden, for example when another page is shown.
            checkLoop = true;

        }
    }

    public class GetRSS extends AsyncTask<String, String, String> {

        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Stays visible until onPostExecute hides it.
            progressRSS.setVisibility(View.VISIBLE);


        }

        @Override
        protected String doInBackground(String... params) {

            // Cleared so the arrays hold only this fetch's items. The same arrays are also filled
            // by CheckGetRSS.
            arrImage.clear();
            arrDate.clear();
            arrTitle.clear();
            arrDescription.clear();
            arrLink.clear();

            org.jsoup.nodes.Document doc = null;
            try {

                // Jsoup parses the response as HTML. On an IOException doc stays null, nothing is
                // inserted, and onPostExecute still reloads the rows already stored.
                doc = Jsoup
                        .connect(
                                "http://news.google.com/news?cf=all&hl=en&ned=en_pk&topic=tc&output=rss")
                        .get();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (doc != null) {

                // The description's text is the item's markup as a string. It is parsed again to
                // take the src of the first img that has one. The contains("img") test is only a
                // substring check, so text that mentions "img" without a tag yields "".
                for (org.jsoup.nodes.Element desc : doc.select("item description")) {

                    String unescapedHtml = desc.text();

                    if (unescapedHtml.contains("img")) {

                        String src = Jsoup.parse(unescapedHtml).select("img")
                                .attr("src");
                        System.out.println(src);
                        arrImage.add(src);

                    } else {
                        // An empty string keeps arrImage the same length as the description list.
                        arrImage.add("");
                    }

                }

                // A second pass over the same descriptions keeps their full markup text for the
                // detail view.
                for (org.jsoup.nodes.Element desc : doc.select("item description")) {

                    String unescapedHtml = desc.text();

                    arrDescription.add(unescapedHtml);
                }

                // Every link element inside an item is added, so an item with none or several
                // would shift later indexes against the titles.
                for (org.jsoup.nodes.Element descl : doc.select("item")) {
                    for (org.jsoup.nodes.Element desc : descl.select("link")) {
                        String unescapedHtml = desc.text();
                        arrLink.add(unescapedHtml);
                    }
                }

                for (org.jsoup.nodes.Element descDate : doc.select("item")) {
                    for (org.jsoup.nodes.Element desc : descDate
                            .select("pubDate")) {

                        String unescapedHtml = desc.text();
                        arrDate.add(unescapedHtml);
                    }

                }
                // Titles drive the insert loop below, which reads the other arrays at the same
                // index.
                for (org.jsoup.nodes.Element descDetail : doc.select("item")) {

                    for (org.jsoup.nodes.Element desct : descDetail
                            .select("title")) {
                        String unescapedHtml = desct.text();
                        arrTitle.add(unescapedHtml);
                    }
                }
                // Links of rows already in the database, used below to skip items stored by an
                // earlier fetch.
                List<Contact> contacts = db.getAllTechnology();
                // A plain list, so each contains() lookup below scans every stored link.
                ArrayList<String> arrCheckLInk = new ArrayList<String>();
                if (contacts != null) {
                    for (Contact cn : contacts) {
                        arrCheckLInk.add(cn._link);
                    }
                }

                // add value in sqlLiteDatabase
                for (int i = 0; i < arrTitle.size(); i++) {
                    // Rows are matched on the link. A feed item is inserted only when its link is
                    // not already stored.
                    if (!arrCheckLInk.contains(arrLink.get(i))) {
                        String dateCoverted = arrDate.get(i);
                        String dateFinal = "";
                        // Locale.US lets English day and month names parse whatever the device
                        // locale is.
                        SimpleDateFormat format = new SimpleDateFormat(
                                "EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);


                        try {
                            // The parsed instant is re-formatted in the Karachi zone, so a pubDate
                            // at 09:30:00 GMT is formatted as 14:30:00 +0500.
                            format.setTimeZone(TimeZone.getTimeZone("Asia/Karachi"));
                            Date newDate = format.parse(dateCoverted);
                            dateFinal = format.format(newDate);

                        } catch (Exception e) {

                        }
                        // A formatted date ends in a space and a "+0500" offset, since Karachi is
                        // five hours ahead of UTC. Cutting at lastIndexOf("+") - 1 drops both, so
                        // "... 14:30:00 +0500" is stored as "... 14:30:00 PKT". A date that did
                        // not parse stays "".
                        int plusIndex = dateFinal.lastIndexOf("+");
                        // When parsing failed, dateFinal is "", plusIndex is -1, and the stored
                        // date becomes just " PKT".
                        String initialDate = plusIndex > 0 ? dateFinal.substring(0, plusIndex - 1) : dateFinal;
                        String pktDate = initialDate + " PKT";

                        // The last constructor argument is an empty string for each new row.
                        db.addTechnology(new Contact(arrTitle.get(i), arrImage.get(i), pktDate, arrDescription.get(i), arrLink.get(i), ""));
                    }

                }

            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Hidden before the rows are read, whether or not the fetch succeeded.
            progressRSS.setVisibility(View.GONE);

            // Reads every stored row, so the list shows items from earlier fetches too, not only
            // the current feed.
            List<Contact> contacts = db.getAllTechnology();

            if (contacts == null) {

                // The task may finish after the fragment has detached; the toast is skipped then.
                if (getActivity() != null) Toast.makeText(getActivity(), "No Item found in database",
                        Toast.LENGTH_SHORT).show();
            } else {

// clear old arraylist for new assigning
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


                    // Attaching the adapter makes the list call getCount and getView against the
                    // refilled arrays.
                    itcItems.setAdapter(adapter);
                }

            }

        }

    }


    /**
     * Polling variant of GetRSS: no progress bar, and it notifies the adapter rather than
     * attaching it, so the list shows nothing until GetRSS has attached the adapter.
     */
    public class CheckGetRSS extends AsyncTask<String, String, String> {

        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... params) {

            // Shares the feed arrays with GetRSS, whose fetch may be running at the same time.
            arrImage.clear();
            arrDate.clear();
            arrTitle.clear();
            arrDescription.clear();
            arrLink.clear();

            org.jsoup.nodes.Document doc = null;
            try {

                doc = Jsoup
                        .connect(
                                "http://news.google.com/news?cf=all&hl=en&ned=en_pk&topic=tc&output=rss")
                        .get();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (doc != null) {

                for (org.jsoup.nodes.Element desc : doc.select("item description")) {

                    String unescapedHtml = desc.text();

                    if (unescapedHtml.contains("img")) {

                        String src = Jsoup.parse(unescapedHtml).select("img")
                                .attr("src");
                        System.out.println(src);
                        arrImage.add(src);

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
                    for (org.jsoup.nodes.Element desc : descDate
                            .select("pubDate")) {

                        String unescapedHtml = desc.text();
                        arrDate.add(unescapedHtml);
                    }

                }

                for (org.jsoup.nodes.Element descDetail : doc.select("item")) {
                    for (org.jsoup.nodes.Element desct : descDetail
                            .select("title")) {
                        String unescapedHtml = desct.text();
                        arrTitle.add(unescapedHtml);
                    }
                }


                List<Contact> contacts = db.getAllTechnology();
                ArrayList<String> arrCheckLInk = new ArrayList<String>();
                if (contacts != null) {
                    for (Contact cn : contacts) {
                        arrCheckLInk.add(cn._link);
                    }
                }

                // add value in sqlLiteDatabase
                for (int i = 0; i < arrTitle.size(); i++) {
                    // Same link match as GetRSS, so an item stored by either task is not inserted
                    // again.
                    if (!arrCheckLInk.contains(arrLink.get(i))) {


                        String dateCoverted = arrDate.get(i);
                        String dateFinal = "";
                        SimpleDateFormat format = new SimpleDateFormat(
                                "EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);


                        try {
                            format.setTimeZone(TimeZone.getTimeZone("Asia/Karachi"));
                            Date newDate = format.parse(dateCoverted);
                            dateFinal = format.format(newDate);

                        } catch (Exception e) {

                        }
                        // Same offset cut as in GetRSS: a date that did not parse is stored as "
                        // PKT".
                        int plusIndex = dateFinal.lastIndexOf("+");
                        String initialDate = plusIndex > 0 ? dateFinal.substring(0, plusIndex - 1) : dateFinal;
                        String pktDate = initialDate + " PKT";

                        db.addTechnology(new Contact(arrTitle.get(i), arrImage.get(i), pktDate, arrDescription.get(i), arrLink.get(i), ""));


                    }

                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.i("!!!", "notify");
            // Reads all stored rows, including any this task just inserted.
            List<Contact> contacts = db.getAllTechnology();

            if (contacts == null) {

                if (getActivity() != null) Toast.makeText(getActivity(), "No Item found in database",
                        Toast.LENGTH_SHORT).show();
            } else {

// clear old arraylist for new assigning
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


                    // Tells the list to redraw from the refilled DB arrays.
                    adapter.notifyDataSetChanged();
                }

            }


        }

    }


}
