/*
 * Keeps one SharedPreferences entry and a LiveData value in step. While the LiveData is observed,
 * it loads the stored value and listens for writes to its key. Every setValue also writes through
 * the subclass's set, and subclasses supply get and set for the stored type.
 */
package app.prefs

import android.content.SharedPreferences
import androidx.lifecycle.MutableLiveData

/**
 * One shared preference as LiveData: it holds the stored value, follows changes made to the
 * preference by anyone while it is observed, and stores every value set on it.
 */
abstract class PreferenceBase<T>(
        protected val sharedPrefs: SharedPreferences,
        protected val key: String,
        private val defValue: T
) : MutableLiveData<T>() {

        private val changeListener = SharedPreferences.OnSharedPreferenceChangeListener { _, changedKey ->
                if (changedKey == key) {
                        // Another writer changed this key, so the value is read again and
                        // observers see what is stored.
                        publish(get(key, defValue))
                }
        }

        /** Reads the stored value. */
        abstract fun get(key: String, defValue: T): T

        /** Stores a value. */
        abstract fun set(value: T)

        override fun onActive() {
                super.onActive()
                publish(get(key, defValue))
                sharedPrefs.registerOnSharedPreferenceChangeListener(changeListener)
        }

        override fun onInactive() {
                sharedPrefs.unregisterOnSharedPreferenceChangeListener(changeListener)
                super.onInactive()
        }

        /** While nothing observes it, the value is read from the preferences. */
        override fun getValue(): T? {
                return if (hasActiveObservers()) super.getValue() else get(key, defValue)
        }

        /**
         * Writes through set before updating observers; a null value passes the unchecked cast and
         * reaches set unchanged.
         */
        override fun setValue(value: T?) {
                @Suppress("UNCHECKED_CAST")
                set(value as T)
                super.setValue(value)
        }

        /**
         * Calls super.setValue, not the override, so values read from the preferences are never
         * written back, and an unchanged value is not dispatched again.
         */
        private fun publish(value: T) {
                if (super.getValue() != value) {
                        super.setValue(value)
                }
        }
}
