/*
 * Turns incoming URLs into DeepLink objects and acts on them. resolveDeepLink keeps app-scheme
 * links as they are and rewrites web links into the app scheme, either as a listing link or as the
 * first path segment that names a screen. openDeepLink sends screen links through a sticky event
 * and relaunches the app. Listing links go to handle, which runs ListingLoadTask off the main
 * thread to search for the listing's key and posts the result back on the main thread.
 */
package com.aldevex.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.events.AnnotationEvent;
import com.aldevex.events.PushEventBus;
import com.aldevex.http.PropertySearchWebService;
import com.aldevex.models.DeepLink;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.HomeOptions;

import java.util.List;

import logging.util.Logger;

/**
 * Resolves the links that open the app and opens what they lead to. A link to a listing
 * (listingviewer://listing/<key>, or a web link whose path holds listing/<key> or listing/view/<key>)
 * is loaded by a search for its key (the listing's MLS number or id) and posted as an
 * AnnotationEvent of type DeepLink, with a null annotation when it could not be loaded. A link that
 * names a screen (DeepLink.PathType) is posted sticky for the map screen, which is brought to the
 * front and takes it when it resumes.
 */
public class DeepLinkHandler {

    /**
     * The scheme of the app's own links, and the form that web links are rewritten into.
     */
    private static final String SCHEME = "listingviewer";

    /**
     * Turns a link into a DeepLink; null when the link leads nowhere in the app.
     */
    public static DeepLink resolveDeepLink(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Uri uri = Uri.parse(url);
        // App-scheme links are kept whole, path and all.
        if (SCHEME.equalsIgnoreCase(uri.getScheme())) {
            return new DeepLink(url);
        }
        List<String> segments = uri.getPathSegments();
        for (int i = 0; i < segments.size(); i++) {
            String segment = segments.get(i);
            String next = i + 1 < segments.size() ? segments.get(i + 1) : null;
            if ("listing".equalsIgnoreCase(segment) && next != null) {
                if ("view".equalsIgnoreCase(next)) {
                    next = i + 2 < segments.size() ? segments.get(i + 2) : null;
                }
                // A "listing" segment ends the search even when no key follows "view", giving
                // null.
                return next != null ? new DeepLink(SCHEME + "://listing/" + next) : null;
            }
            // The next segment is carried along as the screen's value, and the first segment that
            // names a screen wins.
            DeepLink screen = new DeepLink(SCHEME + "://" + segment + (next != null ? "/" + next : ""));
            if (screen.getPathType() != null) {
                return screen;
            }
        }
        return null;
    }

    /**
     * Opens a resolved link: a listing is loaded (the answer arrives as an AnnotationEvent), a
     * screen is posted for the map screen.
     */
    public static void openDeepLink(DeepLink link) {
        if (link.getPathType() == null) {
            handle(link);
            return;
        }
        // The link is posted sticky before the launch, so the map screen still finds it when it
        // resumes later.
        PushEventBus.postSticky(link);
        Context context = BaseApplication.getApp();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            // NEW_TASK is needed because the application context is not an activity, and
            // SINGLE_TOP reuses the activity already on top instead of stacking another. Without a
            // launch intent, the event stays posted but nothing is opened.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
        }
    }

    /**
     * Loads the listing a link names and posts it as an AnnotationEvent of type DeepLink (null when
     * it could not be loaded).
     */
    public static void handle(DeepLink link) {
        new ListingLoadTask().execute(listingKey(link));
    }

    /**
     * A listing has a place in the app's own lists (favourites, hidden homes) when it has an MLS
     * number.
     */
    public static boolean hasAssociatedHomeSpotter(HomeAnnotation annotation) {
        return annotation != null && !TextUtils.isEmpty(annotation.getMls());
    }

    private static String listingKey(DeepLink link) {
        // Screen links and links without a URL have no listing key, and the task then posts a null
        // annotation.
        if (link == null || link.getUrl() == null || link.getPathType() != null) {
            return null;
        }
        Uri uri = Uri.parse(link.getUrl());
        // Only links whose host is "listing" give their path value as the key.
        return "listing".equalsIgnoreCase(uri.getHost()) ? link.getPathValue() : null;
    }

    static class ListingLoadTask extends AsyncTask<String, Void, HomeAnnotation> {

        @Override
        protected HomeAnnotation doInBackground(String... keys) {
            String key = keys[0];
            if (TextUtils.isEmpty(key)) {
                return null;
            }
            try {
                FilterCriteria criteria = new FilterCriteria();
                // The search is not a map search; it asks for the list form and is limited to one
                // result matching the key as an MLS number.
                criteria.setMapSearch(false);
                criteria.setSearchType(HomeOptions.SearchType.LIST);
                criteria.getMlsNumbers().add(key);
                criteria.setMaxResults(1);
                PropertySearchWebService.Results results = new PropertySearchWebService().executeSync(criteria);
                if (results != null && results.mHomeAnnotations != null && !results.mHomeAnnotations.isEmpty()) {
                    return results.mHomeAnnotations.get(0);
                }
            } catch (Exception e) {
                // Any failure is logged and turned into a null result rather than ending the task.
                Logger.error("Unable to load the listing of a deep link", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(HomeAnnotation annotation) {
            // Runs on the main thread and posts even a null annotation, so listeners hear back
            // once for every link.
            PushEventBus.post(new AnnotationEvent(AnnotationEvent.Type.DeepLink, annotation));
        }
    }
}
