/*
 * Shows a list of Pakistan news kept in the local database and refreshed from a Google News RSS
 * feed. GetRSS runs when the view is created or the fragment becomes visible, and shows a progress
 * bar while it works. A background thread started by timerRSS runs CheckGetRSS every 20 seconds
 * until onPause or hiding sets checkLoop. Both tasks parse the feed into the arr* lists, store the
 * items whose link is new, then reload every stored row into the arr*DB lists that CustomAdapter
 * draws and the click handler reads. A tapped row's fields reach NewsDetailActivity through the
 * "poovee" shared preferences.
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

public class PakistanNewsFragment extends Fragment {
    private ListView itcItems;
    private CustomAdapter adapter;
    private CountDownTimer timer;

    /**
     * Scratch lists that doInBackground fills from the feed in either task and clears at its
     * start. Entry i of each belongs to feed item i only when every item has exactly one title,
     * link, pubDate and description.
     */
    private ArrayList<String> arrImage = new ArrayList<String>();
    private ArrayList<String> arrDate = new ArrayList<String>();
    private ArrayList<String> arrTitle = new ArrayList<String>();
    private ArrayList<String> arrDescription = new ArrayList<String>();
    private ArrayList<String> arrLink = new ArrayList<String>();
    /**
     * Rows shown in the list. onPostExecute rebuilds them together from the database, so they have
     * equal length and position p in each is the same stored news item. CustomAdapter and the
     * click handler index them by list position.
     */
    private ArrayList<Integer> arrIdDB = new ArrayList<Integer>();
    private ArrayList<String> arrImageDB = new ArrayList<String>();
    private ArrayList<String> arrDateDB = new ArrayList<String>();
    private ArrayList<String> arrTitleDB = new ArrayList<String>();
    private ArrayList<String> arrDescriptionDB = new ArrayList<String>();
    private ArrayList<String> arrLinkDB = new ArrayList<String>();
    private ArrayList<String> arrSaveNewsDB = new ArrayList<String>();
    private SharedPreferences shp;
    private DatabaseHandler db;


    private ArrayList<String> arrTitleCheck = new ArrayList<String>();
    /**
     * False once onCreateView has run. Until then setUserVisibleHint starts neither polling nor a
     * fetch, because the list and progress bar do not exist yet and onCreateView starts its own
     * GetRSS.
     */
    private boolean isFirstTime = true;
    /**
     * Written on the UI thread and read by the polling thread, hence volatile; true ends the poll
     * loop at its next check.
     */
    private volatile boolean checkLoop = false;
    /**
     * The current polling thread; a thread keeps looping only while it is still the one stored
     * here.
     */
    private volatile Thread pollThread;
    boolean isInternetPresent = false;
    /**
     * Visible only while GetRSS runs; CheckGetRSS never touches it.
     */
    private ProgressBar progressRSS;

    /**
     * Creates the fragment with no argument bundle.
     */
    public static Fragment newInstance(Context context) {
        PakistanNewsFragment f = new PakistanNewsFragment();
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        isFirstTime = false;
        View view = inflater
                .inflate(R.layout.newslist_fragment, container, false);
        shp = getActivity().getSharedPreferences("poovee",Context.MODE_PRIVATE);
        db = new DatabaseHandler(getActivity());
        adapter = new CustomAdapter();
        itcItems = (ListView) view.findViewById(R.id.listMainView);
        progressRSS = (ProgressBar) view.findViewById(R.id.progressRSS);
        // The first fetch fills the database and the list as soon as the view exists; polling
        // starts later, in onResume.
        new GetRSS().execute();

        itcItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {

                // position indexes the arr*DB lists in database order, the same order the adapter
                // draws rows in. commit writes synchronously, so the values are in the preferences
                // before the detail screen starts.
                shp.edit().putInt("id_news", arrIdDB.get(position))
                 .putString("title_news",arrTitleDB.get(position))
                 .putString("image_news",arrImageDB.get(position))
                 .putString("date_news",arrDateDB.get(position))
                 .putString("desc_news",arrDescriptionDB.get(position))
                 .putString("link_news",arrLinkDB.get(position))
                 .putString("type_news","Pakistan News")
                .putString("save_news",arrSaveNewsDB.get(position)).commit();

                Intent news = new Intent(getActivity(),
                        NewsDetailActivity.class);
                startActivity(news);


            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Polling restarts on every resume, and timerRSS interrupts any thread left from before,
        // so one poll loop is left running.
        checkLoop = false;
        timerRSS();
    }

    /**
     * Parses the text with the given pattern in a GMT+5 zone and returns Date.toString() of the
     * result, which prints in the device's default zone. When parsing fails, date stays null and
     * the method returns the string "null".
     */
    public String getGMTTimeStampFromDate(String datetime) {
        SimpleDateFormat isoFormat = new SimpleDateFormat(
                "EEE, MMM dd yyyy HH:mm aaa");
        Date date = null;
        isoFormat.setTimeZone(TimeZone.getTimeZone("GMT+5"));
        try {
            date = isoFormat.parse(datetime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String finalDate = "" + date;
        return finalDate;
    }

    private void timerRSS() {

        // An interrupted older thread leaves its sleep through InterruptedException and returns.
        if (pollThread != null) {
            pollThread.interrupt();
        }
        pollThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // checkLoop is read only before each 20-second sleep, so one more CheckGetRSS may
                // run after onPause or hiding sets it. Every call to timerRSS starts another
                // thread and interrupts the one before it, which then ends.
                while (!checkLoop && pollThread == Thread.currentThread()) {
                    try {
                        // The sleep comes before the first poll, so the first CheckGetRSS runs 20
                        // seconds after timerRSS is called.
                        Thread.sleep(20000);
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
        // This only stops the loop at its next check; the thread itself is not interrupted here.
        checkLoop = true;

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Becoming visible restarts polling and fetches at once with the progress bar; becoming
        // hidden only sets the stop flag.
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

    public class CustomAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Counts rows by the title list, since all arr*DB lists have the same length after
            // onPostExecute.
            return arrTitleDB.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View itcView = layoutInflater.inflate(R.layout.custom_list, null);
            ImageView image = (ImageView) itcView.findViewById(R.id.image);
            TextView textTitle = (TextView) itcView.findViewById(R.id.textTitle);
            TextView textDate = (TextView) itcView.findViewById(R.id.textDate);
            // Any exception while filling the row is printed, and the row is still returned with
            // whatever had been set.
            try {


                textTitle.setText(arrTitleDB.get(position));
                textDate.setText(arrDateDB.get(position));
                // The stored image src gets "http:" in front, so a src starting with "//" becomes
                // a full URL. The news icon shows while loading and when the load fails, as it
                // does for an empty src.
                Picasso.with(getActivity())
                        .load("http:" + arrImageDB.get(position))
                        .placeholder(R.drawable.news_icon)
                        .error(R.drawable.news_icon).into(image);

            } catch (Exception e) {
                e.printStackTrace();

            }
            return itcView;
        }

    }

    /**
     * Variant of GetRSS that the poll loop runs. It parses and stores the feed the same way, but
     * shows no progress bar and refreshes the existing adapter instead of setting it.
     */
    public class CheckGetRSS extends AsyncTask<String, String, String> {

        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();


        }

        @Override
        protected String doInBackground(String... params) {
            // These lists are shared with GetRSS and cleared before parsing, so the first feed
            // item lands at index 0 in each.
            arrImage.clear();
            arrDate.clear();
            arrTitle.clear();
            arrDescription.clear();
            arrLink.clear();

            Document doc = null;
            try {
                // A failed request leaves doc null and nothing is stored, but onPostExecute still
                // reloads the list from the database.
                doc = Jsoup
                        .connect(
                                "https://news.google.com/news?cf=all&hl=en&ned=en_pk&topic=n&output=rss")
                        .get();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (doc != null) {


                // text() unescapes the description's HTML. When that text contains img, it is
                // parsed again and the src of its first img is taken. Items without one get an
                // empty string, so indexes stay aligned with the other lists.
                for (Element desc : doc.select("item description")) {
                    String unescapedHtml = desc.text();
                    if (unescapedHtml.contains("img")) {
                        String src = Jsoup.parse(unescapedHtml)
                                .select("img").attr("src");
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

                for (Element descItem : doc.select("item")) {
                    for (Element desct : descItem.select("title")) {
                        String unescapedHtml = desct.text();
                        arrTitle.add(unescapedHtml);
                    }


                }

                List<Contact> contacts = db.getAllPakistanNews();


                // Holds the link of every stored item. An incoming item is stored only when its
                // link is not in this list.
                ArrayList<String> arrCheckLInk = new ArrayList<String>();

                if (contacts != null) {
                    for (Contact cn : contacts) {
                        arrCheckLInk.add(cn._link);
                    }
                }
                // Example: stored links A and B, feed links A and C; only the item with link C is
                // added. Stored rows are never updated or removed here.
                for (int i = 0; i < arrTitle.size(); i++) {


                    // news already stored are recognised by their link
                    if (!arrCheckLInk.contains(arrLink.get(i))) {

                        String dateCoverted = arrDate.get(i);
                        String dateFinal = "";

                        // Parses the RFC 822 pubDate together with its own zone and writes it back
                        // in Asia/Karachi time, so the zone field becomes the Karachi offset, such
                        // as "+0500".
                        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
                        Date newDate;
                        try {
                            format.setTimeZone(TimeZone.getTimeZone("Asia/Karachi"));
                            newDate = format.parse(dateCoverted);
                            dateFinal = format.format(newDate);
                        } catch (Exception e) {
                        }

                        // drop the numeric zone offset and label the time as PKT
                        int plusIndex = dateFinal.lastIndexOf("+");
                        // Example: "… 15:00:00 +0500" becomes "… 15:00:00", because plusIndex - 1
                        // also cuts the space before the sign. If parsing failed, dateFinal is
                        // empty, plusIndex is -1 and the stored date is just " PKT".
                        String initialDate = plusIndex > 0 ? dateFinal.substring(0, plusIndex - 1) : dateFinal;

                        String pktDate = initialDate + " PKT";

                        // The last field, the saved flag read as save_news by the click handler,
                        // starts empty for new items.
                        db.addPakistanNews(new Contact(arrTitle.get(i), arrImage.get(i), pktDate, arrDescription.get(i), arrLink.get(i), ""));
                    }


                }


            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.i("!!!", "notify");

            // Reads every stored row, including rows added by earlier runs. A null result only
            // shows a toast, which is guarded because the fragment may be detached by the time the
            // task ends.
            List<Contact> allnews = db.getAllPakistanNews();

            if (allnews == null) {
                if (getActivity() != null) Toast.makeText(
                        getActivity(),
                        "No Item found in database", Toast.LENGTH_SHORT)
                        .show();
            } else {

                // The row lists are cleared and refilled here on the UI thread, where the adapter
                // also reads them.
                arrIdDB.clear();
                arrTitleDB.clear();
                arrImageDB.clear();
                arrDateDB.clear();
                arrDescriptionDB.clear();
                arrLinkDB.clear();
                arrSaveNewsDB.clear();

                for (Contact cn : allnews) {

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
     * Fetch that runs on view creation and each time the fragment becomes visible. Its background
     * work matches CheckGetRSS, but it shows progressRSS meanwhile and attaches the adapter to the
     * list when done.
     */
    private class GetRSS extends AsyncTask<String, String, String> {

        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressRSS.setVisibility(View.VISIBLE);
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
                doc = Jsoup
                        .connect(
                                "https://news.google.com/news?cf=all&hl=en&ned=en_pk&topic=n&output=rss")
                        .get();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (doc != null) {


                for (Element desc : doc.select("item description")) {
                    String unescapedHtml = desc.text();
                    if (unescapedHtml.contains("img")) {
                        String src = Jsoup.parse(unescapedHtml)
                                .select("img").attr("src");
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

                for (Element descItem : doc.select("item")) {
                    for (Element desct : descItem.select("title")) {
                        String unescapedHtml = desct.text();
                        arrTitle.add(unescapedHtml);
                    }


                }

                // Stored links are read once before the loop; items added during this loop are not
                // added to arrCheckLInk.
                List<Contact> contacts = db.getAllPakistanNews();


                // Holds the link of every stored item.
                ArrayList<String> arrCheckLInk = new ArrayList<String>();

                if (contacts != null) {
                    for (Contact cn : contacts) {
                        arrCheckLInk.add(cn._link);
                    }
                }
                for (int i = 0; i < arrTitle.size(); i++) {

                    // news already stored are recognised by their link
                    if (!arrCheckLInk.contains(arrLink.get(i))) {

                        String dateCoverted = arrDate.get(i);
                        String dateFinal = "";

                        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
                        Date newDate;
                        try {
                            format.setTimeZone(TimeZone.getTimeZone("Asia/Karachi"));
                            newDate = format.parse(dateCoverted);
                            dateFinal = format.format(newDate);
                        } catch (Exception e) {
                        }

                        // drop the numeric zone offset and label the time as PKT
                        int plusIndex = dateFinal.lastIndexOf("+");
                        String initialDate = plusIndex > 0 ? dateFinal.substring(0, plusIndex - 1) : dateFinal;

                        String pktDate = initialDate + " PKT";

                        db.addPakistanNews(new Contact(arrTitle.get(i), arrImage.get(i), pktDate, arrDescription.get(i), arrLink.get(i), ""));
                    }


                }


            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Hidden before the database is read, whether the fetch succeeded or not.
            progressRSS.setVisibility(View.GONE);
            List<Contact> allnews = db.getAllPakistanNews();

            if (allnews == null) {
                if (getActivity() != null) Toast.makeText(
                        getActivity(),
                        "No Item found in database", Toast.LENGTH_SHORT)
                        .show();
            } else {

                arrIdDB.clear();
                arrTitleDB.clear();
                arrImageDB.clear();
                arrDateDB.clear();
                arrDescriptionDB.clear();
                arrLinkDB.clear();
                arrSaveNewsDB.clear();

                for (Contact cn : allnews) {

                    arrIdDB.add(cn._id);
                    arrTitleDB.add(cn._title);
                    arrImageDB.add(cn._image);
                    arrDateDB.add(cn._date);
                    arrDescriptionDB.add(cn._description);
                    arrLinkDB.add(cn._link);
                    arrSaveNewsDB.add(cn._savenews);

                    // Setting the adapter makes the list redraw from the refilled lists; when the
                    // database has no rows, this line is not reached.
                    itcItems.setAdapter(adapter);
                }

            }
        }

    }
}
