package dev.jaldalix.ktx.listlivedata

import androidx.databinding.ObservableArrayList

class MyObservableArrayList<T> : ObservableArrayList<T>() {
    // Removes the elements one at a time so that each removal goes through remove().
    override fun removeAll(elements: Collection<T>): Boolean {
        // Each entry of elements removes every matching item; true if any was removed.
        var rlt = false
        elements.forEach {
            while (super.remove(it)) {
                rlt = true
            }
        }
        return rlt
    }
}
