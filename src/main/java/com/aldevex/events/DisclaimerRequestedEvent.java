/*
 * Immutable request holding the page URL and the title, both fixed at construction.
 */
package com.aldevex.events;

/**
 * Asks for a legal page (terms, disclaimer) to be shown, with its title.
 */
public class DisclaimerRequestedEvent {

	private final String url;
	/**
	 * A string resource id, not the title text itself.
	 */
	private final int titleResId;

	public DisclaimerRequestedEvent(String url, int titleResId) {
		this.url = url;
		this.titleResId = titleResId;
	}

	public String getUrl() {
		return url;
	}

	public int getTitleResId() {
		return titleResId;
	}
}
