/*
 * Fetches one page of news as RSS XML from the server, turns each item element into an RssItem and
 * returns the list sorted newest first. The request carries the device language from
 * Util.getLanguage and the page number. A non-200 answer, a parser or XML error and an unreadable
 * pubDate all end as IOException, so a caller handles one exception type. Missing child elements
 * become null fields through text.
 */
package com.raldebex.bayern.parsers;

import android.content.Context;

import com.raldebex.bayern.models.RssItem;
import com.raldebex.bayern.utils.Util;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/* Reads the club's news feed (RSS) from the server, a page at a time.
 */
public class NewsParser {

	/* Page depth of the news, 1 being the newest, newest first */
	public static List<RssItem> getArticles(Context context, int depth) throws IOException {
		// depth is sent as given, with no range check here.
		URL url = new URL("https://api.example/secure/news?club=bayern&language=" + Util.getLanguage(context) + "&depth=" + depth);
		HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
		conn.setConnectTimeout(7000);
		// getResponseCode sends the request and waits for the answer; the body is read only after
		// a 200.
		if (conn.getResponseCode() != HttpsURLConnection.HTTP_OK) {
			throw new IOException("The news feed answered " + conn.getResponseCode());
		}

		List<RssItem> list = new ArrayList<RssItem>();
		try {
			// Parses the whole body into a DOM; getElementsByTagName searches every descendant in
			// document order, not only direct children.
			NodeList items = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(conn.getInputStream()).getDocumentElement().getElementsByTagName("item");
			for (int i = 0; i < items.getLength(); i++) {
				Element item = (Element) items.item(i);
				// Date(String) throws IllegalArgumentException on text it cannot parse, which is
				// why that exception is caught below.
				String pubDate = text(item, "pubDate");
				// Only the first enclosure is used, and only its url attribute.
				Element enclosure = (Element) item.getElementsByTagName("enclosure").item(0);
				list.add(new RssItem(text(item, "title"),
						text(item, "description"),
						pubDate != null ? new Date(pubDate) : null,
						text(item, "link"),
						text(item, "source"),
						enclosure != null ? enclosure.getAttribute("url") : null));
			}
		} catch (ParserConfigurationException | SAXException | IllegalArgumentException e) {
			throw new IOException(e);
		}
		// Sorted by RssItem.compareTo, so the feed's own order does not matter.
		Collections.sort(list);
		return list;
	}

	/**
	 * Returns the text of the first descendant named tag, including any nested text, or null when
	 * there is none.
	 */
	private static String text(Element parent, String tag) {
		Node node = parent.getElementsByTagName(tag).item(0);
		return node != null ? node.getTextContent() : null;
	}
}
