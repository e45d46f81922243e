/*
 * Every public tracking overload funnels into the private track, which builds a Bundle and logs it
 * with the Firebase client of the most recently built instance. Screen views go to both Firebase
 * and Segment, and Segment events and identity go to Segment only. The Segment client is shared
 * companion state, set by the constructor or by setSegmentAnalytics. User properties and identity
 * are read from the application preferences at call time. Nothing is logged before an instance or
 * client exists, and such calls are dropped rather than queued.
 */
package com.aldevex.analytics

import android.app.Activity
import android.os.Bundle
import com.aldevex.BaseApplication
import com.aldevex.search.HomeAnnotation
import com.google.firebase.analytics.FirebaseAnalytics
import com.segment.analytics.Analytics
import com.segment.analytics.Traits
import timber.log.Timber

/**
 * The app's analytics: each event, a category and action with an optional label, event name,
 * parameters and listing, goes to Firebase Analytics; Segment events go to Segment. The clients
 * are those of the last instance the component built; without them the calls do nothing.
 */
class HsAnalytics(private val firebaseAnalytics: FirebaseAnalytics?, segmentAnalytics: Analytics?) {

    /**
     * Each construction replaces the shared instance, so every static call uses the newest
     * instance's Firebase client. A null Segment client leaves any earlier one in place instead of
     * clearing it.
     */
    init {
        instance = this
        if (segmentAnalytics != null) {
            segment = segmentAnalytics
        }
    }

