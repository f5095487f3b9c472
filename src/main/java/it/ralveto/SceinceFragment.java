/*
 * Shows a list of science news items taken from an RSS feed and kept in a local database, and
 * opens a detail screen for a tapped item. GetRSS and CheckGetRSS both download the feed in the
 * background, split each item's image, description, link, date and title into parallel lists, and
 * insert the items whose link is not yet stored, with the date rewritten into Pakistan time. On
 * the main thread they then reload every stored science row into the DB lists that the adapter and
 * the click listener read. GetRSS also shows and hides the progress bar and attaches the adapter,
 * while CheckGetRSS only notifies it. GetRSS runs when the view is created and when the fragment
 * becomes visible, and a polling thread started from onResume or a visibility change queues
 * CheckGetRSS every five seconds until onPause or hiding sets checkLoop.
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

public class SceinceFragment extends Fragment {

    private SharedPreferences shp;
    private DatabaseHandler db;

    /**
     * Parallel lists for one feed download, where index i is meant to be the i-th feed item; both
     * tasks clear and refill them in doInBackground.
     */
    private ArrayList<String> arrImage = new ArrayList<>();
    private ArrayList<String> arrDate = new ArrayList<>();
    private ArrayList<String> arrTitle = new ArrayList<>();
    private ArrayList<String> arrDescription = new ArrayList<>();
    private ArrayList<String> arrLink = new ArrayList<>();

    /**
     * Parallel lists mirroring the stored science rows in database order. onPostExecute rebuilds
     * them, and both the adapter and the click listener index them by list position.
     */
    private ArrayList<Integer> arrIdDB = new ArrayList<>();
    private ArrayList<String> arrImageDB = new ArrayList<>();
    private ArrayList<String> arrDateDB = new ArrayList<>();
    private ArrayList<String> arrTitleDB = new ArrayList<>();
    private ArrayList<String> arrDescriptionDB = new ArrayList<>();
    private ArrayList<String> arrLinkDB = new ArrayList<>();
    private ArrayList<String> arrSaveNewsDB = new ArrayList<>();

    private ListView itcItems;
    private CustomAdapter adapter;

    private ArrayList<String> arrTitleCheck = new ArrayList<>();

    private ProgressBar progressRSS;
    private CountDownTimer timer;
    /**
     * Stays true until onCreateView runs, so setUserVisibleHint does not start anything while db
     * and progressRSS are still null.
     */
    private boolean isFirstTime = true;
    /**
     * Written on the main thread and read by the polling thread, hence volatile; true asks polling
     * to stop.
     */
    private volatile boolean checkLoop = false;
    /**
     * The latest polling thread; any other polling thread that finds it no longer matches itself
     * leaves its loop.
     */
    private volatile Thread pollThread;

    public static Fragment newInstance(Context conext) {
        SceinceFragment s = new SceinceFragment();
        return s;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        isFirstTime = false;

        final View view = inflater.inflate(R.layout.newslist_fragment,
                container, false);

        shp = getActivity().getSharedPreferences("poovee", Context.MODE_PRIVATE);
        db = new DatabaseHandler(getActivity());
        adapter = new CustomAdapter();

        itcItems = (ListView) view.findViewById(R.id.listMainView);
        progressRSS = (ProgressBar) view.findViewById(R.id.progressRSS);


        // First load; the list stays empty until this task's onPostExecute attaches the adapter.
        new GetRSS().execute();

        itcItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position is a row of the adapter, which reads these same DB lists, so it indexes
                // them directly. commit() writes synchronously, so the values are already stored
                // when the detail activity starts.
                shp.edit().putInt("id_news", arrIdDB.get(position))
                        .putString("title_news", arrTitleDB.get(position))
                        .putString("image_news", arrImageDB.get(position))
                        .putString("date_news", arrDateDB.get(position))
                        .putString("desc_news", arrDescriptionDB.get(position))
                        .putString("link_news", arrLinkDB.get(position))
                        .putString("type_news", "Science")
                        .putString("save_news", arrSaveNewsDB.get(position)).commit();
                startActivity(new Intent(getActivity(), NewsDetailActivity.class));
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears a stop request left by onPause, so the new thread's first check passes.
        checkLoop = false;
        timerRSS();
    }

    // Polls the feed every 5 seconds until checkLoop is set.
    private void timerRSS() {

        // The flag is read only before each 5000 ms sleep. After it is set, one more CheckGetRSS
        // can still be queued up to 5 s later. A new call interrupts the thread before it, which
        // then ends.
        if (pollThread != null) {
            pollThread.interrupt();
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    // Both conditions are checked on every pass. A thread replaced by a later
                    // timerRSS call fails the identity test and breaks out, even if its interrupt
                    // arrived after its sleep had ended.
                    if (checkLoop == false && pollThread == Thread.currentThread()) {
                        try {
                            Thread.sleep(5000);
                            // A fresh task is created on each pass because an AsyncTask instance
                            // can be executed only once.
                            new CheckGetRSS().execute();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            return;
                        }
                    } else {
                        break;
                    }
                }
            }
        });
        pollThread = thread;
        thread.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the flag is set; the thread is not interrupted here.
        checkLoop = true;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {

            // Before onCreateView has run, nothing is started, because onCreateView starts its own
            // GetRSS.
            if (isFirstTime == false) {
                checkLoop = false;
                // Restarts polling, interrupting any earlier polling thread, and then reloads the
                // feed with the progress bar shown.
                timerRSS();
                new GetRSS().execute();
            }

        } else {
            Log.i("====", "TIME CANCEL");

            // Hiding stops polling the same lazy way onPause does.
            checkLoop = true;
        }
    }

    public class CustomAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // All DB lists are cleared and refilled together, so the title list's size matches the
            // others.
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
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflator = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row view is inflated on every call; convertView is not used.
            View view = inflator.inflate(R.layout.custom_list, null);

            ImageView image = (ImageView) view.findViewById(R.id.image);
            TextView textTitle = (TextView) view.findViewById(R.id.textTitle);
            TextView textDate = (TextView) view.findViewById(R.id.textDate);
            try {

                textTitle.setText(arrTitleDB.get(position));

                textDate.setText(arrDateDB.get(position));


                // Picasso loads the image asynchronously, showing news_icon while it loads and if
                // loading fails. The stored src gets an "http:" prefix.
                Picasso.with(getActivity()).load("http:" + arrImageDB.get(position))
                        .placeholder(R.drawable.news_icon)
                        .error(R.drawable.news_icon)
                        .into(image);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return view;
        }
    }

    public class CheckGetRSS extends AsyncTask<String, String, String> {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... params) {

            // The feed lists are shared fields reused across runs, so each run empties them before
            // parsing.
            arrImage.clear();
            arrDate.clear();
            arrTitle.clear();
            arrDescription.clear();
            arrLink.clear();

            Document doc = null;

            try {
                // On an IOException doc stays null, nothing is stored, and onPostExecute still
                // reloads and shows the rows already in the database.
                doc = Jsoup.connect("http://news.google.com/news?cf=all&hl=en&ned=en_pk&topic=snc&output=rss").get();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (doc != null) {

                // text() turns a description's escaped HTML into markup text, which is parsed
                // again to find an img. Each description adds exactly one arrImage entry, so
                // arrImage stays aligned with arrDescription.
                for (Element desc : doc.select("item description")) {

                    String unescapedHtml = desc.text();


                    // This is a plain substring test. If "img" appears without an img tag, select
                    // finds nothing and attr returns "", the same value as the else branch.
                    if (unescapedHtml.contains("img")) {
                        Document doimg = Jsoup.parse(unescapedHtml);

                        Elements links = doimg.select("img");

                        // Elements.attr returns the src of the first matched img that has one.
                        String src = links.attr("src");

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
                    // One entry is added per link element inside an item, so an item with no link
                    // or with two links shifts every later index of arrLink.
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

                for (Element title : doc.select("item")) {
                    for (Element desc : title.select("title")) {
                        String unescapedHtml = desc.text();

                        arrTitle.add(unescapedHtml);

                    }
                }

                // Items are matched by link.
                List<Contact> contacts = db.getAllScience();

                // Links of stored items, used to skip items already in the database
                ArrayList<String> arrCheckLInk = new ArrayList<>();

                if (contacts != null) {
                    for (Contact cn : contacts) {
                        arrCheckLInk.add(cn._link);
                    }
                }


                // Index i pairs the i-th entries of all five lists, so they line up only when
                // every item has exactly one title, link, pubDate and description.
                for (int i = 0; i < arrTitle.size(); i++) {

                    // An item is skipped when its link is already stored, so repeated polls insert
                    // each link once. arrCheckLInk is not updated inside this loop, so a link that
                    // appears twice in one fetch is added twice.
                    if (!arrCheckLInk.contains(arrLink.get(i))) {
                        String dateCoverted = arrDate.get(i);
                        String dateFinal = "";

                        // Parsing and formatting with the same format set to Asia/Karachi converts
                        // the time. A pubDate at 12:00:00 GMT comes out as 17:00:00 +0500 with the
                        // weekday and day adjusted as needed.
                        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
                        try {
                            format.setTimeZone(TimeZone.getTimeZone("Asia/Karachi"));
                            Date newDate = format.parse(dateCoverted);
                            dateFinal = format.format(newDate);


                        } catch (Exception e) {

                        }

                        // Drop the numeric offset and mark the date as PKT
                        int lastPlus = dateFinal.lastIndexOf("+");
                        // For "... 17:00:00 +0500", lastPlus is the index of '+', and cutting at
                        // lastPlus - 1 also drops the space before it, giving "... 17:00:00" and
                        // then "... 17:00:00 PKT". If parsing failed, dateFinal is "", lastPlus is
                        // -1, and the stored date is " PKT". The guard lastPlus >= 1 keeps
                        // substring from getting an end index of -1.
                        String initialDate = lastPlus >= 1 ? dateFinal.substring(0, lastPlus - 1) : dateFinal;
                        String pktDate = initialDate + " PKT";


                        // New rows get an empty save_news value, which later reaches arrSaveNewsDB
                        // through _savenews.
                        db.addScience(new Contact(arrTitle.get(i), arrImage.get(i),
                                pktDate, arrDescription.get(i), arrLink.get(i), ""));

                    }
                }


            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            Log.i("!!!", "notify");

            // Runs on the main thread and rereads every stored science row, not only those
            // inserted by this run.
            List<Contact> contacts = db.getAllScience();
            if (contacts == null) {
                // getActivity() is null once the fragment is detached, so the toast is skipped
                // then.
                if (getActivity() != null) Toast.makeText(getActivity(), "No Item found in database", Toast.LENGTH_SHORT).show();
            } else {
                arrIdDB.clear();
                arrTitleDB.clear();
                arrImageDB.clear();
                arrDateDB.clear();
                arrDescriptionDB.clear();
                arrLinkDB.clear();
                arrSaveNewsDB.clear();

                // Rows are copied in the order db.getAllScience returns them, which becomes the
                // list order on screen.
                for (Contact cn : contacts) {
                    arrIdDB.add(cn._id);
                    arrTitleDB.add(cn._title);
                    arrImageDB.add(cn._image);
                    arrDateDB.add(cn._date);
                    arrDescriptionDB.add(cn._description);
                    arrLinkDB.add(cn._link);
                    arrSaveNewsDB.add(cn._savenews);
                    // The adapter is notified once per copied row. With zero rows it is not
                    // notified.
                    adapter.notifyDataSetChanged();
                }

            }


        }
    }

    public class GetRSS extends AsyncTask<String, String, String> {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Only this task shows the progress bar; the polling task updates silently.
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
                // The download, parsing and insertion below follow the same steps as
                // CheckGetRSS.doInBackground, including the same alignment and duplicate-link
                // rules.
                doc = Jsoup.connect("http://news.google.com/news?cf=all&hl=en&ned=en_pk&topic=snc&output=rss").get();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (doc != null) {

                for (Element desc : doc.select("item description")) {

                    String unescapedHtml = desc.text();


                    if (unescapedHtml.contains("img")) {
                        Document doimg = Jsoup.parse(unescapedHtml);

                        Elements links = doimg.select("img");

                        String src = links.attr("src");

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

                for (Element title : doc.select("item")) {
                    for (Element desc : title.select("title")) {
                        String unescapedHtml = desc.text();

                        arrTitle.add(unescapedHtml);

                    }
                }

                List<Contact> contacts = db.getAllScience();

                // Links of stored items, used to skip items already in the database
                ArrayList<String> arrCheckLInk = new ArrayList<>();

                if (contacts != null) {
                    for (Contact cn : contacts) {
                        arrCheckLInk.add(cn._link);
                    }
                }


                for (int i = 0; i < arrTitle.size(); i++) {

                    if (!arrCheckLInk.contains(arrLink.get(i))) {
                        String dateCoverted = arrDate.get(i);
                        String dateFinal = "";

                        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
                        try {
                            format.setTimeZone(TimeZone.getTimeZone("Asia/Karachi"));
                            Date newDate = format.parse(dateCoverted);
                            dateFinal = format.format(newDate);


                        } catch (Exception e) {

                        }

                        // Drop the numeric offset and mark the date as PKT
                        int lastPlus = dateFinal.lastIndexOf("+");
                        // Same offset trimming as in CheckGetRSS: a failed parse stores " PKT",
                        // and the guard avoids an end index of -1.
                        String initialDate = lastPlus >= 1 ? dateFinal.substring(0, lastPlus - 1) : dateFinal;
                        String pktDate = initialDate + " PKT";


                        db.addScience(new Contact(arrTitle.get(i), arrImage.get(i),
                                pktDate, arrDescription.get(i), arrLink.get(i), ""));
                    }
                }


            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Hidden before the database check, so it also disappears when no rows are found.
            progressRSS.setVisibility(View.GONE);

            List<Contact> contacts = db.getAllScience();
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
                    // setAdapter runs only when at least one stored row exists. Each call attaches
                    // the same adapter, which reads the refilled DB lists, so the list shows
                    // nothing until a first non-empty load.
                    itcItems.setAdapter(adapter);
                }

            }


        }
    }

}
