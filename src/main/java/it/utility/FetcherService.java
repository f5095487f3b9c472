package it.utility;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Turns an item's web page into its readable article.
 */
public class FetcherService {

	/**
	 * The context is not needed to fetch a page.
	 */
	public FetcherService(Context context) {
	}

	/**
	 * Downloads the page at link and returns the HTML of its main text: the page's article or main
	 * element, else the block that holds the most paragraph text, without scripts, styles and the
	 * page's navigation. Returns description when the page can't be had.
	 */
	public String mobilizeCurrentEntries(String link, String description) {
		Document doc;
		try {
			doc = Jsoup.connect(link).get();
		} catch (IOException | IllegalArgumentException e) {
			Log.e("FetcherService", "No page at " + link, e);
			return description;
		}
		doc.select("script, style, noscript, iframe, form, nav, header, footer, aside").remove();
		Element main = doc.selectFirst("article, main");
		if (main == null) {
			main = doc.body();
			Map<Element, Integer> textByBlock = new HashMap<Element, Integer>();
			int most = 0;
			for (Element paragraph : doc.select("p")) {
				Element block = paragraph.parent();
				int text = paragraph.text().length() + (textByBlock.containsKey(block) ? textByBlock.get(block) : 0);
				textByBlock.put(block, text);
				if (text > most) {
					most = text;
					main = block;
				}
			}
		}
		return main.html();
	}
}
