/*
 * Builds lookup tables that turn an enum constant into a small case number, using the constant's
 * ordinal as the index. One table covers PropertyField and four cover SearchFieldType. All of them
 * are filled once, in the static initializer, when the class is first used. Each number is stored
 * against a constant's name, looked up through ordinal() at run time. A switch on a table entry
 * therefore gets the same number for a constant even if the enum's declaration order changes.
 */
package com.aldevex;

import com.aldevex.search.PropertyField;
import com.aldevex.search.SearchFieldType;

public final class SearchSwitchMaps {
    /**
     * This array is sized from PropertyField.values() at its declaration. Java runs static
     * initializers in textual order, so the array exists before the static block below writes to
     * it.
     */
    public static final int[] $SwitchMap$com$aldevex$search$PropertyField = new int[PropertyField.values().length];
    /**
     * These four are blank finals. Java requires each to be assigned exactly once in the static
     * block before class initialization completes.
     */
    public static final int[] $SwitchMap$com$aldevex$search$SearchFieldType;
    public static final int[] $SwitchMap$com$aldevex$search$SearchFieldType$;
    public static final int[] $SwitchMap$com$aldevex$search$SearchFieldType$$;
    public static final int[] $SwitchMap$com$aldevex$search$SearchFieldType$$$;

    static {
        // Any constant not listed keeps the default 0. Numbering starts at 1, so 0 matches none of
        // the case numbers set here.
        $SwitchMap$com$aldevex$search$PropertyField[PropertyField.AVAILABLE_ON.ordinal()] = 1;
        $SwitchMap$com$aldevex$search$PropertyField[PropertyField.FAVORITE.ordinal()] = 2;
        $SwitchMap$com$aldevex$search$PropertyField[PropertyField.FEATURED.ordinal()] = 3;
        $SwitchMap$com$aldevex$search$PropertyField[PropertyField.HIDDEN_LISTING.ordinal()] = 4;
        $SwitchMap$com$aldevex$search$PropertyField[PropertyField.OPEN_HOUSE.ordinal()] = 5;
        $SwitchMap$com$aldevex$search$PropertyField[PropertyField.CONTINGENCY.ordinal()] = 6;
        $SwitchMap$com$aldevex$search$PropertyField[PropertyField.PRICE.ordinal()] = 7;
        $SwitchMap$com$aldevex$search$PropertyField[PropertyField.RENT.ordinal()] = 8;
        $SwitchMap$com$aldevex$search$PropertyField[PropertyField.SQR_FOOTAGE.ordinal()] = 9;
        $SwitchMap$com$aldevex$search$PropertyField[PropertyField.YEAR_BUILT.ordinal()] = 10;
        $SwitchMap$com$aldevex$search$PropertyField[PropertyField.BEDROOMS.ordinal()] = 11;
        $SwitchMap$com$aldevex$search$PropertyField[PropertyField.BATHROOMS.ordinal()] = 12;
        $SwitchMap$com$aldevex$search$PropertyField[PropertyField.PROPERTY_STATUS.ordinal()] = 13;
        $SwitchMap$com$aldevex$search$PropertyField[PropertyField.PROPERTY_TYPE.ordinal()] = 14;
        $SwitchMap$com$aldevex$search$PropertyField[PropertyField.LISTING_DATE.ordinal()] = 15;
        $SwitchMap$com$aldevex$search$PropertyField[PropertyField.OPEN_HOUSE_TYPE.ordinal()] = 16;
        $SwitchMap$com$aldevex$search$PropertyField[PropertyField.MLS_ID.ordinal()] = 17;
        // For example, if CHECKBOX had ordinal 0, slot 0 would hold 1; if the enum were reordered,
        // CHECKBOX's slot would move but would still hold 1.
        $SwitchMap$com$aldevex$search$SearchFieldType = new int[SearchFieldType.values().length];
        $SwitchMap$com$aldevex$search$SearchFieldType[SearchFieldType.CHECKBOX.ordinal()] = 1;
        $SwitchMap$com$aldevex$search$SearchFieldType[SearchFieldType.DATE.ordinal()] = 2;
        $SwitchMap$com$aldevex$search$SearchFieldType[SearchFieldType.MIN_RANGE.ordinal()] = 3;
        $SwitchMap$com$aldevex$search$SearchFieldType[SearchFieldType.MAX_RANGE.ordinal()] = 4;
        $SwitchMap$com$aldevex$search$SearchFieldType[SearchFieldType.MIN_MAX_RANGE.ordinal()] = 5;
        $SwitchMap$com$aldevex$search$SearchFieldType[SearchFieldType.OPTION_LIST.ordinal()] = 6;
        // This table has the same contents as the one above, but it is a separate array, so
        // changing one table leaves the others untouched.
        $SwitchMap$com$aldevex$search$SearchFieldType$ = new int[SearchFieldType.values().length];
        $SwitchMap$com$aldevex$search$SearchFieldType$[SearchFieldType.CHECKBOX.ordinal()] = 1;
        $SwitchMap$com$aldevex$search$SearchFieldType$[SearchFieldType.DATE.ordinal()] = 2;
        $SwitchMap$com$aldevex$search$SearchFieldType$[SearchFieldType.MIN_RANGE.ordinal()] = 3;
        $SwitchMap$com$aldevex$search$SearchFieldType$[SearchFieldType.MAX_RANGE.ordinal()] = 4;
        $SwitchMap$com$aldevex$search$SearchFieldType$[SearchFieldType.MIN_MAX_RANGE.ordinal()] = 5;
        $SwitchMap$com$aldevex$search$SearchFieldType$[SearchFieldType.OPTION_LIST.ordinal()] = 6;
        // This table and the next put DATE fifth instead of second. MIN_RANGE maps to 2 here but
        // to 3 in the first two tables, so a case number only means something with the table it
        // came from.
        $SwitchMap$com$aldevex$search$SearchFieldType$$ = new int[SearchFieldType.values().length];
        $SwitchMap$com$aldevex$search$SearchFieldType$$[SearchFieldType.CHECKBOX.ordinal()] = 1;
        $SwitchMap$com$aldevex$search$SearchFieldType$$[SearchFieldType.MIN_RANGE.ordinal()] = 2;
        $SwitchMap$com$aldevex$search$SearchFieldType$$[SearchFieldType.MAX_RANGE.ordinal()] = 3;
        $SwitchMap$com$aldevex$search$SearchFieldType$$[SearchFieldType.MIN_MAX_RANGE.ordinal()] = 4;
        $SwitchMap$com$aldevex$search$SearchFieldType$$[SearchFieldType.DATE.ordinal()] = 5;
        $SwitchMap$com$aldevex$search$SearchFieldType$$[SearchFieldType.OPTION_LIST.ordinal()] = 6;
        // This table is identical to the previous one, entry for entry.
        $SwitchMap$com$aldevex$search$SearchFieldType$$$ = new int[SearchFieldType.values().length];
        $SwitchMap$com$aldevex$search$SearchFieldType$$$[SearchFieldType.CHECKBOX.ordinal()] = 1;
        $SwitchMap$com$aldevex$search$SearchFieldType$$$[SearchFieldType.MIN_RANGE.ordinal()] = 2;
        $SwitchMap$com$aldevex$search$SearchFieldType$$$[SearchFieldType.MAX_RANGE.ordinal()] = 3;
        $SwitchMap$com$aldevex$search$SearchFieldType$$$[SearchFieldType.MIN_MAX_RANGE.ordinal()] = 4;
        $SwitchMap$com$aldevex$search$SearchFieldType$$$[SearchFieldType.DATE.ordinal()] = 5;
        // Each SearchFieldType table sets six entries. A seventh enum constant would read 0 from
        // all four tables.
        $SwitchMap$com$aldevex$search$SearchFieldType$$$[SearchFieldType.OPTION_LIST.ordinal()] = 6;
    }
}
