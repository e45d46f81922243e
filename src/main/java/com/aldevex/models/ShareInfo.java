/*
 * Reads the four texts from the JSON object once, in the constructor, and keeps them final.
 */
package com.aldevex.models;

import org.json.JSONObject;

/**
 * What the app's share invitation says: {"title": the share title, "link": the app link, "social_text": the text for social
 * apps, "encoded_html": the HTML text for mail apps}.
 */
public class ShareInfo {

	private final String title;
	private final String link;
	private final String socialText;
	private final String encodedHtml;

	/**
	 * Each optString call falls back to null, so a missing key leaves its getter returning null
	 * rather than an empty string, and callers test for null before use.
	 */
	public ShareInfo(JSONObject json) {
		title = json.optString("title", null);
		link = json.optString("link", null);
		socialText = json.optString("social_text", null);
		encodedHtml = json.optString("encoded_html", null);
	}

	public String getTitle() {
		return title;
	}

	public String getLink() {
		return link;
	}

	public String getSocialText() {
		return socialText;
	}

	public String getEncodedHtml() {
		return encodedHtml;
	}
}
