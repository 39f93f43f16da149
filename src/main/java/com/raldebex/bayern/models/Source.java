package com.raldebex.bayern.models;

/* A site that news items come from */
public class Source {
	private String site;
	private String url;

	public Source(String site, String url) {
		this.site = site;
		this.url = url;
	}

	public String getSite() {
		return site;
	}
}
