/*
 * Orders annotations by price in the order chosen at construction; a null annotation ranks below
 * every price, so it sorts first ascending and last descending.
 */
package com.aldevex.util.sort;

import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.SortField;

import java.util.Comparator;

public class IntFieldComparator implements Comparator<HomeAnnotation> {
    protected boolean descending;

    public IntFieldComparator(SortField.SortOrder order) {
        descending = order == SortField.SortOrder.DESCENDING;
    }

    @Override
    public int compare(HomeAnnotation h1, HomeAnnotation h2) {
        if (h1 == null && h2 == null) {
            return 0;
        }

        if (h1 == null) {
            return !descending ? -1 : 1;
        }

        if (h2 == null) {
            return descending ? -1 : 1;
        }

        int v1 = h1.getPrice();
        int v2 = h2.getPrice();
        // Comparing with < and > rather than returning v1 - v2 avoids int overflow when the two
        // prices are far apart.
        if (v1 < v2) {
            return !descending ? -1 : 1;
        }

        if (v1 > v2) {
            return descending ? -1 : 1;
        }

        return 0;
    }
}
