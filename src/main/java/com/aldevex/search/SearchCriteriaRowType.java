/*
 * Names the layouts a row of the search criteria list can take; the constants hold no data.
 */
package com.aldevex.search;

/** The row layouts of the search criteria list. */
public enum SearchCriteriaRowType {
    DefaultRow,
    DateRow,
    MultiSelectRow,
    SpinnerRow,
    SliderRow,
    ToggleSwitch,
    CheckedRow,
    AutofillTextRow,
    ToggleRow
}
