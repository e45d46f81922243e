/*
 * Extension factories that wrap a SharedPreferences instance and a key in the matching typed
 * preference class. Each is returned as PreferenceBase, so callers see only the generic type.
 */
package app.prefs

import android.content.SharedPreferences

/**
 * Preferences related util functions
 */

fun SharedPreferences.intPreference(
        key: String,
        defValue: Int
): PreferenceBase<Int> {
        // Each call makes a new wrapper, and wrappers that share a key read and write the same
        // stored entry.
        return IntPreference(this, key, defValue)
}

fun SharedPreferences.stringPreference(
        key: String,
        defValue: String
): PreferenceBase<String> {
        return StringPreference(this, key, defValue)
}

fun SharedPreferences.booleanPreference(
        key: String,
        defValue: Boolean
): PreferenceBase<Boolean> {
        return BooleanPreference(this, key, defValue)
}

fun SharedPreferences.longPreference(
        key: String,
        defValue: Long
): PreferenceBase<Long> {
        return LongPreference(this, key, defValue)
}
