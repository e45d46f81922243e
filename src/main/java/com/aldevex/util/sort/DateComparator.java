/*
 * Orders annotations by listing date in the order chosen at construction. A null annotation or a
 * null date ranks below every real date. In ascending order nulls come first and earlier dates
 * precede later ones. Descending reverses both, so nulls go last.
 */
package com.aldevex.util.sort;

import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.SortField;

import java.util.Comparator;
import java.util.Date;

public class DateComparator implements Comparator<HomeAnnotation> {
    protected boolean descending;

    public DateComparator(SortField.SortOrder order) {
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

        Date d1 = h1.getListingDate();
        Date d2 = h2.getListingDate();

        if (d1 == null && d2 == null) {
            return 0;
        }

        // Reached only when both annotations are non-null; a missing date ranks the same way a
        // missing annotation does.
        if (d1 == null) {
            return !descending ? -1 : 1;
        }

        if (d2 == null) {
            return descending ? -1 : 1;
        }

        if (d1.before(d2)) {
            return !descending ? -1 : 1;
        }

        if (d1.after(d2)) {
            return descending ? -1 : 1;
        }

        return 0;
    }
}
