package it.utility;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * Shows an entry: its title, date and content, with controls that hand the original text, the
 * full text and the enclosure to the listener.
 */
public class EntryView extends WebView {

	public interface EntryViewManager {
		void onClickOriginalText();

		void onClickFullText();

		void onClickEnclosure();
	}

	private static final String JS_OBJECT = "entryView";

	private EntryViewManager listener;

	@SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
	public EntryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getSettings().setJavaScriptEnabled(true);
		addJavascriptInterface(new Controls(), JS_OBJECT);
	}

	public void setListener(EntryViewManager listener) {
		this.listener = listener;
	}

	/**
	 * entryId and preferFullText are not used here: the content shown is the one given. The
	 * enclosure control is shown only when an enclosure is given.
	 */
	public void setHtml(long entryId, String title, String link, String contentHtml, String enclosure,
			String author, String date, boolean preferFullText) {
		StringBuilder html = new StringBuilder(
				"<html><head><meta name=\"viewport\" content=\"width=device-width\"></head><body>");
		html.append("<h2><a href=\"").append(TextUtils.htmlEncode(link)).append("\">")
				.append(TextUtils.htmlEncode(title)).append("</a></h2><p><i>")
				.append(TextUtils.htmlEncode(date));
		if (!TextUtils.isEmpty(author)) {
			html.append(" &mdash; ").append(TextUtils.htmlEncode(author));
		}
		html.append("</i></p>").append(contentHtml).append("<p>")
				.append(control("onClickOriginalText", "Original text"))
				.append(control("onClickFullText", "Full text"));
		if (!TextUtils.isEmpty(enclosure)) {
			html.append(control("onClickEnclosure", "Enclosure"));
		}
		html.append("</p></body></html>");
		loadDataWithBaseURL(null, html.toString(), "text/html", "utf-8", null);
	}

	private static String control(String method, String label) {
		return "<button onclick=\"" + JS_OBJECT + "." + method + "()\">" + label + "</button> ";
	}

	/**
	 * Called from the page's controls.
	 */
	public class Controls {
		@JavascriptInterface
		public void onClickOriginalText() {
			listener.onClickOriginalText();
		}

		@JavascriptInterface
		public void onClickFullText() {
			listener.onClickFullText();
		}

		@JavascriptInterface
		public void onClickEnclosure() {
			listener.onClickEnclosure();
		}
	}
}
