/*
 * Plays one video full screen in landscape: the "vid" preference is turned into an embed URL
 * loaded in a JavaScript-enabled WebView that has a "Poovee" bridge. GetRelatedVideos fetches
 * related videos from a web service into three parallel lists that the adapter shows. Tapping one
 * writes its id back to "vid", tears down the WebView and restarts this activity. The interstitial
 * is shown when it loads, and again after the related list loads if it is ready by then.
 */
package ixdara.eboundservices.com.ixdara;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.squareup.picasso.Picasso;

import it.utility.ServiceHandler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerMain extends Activity
{

	/**
	 * Built in onCreate; its host is also the reference host that isPlayerHost compares against.
	 */
	String VIDEO_URL ="";
	String id = "";
	String key="";
	private ListView listComments;
	private String name = "";
	private String username = "";
	private String image = "";
	private String views = "";
	private String time = "";
	private String descr = "";
	private String storeComment="";
	private String source="";
	private String urlVideo="";
	private Button btnFullScreen;
	int downloadedSize = 0;
	int totalSize = 0;
	boolean isTextViewClicked = false;
	private boolean RESULT_FLAG = false;
	protected FrameLayout webViewPlaceholder;
    private InterstitialAd interstitial ;
	protected WebView webView;
	/**
	 * Volatile because onPageStarted writes it on the UI thread while the JavaScript bridge reads
	 * it on WebView's own bridge thread.
	 */
	private volatile String pageUrl;
	/**
	 * arrVid, arrTitle and arrImage are parallel: index i in each describes the same related
	 * video.
	 */
	private ArrayList<String> arrVid=new ArrayList<String>();
	private ArrayList<String> arrTitle=new ArrayList<String>();
	private ArrayList<String> arrImage=new ArrayList<String>();
	private RelativeLayout relativeRelatedVideos,scroll;
    private ImageView imageCrossList,imageCrossPlayer;
	private ListView listRelatedPlayer;
	private ProgressBar progress;
	private ProgressBar progressScroll;
	private Activity mainActivity;
	CustomRelatedVideAdapter adapter;
	SharedPreferences shp;
	private Button btSmallScreen;
	ProgressBar pb;
	Dialog dialog;
	TextView cur_val;
	/**
	 * Visibility state of the related-videos list, flipped by the overlay icon.
	 */
	boolean flag=false;
	
	@SuppressLint("JavascriptInterface")
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.main);
		mainActivity=this;
		adapter=new CustomRelatedVideAdapter();

		// Create ad request.
		 AdRequest interstitialRequest = new AdRequest.Builder().build();

		// Begin loading your interstitial.
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId("/YOUR_NETWORK_CODE/YOUR_AD_UNIT_ID");
		interstitial.loadAd(interstitialRequest);


		interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				interstitial.show();
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {

			}

		});

		shp=getSharedPreferences("poovee", Context.MODE_PRIVATE);
		id=shp.getString("vid", "");
		VIDEO_URL ="http://media.example/embedlive/"+id+"?autoplay=1";

		relativeRelatedVideos=(RelativeLayout)findViewById(R.id.relativeRelatedVideos);
		imageCrossList=(ImageView)findViewById(R.id.overlayIcon);
		listRelatedPlayer=(ListView)findViewById(R.id.listRelatedPlayer);
		// The task's onPostExecute sets the adapter on listRelatedPlayer, so both are assigned
		// above before it starts.
		new GetRelatedVideos().execute();
		initUI();

		ImageView imageFeedback=(ImageView)findViewById(R.id.imageFeedback);

		imageFeedback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intnt=new Intent(PlayerMain.this,FeedbackActivity.class);
				startActivity(intnt);
			}
		});

		imageCrossList.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Toggles the related list: hidden becomes visible and flag true, and vice versa.
				if(!flag)
				{
					listRelatedPlayer.setVisibility(View.VISIBLE);
					flag=true;
				}else{
					listRelatedPlayer.setVisibility(View.GONE);
					flag=false;
				}
			}
		});

		listRelatedPlayer.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position	, long id)
			{
				// The new PlayerMain instance reads this id in its onCreate, so it must be stored
				// before startActivity.
				shp.edit().putString("vid", arrVid.get(position)).commit();
				// Stops and blanks the page so the current video stops before this instance is
				// replaced.
				if(webView!=null)
				{
					webView.stopLoading();
					webView.loadUrl("");
					webView.reload();
					webView.removeAllViews();
					webView=null;
				}
				startActivity(new Intent(PlayerMain.this,PlayerMain.class));
				finish();
			}
		});
	}

	

	@Override
	protected void onStart() 
	{
		super.onStart();
	}



	@Override
	protected void onResume()
	{
		super.onResume();
		// Resumes the WebView that onPause paused.
		webView.onResume();
		
	}

	
	
	@SuppressLint({ "NewApi", "JavascriptInterface", "SetJavaScriptEnabled" })
	protected void initUI() 
	{
		progress = (ProgressBar) findViewById(R.id.progress);
		imageCrossPlayer=(ImageView)findViewById(R.id.imageCrossIcon);
		// Hides the related panel and leaves through onBackPressed, which also tears down the
		// WebView.
		imageCrossPlayer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				relativeRelatedVideos.setVisibility(View.GONE);
				onBackPressed();
			}
		});
		// The WebView is set up only once; later calls leave the current page alone.
		if (  webView == null ) 
		{
			webView = (WebView) findViewById(R.id.webView);
			webView.setBackgroundColor(Color.BLACK);
			webView.setWebViewClient(new MyWebViewClient());
			// Caching is turned off and existing cache cleared, so each start loads the player
			// afresh.
			webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			webView.getSettings().setAppCacheEnabled(false);
			webView.clearCache(true);
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
			webView.getSettings().setJavaScriptEnabled(true);
			// Exposes WebAppInterface to the page's JavaScript under the name "Poovee".
			webView.addJavascriptInterface(new WebAppInterface(this), "Poovee");
			// Applies on API 17 and up (greater than JELLY_BEAN, 16), where it lets the autoplay
			// URL start without a tap.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN){
				webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
			}
			webView.loadUrl(VIDEO_URL);
		}
	  
		
		
	}
	
	
	
	public class WebAppInterface 
	{
	    Context mContext;

	    WebAppInterface(Context c)
	    {
	        mContext = c;
	    }

	    @JavascriptInterface
	    public void share(String p)
	    {
	    	// Reads the volatile field once into a local so the host check and use see the same
	    	// value; for example, a page on media.example passes and any other host returns
	    	// without doing anything.
	    	String page = pageUrl;
	    	if (page == null || !isPlayerHost(page))
	    	{
	    		return;
	    	}
	    	 // Opens the given URI with whatever browsable handler the system picks; the null
	    	 // component leaves the choice to the system.
	    	 Intent i = new Intent(Intent.ACTION_VIEW);  
	    	    i.setData(Uri.parse(p));  
	    	    i.addCategory(Intent.CATEGORY_BROWSABLE);
	    	    i.setComponent(null);
	    	    startActivity(i);  
	    }
	}

	/**
	 * Compares hosts case-insensitively; a URL with no host, such as a relative one, gives null
	 * and returns false.
	 */
	private boolean isPlayerHost(String url)
	{
		String host = Uri.parse(url).getHost();
		return host != null && host.equalsIgnoreCase(Uri.parse(VIDEO_URL).getHost());
	}
	
		
		class Holder1
		{
			AdView mAdView;
		}
		
		/**
		 * Row views cached in each recycled related-video row through setTag.
		 */
		class Holder2
		{
			TextView textVideoRelated;
			ImageView imageVideoRelated;
		}
		
		/**
		 * Shows one row per entry in arrVid, using the title and thumbnail at the same index.
		 */
		class CustomRelatedVideAdapter extends BaseAdapter
		{
			Holder1 holder1;
			Holder2 holder2;

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) 
			{
				LayoutInflater inflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View mView = convertView;
				
				// A new row inflates the layout and stores its holder; a recycled row gets its
				// holder back from the tag.
				if( convertView == null )
				{
			        	mView = inflater.inflate(R.layout.custom_relatedvideos, null);
			        	holder2=new Holder2();
			        	holder2.textVideoRelated=(TextView)mView.findViewById(R.id.textVideoRelated); 
			        	holder2.imageVideoRelated=(ImageView)mView.findViewById(R.id.imageVideoRelated);
				        mView.setTag(holder2);
		        }else{
			        	holder2=(Holder2)convertView.getTag();
		        }
					holder2.textVideoRelated.setText(arrTitle.get(position));
					// Thumbnails are scaled to 100x100 with a black placeholder while loading.
					Picasso.with(PlayerMain.this)
							.load(arrImage.get(position))
							.placeholder(R.drawable.black)
							.resize(100, 100).into(holder2.imageVideoRelated);
				return mView;
			}

			@Override
			public int getCount() 
			{
				return arrVid.size();
			}

			@Override
			public Object getItem(int position) 
			{
				// The item is just its position; callers use the parallel lists directly.
				return position;
			}

			@Override
			public long getItemId(int position) 
			{
				return position;
			}
			
			/**
			 * Declaring two types makes the ListView recycle position 2's row apart from the rest;
			 * getView builds both with the same layout.
			 */
			@Override
		    public int getViewTypeCount()
		    {
		         return 2;
		    }
		    
		    /**
		     * Get the type of View that will be created by getView(int, View, ViewGroup)
		     * for the specified item: 0 for position 2, 1 for all others.
		     */
		    @Override
		    public int getItemViewType(int position) 
		    {
		        if (position == 2) {
		            return 0;
		        }
		        else return 1;
		    }

			
		
		}
		
		/**
		 * Loads related videos for the current id in the background, then attaches the adapter and
		 * tries the interstitial.
		 */
		private class GetRelatedVideos extends AsyncTask<Void, Void, Void> 
		{
			private ProgressDialog progressDialog;
			private String jsonStr;
			String type_id,msg,member_id;

			@Override
			protected  void onPreExecute()
			{
				super.onPreExecute();
				progressDialog = new ProgressDialog(PlayerMain.this);
				progressDialog.setMessage("Loading...");
				progressDialog.show();
			}
			
			@Override
			protected Void doInBackground(Void... params) 
			{
				ServiceHandler sh=new ServiceHandler();
				// Same id as the embed URL, so the list matches the video being played.
				String url="http://media.example/webservices/livechannel/"+id;
				jsonStr=sh.makeServiceCall(url,1);		    
			    

			    try 
			    {
			        // Expects an object with an "item" array of objects holding "videoid", "title"
			        // and "thumb"; a JSONException ends the loop but keeps entries added before
			        // it.
			        JSONObject jsonRelatedVideo = new JSONObject(jsonStr);
			        JSONArray relatedVideos = jsonRelatedVideo.getJSONArray("item");
			        
			        for (int i = 0; i <relatedVideos.length(); i++)
			        {
			            JSONObject c = relatedVideos.getJSONObject(i);
			            
			            String vid=c.getString("videoid");
			            String title=c.getString("title");
			            String image=c.getString("thumb");
			          
			            // All three fields are read before any add, so a bad entry never leaves
			            // the parallel lists of unequal length.
			            arrVid.add(vid);
			            arrTitle.add(title);
			            arrImage.add(image);
			        }
			      
			    } catch (JSONException e) {
			        Log.e("Error", e.getMessage());
			        e.printStackTrace();
			    }

				return null;
			}

			@Override
			protected void onPostExecute(Void result) 
			{
				super.onPostExecute(result);

				if (progressDialog.isShowing())
	                progressDialog.dismiss();
				
				// The adapter is attached only after doInBackground has filled the lists, so the
				// ListView never sees a partial fill.
				listRelatedPlayer.setAdapter(adapter);
				// Shows the interstitial here only if it has already loaded.
				displayInterstitial();
			}

		}

	/**
	 * Tears down the WebView so playback stops, then finishes without calling super.
	 */
	@Override
	public void onBackPressed() 
	{
		if( webView != null ) 
		{
			
			webView.stopLoading();
			webView.loadUrl("");
			webView.reload();
			webView.removeAllViews();
			webView = null;
		}
		
		finish();
	
	}
	
	
	private class MyWebViewClient extends WebViewClient 
	{
		
		/**
		 * Keeps all navigation inside this WebView instead of an outside browser.
		 */
		@Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{
	    	view.loadUrl(url);
	    	return true;
	    }
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			super.onPageStarted(view, url, favicon);
			// Records the page now loading, which the share bridge checks before acting.
			pageUrl = url;
			progress.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) 
		{
			super.onPageFinished(view, url);
			progress.setVisibility(View.GONE);
		}
	}
	


	@Override
	protected void onPause() {
		super.onPause();
		
		// The null check is needed because onBackPressed and the related-item click set webView to
		// null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
		{
			if (webView != null) 
			{
			    webView.onPause();
			}
		}

	

	}
	
	
	/**
	 * Does nothing when the ad is not loaded yet; the AdListener shows it later when it loads.
	 */
	public void displayInterstitial() {
		// If Interstitial is loaded, show it.
		if (interstitial.isLoaded()) {
			interstitial.show();
		} 
	}
}
