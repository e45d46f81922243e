/*
 * Enum mapping each widget kind to its JSON type string; determineType does the reverse lookup
 * with a linear scan over values().
 */
package com.aldevex.listingdetails;

/**
 * The kinds of listing detail widgets, each with the "type" string that names it in the listing
 * details JSON. The header and the tabs are built by WidgetFactory without a type lookup.
 */
public enum WidgetType {
    /**
     * Declaration order matters: WidgetActionEvent parcels a type by its ordinal, so reordering or
     * inserting constants changes what an existing parcel decodes to.
     */
    Actions("actions"),
    Tab("tab"),
    Header("header"),
    Agent("agent"),
    Details("details"),
    OpenHouse("open_house"),
    Remarks("remarks"),
    Paragraph("paragraph"),
    History("history"),
    ButtonAction("button_action"),
    Disclosure("disclosure"),
    Request("request"),
    CommuteTime("commute_time"),
    WalkScore("walkscore"),
    SchoolInfo("school_info"),
    MortgageCalc("mortgage_calc"),
    MapDirections("map_directions");

    private final String typeName;

    WidgetType(String typeName) {
        this.typeName = typeName;
    }

    /**
     * Returns the type that the JSON string names, or null for an unknown or null string.
     */
    public static WidgetType determineType(String typeString) {
        if (typeString != null) {
            for (WidgetType type : values()) {
                // Case is ignored, so "Open_House" also gives OpenHouse; the first match in
                // declaration order wins.
                if (type.typeName.equalsIgnoreCase(typeString)) {
                    return type;
                }
            }
        }
        // Callers must handle null, for example for a type string this enum does not list.
        return null;
    }
}
