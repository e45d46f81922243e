/*
 * Keeps the ask-for-review state in the private APP_PREFS shared preferences: user sentiment, a
 * don't-show-again flag, the launch count, and epoch-millisecond times of first launch, last
 * prompt and positive action. Each method opens that file from the Context it is given, so all of
 * them share the same stored values. Plain getters read a value once, while the methods ending in
 * LD return a PreferenceBase over one key. Writes use apply(), so later reads in the process see
 * the new value at once while the disk write finishes in the background.
 */
package com.aldevex.viewmodel

import android.content.Context

import com.aldevex.viewmodel.AskForReviewPreferences.PreferenceKeys.KEY_APP_LAUNCH_COUNT
import com.aldevex.viewmodel.AskForReviewPreferences.PreferenceKeys.KEY_DONT_SHOW_AGAIN
import com.aldevex.viewmodel.AskForReviewPreferences.PreferenceKeys.KEY_FIRST_APP_OPEN_DATE
import com.aldevex.viewmodel.AskForReviewPreferences.PreferenceKeys.KEY_LAST_PROMPT_DATE
import com.aldevex.viewmodel.AskForReviewPreferences.PreferenceKeys.KEY_POSITIVE_ACTION_TAKEN
import com.aldevex.viewmodel.AskForReviewPreferences.PreferenceKeys.KEY_USER_LIKES_APP
import com.aldevex.viewmodel.AskForReviewPreferences.PreferenceKeys.PREFERENCES

import app.prefs.PreferenceBase
import app.prefs.booleanPreference
import app.prefs.intPreference
import app.prefs.longPreference
import app.prefs.stringPreference
import timber.log.Timber

object AskForReviewPreferences {
    /**
     * Reads and writes share these constants; renaming one leaves values already stored under the
     * old key unread.
     */
    object PreferenceKeys {
        const val PREFERENCES = "APP_PREFS"
        const val KEY_USER_LIKES_APP = "askForReview_UserLikesApp"
        const val KEY_DONT_SHOW_AGAIN = "askForReview_DontShowAgain"
        const val KEY_APP_LAUNCH_COUNT = "appLaunchCount"
        const val KEY_FIRST_APP_OPEN_DATE = "appLaunchFirstInstanceDate"
        const val KEY_LAST_PROMPT_DATE = "askForReview_LastPromptDate"
        const val KEY_POSITIVE_ACTION_TAKEN = "askForReview_PositiveActionTaken"
    }

    object DefaultValues {
        //these are some default values for the AskForReview parameters
        val defaultUserLikesAppSentiment = UserLikesAppSentiment.UNKNOWN
    }

    /**
     * UNKNOWN's key is passed as the default, so a user who never answered reads as UNKNOWN.
     */
    fun getUserLikesAppLD(context: Context): PreferenceBase<String> {
        val prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

        //report the user sentiment as its raw string key
        return prefs.stringPreference(KEY_USER_LIKES_APP, DefaultValues.defaultUserLikesAppSentiment.key)
    }

    fun getDontAskForReviewAgainLD(context: Context): PreferenceBase<Boolean> {
        val prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

        // A missing value reads as false.
        return prefs.booleanPreference(KEY_DONT_SHOW_AGAIN, false)
    }

    fun getAppLaunchCount(context: Context) : Int {
        val prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

        // Returns 0 until the first increment has been saved.
        return prefs.getInt(KEY_APP_LAUNCH_COUNT, /* defValue = */ 0)
    }

    fun getAppLaunchCountLD(context: Context): PreferenceBase<Int> {
        val prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

        return prefs.intPreference(KEY_APP_LAUNCH_COUNT, 0)
    }

    fun incrementAppLaunchCount(context: Context): Int {
        // With 4 stored (or 0 if nothing is stored yet, giving 1), it logs and saves 5 and returns
        // 5; a getAppLaunchCount call right after also sees 5, since apply() updates memory first.
        val prevCount = getAppLaunchCount(context)
        val newCount = prevCount + 1
        Timber.i("User has opened the app $newCount times.")

        setAppLaunchCount(context, newCount)

        return newCount
    }

    fun getAppLaunchFirstInstanceDate(context: Context): Long {
        val prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

        // 0 means no first-launch time is recorded yet, which the setter below checks.
        return prefs.getLong(KEY_FIRST_APP_OPEN_DATE, /* defValue = */ 0)
    }

    fun getLastPromptForAppReviewDate(context: Context): Long {
        val prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

        return prefs.getLong(KEY_LAST_PROMPT_DATE, /* defValue = */ 0)
    }

    fun setAppLaunchCount(context: Context, value: Int) {
        val prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)


        prefs.edit().putInt(KEY_APP_LAUNCH_COUNT, value).apply()
    }

    fun setAppLaunchFirstInstanceDateIfNotAlreadySet(context: Context) {
        // Any nonzero value counts as set, so only the earliest call stores a time.
        if (getAppLaunchFirstInstanceDate(context) != 0L) {
            return
        }

        val prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        prefs
                .edit()
                .putLong(KEY_FIRST_APP_OPEN_DATE, System.currentTimeMillis())
                .apply()
    }

    fun setLastPromptForAppReviewDate(context: Context) {
        val prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

        // Overwritten on each call, so it holds the latest prompt time.
        prefs.edit().putLong(KEY_LAST_PROMPT_DATE, System.currentTimeMillis()).apply()
    }

    fun getPositiveActionTakenLD(context: Context): PreferenceBase<Long> {
        val prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

        // Holds a timestamp rather than a flag; 0 means none recorded.
        return prefs.longPreference(KEY_POSITIVE_ACTION_TAKEN, 0L)
    }

    /**
     * Lets Java callers use AskForReviewPreferences.setPositiveActionTaken(context) without going
     * through INSTANCE.
     */
    @JvmStatic
    fun setPositiveActionTaken(context: Context) {
        val prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

        prefs.edit().putLong(KEY_POSITIVE_ACTION_TAKEN, System.currentTimeMillis()).apply()
    }

}
