/*
 * Three consecutive int constants, copied into callers as compile-time values.
 */
package com.aldevex;

public final class PropertySortResources {
    public static final int property_sort_labels = 2130903040;
    public static final int property_sort_list_items = 2130903041;
    public static final int property_sort_no_sqft_list_items = 2130903042;
}
