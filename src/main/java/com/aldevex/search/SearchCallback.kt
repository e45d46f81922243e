/*
 * Receives each stage of a search, keyed by its FilterCriteria: start, per-page loads, failure and
 * cancellation. filterResults returns the listings to keep for a page.
 */
package com.aldevex.search

import com.aldevex.FilterCriteria

@JvmSuppressWildcards
interface SearchCallback {
    fun filterResults(filterCriteria: FilterCriteria, listings: List<HomeAnnotation>, page: Int): List<HomeAnnotation>
    fun onSearchStarted(filterCriteria: FilterCriteria)
    fun onSearchPageLoaded(filterCriteria: FilterCriteria, listings: List<HomeAnnotation>, page: Int)
    fun onSearchFailed(filterCriteria: FilterCriteria, exception: Exception)
    fun onSearchCancelled(filterCriteria: FilterCriteria)
}
