package com.aldevex.util

import com.aldevex.models.SavedSearch

// Orders saved searches by their value, ignoring case; a missing value sorts as an empty string.
object SavedSearchNameComparator : Comparator<SavedSearch> {
    override fun compare(o1: SavedSearch, o2: SavedSearch): Int {
        val nameA = o1.value?.lowercase() ?: ""
        val nameB = o2.value?.lowercase() ?: ""
        return nameA.compareTo(nameB)
    }
}
