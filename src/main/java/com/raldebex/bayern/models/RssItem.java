/*
 * Holds one news item as NewsParser builds it and DataProvider.addRss stores it, and orders items
 * newest first.
 */
package com.raldebex.bayern.models;

import java.util.Comparator;
import java.util.Date;

public class RssItem implements Comparable<RssItem> {
	private String title;
	private String description;
	private Date pubDate;
	private String link;
	private String site;
	private String image;

	public RssItem(String title, String description, Date pubDate, String link, String site, String image) {
		this.title = title;
		this.description = description;
		this.pubDate = pubDate;
		this.link = link;
		this.site = site;
		this.image = image;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public Date getPubDate() {
		return pubDate;
	}

	public String getLink() {
		return link;
	}

	public String getSite() {
		return site;
	}

	public String getImage() {
		return image;
	}

	/* Newest first; an item without a date comes last */
	@Override
	public int compareTo(RssItem other) {
		// An item whose pubDate is null, as when the feed gives none, sorts after every dated one.
		return Comparator.nullsLast(Comparator.<Date>reverseOrder()).compare(pubDate, other.pubDate);
	}
}
