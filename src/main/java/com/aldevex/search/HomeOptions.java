/*
 * Builds and caches the choice lists for home-search filter fields, and holds the enums those
 * filters use. getOptionsFor turns a field name into a PropertyField and returns the list cached
 * for it in optionCache. On a miss it builds the list with one of the protected builders and
 * stores it, so later callers get the same OptionList instance until clearCache empties the cache.
 * Most builders hard-code labels with matching value strings and numbers; property status and
 * property type first ask BrandConfig for a brand list. The nested enums map display or wire names
 * to constants and fall back to a default constant for unknown names.
 */
package com.aldevex.search;

import com.aldevex.config.BrandConfig;

import java.util.Calendar;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public class HomeOptions {
    /**
     * Returns the cached list for the field, building it on first use. The switch picks a builder
     * for each field, and any field not named there gets the single-item Any list. When
     * PropertyField.fromString gives null, EnumMap.get returns null and the null check skips the
     * build, so the method returns null and caches nothing.
     */
    public static OptionList getOptionsFor(String name) {
        PropertyField propertyField = PropertyField.fromString(name);

        OptionList optionList = optionCache.get(propertyField);
        if (optionList == null && propertyField != null) {

            switch (propertyField) {
                case PROPERTY_STATUS:
                    optionList = propertyStatusOptions();
                    break;
                case PROPERTY_TYPE:
                    optionList = propertyTypeOptions();
                    break;
                case PRICE:
                    optionList = priceOptions();
                    break;
                case RENT:
                    optionList = rentOptions();
                    break;
                case SQR_FOOTAGE:
                    optionList = squareFootageOptions();
                    break;
                case YEAR_BUILT:
                    optionList = yearBuiltOptions();
                    break;
                case BEDROOMS:
                    optionList = bedroomOptions();
                    break;
                case BATHROOMS:
                    optionList = bathroomOptions();
                    break;
                case LISTING_DATE:
                    optionList = listingDateOptions();
                    break;
                case OPEN_HOUSE_TYPE:
                    optionList = openHouseOptions();
                    break;
                default:
                    optionList = anyOptions();
                    break;
            }

            // Caches whatever the builder returned, including a brand list from BrandConfig. A
            // change a caller makes to the returned list, such as hiding or selecting items, is
            // therefore seen by every later caller until clearCache runs.
            optionCache.put(propertyField, optionList);
        }
        return optionList;
    }

    /**
     * Bathroom choices 1+ to 7+. The value string and the number of each item both hold the count,
     * so indexOfNumber and findByNumber find the same item. Example: indexOfNumber(3) parses "3"
     * and returns index 2.
     */
    protected static OptionList bathroomOptions() {
        OptionList optionList = new OptionList();
        optionList.addItem("1+", "1", 1);
        optionList.addItem("2+", "2", 2);
        optionList.addItem("3+", "3", 3);
        optionList.addItem("4+", "4", 4);
        optionList.addItem("5+", "5", 5);
        optionList.addItem("6+", "6", 6);
        optionList.addItem("7+", "7", 7);
        return optionList;
    }

    /**
     * Bedroom choices 1+ through 10+, built the same way as the bathroom list, with value and
     * number equal.
     */
    protected static OptionList bedroomOptions() {
        OptionList optionList = new OptionList();
        optionList.addItem("1+", "1", 1);
        optionList.addItem("2+", "2", 2);
        optionList.addItem("3+", "3", 3);
        optionList.addItem("4+", "4", 4);
        optionList.addItem("5+", "5", 5);
        optionList.addItem("6+", "6", 6);
        optionList.addItem("7+", "7", 7);
        optionList.addItem("8+", "8", 8);
        optionList.addItem("9+", "9", 9);
        optionList.addItem("10+", "10", 10);
        return optionList;
    }

    /**
     * One-item list labelled Any. The two-argument addItem gives it number -1 and no type, so
     * findByNumber and findByType never return it.
     */
    protected static OptionList anyOptions() {
        OptionList optionList = new OptionList();
        optionList.addItem("Any", "");
        return optionList;
    }

    /**
     * Square-footage thresholds: steps of 250 from 500 to 3,000, then 3,500, 4,000, 5,000 and
     * 7,500. Labels carry thousands separators and value strings do not, so numeric lookups parse
     * the value rather than the label.
     */
    protected static OptionList squareFootageOptions() {
        OptionList optionList = new OptionList();
        optionList.addItem("500", "500", 500);
        optionList.addItem("750", "750", 750);
        optionList.addItem("1,000", "1000", 1000);
        optionList.addItem("1,250", "1250", 1250);
        optionList.addItem("1,500", "1500", 1500);
        optionList.addItem("1,750", "1750", 1750);
        optionList.addItem("2,000", "2000", 2000);
        optionList.addItem("2,250", "2250", 2250);
        optionList.addItem("2,500", "2500", 2500);
        optionList.addItem("2,750", "2750", 2750);
        optionList.addItem("3,000", "3000", 3000);
        optionList.addItem("3,500", "3500", 3500);
        optionList.addItem("4,000", "4000", 4000);
        optionList.addItem("5,000", "5000", 5000);
        optionList.addItem("7,500", "7500", 7500);
        return optionList;
    }

    /**
     * Listing-age choices whose value and number match the day count in the label, from Today (0)
     * to Last Year (366). The first item, All, stays findable by findByValue and indexOfNumber but
     * is left out of getDisplayNames and the visible-item arrays.
     */
    protected static OptionList listingDateOptions() {
        OptionList optionList = new OptionList();
        optionList.addItem("All", "3660", 3660);
        optionList.addItem("Today", "0", 0);
        optionList.addItem("Last 3 Days", "3", 3);
        optionList.addItem("Last 7 Days", "7", 7);
        optionList.addItem("Last Month", "31", 31);
        optionList.addItem("Last 2 Months", "61", 61);
        optionList.addItem("Last 3 Months", "92", 92);
        optionList.addItem("Last 6 Months", "183", 183);
        optionList.addItem("Last Year", "366", 366);
        // Must come after the addItem calls, because setItemHidden ignores an index that has no
        // item yet.
        optionList.setItemHidden(0, true);
        return optionList;
    }

    /**
     * Open-house choices added with number -1 and a type equal to the value, so findByValue and
     * findByType reach them but findByNumber never does. The values are the names
     * OpenHouseType.fromString recognizes.
     */
    protected static OptionList openHouseOptions() {
        OptionList optionList = new OptionList();
        optionList.addItem("Public", "Public", -1, "Public");
        optionList.addItem("Broker", "Broker", -1, "Broker");
        optionList.addItem("Both", "Both", -1, "Both");
        return optionList;
    }

    /**
     * Price thresholds: steps of 25,000 up to 500,000, then 50,000 up to 1,000,000, 250,000 up to
     * 5,000,000 and 1,000,000 up to 10,000,000. Value strings are plain digits, so
     * Double.parseDouble in indexOfNumber can read them. For example, indexOfNumber(150000)
     * returns 4.
     */
    protected static OptionList priceOptions() {
        OptionList optionList = new OptionList();
        optionList.addItem("$50,000", "50000", 50000);
        optionList.addItem("$75,000", "75000", 75000);
        optionList.addItem("$100,000", "100000", 100000);
        optionList.addItem("$125,000", "125000", 125000);
        optionList.addItem("$150,000", "150000", 150000);
        optionList.addItem("$175,000", "175000", 175000);
        optionList.addItem("$200,000", "200000", 200000);
        optionList.addItem("$225,000", "225000", 225000);
        optionList.addItem("$250,000", "250000", 250000);
        optionList.addItem("$275,000", "275000", 275000);
        optionList.addItem("$300,000", "300000", 300000);
        optionList.addItem("$325,000", "325000", 325000);
        optionList.addItem("$350,000", "350000", 350000);
        optionList.addItem("$375,000", "375000", 375000);
        optionList.addItem("$400,000", "400000", 400000);
        optionList.addItem("$425,000", "425000", 425000);
        optionList.addItem("$450,000", "450000", 450000);
        optionList.addItem("$475,000", "475000", 475000);
        optionList.addItem("$500,000", "500000", 500000);
        optionList.addItem("$550,000", "550000", 550000);
        optionList.addItem("$600,000", "600000", 600000);
        optionList.addItem("$650,000", "650000", 650000);
        optionList.addItem("$700,000", "700000", 700000);
        optionList.addItem("$750,000", "750000", 750000);
        optionList.addItem("$800,000", "800000", 800000);
        optionList.addItem("$850,000", "850000", 850000);
        optionList.addItem("$900,000", "900000", 900000);
        optionList.addItem("$950,000", "950000", 950000);
        optionList.addItem("$1,000,000", "1000000", 1000000);
        optionList.addItem("$1,250,000", "1250000", 1250000);
        optionList.addItem("$1,500,000", "1500000", 1500000);
        optionList.addItem("$1,750,000", "1750000", 1750000);
        optionList.addItem("$2,000,000", "2000000", 2000000);
        optionList.addItem("$2,250,000", "2250000", 2250000);
        optionList.addItem("$2,500,000", "2500000", 2500000);
        optionList.addItem("$2,750,000", "2750000", 2750000);
        optionList.addItem("$3,000,000", "3000000", 3000000);
        optionList.addItem("$3,250,000", "3250000", 3250000);
        optionList.addItem("$3,500,000", "3500000", 3500000);
        optionList.addItem("$3,750,000", "3750000", 3750000);
        optionList.addItem("$4,000,000", "4000000", 4000000);
        optionList.addItem("$4,250,000", "4250000", 4250000);
        optionList.addItem("$4,500,000", "4500000", 4500000);
        optionList.addItem("$4,750,000", "4750000", 4750000);
        optionList.addItem("$5,000,000", "5000000", 5000000);
        optionList.addItem("$6,000,000", "6000000", 6000000);
        optionList.addItem("$7,000,000", "7000000", 7000000);
        optionList.addItem("$8,000,000", "8000000", 8000000);
        optionList.addItem("$9,000,000", "9000000", 9000000);
        optionList.addItem("$10,000,000", "10000000", 10000000);
        return optionList;
    }

    protected static OptionList propertyStatusOptions() {
        // When BrandConfig has a list under this key, that list replaces the built-in one and is
        // returned as it is.
        OptionList optionList = BrandConfig.getInstance().getOptionList("mraFilterPropertyStatusList");
        if (optionList == null) {
            optionList = new OptionList();
            int position = 0;
            // Fallback built from PropertyStatus in declaration order, so positions run 0 to 8
            // from Active to Other. Each item's label and value are the status name.
            for (PropertyStatus status : PropertyStatus.values()) {
                optionList.addItem(status.getName(), status.getName(), position);
                position++;
            }
        }
        return optionList;
    }

    protected static OptionList propertyTypeOptions() {
        // Without a brand list only the Any item is offered; no fallback is built from
        // PropertyType.
        OptionList optionList = BrandConfig.getInstance().getOptionList("mraPropertyTypeList");
        if (optionList == null) optionList = anyOptions();
        return optionList;
    }

    /**
     * Rent thresholds: steps of 100 from 500 to 1,000, 250 up to 2,000, 500 up to 5,000 and 1,000
     * up to 10,000, with value and number equal.
     */
    protected static OptionList rentOptions() {
        OptionList optionList = new OptionList();
        optionList.addItem("$500", "500", 500);
        optionList.addItem("$600", "600", 600);
        optionList.addItem("$700", "700", 700);
        optionList.addItem("$800", "800", 800);
        optionList.addItem("$900", "900", 900);
        optionList.addItem("$1,000", "1000", 1000);
        optionList.addItem("$1,250", "1250", 1250);
        optionList.addItem("$1,500", "1500", 1500);
        optionList.addItem("$1,750", "1750", 1750);
        optionList.addItem("$2,000", "2000", 2000);
        optionList.addItem("$2,500", "2500", 2500);
        optionList.addItem("$3,000", "3000", 3000);
        optionList.addItem("$3,500", "3500", 3500);
        optionList.addItem("$4,000", "4000", 4000);
        optionList.addItem("$4,500", "4500", 4500);
        optionList.addItem("$5,000", "5000", 5000);
        optionList.addItem("$6,000", "6000", 6000);
        optionList.addItem("$7,000", "7000", 7000);
        optionList.addItem("$8,000", "8000", 8000);
        optionList.addItem("$9,000", "9000", 9000);
        optionList.addItem("$10,000", "10000", 10000);
        return optionList;
    }

    /**
     * Year-built choices: each decade from 1900 to 1990, then 1995 and 2000, then every year from
     * 2005 up to the current year.
     */
    protected static OptionList yearBuiltOptions() {
        OptionList optionList = new OptionList();
        optionList.addItem("1900", "1900", 1900);
        optionList.addItem("1910", "1910", 1910);
        optionList.addItem("1920", "1920", 1920);
        optionList.addItem("1930", "1930", 1930);
        optionList.addItem("1940", "1940", 1940);
        optionList.addItem("1950", "1950", 1950);
        optionList.addItem("1960", "1960", 1960);
        optionList.addItem("1970", "1970", 1970);
        optionList.addItem("1980", "1980", 1980);
        optionList.addItem("1990", "1990", 1990);
        optionList.addItem("1995", "1995", 1995);
        optionList.addItem("2000", "2000", 2000);
        // Read once, when the list is built. Because getOptionsFor caches the result, a new
        // calendar year adds no entry until clearCache forces a rebuild. Calendar.getInstance uses
        // the default time zone, so the year turns over on local time.
        final int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        // With the clock in year Y this adds Y - 2004 entries, 2005 through Y inclusive. If Y were
        // before 2005, the loop would add nothing.
        for (int year = 2005; year <= currentYear; ++year) {
            String yearString = String.valueOf(year);
            optionList.addItem(yearString, yearString, year);
        }
        return optionList;
    }

    /**
     * Holds one list per PropertyField and is filled lazily by getOptionsFor. An EnumMap throws
     * NullPointerException on put with a null key, and getOptionsFor stores only after checking
     * that the field is non-null.
     */
    protected static Map<PropertyField, OptionList> optionCache = new EnumMap<PropertyField, OptionList>(PropertyField.class);

    /**
     * Drops every cached list, so the next getOptionsFor call for each field rebuilds it with
     * current BrandConfig lists and the current year.
     */
    public static void clearCache() {
        optionCache.clear();
    }

    /**
     * Marker interface with no methods, implemented by Any, SearchType and SearchItem so they can
     * be handled as one type.
     */
    public static interface SearchChoice {}

    /**
     * Single-constant choice with number -1; toString returns its label, "Any".
     */
    public static enum Any implements SearchChoice {
        ANY("Any", -1);

        private final String mFullName;
        private final int mNumber;

        private Any(String fullName, int number) {
            this.mFullName = fullName;
            this.mNumber = number;
        }

        public final String getFullName() {
            return this.mFullName;
        }

        public final int getNumber() {
            return this.mNumber;
        }

        public final String toString() {
            return this.mFullName;
        }
    }

    /**
     * Options for property type.
     */
    public enum PropertyType {
        SINGLE_FAMILY("SingleFamily"),
        MULTI_FAMILY("MultiFamily"),
        RENTAL("Rental"),
        LOT_OR_LAND("Land"),
        FARM("Farm"),
        COMMERCIAL("Commercial"),
        GENERIC_CLUSTER("GenericCluster"),
        OTHER("Other");

        private final String name;
        /**
         * Filled by the static block from each constant's wire name, so lookups use strings such
         * as "Land" rather than constant names such as LOT_OR_LAND.
         */
        private static final Map<String, PropertyType> nameMap = new HashMap<String, PropertyType>();

        static {
            for (PropertyType pType : PropertyType.values()) {
                nameMap.put(pType.name, pType);
            }
        }

        PropertyType(String name) {
            this.name = name;
        }

        /**
         * Exact, case-sensitive lookup of a wire name. Null and unknown names both give OTHER,
         * since the map holds no null key.
         */
        public static PropertyType fromString(String name) {
            if (nameMap.containsKey(name)) {
                return nameMap.get(name);
            }
            return OTHER;
        }

        public String getName() {
            return this.name;
        }

        public String toString() {
            return this.name;
        }

        /**
         * True only when the item's value equals this type's wire name exactly, case included. A
         * null item or a null value gives false.
         */
        public boolean equalsOptionItem(final OptionItem optionItem) {
            boolean equals = false;
            if (optionItem != null) {
                equals = this.name.equals(optionItem.getValue());
            }
            return equals;
        }
    }

    /**
     * Options for property status.
     */
    public enum PropertyStatus {
        /**
         * Declaration order sets the fallback positions built in propertyStatusOptions, so
         * reordering these constants renumbers those items.
         */
        ACTIVE("Active"),
        FORECLOSURE("Foreclosure"),
        SOLD("Sold"),
        CONTINGENT("Contingent"),
        LEASED("Leased"),
        RENTAL("Rental"),
        RENTED("Rented"),
        PENDING("Pending"),
        OTHER("Other");

        private final String name;
        private static final Map<String, PropertyStatus> nameMap = new HashMap<String, PropertyStatus>();

        static {
            for (PropertyStatus pStatus : PropertyStatus.values()) {
                nameMap.put(pStatus.name, pStatus);
            }
        }

        PropertyStatus(String name) {
            this.name = name;
        }

        /**
         * Case-sensitive lookup by status name; null or unknown names map to OTHER.
         */
        public static PropertyStatus fromString(String name) {
            if (nameMap.containsKey(name)) {
                return nameMap.get(name);
            }
            return OTHER;
        }

        public String getName() {
            return this.name;
        }

        public String toString() {
            return this.name;
        }
    }

    /*
    Open House/Showing options
    */
    public enum OpenHouseType {
        BOTH("Both"),
        PUBLIC("Public"),
        BROKER("Broker");

        private final String name;
        private static final Map<String, OpenHouseType> nameMap = new HashMap<String, OpenHouseType>();

        static {
            for (OpenHouseType oType : OpenHouseType.values()) {
                nameMap.put(oType.name, oType);
            }
        }

        OpenHouseType(String name) {
            this.name = name;
        }

        /**
         * Unknown or null names map to BOTH, not to a separate default constant.
         */
        public static OpenHouseType fromString(String name) {
            if (nameMap.containsKey(name)) {
                return nameMap.get(name);
            }
            return BOTH;
        }

        public String getName() {
            return this.name;
        }

        public String toString() {
            return this.name;
        }
    }

    /**
     * Location-search modes. Each has a fixed number from 0 to 4, and toString gives its label.
     */
    public static enum SearchType implements SearchChoice {
        GPS("My Current Location (GPS)", 0),
        REGION_MAP("Enter Address, City Name, or Zip", 1),
        LAST_MAP("My Last Map View", 2),
        LIST("Include All Cities", 3),
        REGION_LIST("Enter Address, City Name, or Zip Code", 4);
        /**
         * Fixed groupings of modes: region map search offers GPS and region entry, map search adds
         * the last map view, and list search offers all cities or region entry.
         */
        public static final SearchType[] SEARCH_MAP_BY_REGION = new SearchType[]{GPS, REGION_MAP};
        public static final SearchType[] SEARCH_MAP = new SearchType[]{GPS, REGION_MAP, LAST_MAP};
        public static final SearchType[] SEARCH_LIST = new SearchType[]{LIST, REGION_LIST};
        private final String _fullName;
        private final int _number;

        private SearchType(String fullName, int number) {
            this._fullName = fullName;
            this._number = number;
        }

        public final String getFullName() {
            return this._fullName;
        }

        public final int getNumber() {
            return this._number;
        }

        public final String toString() {
            return this._fullName;
        }
    }

    /**
     * Kinds of search target. Each has a label, a JSON name equal to its constant name and a fixed
     * number from 0 to 5.
     */
    public static enum SearchItem implements SearchChoice {
        LISTING("Listing", "LISTING", 0),
        CENTER_AT("Center At", "CENTER_AT", 1),
        FILTER("Addresses With", "FILTER", 2),
        BOUNDED_SEARCH("Search", "BOUNDED_SEARCH", 3),
        CURRENT_LOCATION("Current Location", "CURRENT_LOCATION", 4),
        SERVER_AREA("Legal Address", "SERVER_AREA", 5);
        private final String _fullName;
        private final String _jsonName;
        private final int _number;

        private SearchItem(String fullName, String jsonName, int number) {
            this._fullName = fullName;
            this._jsonName = jsonName;
            this._number = number;
        }

        public final String getFullName() {
            return this._fullName;
        }

        public final String getJsonName() {
            return this._jsonName;
        }

        /**
         * Matches ignoring case, and "listing" and "listings" both give LISTING. CURRENT_LOCATION
         * is never returned here; "center_at", null and every unmatched name fall through to
         * CENTER_AT.
         */
        public static SearchItem fromString(String name) {
            if (name != null) {
                if ("listing".equalsIgnoreCase(name) || "listings".equalsIgnoreCase(name)) return LISTING;
                else if ("filter".equalsIgnoreCase(name)) return FILTER;
                else if ("bounded_search".equalsIgnoreCase(name)) return BOUNDED_SEARCH;
                else if ("server_area".equalsIgnoreCase(name)) return SERVER_AREA;
            }
            return CENTER_AT;
        }

        public final int getNumber() {
            return this._number;
        }

        public final String toString() {
            return this._fullName;
        }
    }
}
