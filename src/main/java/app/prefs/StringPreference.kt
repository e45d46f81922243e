/*
 * Exposes one string entry of SharedPreferences under a fixed key through PreferenceBase.
 */
package app.prefs

import android.content.SharedPreferences

class StringPreference(
        sharedPrefs: SharedPreferences,
        key: String,
        defValue: String
) : PreferenceBase<String>(sharedPrefs, key, defValue) {

        /**
         * Retrieves the preference value.
         */
        override fun get(key: String, defValue: String): String {
                // getString is declared nullable. The non-null default covers a missing key, and
                // !! turns any other null into a NullPointerException.
                return sharedPrefs.getString(key, defValue)!!
        }

        /**
         * Stores a new value for the preference.
         */
        override fun set(value: String) {
                sharedPrefs.edit().putString(key, value).apply()
        }

}
