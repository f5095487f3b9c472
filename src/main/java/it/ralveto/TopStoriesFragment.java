/*
 * Shows a list of news stories read from an RSS feed, storing each new story in a local database
 * and listing what the database holds. GetRSS runs a full load with a progress bar; CheckGetRSS
 * repeats the same fetch silently every five seconds from a polling thread that onResume and
 * setUserVisibleHint start and onPause or a hidden state stop. Both tasks fill the shared feed
 * lists in doInBackground, insert items whose link is not yet stored, then rebuild the DB lists on
 * the UI thread. CustomAdapter and the click handler read only the DB lists, which stay
 * index-aligned with one entry per database row.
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

public class TopStoriesFragment extends Fragment{
    /**
     * Per-fetch feed lists, cleared and refilled by each task; entries for one story share an
     * index only when every item has exactly one description, link, pubDate and title.
     */
    private ArrayList<String> arrImage = new ArrayList<>();
    private ArrayList<String> arrDate = new ArrayList<>();
    private ArrayList<String> arrTitle = new ArrayList<>();
    private ArrayList<String> arrDescription = new ArrayList<>();
    private ArrayList<String> arrLink = new ArrayList<>();
    /**
     * Mirror of the database rows, rebuilt in onPostExecute; the adapter and click handler index
     * these lists by list position.
     */
    private ArrayList<Integer> arrIdDB = new ArrayList<>();
    private ArrayList<String> arrImageDB = new ArrayList<>();
    private ArrayList<String> arrDateDB = new ArrayList<>();
    private ArrayList<String> arrTitleDB = new ArrayList<>();
    private ArrayList<String> arrDescriptionDB = new ArrayList<>();
    private ArrayList<String> arrLinkDB = new ArrayList<>();
    private ArrayList<String> arrSaveNewsDB = new ArrayList<>();
    private ArrayList<String> arrTitleCheck = new ArrayList<>();
    private DatabaseHandler db;
    private SharedPreferences shp;
    private ListView itcItems;
    private CustomAdapter adapter;
    private ProgressBar progressRSS;
    /**
     * Cleared in onCreateView, so visibility hints that arrive before the view exists skip the
     * reload, which would otherwise touch progressRSS and the adapter while they are still null.
     */
    private boolean isFirstTime=true;

    public static Fragment newInstance(Context context) {
        TopStoriesFragment top = new TopStoriesFragment();
        return top;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        isFirstTime=false;
        View view = inflater.inflate(R.layout.newslist_fragment, container, false);
        // Shared with the detail screen: the clicked row is handed over through this preferences
        // file.
        shp = getActivity().getSharedPreferences("poovee", Context.MODE_PRIVATE);
        db = new DatabaseHandler(getActivity());
        adapter = new CustomAdapter();
        itcItems = (ListView) view.findViewById(R.id.listMainView);
        progressRSS = (ProgressBar) view.findViewById(R.id.progressRSS);
        // First load with the progress bar; polling starts separately in onResume.
        new GetRSS().execute();
        itcItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row at the clicked position is written field by field from the DB lists;
                // commit writes synchronously, so the values are stored before the next activity
                // starts.
                shp.edit().putInt("id_news", arrIdDB.get(position))
                        .putString("title_news", arrTitleDB.get(position))
                        .putString("image_news", arrImageDB.get(position))
                        .putString("date_news", arrDateDB.get(position))
                        .putString("desc_news", arrDescriptionDB.get(position))
                        .putString("link_news", arrLinkDB.get(position))
                        .putString("type_news","Top Stories")
                        .putString("save_news", arrSaveNewsDB.get(position)).commit();

                // The Intent carries no extras; the story is only in the preferences written
                // above.
                startActivity(new Intent(getActivity(), NewsDetailActivity.class));
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the stop flag that onPause set, then starts a fresh polling thread.
        checkLoop = false;
        timerRSS();
    }
    private CountDownTimer timer;

    // Polls the feed every five seconds until checkLoop is set or a newer call, which interrupts
    // this thread, takes over
    private void timerRSS() {
        if (pollThread != null) {
            pollThread.interrupt();
        }
        Thread background = new Thread(new Runnable() {
            public void run() {
                // A thread stops when checkLoop is set or when a later timerRSS call has replaced
                // it in pollThread, so at most one thread keeps looping.
                while (!checkLoop && pollThread == Thread.currentThread()) {
                    try {
                        Thread.sleep(5000);
                        // The check runs after the sleep, so a stop that arrives mid-sleep still
                        // lets one more CheckGetRSS run before the loop condition ends it.
                        new CheckGetRSS().execute();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // Interrupting the old thread during its sleep ends it at once instead of
                        // after its next check.
                        return;
                    }
                }
            }
        });
        // Set before start so the new thread's first loop check sees itself as the current poller.
        pollThread = background;
        background.start();
    }


    /**
     * Volatile because the UI thread writes these and the polling thread reads them.
     */
    private volatile boolean checkLoop=false;
    private volatile Thread pollThread;
    @Override
    public void onPause() {
        super.onPause();
        // Stops polling at the next loop check; the next onResume restarts it.
        checkLoop=true;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            // When the view exists, becoming visible restarts polling and runs a full reload;
            // becoming hidden stops polling.
            if(!isFirstTime){
                checkLoop=false;
                timerRSS();
                new GetRSS().execute();
            }
        } else {
            Log.i("====", "TIME CANCEL");
            checkLoop=true;
        }
    }
    /**
     * Silent background refresh fired by the polling thread: no progress bar, and the list is
     * redrawn with notifyDataSetChanged rather than by setting the adapter.
     */
    public class CheckGetRSS extends AsyncTask<String, String, String> {
        private ProgressDialog progressDialog;

        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // These lists are fields shared with GetRSS, so each run starts by emptying what the
            // previous run left.
            arrImage.clear();
            arrDate.clear();
            arrTitle.clear();
            arrDescription.clear();
            arrLink.clear();
            Document doc = null;
            try {
                // On an IOException doc stays null, nothing is stored, and onPostExecute still
                // reloads the list from the database.
                doc = Jsoup.connect("https://news.google.com/news?cf=all&hl=en&ned=en_pk&output=rss").get();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (doc != null) {
                // The description text is HTML; when it mentions img, the src of the first img is
                // kept, else an empty string, so arrImage gets one entry per description.
                for (Element desc : doc.select("item description")) {
                    String unescapedHtml = desc.text();
                    if (unescapedHtml.contains("img")) {
                        //Here we create a document object and use a select query to fetch the first element which is 'img' in our case
                        String src = Jsoup.parse(unescapedHtml).select("img").attr("src");
                        //Here we print out the 'src' of the element that we got from the previous step.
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
                // Links, dates and titles are collected per item in item order, matching the order
                // of the description loops above.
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
                    for (Element desct : descl.select("title")) {
                        String unescapedHtml = desct.text();
                        arrTitle.add(unescapedHtml);

                    }
                }

                // Links already in the database; a feed item whose link is listed here is skipped.
                List<Contact> contacts = db.getAllContacts();
                ArrayList<String> arrCheckLInk=new ArrayList<String>();
                if (contacts != null) {
                    for (Contact cn : contacts) {
                        arrCheckLInk.add(cn._link);
                    }
                }
                // Runs over titles but reads every other list at i, so a shorter list would throw
                // IndexOutOfBoundsException here.
                for (int i = 0; i < arrTitle.size(); i++) {

                    // New items are matched on their link.
                    if(!arrCheckLInk.contains(arrLink.get(i))){
                        String dateCoverted;
                        dateCoverted = arrDate.get(i);
                        String dateFinal = "";
                        // Matches RSS pubDate text; parsing takes the offset from the string, and
                        // the Asia/Karachi zone set below only changes how the result is
                        // formatted.
                        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);

                        try {

                            format.setTimeZone(TimeZone.getTimeZone("Asia/Karachi"));
                            Date newDate = format.parse(dateCoverted);

                            // A pubDate of 04:30:00 GMT comes out as 09:30:00 +0500; if parsing
                            // fails, dateFinal stays empty and the stored date is just " PKT".
                            dateFinal = format.format(newDate);

                        } catch (Exception e) {

                        }
                        String initialDate;
                        // Drops the offset from the formatted date, then adds " PKT". The
                        // Asia/Karachi zone formats with "+0500", so "..., HH:mm:ss +0500" becomes
                        // "..., HH:mm:ss". The minus one also removes the space before "+". A date
                        // without "+" is kept whole.
                        int plusIndex = dateFinal.lastIndexOf("+");
                        initialDate = plusIndex > 0 ? dateFinal.substring(0, plusIndex - 1) : dateFinal;

                        String pktDate=initialDate + " PKT";
                        // The last field starts as an empty string for each new row; the click
                        // handler passes it on as save_news.
                        db.addContact(new Contact(arrTitle.get(i), arrImage.get(i), pktDate, arrDescription.get(i), arrLink.get(i), ""));
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            Log.i("!!!","notify");

            // Runs on the UI thread after the fetch and rebuilds the DB lists from every stored
            // row, old and new.
            List<Contact> contacts = db.getAllContacts();

            if (contacts == null) {

                // The fragment may be detached by the time the task ends, so the toast needs an
                // attached activity.
                if (getActivity() != null) Toast.makeText(getActivity(), "No Item found in database", Toast.LENGTH_SHORT).show();
            } else {
                arrIdDB.clear();
                arrTitleDB.clear();
                arrImageDB.clear();
                arrDateDB.clear();
                arrDescriptionDB.clear();
                arrLinkDB.clear();
                arrSaveNewsDB.clear();
                // All seven lists are appended together, keeping one index per row for the adapter
                // and click handler.
                for (Contact cn : contacts) {
                    arrIdDB.add(cn._id);
                    arrTitleDB.add(cn._title);
                    arrImageDB.add(cn._image);
                    arrDateDB.add(cn._date);
                    arrDescriptionDB.add(cn._description);
                    arrLinkDB.add(cn._link);
                    arrSaveNewsDB.add(cn._savenews);
                    adapter.notifyDataSetChanged();
                }

            }
        }
    }

    /**
     * Same fetch, parse and insert steps as CheckGetRSS, but it shows the progress bar and
     * attaches the adapter when it finishes.
     */
    public class GetRSS extends AsyncTask<String, String, String> {
        private ProgressDialog progressDialog;
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground; onPostExecute hides the bar again.
            progressRSS.setVisibility(ProgressBar.VISIBLE);

        }

        @Override
        protected String doInBackground(String... params) {
            arrImage.clear();
            arrDate.clear();
            arrTitle.clear();
            arrDescription.clear();
            arrLink.clear();
            Document doc = null;
            try {
                doc = Jsoup.connect("https://news.google.com/news?cf=all&hl=en&ned=en_pk&output=rss").get();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (doc != null) {
                for (Element desc : doc.select("item description")) {
                    String unescapedHtml = desc.text();
                    if (unescapedHtml.contains("img")) {
                        //Here we create a document object and use a select query to fetch the first element which is 'img' in our case
                        String src = Jsoup.parse(unescapedHtml).select("img").attr("src");
                        //Here we print out the 'src' of the element that we got from the previous step.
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
                    for (Element desct : descl.select("title")) {
                        String unescapedHtml = desct.text();
                        arrTitle.add(unescapedHtml);

                    }
                }

                List<Contact> contacts = db.getAllContacts();
                ArrayList<String> arrCheckLInk=new ArrayList<String>();
                if (contacts != null) {
                    for (Contact cn : contacts) {
                        arrCheckLInk.add(cn._link);
                    }
                }
                for (int i = 0; i < arrTitle.size(); i++) {
                    if(!arrCheckLInk.contains(arrLink.get(i))){
                        String dateCoverted;
                        dateCoverted = arrDate.get(i);
                        String dateFinal = "";
                        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);

                        try {

                            format.setTimeZone(TimeZone.getTimeZone("Asia/Karachi"));
                            Date newDate = format.parse(dateCoverted);

                            dateFinal = format.format(newDate);

                        } catch (Exception e) {

                        }
                        String initialDate;
                        // Same offset stripping as in CheckGetRSS, so dates from both tasks look
                        // alike.
                        int plusIndex = dateFinal.lastIndexOf("+");
                        initialDate = plusIndex > 0 ? dateFinal.substring(0, plusIndex - 1) : dateFinal;

                        String pktDate=initialDate + " PKT";
                        db.addContact(new Contact(arrTitle.get(i), arrImage.get(i), pktDate, arrDescription.get(i), arrLink.get(i), ""));
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Hidden whether or not the fetch succeeded, since onPostExecute runs either way.
            progressRSS.setVisibility(ProgressBar.GONE);

            List<Contact> contacts = db.getAllContacts();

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
                    // Setting the adapter again makes the ListView redraw from the rebuilt lists.
                    itcItems.setAdapter(adapter);
                }

            }
        }
    }

    /**
     * Row count and content come from the DB lists; getView reads those lists by position.
     */
    public class CustomAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // arrTitleDB sets the row count; the other DB lists have the same length after each
            // rebuild.
            return arrTitleDB.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The row id is the position, not the database id; the click handler looks up arrIdDB
            // itself.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row view is inflated on every call; convertView is not used.
            View myView = inflater.inflate(R.layout.custom_list, null);
            ImageView image = (ImageView) myView.findViewById(R.id.image);
            TextView textTitle = (TextView) myView.findViewById(R.id.textTitle);
            TextView textDate = (TextView) myView.findViewById(R.id.textDate);


            try {
                textTitle.setText(arrTitleDB.get(position));
                textDate.setText(arrDateDB.get(position));
                // Stored image sources get an https: prefix, so a protocol-relative src such as
                // //host/path loads, while an empty one becomes "https:" alone and shows the error
                // drawable.
                Picasso.with(getActivity())
                        .load("https:" + arrImageDB.get(position))
                        .placeholder(R.drawable.news_icon)
                        .error(R.drawable.news_icon)
                        .into(image);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return myView;
        }
    }
}
