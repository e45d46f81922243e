package com.aldevex.util

import com.aldevex.models.SavedSearch

// Orders saved searches by their value, ignoring case; a missing value sorts as an empty string.
object SavedSearchNameComparator : Comparator<SavedSearch> {
    override fun compare(o1: SavedSearch, o2: SavedSearch): Int {
        val nameA = o1.value?.toLowerCase() ?: ""
        val nameB = o2.value?.toLowerCase() ?: ""
        return nameA.compareTo(nameB)
    }
}
