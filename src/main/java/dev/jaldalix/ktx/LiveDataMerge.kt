/*
 * Each source's update pairs its new value with the other source's current one. MediatorLiveData
 * observes its sources only while the result has an active observer, so nothing is combined before
 * then.
 */
package dev.jaldalix.ktx

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData

/**
 * Combines this LiveData with [other]: whenever either changes, [combine] gets the latest value of
 * each (null until that one has a value) and its result is emitted.
 */
fun <A, B, R> LiveData<A>.merge(other: LiveData<B>, combine: (A?, B?) -> R): LiveData<R> {
    val result = MediatorLiveData<R>()
    result.addSource(this) { result.value = combine(it, other.value) }
    result.addSource(other) { result.value = combine(this.value, it) }
    return result
}
