/*
 * Shows one news article whose title, date, image, description, link, category and id are read
 * from the "poovee" shared preferences. The full article body comes from the "save_news"
 * preference if it is there. If it is empty and the device is online, the PostFeedback task
 * fetches the body through FetcherService, stores it with a per-category DatabaseHandler update
 * and renders it. Before any body is handed to the EntryView, Jsoup strips block elements that
 * hold no text. The short description goes into a TextView through Html.fromHtml with
 * URLImageParser, which downloads each inline image on its own AsyncTask and invalidates the
 * TextView when the image arrives.
 */
package ixdara.eboundservices.com.ixdara;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.squareup.picasso.Picasso;

import it.database.DatabaseHandler;
import it.utility.ConnectionDetector;
import it.utility.EntryView;
import it.utility.FetcherService;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Acts as the EntryView's manager, so the view's original-text and full-text callbacks open
 * NewsWebview and its enclosure callback does nothing.
 */
public class NewsDetailActivity  extends AppCompatActivity implements EntryView.EntryViewManager
{
	private ImageView imageNewsDetail;
	private TextView textTitleDetail,textDescDetail,textNewsLink,textDateDetail;
	private ProgressBar progressNewsDetail;
	private SharedPreferences shp;
	private InterstitialAd interstitial;
	/**
	 * Article row id from "id_news" (0 when absent), used as the key when the fetched body is
	 * written to the database.
	 */
	private int newsId;
	/**
	 * Category name from "type_news": shown as the action bar title and used by PostFeedback to
	 * choose which DatabaseHandler update stores the body.
	 */
	private String typeNews;
	/**
	 * Connectivity snapshot taken once in onCreate; it only decides between fetching and showing
	 * cached text, and the link click checks again for itself.
	 */
	boolean isInternetPresent;

