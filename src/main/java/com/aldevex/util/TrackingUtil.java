/*
 * Runs third-party tracking at app start: a NativeX monetization session, opened only when the
 * NativeX key string resource is non-empty, and a MoPub app-open conversion report.
 * isServiceConfigured decides configuration for both Facebook and NativeX by whether the key
 * resource has text.
 */
package com.aldevex.util;

import android.content.Context;
import android.text.TextUtils;

import com.aldevex.StringResources;
import com.mopub.mobileads.MoPubConversionTracker;
import com.nativex.monetization.MonetizationManager;

public class TrackingUtil
{
    public enum AppState
    {
        APP_START, ACTIVITY_START
    }

    public enum Service
    {
        FACEBOOK, NATIVE_X
    }

    /**
     * Handles app start tracking: starts a NativeX session and reports the app open to MoPub.
     */
    public static void trackAppState(Context context, AppState state)
    {
        // ACTIVITY_START triggers nothing here.
        if (state.equals(AppState.APP_START))
        {
            // initialize NativeX session
            initNativeXSession(context);

            // conversion tracking for MoPub
            reportMoPubAppOpen(context);
        }
    }

    private static void reportMoPubAppOpen(Context context)
    {
        // A new tracker is created for every report.
        MoPubConversionTracker tracker = new MoPubConversionTracker();
        tracker.reportAppOpen(context);
    }

    private static void initNativeXSession(Context context)
    {
        if (isServiceConfigured(context, Service.NATIVE_X))
        {
            String nativeXKey = context.getString(StringResources.native_x_key);
            MonetizationManager.createSession(context, nativeXKey, null);
        }
    }

    public static boolean isServiceConfigured(Context context, Service service)
    {
        String key = null;
        switch (service)
        {
            case FACEBOOK:
                key = context.getString(StringResources.facebook_key);
                break;
            case NATIVE_X:
                key = context.getString(StringResources.native_x_key);
                break;
            default:
                return false;
        }

        // An empty string counts as not configured, so leaving the key resource blank turns the
        // service off.
        return !TextUtils.isEmpty(key);
    }
}
