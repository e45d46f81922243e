/*
 * Builds the app's analytics clients and the HsAnalytics wrapper that receives them. The Segment
 * client is built from a write key chosen by build type and registered with HsAnalytics as it is
 * created. The Firebase instance is looked up, and any failure is logged rather than thrown.
 * Either client may be null, and HsAnalytics is constructed with whatever was obtained.
 */
package com.aldevex.analytics

import com.google.firebase.analytics.FirebaseAnalytics
import com.aldevex.BaseApplication
import com.aldevex.StringResources
import com.segment.analytics.Analytics
import timber.log.Timber

class AnalyticsFactory {
    fun createHsAnalytics(firebaseAnalytics: FirebaseAnalytics?, analytics: Analytics?) =
            HsAnalytics(firebaseAnalytics, analytics)

    fun createSegmentAnalytics(application: BaseApplication): Analytics? {
        // Release builds read the release key resource and all other builds read the dev key.
        val segmentKey = if (BaseApplication.isReleaseBuild) {
            StringResources.segment_release_key
        } else {
            StringResources.segment_dev_key
        }
        val segmentWriteKey = application.getString(segmentKey)
        // An empty key string means Segment is not configured, so null is returned instead of a
        // client.
        return if (segmentWriteKey.isNotEmpty()) {
            val builder: Analytics.Builder = Analytics.Builder(application, segmentWriteKey)
            builder.trackApplicationLifecycleEvents()
            // The built client is handed to HsAnalytics before it is returned, so the static
            // registration does not depend on the caller using the return value.
            builder.build().also { analytics ->
                HsAnalytics.setSegmentAnalytics(analytics, application)
            }
        } else {
            Timber.d("Segment analytics not set-up: Key: " + segmentWriteKey)
            null
        }
    }

    fun createFirebaseAnalytics(application: BaseApplication): FirebaseAnalytics? {
        var firebaseAnalytics: FirebaseAnalytics? = null
        // Any exception from getInstance is swallowed, and the method then returns null.
        try {
            firebaseAnalytics = FirebaseAnalytics.getInstance(application)
        } catch (e: Exception) {
            Timber.d(e)
        }
        return firebaseAnalytics
    }
}