	/**
	 * Renders the article body HTML and reports clicks back through the EntryViewManager callbacks
	 * below.
	 */
	EntryView webNews ;


	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_detail);
		ActionBar actionBar=getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bglist));

		// Create ad request.
		 AdRequest interstitialRequest = new AdRequest.Builder().build();
		// The check happens once, here, before the cached-or-fetch decision further down.
		ConnectionDetector cd = new ConnectionDetector(this);
 		isInternetPresent = cd.isConnectingToInternet();
		// Begin loading your interstitial.
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId("/YOUR_NETWORK_CODE/YOUR_AD_UNIT_ID");
		interstitial.loadAd(interstitialRequest);


		// The listener is attached right after loadAd; when the ad finishes loading it is shown at
		// once, and a load failure is ignored.
		interstitial.setAdListener(new AdListener()
		{
			@Override
			public void onAdLoaded()
			{
				interstitial.show();
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {

			}

		});
		
		// Keys missing from this preferences file fall back to 0 or the empty string in the reads
		// below.
		shp=getSharedPreferences("poovee", MODE_PRIVATE);
		newsId=shp.getInt("id_news", 0);
		
		progressNewsDetail=(ProgressBar)findViewById(R.id.progressNewsDetail);
		// init() must run before the title, date, link, image and EntryView fields are used below,
		// or those fields are still null.
		init();

		typeNews=shp.getString("type_news", "");
		actionBar.setTitle(typeNews);
		textTitleDetail.setText(shp.getString("title_news", ""));
		textDateDetail.setText(shp.getString("date_news", ""));
		textNewsLink.setPaintFlags(textNewsLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		Picasso.with(this).load("http:"+shp.getString("image_news", ""))
				.placeholder(R.drawable.news_icon)
				.error(R.drawable.news_icon)
				.into(imageNewsDetail);
		// Kept for the Html.fromHtml rendering near the end of onCreate, after the body has been
		// handled.
		String html=shp.getString("desc_news", "");
		webNews.setListener(this);

		// Cached full body text; the empty string means it has not been fetched yet.
		final String saveNews=shp.getString("save_news", "");


// Four cases follow: online with no cache fetches, online or offline with a cache renders it, and
// offline with no cache only shows a toast.
if(isInternetPresent)
{
		if(saveNews.equals(""))
		{
			// Nothing cached yet: fetch the full article in the background
			Handler mHandler=new Handler();
			// Posting to a Handler built on the main thread defers starting the task until the
			// looper reaches it after onCreate returns.
			mHandler.post(new Runnable()
			{

				@Override
				public void run() {

					new PostFeedback().execute();
				}
			});

		}else{

			String finalHTML = "";
			// Each element that has no text and is a block element is removed: an empty <p></p>
			// goes, and so does a <div> holding only an <img>, because hasText looks for text in
			// descendants too.
			Document doc = Jsoup.parse(saveNews);
			Elements elements = doc.select("*");
			for (Element element : elements)
			{
				if (element.hasText() == false && element.isBlock()){
					element.remove();
					// Recomputed after every removal, so it ends up holding the body HTML after
					// the last removal.
					finalHTML = doc.body().html();
				}
			}

			// Same argument pattern as the other setHtml calls in this class: fixed id 1L, stored
			// title, link and date, with the cleaned HTML as content.
			webNews.setHtml(1L, shp.getString("title_news", ""), shp.getString("link_news", ""), finalHTML, "", "", shp.getString("date_news", ""), false);
		}

	}else{
	if(saveNews.equals(""))
	{
		Toast.makeText(getApplicationContext(), "No intenet connection found!", 1000).show();

	}else{
		// Same cleanup as the online branch, applied to the cached body when offline.
		String finalHTML = "";
		Document doc = Jsoup.parse(saveNews);
		Elements elements = doc.select("*");
		for (Element element : elements)
		{
			if (element.hasText() == false && element.isBlock()){
				element.remove();
				finalHTML = doc.body().html();
			}
		}
		webNews.setHtml(1L, shp.getString("title_news", ""), shp.getString("link_news", ""), finalHTML, "", "", shp.getString("date_news", ""), false);
	}
}

		// Each <img> in the description gets a placeholder drawable at once and its real image
		// later, when its download finishes.
		URLImageParser imageParser = new URLImageParser(textDescDetail, this);
		Spanned htmlSpan = Html.fromHtml(html, imageParser, null);
		textDescDetail.setText(htmlSpan);

		// Connectivity is checked again at click time, so the link works if the network came back
		// after onCreate.
		textNewsLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ConnectionDetector cd = new ConnectionDetector(NewsDetailActivity.this);
				boolean isInternetPresent = cd.isConnectingToInternet();
				if (isInternetPresent) {
					Intent intnt1=new Intent(NewsDetailActivity.this,NewsWebview.class);
					startActivity(intnt1);
				} else {
					Toast.makeText(NewsDetailActivity.this, "No Internet Connection Found!", 1000).show();
				}
			}
		});


	}
	



	@Override
	protected void onResume() {
		super.onResume();
	}



	/**
	 * Looks up the views used by onCreate; progressNewsDetail is found separately before this
	 * call.
	 */
	void init()
	{
		webNews = (EntryView)findViewById(R.id.webNews);
		 imageNewsDetail=(ImageView)findViewById(R.id.imageNewsDetail);
		 textTitleDetail=(TextView)findViewById(R.id.textTitleDetail);
		 textDescDetail=(TextView)findViewById(R.id.textDescDetail);
		textNewsLink=(TextView)findViewById(R.id.textNewsLink);
		 textDateDetail=(TextView)findViewById(R.id.textDateDetail);
	
	}

	/**
	 * The banner ad is requested again every time the activity becomes visible.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		AdView mAdView = (AdView) findViewById(R.id.adViewNewsDetail);
		 AdRequest adRequest = new AdRequest.Builder().build();
		 mAdView.loadAd(adRequest);
	}


	/**
	 * Fetches the full article body off the main thread, stores it for the current category and
	 * renders it, with the progress bar visible meanwhile.
	 */
	private class PostFeedback extends AsyncTask<Void, Void, Void> 
	{
		ProgressDialog progressDialog;
		String type_id,jsonStr,msg,member_id;
		String data;

		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			progressNewsDetail.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... params) 
		{

		
				FetcherService currentEntries = new FetcherService(NewsDetailActivity.this);
				 // Takes the article link and stored description and returns the body HTML; the
				 // result stays in the data field for onPostExecute.
				 data = currentEntries.mobilizeCurrentEntries(shp.getString("link_news",""), shp.getString("desc_news",""));
				DatabaseHandler db = new DatabaseHandler(NewsDetailActivity.this);
				boolean response=false;
				// Only these nine exact category strings store the body; any other typeNews leaves
				// response false and nothing is written, though onPostExecute still renders the
				// text.
				if(typeNews.equals("Pakistan News"))
				{
					response=db.updatePakistanNews(newsId, data);
				}else if(typeNews.equals("Top Stories")){
					response=db.updateTopStories(newsId, data);
				}else if(typeNews.equals("World")){
					response=db.updatWorld(newsId, data);
				}else if(typeNews.equals("Technology")){
					response=db.updatTechnology(newsId, data);
				}else if(typeNews.equals("Buissness")){
					response=db.updatBuisness(newsId, data);
				}else if(typeNews.equals("Entertainment")){
					response=db.updatEntertainment(newsId, data);
				}else if(typeNews.equals("Sports")){
					response=db.updatSports(newsId, data);
				}else if(typeNews.equals("Health")){
					response=db.updatHealth(newsId, data);
				}else if(typeNews.equals("Science")){
					response=db.updatScience(newsId, data);
				}
				if(response)
				{
					runOnUiThread(new Runnable() 
					{
						
						@Override
						public void run() {
							
						}
					});

				}else{
					runOnUiThread(new Runnable() 
					{
						
						@Override
						public void run() {
							
						}
					});

				}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
			// Runs on the main thread, so the progress bar can be hidden and the EntryView updated
			// directly.
			progressNewsDetail.setVisibility(View.GONE);

			String finalHTML = "";
			// Same empty-block cleanup as in onCreate, applied to the freshly fetched body.
			Document doc = Jsoup.parse(data);
			Elements elements = doc.select("*");
			for (Element element : elements)
			{
				if (element.hasText() == false && element.isBlock()){
					element.remove();
					finalHTML = doc.body().html();
				}
			}

			webNews.setHtml(1L, shp.getString("title_news", ""), shp.getString("link_news", ""), finalHTML, "", "", shp.getString("date_news", ""), false);
		}

	}
	



	/**
	 * Any menu item, including the home/up arrow enabled in onCreate, closes the activity.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		finish();
		return super.onOptionsItemSelected(item);
	}

	
	/**
	 * Hops to the UI thread before opening NewsWebview, unlike onClickFullText below, which starts
	 * it directly.
	 */
	@Override
	public void onClickOriginalText() {
		runOnUiThread(new Runnable()
		{

			@Override
			public void run() 
			{
				Intent intent=new Intent(NewsDetailActivity.this,NewsWebview.class);
				startActivity(intent);
				
			}
		});
	}


	@Override
	public void onClickFullText() {
		Intent intent=new Intent(NewsDetailActivity.this,NewsWebview.class);
		startActivity(intent);

	}


	/**
	 * Enclosure clicks from the EntryView are deliberately ignored.
	 */
	@Override
	public void onClickEnclosure() {

	}


	
	
	/**
	 * ImageGetter for Html.fromHtml: returns an empty URLDrawable for each image source at once
	 * and fills it later from a background download.
	 */
	public class URLImageParser implements Html.ImageGetter 
	{
	    Context c;
	    View container;
	    

	    /***
	     * Construct the URLImageParser which will execute AsyncTask and refresh the container
	     * @param t
	     * @param c
	     */
	    public URLImageParser(View t, Context c) 
	    {
	        this.c = c;
	        this.container = t;
	    }

		@TargetApi(Build.VERSION_CODES.CUPCAKE)
		public Drawable getDrawable(String source) 
	    {
	    	// No bounds are set on the placeholder here, so it takes no space until onPostExecute
	    	// sizes it.
	    	URLDrawable urlDrawable = new URLDrawable();

	        // get the actual source
	        ImageGetterAsyncTask asyncTask = 
	            new ImageGetterAsyncTask( urlDrawable);

	        // One AsyncTask is started per <img> source in the description.
	        asyncTask.execute(source);

	        // return reference to URLDrawable which will asynchronously load the image specified in the src tag
	        return urlDrawable;
	    }

	    /***
	     * Background task to download image from given url
	     * and hand it to the URLDrawable as a drawable object
	     */
		@TargetApi(Build.VERSION_CODES.CUPCAKE)
		public class ImageGetterAsyncTask extends AsyncTask<String, Void, Drawable> 
	    {
	    	URLDrawable urlDrawable;

	        public ImageGetterAsyncTask( URLDrawable d) 
	        {
	            this.urlDrawable = d;
	        }

	        @Override
	        protected Drawable doInBackground(String... params) 
	        {
	            String source = params[0];
	            return fetchDrawable(source);
	        }

	        @Override
	        protected void onPostExecute(Drawable result)
	        {
	            // A null result (failed download or decode) leaves the placeholder empty and
	            // unsized.
	            if (result != null)
	            {
	                // set the correct bound according to the result from HTTP call
	                urlDrawable.setBounds(0, 0, 0 + result.getIntrinsicWidth(), 0 + result.getIntrinsicHeight()); 

	                // change the reference of the current drawable to the result from the HTTP call
	                urlDrawable.drawable = result;

	                // redraw the image by invalidating the container
	                URLImageParser.this.container.invalidate();
	            }
	        }

	        /***
	         * Get the Drawable from URL
	         * @return the drawable, or null if it could not be loaded
	         */
	        public Drawable fetchDrawable(String urlString) 
	        {
	            // try-with-resources closes the stream; if decoding yields null, the setBounds
	            // call throws, and that exception, like any network error, is turned into a null
	            // return.
	            try (InputStream stream = fetch(urlString))
	            {
	                Drawable drawable = Drawable.createFromStream(stream, "src");
	                drawable.setBounds(0, 0, 0 + drawable.getIntrinsicWidth(), 0 + drawable.getIntrinsicHeight()); 
	                return drawable;
	            } catch (Exception e) 
	            {
	                return null;
	            }
	        }
	        
	        /**
	         * Issues a plain HTTP GET and returns the response body stream; the caller closes it.
	         */
	        private InputStream fetch(String urlString) throws MalformedURLException, IOException 
	        {
	        	DefaultHttpClient httpClient = new DefaultHttpClient();
	        	HttpGet request = new HttpGet(urlString);
	        	HttpResponse response = httpClient.execute(request);
	        	return response.getEntity().getContent();
	        }
	    }
	}


	/***
	 * Dummy class to create a drawable which can be modified and redrawn once the image is fetched in async task and available.
	 */ 
	public class URLDrawable extends BitmapDrawable 
	{
	    // the drawable that you need to set, you could set the initial drawing
	    // with the loading image if you need to
	    protected Drawable drawable;

	    /**
	     * Delegates drawing to the downloaded drawable once onPostExecute sets it; until then
	     * nothing is drawn, and invalidating the container triggers the repaint.
	     */
	    @SuppressWarnings("deprecation")
		@Override
	    public void draw(Canvas canvas) 
	    {
	        // override the draw to facilitate refresh function later
	        if(drawable != null)
	        {
	            drawable.draw(canvas);
	        }
	    }
	}

}
