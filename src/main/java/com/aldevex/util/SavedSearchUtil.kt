/*
 * Answers saved-search questions from the brand configuration and sorts saved-search lists by
 * name. The feature counts as enabled through either of two settings: a saved-search bundle whose
 * list URL is non-empty, or a boolean flag together with a non-empty base URL string. The base URL
 * getter prefers the bundle whenever it exists, even if its list URL is empty or missing.
 */
package com.aldevex.util

import android.os.Bundle
import android.text.TextUtils
import com.aldevex.FilterCriteria
import com.aldevex.config.BrandConfig
import com.aldevex.models.SavedSearch
import java.util.Collections

object SavedSearchUtil {
    @JvmStatic
    fun sortSavedSearchListByName(list: List<SavedSearch>) {
        // Sorts in place, case-insensitively by value, so the list handed in must be mutable at
        // runtime despite its read-only Kotlin type.
        Collections.sort(list, SavedSearchNameComparator)
    }

    @JvmStatic
    val isEditableSavedSearchEnabled: Boolean
    get() {
        val savedSearchBundle: Bundle? = BrandConfig.getInstance().getBundle("mraSavedSearchInfo")
        return (savedSearchBundle != null && !TextUtils.isEmpty(savedSearchBundle.getString("listUrl")))
    }

    val isExternalSearchSearchEnabled: Boolean
    get() {
        val brandConfig = BrandConfig.getInstance()
        return (brandConfig.getBoolean("mraFavoritesSavedSearchesButton")
                && !TextUtils.isEmpty(brandConfig.getString("mraSavedSearchListBaseUrl")))
    }

    @JvmStatic
    val isSavedSearchEnabled: Boolean
    get() = isExternalSearchSearchEnabled || isEditableSavedSearchEnabled

    @JvmStatic
    fun canSaveSearch(criteria: FilterCriteria): Boolean {
        // Every condition must hold; for example a polygon search, or one whose listings label is
        // exactly "My Listings", cannot be saved.
        return (!criteria.isCurrentLocationSearch()
                && TextUtils.isEmpty(criteria.getListingId())
                && !criteria.isFavoritesSearch()
                && !criteria.isHistorySearch()
                && !criteria.isPolygonSearch()
                && criteria.getSelectedListings().isEmpty()
                && "Agent's Listings" != criteria.getListingsLabel()
                && "My Listings" != criteria.getListingsLabel())
    }

    @JvmStatic
    val savedSearchListBaseUrl: String?
    get() {
        val brandConfig = BrandConfig.getInstance()
        val savedSearchBundle: Bundle? = brandConfig.getBundle("mraSavedSearchInfo")
        return if (savedSearchBundle != null) {
            savedSearchBundle.getString("listUrl")
        } else {
            brandConfig.getString("mraSavedSearchListBaseUrl")
        }
    }
}
