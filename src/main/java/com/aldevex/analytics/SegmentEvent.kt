/*
 * Defines immutable Segment events, each an event name plus an optional Properties map, built only
 * through the static factories in the companion. Each factory fills a fresh Properties from a
 * different source: a single pair, a listing annotation, filter criteria, an arbitrary map, or
 * brand config plus a flag. Where a factory also takes a caller key and value, that pair is
 * written last, so it overrides any earlier property with the same name. The @JvmStatic
 * annotations let Java callers use SegmentEvent.create(...) directly.
 */
package com.aldevex.analytics

import android.text.TextUtils
import com.aldevex.FilterCriteria
import com.aldevex.config.BrandConfig
import com.aldevex.search.HomeAnnotation
import com.aldevex.search.OptionItem
import com.aldevex.search.PropertyField
import com.segment.analytics.Properties

/**
 * The private constructor forces creation through the factories, and only create leaves properties
 * null.
 */
class SegmentEvent private constructor(internal val eventName: String, internal val properties: Properties?) {
    companion object {
        @JvmStatic
        fun create(eventName: String): SegmentEvent {
            return SegmentEvent(eventName, null)
        }

        @JvmStatic
        fun createWithProperty(eventName: String, property: String, value: String): SegmentEvent {
            val properties = Properties()
            properties.putValue(property, value)
            return SegmentEvent(eventName, properties)
        }

        @JvmStatic
        fun createForListing(eventName: String, annotation: HomeAnnotation?, key: String?, value: String?): SegmentEvent {
            val properties = Properties()
            // A null annotation still yields an event, but its Properties is empty apart from the
            // optional key and value.
            if (annotation != null) {
                properties.putValue("listing_mls_id", annotation.mlsId)
                properties.putValue("listing_number", annotation.mls)
                properties.putValue("listing_price", annotation.price)
                properties.putValue("listing_status", annotation.propertyStatus)
                properties.putValue("listing_property_type", annotation.propertyTypeItem)
            }
            // The extra pair is added only when both the key and the value are non-null, and a key
            // matching one of the listing fields replaces it.
            if (key != null && value != null) {
                properties.putValue(key, value)
            }
            return SegmentEvent(eventName, properties)
        }

        @JvmStatic
        fun createFiltered(eventName: String, criteria: FilterCriteria?, key: String?, value: String?): SegmentEvent {
            val properties = Properties()
            if (criteria != null) {
                // The three range blocks follow one rule: Int.MIN_VALUE marks an open lower bound
                // and Int.MAX_VALUE an open upper bound, and open bounds are omitted. For example,
                // bathrooms with a minimum of 2 and a maximum of Int.MAX_VALUE produce only
                // baths_min=2.
                val bathrooms = criteria.getRangeValue(PropertyField.BATHROOMS)
                if (bathrooms != null) {
                    if (bathrooms.minimum() != Int.MIN_VALUE) {
                        properties.putValue("baths_min", bathrooms.minimum())
                    }
                    if (bathrooms.maximum() != Int.MAX_VALUE) {
                        properties.putValue("baths_max", bathrooms.maximum())
                    }
                }
                val bedrooms = criteria.getRangeValue(PropertyField.BEDROOMS)
                if (bedrooms != null) {
                    if (bedrooms.minimum() != Int.MIN_VALUE) {
                        properties.putValue("beds_min", bedrooms.minimum())
                    }
                    if (bedrooms.maximum() != Int.MAX_VALUE) {
                        properties.putValue("beds_max", bedrooms.maximum())
                    }
                }
                val price = criteria.getRangeValue(PropertyField.PRICE)
                if (price != null) {
                    if (price.minimum() != Int.MIN_VALUE) {
                        properties.putValue("price_min", price.minimum())
                    }
                    if (price.maximum() != Int.MAX_VALUE) {
                        properties.putValue("price_max", price.maximum())
                    }
                }
                val statuses = criteria.getOptionItems(PropertyField.PROPERTY_STATUS)
                if (statuses != null) {
                    // The status and property type selections are sent as arrays of option values.
                    // An empty selection still writes an empty array, and only a null list omits
                    // the key.
                    properties.putValue("status", toStringArray(statuses))
                }
                val types = criteria.getOptionItems(PropertyField.PROPERTY_TYPE)
                if (types != null) {
                    properties.putValue("property_type", toStringArray(types))
                }
            }
            if (key != null && value != null) {
                properties.putValue(key, value)
            }
            return SegmentEvent(eventName, properties)
        }

        @JvmStatic
        fun createWithProperties(eventName: String, properties: Map<String, String>): SegmentEvent {
            val segmentProperties = Properties()
            // Entries are copied one by one, so the caller's map is not used as the event's
            // Properties.
            for (property in properties.entries) {
                segmentProperties.put(property.key, property.value)
            }
            return SegmentEvent(eventName, segmentProperties)
        }

        @JvmStatic
        @JvmOverloads
        fun createWithFlag(eventName: String, flagName: String? = null, value: Boolean = false): SegmentEvent {
            val properties = Properties()
            val config = BrandConfig.getInstance()
            // Paragon is checked first, so if both settings are present mls_type is paragon. If
            // neither is present, no mls_type is written.
            if (config.getBoolean("mraParagonApiEnabled")) {
                properties.putValue("mls_type", "paragon")
            } else if (!TextUtils.isEmpty(config.getString("mraMatrixApiRoot"))) {
                properties.putValue("mls_type", "matrix")
            }
            if (flagName != null) {
                properties.putValue(flagName, value)
            }
            return SegmentEvent(eventName, properties)
        }

        /**
         * Options whose optionValue is null are dropped, so the array can be shorter than the
         * list.
         */
        private fun toStringArray(list: List<OptionItem>): Array<String> {
            val rval = mutableListOf<String>()
            for (item in list) {
                val value = item.optionValue()
                if (value != null) {
                    rval.add(value)
                }
            }
            return rval.toTypedArray()
        }
    }
}
