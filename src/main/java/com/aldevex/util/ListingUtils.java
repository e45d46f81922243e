/*
 * Builds three intents from a HomeAnnotation's share subject, share body, interest message, link
 * and address. Each method returns an Intent for the caller to start, and none starts one itself.
 */
package com.aldevex.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;

import com.aldevex.search.HomeAnnotation;

/**
 * Intents for one listing: share it, e-mail about it, get directions to it.
 */
public class ListingUtils {

    /**
     * A chooser for sending the listing: the brand's share subject and the share text (the
     * brand's share body, with the listing's link).
     */
    public static Intent createShareIntent(HomeAnnotation annotation) {
        String listingUrl = annotation.getPropertyUrl();
        // The share body is HTML: Html.fromHtml turns it into plain text, and trim drops the
        // whitespace at its ends. The link is added on its own line only when the text does not
        // already contain it. For example, body "Nice home" and link u give "Nice home\nu", and an
        // empty body gives just u.
        String text = Html.fromHtml(annotation.buildShareEmailBody(true)).toString().trim();
        if (!TextUtils.isEmpty(listingUrl) && !text.contains(listingUrl)) {
            text = TextUtils.isEmpty(text) ? listingUrl : text + "\n" + listingUrl;
        }

        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        String subject = annotation.getShareEmailSubject();
        if (!TextUtils.isEmpty(subject)) {
            send.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        send.putExtra(Intent.EXTRA_TEXT, text);
        // With a null title, the system chooser shows its default heading.
        return Intent.createChooser(send, null);
    }

    /**
     * An e-mail to the address about the listing: the share subject, and as body either the
     * brand's share text (withShareBody) or the "I am interested in MLS# ..." message.
     */
    public static Intent buildEmailIntent(HomeAnnotation annotation, String email, boolean withShareBody) {
        // Uri.fromParts puts the address into the mailto scheme's part, so only apps that handle
        // mailto answer ACTION_SENDTO.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
        String subject = annotation.getShareEmailSubject();
        if (!TextUtils.isEmpty(subject)) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        String body = withShareBody
                ? Html.fromHtml(annotation.buildShareEmailBody(true)).toString().trim()
                : annotation.getInterestMessage();
        intent.putExtra(Intent.EXTRA_TEXT, body);
        return intent;
    }

    /**
     * Directions to the listing's address in the map app the system picks.
     */
    public static Intent getDirectionsIntent(Context context, HomeAnnotation annotation) {
        // A geo URI with 0,0 and a q query asks the map app to search for the encoded address
        // instead of showing a fixed point.
        Uri uri = Uri.parse("geo:0,0?q=" + Uri.encode(annotation.getFullAddress().trim()));
        return new Intent(Intent.ACTION_VIEW, uri);
    }
}
