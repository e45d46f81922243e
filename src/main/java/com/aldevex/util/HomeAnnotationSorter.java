/*
 * Orders a copy of a listing list by one sort field. sort copies the input, asks comparatorFor for
 * a comparator chosen from the field's name, and sorts the copy with it. A null field, or a name
 * that matches no PropertyField, leaves the copy in its input order. The status comparator gets
 * its order from the brand configuration's status option list, which is read anew on every call.
 */
package com.aldevex.util;

import com.aldevex.config.BrandConfig;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.OptionItem;
import com.aldevex.search.OptionList;
import com.aldevex.search.PropertyField;
import com.aldevex.search.SortField;
import com.aldevex.util.sort.DateComparator;
import com.aldevex.util.sort.IntFieldComparator;
import com.aldevex.util.sort.ListOrderComparator;
import com.aldevex.util.sort.SafeNumericComparator;
import com.aldevex.util.sort.SentinelComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Sorts listings by a SortField with the comparators of util.sort: price, square footage,
 * listing date, property status (in the order of the brand's status list) and MLS id. The list
 * given is left as it is; a new sorted list is returned. An unknown field keeps the order.
 */
public class HomeAnnotationSorter {

    /**
     * Created lazily by getInstance; the synchronized method keeps two threads from each creating
     * one.
     */
    private static HomeAnnotationSorter instance;

    public static synchronized HomeAnnotationSorter getInstance() {
        if (instance == null) {
            instance = new HomeAnnotationSorter();
        }
        return instance;
    }

    /**
     * A null list gives an empty result, and the caller's list is never reordered.
     * Collections.sort is stable, so listings that compare equal keep their input order.
     */
    public List<HomeAnnotation> sort(List<HomeAnnotation> annotations, SortField field) {
        List<HomeAnnotation> sorted = new ArrayList<HomeAnnotation>();
        if (annotations != null) {
            sorted.addAll(annotations);
        }
        Comparator<HomeAnnotation> comparator = field != null ? comparatorFor(field) : null;
        if (comparator != null) {
            Collections.sort(sorted, comparator);
        }
        return sorted;
    }

    /**
     * PRICE and RENT share one comparator, and PROPERTY_STATUS alone ignores the field's sort
     * order. An unmapped field gives null, which sort treats as no sorting. The method is
     * protected, so a subclass can map fields differently.
     */
    protected Comparator<HomeAnnotation> comparatorFor(SortField field) {
        PropertyField property = PropertyField.fromString(field.getFieldName());
        if (property == null) {
            return null;
        }
        switch (property) {
            case PRICE:
            case RENT:
                return new IntFieldComparator(field.getSortOrder());
            case SQR_FOOTAGE:
                return new SafeNumericComparator(field.getSortOrder());
            case LISTING_DATE:
                return new DateComparator(field.getSortOrder());
            case PROPERTY_STATUS:
                return new ListOrderComparator(statusOrder());
            case MLS_ID:
                return new SentinelComparator(field.getSortOrder());
            default:
                return null;
        }
    }

    /** The status values in the order of the brand's mraFilterPropertyStatusList. */
    private static List<String> statusOrder() {
        // Stays empty when the brand has no such option list, so the status comparator then gets
        // an empty order.
        List<String> order = new ArrayList<String>();
        OptionList statuses = BrandConfig.getInstance().getOptionList("mraFilterPropertyStatusList");
        if (statuses != null) {
            for (int i = 0; i < statuses.getCount(); i++) {
                OptionItem item = statuses.getItem(i);
                order.add(item.getValue());
            }
        }
        return order;
    }
}
