/*
 * Shows the stored link in a full-screen WebView with JavaScript on; any menu item, the Up arrow
 * included, closes it.
 */
package ixdara.eboundservices.com.ixdara;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Opens the chosen item's page ("link_news" in "poovee") inside the app.
 */
public class NewsWebview extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		setContentView(webView);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.bglist));
		// With a WebViewClient set, links followed on the page load in this view instead of an
		// outside browser.
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(getSharedPreferences("poovee", MODE_PRIVATE).getString("link_news", ""));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		finish();
		return super.onOptionsItemSelected(item);
	}
}
