/*
 * Maps a brand "widgetType" string, together with the field's type, to the editor used for a
 * search field. A matching widget name wins; otherwise the field type picks a default. UNKNOWN
 * means neither gave an editor.
 */
package com.aldevex.search;

/** The editor of a search field (brand mraSearchFieldList "widgetType"). */
public enum WidgetType {
    CHECKBOX("checkbox"),
    DATE_PICKER("date"),
    RANGE_PICKER("range"),
    OPTION_PICKER("option"),
    SLIDER("slider"),
    TOGGLE_SWITCH("toggleSwitch"),
    UNKNOWN("unknown");

    private final String name;

    WidgetType(String name) {
        this.name = name;
    }

    /**
     * The named widget; without a name (or with one not known), the default editor of the field
     * type: checkbox, date picker, range picker or option picker.
     */
    public static WidgetType getFieldWidgetType(String widgetType, SearchFieldType fieldType) {
        if (widgetType != null) {
            for (WidgetType type : values()) {
                // "date", "datePicker" and "DATE_PICKER" all name the date picker
                if (type != UNKNOWN && (type.name.equalsIgnoreCase(widgetType) || (type.name + "Picker").equalsIgnoreCase(widgetType)
                        || type.name().equalsIgnoreCase(widgetType))) {
                    return type;
                }
            }
        }
        if (fieldType == null) {
            return UNKNOWN;
        }
        // For example, a null widget with MAX_RANGE gives RANGE_PICKER, while a null widget with
        // an UNKNOWN field type gives UNKNOWN.
        switch (fieldType) {
            case CHECKBOX:
                return CHECKBOX;
            case DATE:
                return DATE_PICKER;
            case MIN_RANGE:
            case MAX_RANGE:
            case MIN_MAX_RANGE:
                return RANGE_PICKER;
            case OPTION_LIST:
                return OPTION_PICKER;
            default:
                return UNKNOWN;
        }
    }
}
