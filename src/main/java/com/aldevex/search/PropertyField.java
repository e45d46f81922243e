/*
 * Maps each field constant to its configuration name, and back again through fromString. toString
 * gives the configuration name, not the constant's, so String.valueOf(PRICE) is "Price" while
 * Enum.valueOf expects "PRICE". Brand names must therefore go through fromString.
 */
package com.aldevex.search;

/**
 * The listing fields that the search, the brand's field lists and the listing JSON name. Each
 * field's name is the one the brand configuration and the text templates ({Price}) use.
 */
public enum PropertyField {
    ACRES("Acres"),
    ADDRESS_HIDDEN("AddressHidden"),
    ADDRESS("Address"),
    ALTERNATE_UID("AlternateUid"),
    ASSOCIATION_DUES("AssociationDues"),
    AVAILABLE_FOR_PURCHASE("AvailableForPurchase"),
    AVAILABLE_ON("AvailableOn"),
    BATHROOMS("Bathrooms"),
    BEDROOMS("Bedrooms"),
    BROKER_OPEN_HOUSE_DATES("BrokerOpenHouseDates"),
    BROKER("Broker"),
    CITY("City"),
    CONTINGENCY("Contingency"),
    DATE("Date"),
    DETAILS_JSON_URL("DetailsJsonUrl"),
    EMAIL_FRIEND_URL("EmailFriendUrl"),
    FAVORITE("Favorite"),
    FEATURED("Featured"),
    FORECLOSURE_STATUS("ForeclosureStatus"),
    FORECLOSED("Foreclosed"),
    HIDDEN_LISTING("HiddenListing"),
    ID18("Id18"),
    IMAGE_COUNT("ImageCount"),
    IMAGE_HEIGHT("ImageHeight"),
    IMAGE_URL("ImageUrl"),
    IMAGE_WIDTH("ImageWidth"),
    LATITUDE("Latitude"),
    LISTING_AGENT_ID("ListingAgentId"),
    LISTING_DATE("ListingDate"),
    LONGITUDE("Longitude"),
    LOT_SIZE("LotSize"),
    MLS_ID("MlsId"),
    MLS("Mls"),
    NEW_LISTING("NewListing"),
    OPEN_HOUSE_BEGIN_DATE("OpenHouseBeginDate"),
    OPEN_HOUSE_DATES("OpenHouseDates"),
    OPEN_HOUSE_END_DATE("OpenHouseEndDate"),
    OPEN_HOUSE_TYPE("OpenHouseType"),
    OPEN_HOUSE("OpenHouse"),
    PRICE("Price"),
    PROMINENT_COURTESY_OF("ProminentCourtesyOf"),
    PROPERTY_STATUS("PropertyStatus"),
    PROPERTY_TAX("PropertyTax"),
    PROPERTY_TYPE("PropertyType"),
    PROPERTY_UID("PropertyUid"),
    PROPERTY_URL("PropertyUrl"),
    RENT("Rent"),
    REQUEST_SHOWING_URL("RequestShowingUrl"),
    SOLD_DATE("SoldDate"),
    SQR_FOOTAGE("SqrFootage"),
    STATE("State"),
    YEAR_BUILT("YearBuilt"),
    ZIPCODE("Zipcode"),
    /** Any field the brand adds beyond these (mraSearchFieldList extras). */
    EXTRA_FIELD("ExtraField");

    /**
     * Separate from Enum.name(), which still returns the constant's identifier.
     */
    private final String name;

    PropertyField(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    /** The field of that name (any letter case); null for null, EXTRA_FIELD for a name not listed. */
    public static PropertyField fromString(String name) {
        if (name == null) {
            return null;
        }
        // A linear scan over all constants, ignoring letter case: "price" and "PRICE" both give
        // PRICE.
        for (PropertyField field : values()) {
            if (field.name.equalsIgnoreCase(name)) {
                return field;
            }
        }
        // An unlisted name and "ExtraField" itself both give EXTRA_FIELD, and a non-null name
        // never gives null, so a null check alone doesn't catch unknown fields.
        return EXTRA_FIELD;
    }
}
