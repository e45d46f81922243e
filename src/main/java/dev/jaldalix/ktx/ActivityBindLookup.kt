/*
 * Function object that searches the given activity's hierarchy for the view with the stored id and
 * returns null if none matches.
 */
package dev.jaldalix.ktx

import android.view.View
import androidx.annotation.IdRes
import androidx.core.app.ComponentActivity

internal class ActivityBindLookup(
        @IdRes private val idRes: Int
) : Function1<ComponentActivity, View?> {
    override fun invoke(activity: ComponentActivity): View? {
        return activity.findViewById(idRes)
    }
}
