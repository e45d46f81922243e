/*
 * Exposes one boolean entry of SharedPreferences under a fixed key through the PreferenceBase
 * contract. Reads pass a default, and writes go through an editor.
 */
package app.prefs

import android.content.SharedPreferences

class BooleanPreference(
        sharedPrefs: SharedPreferences,
        key: String,
        defValue: Boolean
) : PreferenceBase<Boolean>(sharedPrefs, key, defValue) {

        /**
         * Retrieves the preference value.
         */
        override fun get(key: String, defValue: Boolean): Boolean {
                return sharedPrefs.getBoolean(key, defValue)
        }

        /**
         * Stores a new value for the preference.
         */
        override fun set(value: Boolean) {
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so it returns without waiting or reporting failure.
                sharedPrefs.edit().putBoolean(key, value).apply()
        }

}
