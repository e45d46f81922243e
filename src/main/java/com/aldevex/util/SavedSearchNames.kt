/*
 * Builds a short human-readable name for a saved search from a FilterCriteria. It describes
 * property types, search area, price, bedrooms and bathrooms in that order, joins the parts with
 * commas, and returns null when nothing describable remains.
 */
package com.aldevex.util

import android.content.Context
import com.aldevex.FilterCriteria
import com.aldevex.R
import com.aldevex.search.HomeOptions
import com.aldevex.search.OptionItem
import com.aldevex.search.PropertyField
import dev.jaldalix.ktx.ellipsize
import java.text.NumberFormat
import java.util.Locale
import dev.jaldalix.ktx.capitalizeWords

@Suppress("ComplexMethod", "LongMethod", "ReturnCount")
fun FilterCriteria.derivedDescription(context: Context): String? {
    val descriptionItems = mutableListOf<String>()

    val defaultPropertyTypes = optionsDescription(
        this,
        context,
        PropertyField.PROPERTY_TYPE,
        capitalizeFirst = true
    )
    val searchArea = searchAreaTitle(this)

    // The combined status-and-location format is used only when both parts exist; otherwise each
    // present part is added alone, and the area gets its own location format.
    if (defaultPropertyTypes != null && searchArea != null) {
        descriptionItems += context.getString(
            R.string.saved_search_name_status_property_location_format,
            defaultPropertyTypes,
            searchArea
        )
    } else {
        defaultPropertyTypes?.let { descriptionItems += it }
        searchArea?.let { descriptionItems += context.getString(R.string.saved_search_name_location_format, it) }
    }

    priceDescription(this, context)?.let { descriptionItems += it }
    bedroomsDescription(this, context)?.let { descriptionItems += it }
    bathroomsDescription(this, context)?.let { descriptionItems += it }

    // Blank parts are dropped before joining, and the joined text is cut to 255 characters, so an
    // empty criteria set yields null rather than an empty name.
    return descriptionItems
        .filter { it.isNotBlank() }
        .joinToString(", ")
        .ellipsize(255)
        .takeIf { it.isNotBlank() }
}

private fun optionsDescription(
    criteria: FilterCriteria,
    context: Context,
    field: PropertyField,
    initialCriteria: FilterCriteria = FilterCriteria(),
    @Suppress("SameParameterValue") capitalizeFirst: Boolean = false
): String? {
    // Values from a fresh FilterCriteria() act as the baseline, and a selection equal to that set
    // is not named.
    val initialValues = initialCriteria.optionItems<OptionItem>(field)?.map { it.value }?.toSet() ?: emptySet()
    // Capitalizing can merge values, so the set is rebuilt. Three values with an "or" string of
    // "or" give "House, Condo, or Land", two give "House or Condo", and a result containing
    // ".any." is discarded.
    return criteria.optionItems<OptionItem>(field)
        ?.map { it.value }?.toSet()
        ?.takeUnless { it == initialValues }
        ?.let { it.map { if (capitalizeFirst) it.capitalizeWords() else it }.toSet() }
        ?.let {
            val or = context.getString(R.string.saved_search_name_or)
            if (it.size > 2) it.take(it.size - 1).joinToString(", ") + ", $or ${it.last()}"
            else it.joinToString(" $or ")
        }
        ?.takeIf { it.isNotBlank() && !it.contains(".any.") }
}

@Suppress("ReturnCount")
private fun priceDescription(criteria: FilterCriteria, context: Context): String? {
    // A range marked isAny, or no range at all, gives no price text.
    val price = criteria.rangeValue(PropertyField.PRICE)?.takeUnless { it.isAny }

    price ?: return null

    val nf: NumberFormat = NumberFormat.getCurrencyInstance(Locale.getDefault()).apply {
        isParseIntegerOnly = true
        isGroupingUsed = true
        maximumFractionDigits = 0
    }

    val thousands = context.getString(R.string.saved_search_name_price_thousand_abbreviation)
    // Integer division truncates, so a minimum of 250500 becomes 250, formatted as currency with
    // no fraction digits and followed by the thousands abbreviation.
    val minPriceText = nf.format(price.min / 1000) + thousands
    val maxPriceText = nf.format(price.max / 1000) + thousands

    return when {
        // Int.MIN_VALUE and Int.MAX_VALUE mark open ends: a maximum alone gives "max-", a minimum
        // alone gives "min+".
        price.min != Int.MIN_VALUE && price.max != Int.MAX_VALUE -> "$minPriceText-$maxPriceText"
        price.max != Int.MAX_VALUE -> "$maxPriceText-"
        price.min != Int.MIN_VALUE -> "$minPriceText+"
        else -> null
    }
}

private fun bedroomsDescription(criteria: FilterCriteria, context: Context): String? {
    val bedrooms = criteria.rangeValue(PropertyField.BEDROOMS)
    // When displayText returns null, no bedroom part is added; bathrooms follow the same rule.
    return bedrooms?.displayText()?.let {
        context.getString(
            R.string.saved_search_name_beds_format,
            it
        )
    }
}

private fun bathroomsDescription(criteria: FilterCriteria, context: Context): String? {
    val bathrooms = criteria.rangeValue(PropertyField.BATHROOMS)
    return bathrooms?.displayText()?.let {
        context.getString(
            R.string.saved_search_name_baths_format,
            it
        )
    }
}

private fun searchAreaTitle(criteria: FilterCriteria) = criteria.searchItem()?.let { item ->
    when (item.type) {
        // Only bounded and server-area searches get a title, and a blank title gives null.
        HomeOptions.SearchItem.BOUNDED_SEARCH, HomeOptions.SearchItem.SERVER_AREA -> {
            item.searchTitle?.takeIf { it.isNotBlank() }
                ?: item.searchTitle?.takeIf { it.isNotBlank() }
        }
        else -> null
    }
}
