package app.prefs

import android.content.SharedPreferences

class LongPreference(
        sharedPrefs: SharedPreferences,
        key: String,
        defValue: Long
) : PreferenceBase<Long>(sharedPrefs, key, defValue) {

        /**
         * Retrieves the preference value.
         */
        override fun get(key: String, defValue: Long): Long {
                return sharedPrefs.getLong(key, defValue)
        }

        /**
         * Stores a new value for the preference.
         */
        override fun set(value: Long) {
                // The change is visible in memory at once; the disk write happens later through
                // apply().
                sharedPrefs.edit().putLong(key, value).apply()
        }

}
