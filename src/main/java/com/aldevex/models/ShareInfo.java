package com.aldevex.models;

import org.json.JSONObject;

/**
 * What the server gives for sharing the app: the link, a title, an HTML text for e-mail and a
 * short text for social apps ({"link", "title", "encoded_html", "social_text"}).
 */
public class ShareInfo {
    private final String link;
    private final String title;
    private final String encodedHtml;
    private final String socialText;

    public ShareInfo(JSONObject json) {
        link = json.optString("link", null);
        title = json.optString("title", null);
        encodedHtml = json.optString("encoded_html", null);
        socialText = json.optString("social_text", null);
    }

    public String getLink() {
        return link;
    }

    public String getTitle() {
        return title;
    }

    public String getEncodedHtml() {
        return encodedHtml;
    }

    public String getSocialText() {
        return socialText;
    }
}