    companion object {
        private var instance: HsAnalytics? = null
        private var segment: Analytics? = null

        /**
         * This is read on every call, so it follows instance replacement. It is null until an
         * instance exists, or when that instance was built without Firebase.
         */
        private val firebase: FirebaseAnalytics?
            get() = instance?.firebaseAnalytics

        /**
         * This replaces the Segment client whether or not an instance exists. The application is
         * used only for the debug log line.
         */
        @JvmStatic
        fun setSegmentAnalytics(analytics: Analytics, application: BaseApplication) {
            segment = analytics
            Timber.d("Segment analytics set up for ${application.packageName}")
        }

        @JvmStatic
        fun trackWithAnnotation(event: AnalyticEvent) {
            track(event.category, event.action, null, null, null, null)
        }

        @JvmStatic
        fun trackWithAnnotation(event: AnalyticEvent, label: String?, eventName: String?, params: Map<String, *>?) {
            track(event.category, event.action, label, eventName, params, null)
        }

        @JvmStatic
        fun trackWithAnnotation(category: String, action: String) {
            track(category, action, null, null, null, null)
        }

        /**
         * This overload and trackListingEvent are the only entry points that pass a listing
         * annotation, which adds the listing number and MLS id to the bundle.
         */
        @JvmStatic
        fun trackWithAnnotation(category: String, action: String?, label: String?, eventName: String?,
                                params: Map<String, *>?, annotation: HomeAnnotation?) {
            track(category, action, label, eventName, params, annotation)
        }

        @JvmStatic
        fun trackListingEvent(category: String, action: String?, label: String?, eventName: String?,
                              params: Map<String, *>?, annotation: HomeAnnotation?) {
            track(category, action, label, eventName, params, annotation)
        }

        @JvmStatic
        fun trackAnalyticEvent(event: AnalyticEvent, label: String?, eventName: String?, params: Map<String, *>?) {
            track(event.category, event.action, label, eventName, params, null)
        }

        @JvmStatic
        fun trackEvent(event: AnalyticEvent, label: String?, eventName: String?, params: Map<String, *>?) {
            track(event.category, event.action, label, eventName, params, null)
        }

        @JvmStatic
        @JvmOverloads
        fun trackEvent(category: String, action: String?, label: String? = null, eventName: String? = null,
                       params: Map<String, *>? = null) {
            track(category, action, label, eventName, params, null)
        }

        @JvmStatic
        fun trackCategoryAction(category: String, action: String?) {
            track(category, action, null, null, null, null)
        }

        /**
         * This is the only entry point that accepts a null category. The bundle then holds a null
         * "category", and the default event name starts with the text "null".
         */
        @JvmStatic
        fun trackCategoryActionLabel(category: String?, action: String?, label: String?) {
            track(category, action, label, null, null, null)
        }

        @JvmStatic
        fun trackWithLabels(category: String, action: String?, label: String?, eventName: String?) {
            track(category, action, label, eventName, null, null)
        }

        @JvmStatic
        fun trackWithParams(category: String, action: String?, label: String?, eventName: String?, params: Map<String, *>?) {
            track(category, action, label, eventName, params, null)
        }

        @JvmStatic
        @JvmOverloads
        fun logEvent(category: String, action: String?, label: String? = null) {
            track(category, action, label, null, null, null)
        }

        /**
         * A null screen name logs nothing to either service. The screen class is the activity's
         * simple class name, so an activity of class MainActivity gives "MainActivity".
         */
        @JvmStatic
        fun trackScreen(activity: Activity?, screenName: String?) {
            if (screenName == null) {
                return
            }
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName)
            if (activity != null) {
                bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, activity.javaClass.simpleName)
            }
            // This uses Firebase's standard screen view event instead of the category and action
            // naming that track uses.
            firebase?.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
            segment?.screen(screenName)
        }

        @JvmStatic
        fun trackSegmentEvent(event: SegmentEvent) {
            // Without a Segment client the event is dropped. Properties are passed only when
            // present, so the no-property track call is used otherwise.
            val client = segment ?: return
            if (event.properties != null) {
                client.track(event.eventName, event.properties)
            } else {
                client.track(event.eventName)
            }
        }

        /** The MLS the user searches, as a user property. */
        @JvmStatic
        fun updateMls() {
            // A missing preference reads as 0, so the property becomes "0". The number is sent as
            // text because Firebase user properties are strings.
            val mls = BaseApplication.getPreferences().getInt("currentMls", 0)
            firebase?.setUserProperty("mls", mls.toString())
        }

        /** The user's role (listHubMember, idxMember, agent...), as a user property. */
        @JvmStatic
        fun updateProfileType() {
            // When no role is stored, null is passed for the property.
            firebase?.setUserProperty("profile_type", BaseApplication.getPreferences().getString("role", null))
        }

        /** Tells Segment who the user is: the signed-in user name and role, else an anonymous user. */
        @JvmStatic
        fun updateSegmentIdentity() {
            // Calls made before a Segment client exists are lost, since nothing is remembered for
            // later.
            val client = segment ?: return
            val prefs = BaseApplication.getPreferences()
            val traits = Traits()
            val role = prefs.getString("role", null)
            // The role trait is added only when a role is stored.
            if (role != null) {
                traits.putValue("role", role)
            }
            val username = prefs.getString("username", null)
            // An empty username is treated like a missing one, giving an anonymous identify with
            // only the traits.
            if (!username.isNullOrEmpty()) {
                client.identify(username, traits, null)
            } else {
                client.identify(traits)
            }
        }

        /**
         * This sends only to Firebase, never to Segment, and drops the event when no Firebase
         * client exists.
         */
        private fun track(category: String?, action: String?, label: String?, eventName: String?,
                          params: Map<String, *>?, annotation: HomeAnnotation?) {
            val client = firebase ?: return
            val bundle = Bundle()
            bundle.putString("category", category)
            bundle.putString("action", action)
            if (label != null) {
                bundle.putString("label", label)
            }
            // Keys are cleaned like event names and values are sent as text, so a value 3 arrives
            // as "3". Because params are written after them, a key named "category", "action" or
            // "label" overwrites that entry.
            params?.forEach { (key, value) -> bundle.putString(firebaseName(key), value?.toString()) }
            if (annotation != null) {
                // The MLS id is sent as text, like every other bundle value here.
                bundle.putString("listing_number", annotation.mls)
                bundle.putString("listing_mls_id", annotation.mlsId.toString())
            }
            // Without an explicit name, category and action form it. Category "menu" and action
            // "send share this app" give "menu send share this app", then
            // "menu_send_share_this_app".
            client.logEvent(firebaseName(eventName ?: "$category $action"), bundle)
        }

        /** Firebase names: letters, digits and underscores, starting with a letter, at most 40. */
        private fun firebaseName(name: String): String {
            // Each run of other characters becomes one underscore, so "my event!" becomes
            // "my_event_".
            var result = name.trim().replace(Regex("[^A-Za-z0-9_]+"), "_")
            // An empty name, or one starting with a digit or underscore, gets the prefix. For
            // example, "3d tour" becomes "e_3d_tour" and "" becomes "e_".
            if (result.isEmpty() || !result[0].isLetter()) {
                result = "e_$result"
            }
            // The cut comes after prefixing, so the 40-character limit holds for the final name.
            return result.take(40)
        }
    }
}
