package com.aldevex.util.sort;

import com.aldevex.search.HomeAnnotation;

import java.util.Comparator;
import java.util.List;

/**
 * Orders homes by the position of their property status in the given list, with null homes last.
 */
public class ListOrderComparator implements Comparator<HomeAnnotation> {
    List<String> order;

    public ListOrderComparator(List<String> order) {
        this.order = order;
    }

    @Override
    public int compare(HomeAnnotation h1, HomeAnnotation h2) {
        if (h1 == null && h2 == null) {
            return 0;
        }

        if (h1 == null) {
            return 1;
        }

        if (h2 == null) {
            return -1;
        }

        String v1 = h1.getPropertyStatus();
        String v2 = h2.getPropertyStatus();
        // Statuses in the list come first, by list position; the rest follow by a
        // case-insensitive text comparison, with null statuses last.
        if (order != null) {
            int idx1 = order.indexOf(v1);
            int idx2 = order.indexOf(v2);
            if (idx1 >= 0 && idx2 >= 0) {
                if (idx1 > idx2) {
                    return 1;
                }

                if (idx1 < idx2) {
                    return -1;
                }

                return 0;
            }

            if (idx1 >= 0) {
                return -1;
            }

            if (idx2 >= 0) {
                return 1;
            }
        }

        // Statuses not in the list: null statuses go last.
        if (v1 == null || v2 == null) {
            return v1 == null ? (v2 == null ? 0 : 1) : -1;
        }
        return v1.compareToIgnoreCase(v2);
    }
}
