/*
 * Title and subtitle pair whose getters return "" in place of null.
 */
package com.aldevex.models;

public class TextPair {

	private String title = "";
	private String subtitle = "";

	public String getTitle() {
		return title == null ? "" : title;
	}

	public String getSubtitle() {
		return subtitle == null ? "" : subtitle;
	}
}
