/*
 * Shows a list of sports news kept in a local database and refreshes that database from an RSS
 * feed. GetRSS and CheckGetRSS both download the feed with Jsoup on a background thread. Each one
 * splits the items' description, link, pubDate and title into parallel scratch lists and inserts
 * every item whose link is not yet stored. Their onPostExecute reloads all stored rows into the
 * arr...DB lists, which CustomAdapter and the click handler read by position. GetRSS also drives
 * the progress bar and attaches the adapter; CheckGetRSS is launched every five seconds by a
 * polling thread that runs until the checkLoop flag is set. Tapping a row copies its stored fields
 * into shared preferences and then opens NewsDetailActivity.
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
import org.jsoup.select.Elements;

import ixdara.eboundservices.com.ixdara.NewsDetailActivity;

public class SportsFragment extends Fragment {
    private SharedPreferences shp;

    private ProgressBar progressRSS;
    private ListView itcItems;
    private CustomAdapter adapter;

    private CountDownTimer timer;
    /**
     * Scratch lists that each task refills from the parsed feed; entry i of each list is read
     * together as one feed item.
     */
    private ArrayList<String> arrImage, arrDate, arrTitle, arrDescription, arrLink;

    private DatabaseHandler db;
    /**
     * Rows read back from the database in onPostExecute; the same position in every list is one
     * row, and the adapter and click handler index them by list position.
     */
    private ArrayList<Integer> arrIdDB;
    private ArrayList<String> arrImageDB, arrDateDB, arrTitleDB, arrDescriptionDB, arrLinkDB, arrSaveNewsDB;
    private ArrayList<String> arrTitleCheck;

    /**
     * Stays true until the view is first created, so setUserVisibleHint calls made before
     * onCreateView start neither polling nor a load.
     */
    private boolean isFirstTime = true;
    /**
     * Volatile because the main thread writes it and the polling thread reads it.
     */
    private volatile boolean checkLoop = false;
    /**
     * The current polling thread; a loop keeps running only while it is the thread stored here, so
     * replacing this field retires the older loop.
     */
    private volatile Thread pollThread;

    /**
     * All lists are created here, so the tasks and adapter never meet null lists, even before the
     * first load.
     */
    public SportsFragment() {

        arrImage = new ArrayList<String>();
        arrDate = new ArrayList<String>();
        arrTitle = new ArrayList<String>();
        arrDescription = new ArrayList<String>();
        arrLink = new ArrayList<String>();

        arrIdDB = new ArrayList<Integer>();
        arrImageDB = new ArrayList<String>();
        arrDateDB = new ArrayList<String>();
        arrTitleDB = new ArrayList<String>();
        arrDescriptionDB = new ArrayList<String>();
        arrLinkDB = new ArrayList<String>();
        arrSaveNewsDB = new ArrayList<String>();
        arrTitleCheck = new ArrayList<String>();
    }

    public static Fragment newInstance(Context conext) {
        SportsFragment s = new SportsFragment();
        return s;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Clearing the flag here lets later visibility changes restart polling and reload the
        // list.
        this.isFirstTime = false;

        View view = inflater.inflate(R.layout.newslist_fragment, container, false);
        // The detail screen reads the selected item from this preferences file, which the click
        // handler fills.
        shp = getActivity().getSharedPreferences("poovee", Context.MODE_PRIVATE);

        db = new DatabaseHandler(getActivity());
        adapter = new CustomAdapter();

        itcItems = (ListView) view.findViewById(R.id.listMainView);
        progressRSS = (ProgressBar) view.findViewById(R.id.progressRSS);

        // First load; the list view gets its adapter only when this task finishes with at least
        // one stored row.
        new GetRSS().execute();

        itcItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the arr...DB lists, which hold rows in the order
                // getAllSports returned them, and getCount uses arrTitleDB, so the tapped row and
                // the stored values line up. commit() writes synchronously, so the values are
                // saved before the detail activity starts.
                shp.edit().putInt("id_news", arrIdDB.get(position))
                        .putString("title_news", arrTitleDB.get(position))
                        .putString("image_news", arrImageDB.get(position))
                        .putString("date_news", arrDateDB.get(position))
                        .putString("desc_news", arrDescriptionDB.get(position))
                        .putString("link_news", arrLinkDB.get(position))
                        .putString("type_news", "Sports")
                        .putString("save_news", arrSaveNewsDB.get(position)).commit();

                startActivity(new Intent(getActivity(), NewsDetailActivity.class));
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag must be cleared before timerRSS, or the new loop would exit at once if onPause
        // had set it.
        checkLoop = false;
        timerRSS();
    }

    // Polls the feed every 5 seconds until checkLoop is set.
    private void timerRSS() {
        // The loop checks checkLoop only after each sleep and launch, so one more CheckGetRSS may
        // start after the flag is set. A new call interrupts the thread before it, which then ends.
        if (pollThread != null) {
            pollThread.interrupt();
        }
        pollThread = new Thread(new Runnable(){
            public void run(){
        // The identity check also stops an older loop whose interrupt arrived outside sleep,
        // because it no longer sees itself in pollThread.
        while (!checkLoop && pollThread == Thread.currentThread()) {
            try {
                Thread.sleep(5000);
                // Each pass starts a new CheckGetRSS without waiting for the previous one to
                // finish.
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
        // Polling stops after the loop's current sleep; the list contents and adapter are left as
        // they are.
        checkLoop = true;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {

            // Visible again after the view was created: restart polling and run a full load with
            // the progress bar.
            if (!isFirstTime) {
                checkLoop = false;
                timerRSS();
                new GetRSS().execute();
            }

        } else {
            Log.i("====", "TIME CANCEL");
            // Hiding the page stops polling in the same way onPause does.
            checkLoop = true;
        }
    }

    /**
     * Background refresh used by polling: the same download and insert as GetRSS, but without the
     * progress bar, and it notifies the existing adapter instead of setting one.
     */
    public class CheckGetRSS extends AsyncTask<String, String, String> {
        private ProgressDialog progressDialog;

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String doInBackground(String... params) {

            // Clearing first makes this run's indexes start at zero; these lists are shared with
            // GetRSS.
            arrImage.clear();
            arrDate.clear();
            arrTitle.clear();
            arrDescription.clear();
            arrLink.clear();

            Document doc = null;
            try {
                // On IOException doc stays null, parsing and inserting are skipped, and
                // onPostExecute still reloads whatever the database holds.
                doc = Jsoup.connect("http://news.google.com/news?cf=all&hl=en&ned=en_pk&topic=s&output=rss").get();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (doc != null) {

                for (Element desc : doc.select("item description")) {

                    String unescapedHtml = desc.text();

                    // The description's text is HTML markup held as plain text; when it mentions
                    // img it is parsed again, and attr("src") returns the src of the first img
                    // that has one, or "" if none does.
                    if (unescapedHtml.contains("img")) {
                        org.jsoup.nodes.Document doc2 = Jsoup.parse(unescapedHtml);
                        Elements link = doc2.select("img");

                        String movieUrl = link.attr("src");
                        System.out.println(movieUrl);

                        arrImage.add(movieUrl);
                    } else {
                        // Adding an entry in both branches keeps exactly one image per
                        // description, so arrImage lines up with arrDescription.
                        arrImage.add("");
                    }
                }

                for (Element desc : doc.select("item description")) {

                    String unescapedHtml = desc.text();

                    arrDescription.add(unescapedHtml);
                }

                for (Element descl : doc.select("item")) {

                    for (Element desc : descl.select("link")) {

                        String unescapedHtml = desc.text();

                        arrLink.add(unescapedHtml);
                    }
                }

                for (Element descDate : doc.select("item")) {

                    for (Element desc : descDate.select("pubDate")) {

                        String unescapedHtml = desc.text();

                        arrDate.add(unescapedHtml);
                    }
                }

                for (Element descl : doc.select("item")) {

                    for (Element desc : descl.select("title")) {

                        String unescapedHtml = desc.text();

                        arrTitle.add(unescapedHtml);
                    }
                }

                // getAllSports may return null, in which case no links are known and every feed
                // item is inserted.
                List<Contact> contacts = db.getAllSports();

                ArrayList<String> arrCheckLInk = new ArrayList<String>();

                if (contacts != null) {
                    for (Contact cn : contacts) {
                        arrCheckLInk.add(cn._link);
                    }
                }

                // Each item whose link is not stored is inserted with its title, image, converted
                // date, description and link at the same index i.
                for (int i = 0; i < arrTitle.size(); i++) {

                    // Items are matched against stored rows by link.
                    if (arrCheckLInk.contains(arrLink.get(i)) == false) {

                        String dateCoverted = arrDate.get(i);

                        String dateFinal = "";

                        // The pubDate is parsed in RFC 822 form and formatted back with the same
                        // pattern in Asia/Karachi time, so its offset always prints as +0500. If
                        // parsing fails the exception is swallowed and dateFinal stays empty;
                        // lastIndexOf then gives -1 and the stored date becomes " PKT".
                        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
                        try
                        {
                            format.setTimeZone(TimeZone.getTimeZone("Asia/Karachi"));
                            Date newDate = format.parse(dateCoverted);
                            dateFinal = format.format(newDate);
                        }
                        catch(Exception e)
                        {
                        }

                        // Drop the numeric offset and mark the time as Pakistan time.
                        int plusIndex = dateFinal.lastIndexOf("+");
                        String initialDate = plusIndex > 0 ? dateFinal.substring(0, plusIndex - 1) : dateFinal;
                        // The cut ends one character before "+", which also drops the space. So
                        // "... 19:30:00 +0500" becomes "... 19:30:00 PKT". A date without a
                        // plus sign is kept whole.
                        String pktDate = initialDate + " PKT";

                        // New rows start with an empty savenews value.
                        db.addSports(new Contact(arrTitle.get(i), arrImage.get(i), pktDate, arrDescription.get(i), arrLink.get(i), ""));
                    }
                }
            }
            return null;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            Log.i("!!!", "notify");

            // The whole table is reloaded after inserting, so the list shows stored rows, not just
            // this download. On null, a toast appears only while the fragment is attached, and the
            // lists keep their old contents.
            List<Contact> contacts = db.getAllSports();
            if (contacts == null) {
                if (getActivity() != null) Toast.makeText(getActivity(), "No Item found in database", Toast.LENGTH_SHORT).show();
            } else {
                // All seven lists are cleared and refilled together so they stay the same length.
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
                    // Called once per added row; the adapter counts arrTitleDB, so each call
                    // covers the rows added so far.
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds each row from the arr...DB lists; a new row view is inflated on every getView call
     * rather than reusing convertView.
     */
    public class CustomAdapter extends BaseAdapter {

        public CustomAdapter() {

        }

        public int getCount() {
            return arrTitleDB.size();
        }

        public Object getItem(int position) {
            // Nothing is returned here; the click handler reads the lists directly by position.
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View view = inflater.inflate(R.layout.custom_list, null);

            ImageView image = (ImageView) view.findViewById(R.id.image);
            TextView textTitle = (TextView) view.findViewById(R.id.textTitle);
            TextView textDate = (TextView) view.findViewById(R.id.textDate);

            // A bad position or load error is only logged, and the row is still returned with
            // whatever was set.
            try {
                textTitle.setText(arrTitleDB.get(position));
                textDate.setText(arrDateDB.get(position));

                // The stored image value is prefixed with "http:", so one that starts with "//"
                // becomes a full http address; the news icon shows while loading and if loading
                // fails.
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

    /**
     * Full load started when the view is created or the page becomes visible; it downloads and
     * inserts exactly as CheckGetRSS does, and shows the progress bar while running.
     */
    public class GetRSS extends AsyncTask<String, String, String> {
        private ProgressDialog progressDialog;

        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the download, so the bar is visible for the whole
            // fetch.
            progressRSS.setVisibility(View.VISIBLE);
        }

        protected String doInBackground(String... params) {

            // Clearing restarts the shared scratch lists at index zero, as in CheckGetRSS.
            arrImage.clear();
            arrDate.clear();
            arrTitle.clear();
            arrDescription.clear();
            arrLink.clear();

            Document doc = null;
            try {
                // On IOException doc stays null and nothing new is inserted, but onPostExecute
                // still hides the bar and reloads stored rows.
                doc = Jsoup.connect("http://news.google.com/news?cf=all&hl=en&ned=en_pk&topic=s&output=rss").get();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (doc != null) {

                for (Element desc : doc.select("item description")) {

                    String unescapedHtml = desc.text();

                    if (unescapedHtml.contains("img")) {
                        org.jsoup.nodes.Document doc2 = Jsoup.parse(unescapedHtml);
                        Elements link = doc2.select("img");

                        String movieUrl = link.attr("src");
                        System.out.println(movieUrl);

                        arrImage.add(movieUrl);
                    } else {
                        arrImage.add("");
                    }
                }

                for (Element desc : doc.select("item description")) {

                    String unescapedHtml = desc.text();

                    arrDescription.add(unescapedHtml);
                }

                for (Element descl : doc.select("item")) {

                    for (Element desc : descl.select("link")) {

                        String unescapedHtml = desc.text();

                        arrLink.add(unescapedHtml);
                    }
                }

                for (Element descDate : doc.select("item")) {

                    for (Element desc : descDate.select("pubDate")) {

                        String unescapedHtml = desc.text();

                        arrDate.add(unescapedHtml);
                    }
                }

                for (Element descl : doc.select("item")) {

                    for (Element desc : descl.select("title")) {

                        String unescapedHtml = desc.text();

                        arrTitle.add(unescapedHtml);
                    }
                }

                List<Contact> contacts = db.getAllSports();

                ArrayList<String> arrCheckLInk = new ArrayList<String>();

                if (contacts != null) {
                    for (Contact cn : contacts) {
                        arrCheckLInk.add(cn._link);
                    }
                }

                for (int i = 0; i < arrTitle.size(); i++) {

                    // Items are matched against stored rows by link.
                    if (arrCheckLInk.contains(arrLink.get(i)) == false) {

                        String dateCoverted = arrDate.get(i);

                        String dateFinal = "";

                        // The same date conversion as in CheckGetRSS; a parse failure leaves the
                        // stored date as " PKT".
                        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
                        try
                        {
                            format.setTimeZone(TimeZone.getTimeZone("Asia/Karachi"));
                            Date newDate = format.parse(dateCoverted);
                            dateFinal = format.format(newDate);
                        }
                        catch(Exception e)
                        {
                        }

                        // Drop the numeric offset and mark the time as Pakistan time.
                        int plusIndex = dateFinal.lastIndexOf("+");
                        String initialDate = plusIndex > 0 ? dateFinal.substring(0, plusIndex - 1) : dateFinal;
                        // The cut ends one character before "+", which also drops the space. So
                        // "... 19:30:00 +0500" becomes "... 19:30:00 PKT". A date without a
                        // plus sign is kept whole.
                        String pktDate = initialDate + " PKT";

                        // Saved with an empty savenews value, like rows added by polling.
                        db.addSports(new Contact(arrTitle.get(i), arrImage.get(i), pktDate, arrDescription.get(i), arrLink.get(i), ""));
                    }
                }
            }
            return null;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Hidden whether or not the download succeeded.
            progressRSS.setVisibility(View.GONE);

            // On null, a toast appears only while attached, and the adapter is not set by this
            // run.
            List<Contact> contacts = db.getAllSports();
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
                    // Runs inside the loop, so an empty result leaves the adapter unattached; when
                    // rows exist, setting it makes the list read the freshly filled lists.
                    itcItems.setAdapter(adapter);
                }
            }
        }
    }
}
