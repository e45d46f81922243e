package dev.jaldalix.ktx

import android.view.View
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment

internal class FragmentBindLookup(
        @IdRes private val idRes: Int
) : Function1<Fragment, View?> {
    // Null while the fragment has no view.
    override fun invoke(fragment: Fragment): View? {
        // Looked up on every call, so a recreated fragment view is found.
        return fragment.view?.findViewById(idRes)
    }
}
