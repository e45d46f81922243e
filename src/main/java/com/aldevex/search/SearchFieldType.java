/*
 * Maps the brand's "fieldType" strings to constants. Each constant keeps its brand string, and
 * fromString matches text against both that string and the constant name, falling back to UNKNOWN.
 */
package com.aldevex.search;

/** The kind of value a search field holds (brand mraSearchFieldList "fieldType"). */
public enum SearchFieldType {
    CHECKBOX("checkbox"),
    DATE("date"),
    MIN_RANGE("minRange"),
    MAX_RANGE("maxRange"),
    MIN_MAX_RANGE("minMaxRange"),
    OPTION_LIST("optionList"),
    UNKNOWN("unknown");

    private final String name;

    SearchFieldType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The type of that name (any letter case, the constant's name also accepted); UNKNOWN otherwise. */
    public static SearchFieldType fromString(String name) {
        if (name != null) {
            for (SearchFieldType type : values()) {
                // Both names are compared ignoring case, so "minRange", "MINRANGE" and "min_range"
                // all give MIN_RANGE; null or unmatched text gives UNKNOWN.
                if (type.name.equalsIgnoreCase(name) || type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
        }
        return UNKNOWN;
    }
}
