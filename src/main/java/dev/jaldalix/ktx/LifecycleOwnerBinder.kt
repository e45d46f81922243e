/*
 * Builds a nullable view the first time the delegated property is read and caches it, then forgets
 * it when the lifecycle reaches ON_DESTROY so the next read runs the initializer again.
 */
package dev.jaldalix.ktx

import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class LifecycleOwnerBinder<T : View, S : LifecycleOwner>(
    val lifecycleOwner: S,
    val initializer: S.() -> T?
): ReadOnlyProperty<S, T?>, LifecycleObserver {

    // Holds EMPTY until the view is first requested and again after it is destroyed
    private var viewValue: Any? = EMPTY

    /**
     * The observer is registered on lifecycleOwner, not on the thisRef later passed to getValue.
     */
    init {
        lifecycleOwner.lifecycle.addObserver(this)
    }

    override fun getValue(thisRef: S, property: KProperty<*>): T? {
        // The EMPTY marker, rather than null, lets a null result stay cached.
        if (viewValue === EMPTY) {
            viewValue = initializer(thisRef)
        }
        @Suppress("UNCHECKED_CAST")
        return viewValue as T?
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onViewDestroyed() {
        viewValue = EMPTY
    }

    private object EMPTY
}
