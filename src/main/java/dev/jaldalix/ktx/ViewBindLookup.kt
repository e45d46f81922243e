/*
 * Function object that finds the view with the stored id within a fixed view's hierarchy, or null.
 */
package dev.jaldalix.ktx

import android.view.View
import androidx.annotation.IdRes

internal class ViewBindLookup(
        private val view: View,
        @IdRes private val idRes: Int
) : Function0<View?> {
    override fun invoke(): View? {
        return view.findViewById(idRes)
    }
}
