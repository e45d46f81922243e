/*
 * Moves annotations whose MLS id matches the current one ahead of all others; every other non-null
 * pair compares equal, so a stable sort keeps their order.
 */
package com.aldevex.util.sort;

import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.SortField;
import com.aldevex.util.MlsSwitchHelper;

import java.util.Comparator;

public class SentinelComparator implements Comparator<HomeAnnotation> {
    protected boolean descending;
    protected int defaultValue;

    public SentinelComparator(SortField.SortOrder order) {
        descending = order == SortField.SortOrder.DESCENDING;
        // Read once here, so this instance does not see a later change of the current id.
        defaultValue = MlsSwitchHelper.getInstance().getCurrentMlsId();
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

        int v1 = h1.getMlsId();
        int v2 = h2.getMlsId();

        if (v1 == defaultValue && v2 == defaultValue) {
            return 0;
        }

        // This holds in either sort order, e.g. with current id 5, ids 5 and 7 give -1 and ids 7
        // and 9 give 0.
        if (v1 == defaultValue) {
            return -1;
        }

        if (v2 == defaultValue) {
            return 1;
        }

        return 0;
    }
}
