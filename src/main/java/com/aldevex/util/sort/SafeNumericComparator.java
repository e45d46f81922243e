/*
 * Orders annotations by square footage in the order chosen at construction, with null annotations
 * ranked lowest, so they come first ascending and last descending.
 */
package com.aldevex.util.sort;

import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.SortField;

import java.util.Comparator;

public class SafeNumericComparator implements Comparator<HomeAnnotation> {
    protected boolean descending;

    public SafeNumericComparator(SortField.SortOrder order) {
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

        // Any exception thrown while reading or comparing either footage ends the comparison with
        // 0, so the sort carries on and a stable sort such as List.sort keeps that pair in its
        // existing order.
        try {
            int v1 = h1.getSqrFootage();
            int v2 = h2.getSqrFootage();
            if (v1 < v2) {
                return !descending ? -1 : 1;
            }

            if (v1 > v2) {
                return descending ? -1 : 1;
            }
        } catch (Exception e) {
            // values that cannot be read compare as equal
        }

        return 0;
    }
}
