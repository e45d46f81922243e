/*
 * This class holds one partner banner ad. isValid decides from the banner URL alone, and
 * getImageUrl returns that same URL for display.
 */
package com.aldevex.apis.mra.model;

import android.text.TextUtils;

import com.aldevex.models.BaseResponse;

/**
 * A partner banner ad: its id, the link a tap opens, the banner image URL and its priority, with
 * the URL it was requested from.
 */
public class PartnerAd extends BaseResponse {
	private final String id;
	private final String link;
	private final String banner;
	private final int priority;
	private String requestUrl;

	public PartnerAd(String id, String link, String banner, int priority) {
		this.id = id;
		this.link = link;
		this.banner = banner;
		this.priority = priority;
	}

	public void setRequestUrl(String requestUrl) {
		this.requestUrl = requestUrl;
	}

	/**
	 * An ad can be shown when it has a banner image.
	 */
	public boolean isValid() {
		// A missing link does not make an ad invalid; only an empty or null banner does.
		return !TextUtils.isEmpty(banner);
	}

	public String getImageUrl() {
		return banner;
	}

	public String getLink() {
		return link;
	}
}
