/*
 * Reads the active network from the system's ConnectivityManager through the application context,
 * so callers need no Context of their own. Only the error toast takes one.
 */
package com.aldevex.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.aldevex.BaseApplication;

/**
 * Checks the device's network connection.
 */
public class NetworkUtils {

    /**
     * True when a network is connected.
     */
    public static boolean isConnected() {
        ConnectivityManager connectivity = (ConnectivityManager) BaseApplication.getApp().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service, or no active network, counts as not connected.
        NetworkInfo network = connectivity != null ? connectivity.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }

    /**
     * True when a network is connected or connecting.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivity = (ConnectivityManager) BaseApplication.getApp().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity != null ? connectivity.getActiveNetworkInfo() : null;
        // Also counts a network that is still connecting, so this can be true while isConnected is
        // false.
        return network != null && network.isConnectedOrConnecting();
    }

    public static void showNetworkError(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
