/*
 * Holds two unrelated helpers. One colours the map legend from the brand configuration. The others
 * read the proxy settings from the app's shared preferences on every call, so a changed preference
 * takes effect on the next read.
 */
package com.aldevex.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;

import com.aldevex.BaseApplication;
import com.aldevex.config.BrandConfig;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * The map legend's brand colours, and the HTTP proxy that a developer may set for the app's
 * connections (preferences "proxyHost" and "proxyPort"; no proxy when the host is empty).
 */
public class MapLegendHelper {

    static final String PREF_PROXY_HOST = "proxyHost";
    static final String PREF_PROXY_PORT = "proxyPort";

    /** Gives the legend's marker area the brand's legend background colour, when the brand sets one. */
    public static void applyTheme(Activity activity, View markerContainer) {
        BrandConfig config = BrandConfig.getInstance();
        // Nothing changes when either view is missing or the brand sets no legend colour, so the
        // layout's own background stays.
        if (activity != null && markerContainer != null && config.hasValue("mraMapLegendBackgroundColor")) {
            markerContainer.setBackgroundColor(config.getThemeInt("mraMapLegendBackgroundColor"));
        }
    }

    public static boolean isProxyEnabled() {
        return !TextUtils.isEmpty(getProxyHost());
    }

    public static String getProxyHost() {
        SharedPreferences prefs = BaseApplication.getPreferences();
        // Null when no preferences are available or no host is stored; isProxyEnabled reads that
        // as no proxy.
        return prefs != null ? prefs.getString(PREF_PROXY_HOST, null) : null;
    }

    public static int getProxyPort() {
        SharedPreferences prefs = BaseApplication.getPreferences();
        // 8888 whenever no port is stored or no preferences are available.
        return prefs != null ? prefs.getInt(PREF_PROXY_PORT, 8888) : 8888;
    }

    public static String getProxyDescription() {
        // With no host stored, string concatenation gives "null:8888".
        return getProxyHost() + ":" + getProxyPort();
    }

    public static SSLSocketFactory getSslSocketFactory() {
        return HttpsURLConnection.getDefaultSSLSocketFactory();
    }
}
