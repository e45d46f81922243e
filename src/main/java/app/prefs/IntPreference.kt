package app.prefs

import android.content.SharedPreferences

class IntPreference(
        sharedPrefs: SharedPreferences,
        key: String,
        defValue: Int
) : PreferenceBase<Int>(sharedPrefs, key, defValue) {

        /**
         * Retrieves the preference value.
         */
        override fun get(key: String, defValue: Int): Int {
                // Returns defValue while nothing is stored under key.
                return sharedPrefs.getInt(key, defValue)
        }

        /**
         * Stores a new value for the preference.
         */
        override fun set(value: Int) {
                // apply() writes to disk asynchronously; a following get already returns the new
                // value.
                sharedPrefs.edit().putInt(key, value).apply()
        }

}
