/*
 * Immutable event holding a page URL and the string resource id of its title, both fixed when
 * posted.
 */
package com.aldevex.events;

/**
 * Asks the resumed activity to show a web page in its web dialog, with a title string resource.
 */
public class WebUrlEvent {
	// -------[properties]------------------------//
	private final String url;
	/**
	 * A resource id, not text; the receiver must resolve it to a string.
	 */
	private final int titleId;

	// -------[constructors]----------------------//
	public WebUrlEvent(String url, int titleId) {
		this.url = url;
		this.titleId = titleId;
	}

	// -------[accessors]-------------------------//
	public String getUrl() {
		return url;
	}

	public int getTitleId() {
		return titleId;
	}
}
