/*
 * Models one property listing, or a cluster of listings, for map and search screens. A listing is
 * built in one of three ways: from a JSON object, whose short keys are turned into field names by
 * a shared, lazily built map and applied through setField; as a copy of another listing; or from a
 * Parcel that writeToParcel filled in the same field order. Brand configuration drives the theme
 * colors, status labels, share-email text and photo URLs, and brand-defined extra fields go into
 * four typed maps. Listings are equal, and hash alike, by their raw property URL, while cluster
 * listings compare by their member lists.
 */
package com.aldevex.search;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.aldevex.BaseApplication;
import com.aldevex.auth.dialog.CredentialStore;
import com.aldevex.config.BrandConfig;
import com.aldevex.util.ValueParser;

import java.io.UnsupportedEncodingException;
import java.math.RoundingMode;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps two separate member collections. clusterAnnotations is an ordered list read by isCluster,
 * getChildCount, cluster pricing and cluster coloring. childAnnotations is a set, so members that
 * are equal by propertyUrl are stored only once.
 */
public class HomeAnnotation implements Parcelable {

    /**
     * Static cache from short JSON keys to field names. It stays null until getFieldNameMap first
     * runs, and from then on every instance shares the same map.
     */
    private static Map<String,String> fieldNameMap = null;
    private String propertyUrl;
    private String detailsJsonUrl;
    private String requestShowingUrl;
    private String emailFriendUrl;
    private String address;
    private String city;
    private String state;
    private String zipcode;
    private String mls;
    private String imageUrl;
    private String propertyUid;
    private String alternateUid;
    private String style;
    private String listingAgentId;
    private String broker;
    private String foreclosureStatus;
    private String propertyStatus;
    private String soldDate;
    private Coordinate coordinate;
    /**
     * The coordinate as "lat,lng" text with five decimals, produced by updateLatLngString.
     * setCoordinate does not refresh it, so call updateLatLngString after replacing the
     * coordinate.
     */
    private String latLngString;
    /**
     * Set from the "d" key. When listingDate is still null at that point, setField copies this
     * value into it too.
     */
    private Date date;
    private double bathrooms;
    private double acres;
    private Date listingDate;

    private int mlsId;
    /**
     * Whole-currency list price. getShortPrice abbreviates it and getFormattedPrice formats it as
     * currency.
     */
    protected int price;
    private int imageWidth;
    private int imageHeight;
    private int imageCount;
    private int bedrooms;
    private int sqrFootage;
    private int yearBuilt;
    private int id18;

    private boolean featured;
    private boolean newListing;
    private boolean contingency;
    private boolean prominentCourtesyOf;
    private boolean addressHidden;
    private boolean availableForPurchase;

    /**
     * Protected so that subclasses can set these flags directly; setField fills them from the
     * "hid" and "fv" keys.
     */
    protected boolean hiddenListing;
    protected boolean favorite;
    
    private double propertyTax;
    private double associationDues;
    
    /**
     * Created here rather than in a constructor, because the Parcel constructor reads into these
     * existing lists with readStringList.
     */
    private ArrayList<String> openHouseDates = new ArrayList<String>();
    private ArrayList<String> brokerOpenHouseDates = new ArrayList<String>();
    /**
     * Cluster members, added by addChildAnnotation. A listing counts as a cluster only when this
     * list holds more than one entry and the property type is the generic cluster type.
     */
    private ArrayList<HomeAnnotation> clusterAnnotations = new ArrayList<HomeAnnotation>();
    /**
     * Resolved from the brand's "mraPropertyTypeList" by number. writeToParcel stores only that
     * number, and the Parcel constructor looks the item up again.
     */
    protected OptionItem propertyTypeItem;

    /**
     * When set, this code replaces the configured "mraCustomerShortCode" in photo URLs that
     * contain the listing-image path.
     */
    private String customerShortCode;
    private String listingOffice;

    /**
     * The four extras maps are keyed by the brand-config field name and filled by the EXTRA_FIELD
     * branch of setField, each according to the field's configured type.
     */
    private Map<String,Boolean> booleanExtras;
    private Map<String,Double> doubleExtras;
    private Map<String,Date> dateExtras;
    private Map<String,List<String>> listExtras;
    
    
    /**
     * Size names pair with PHOTO_SIZES by index. The sizes run in ascending order, which both
     * photo-size pickers depend on.
     */
    private static final String[] PHOTO_SIZE_NAMES = {"s", "s2x", "m", "m2x", "l", "l2x"};
    private static final int[] PHOTO_SIZES = {133, 266, 480, 960, 1024, 2048};
    /**
     * A HashSet, so it relies on equals and hashCode, both of which compare propertyUrl. Two
     * listings with the same URL therefore occupy one slot.
     */
    private Set<HomeAnnotation> childAnnotations = new HashSet<HomeAnnotation>();

	/**
	 * Starts at coordinate (0,0) with empty extras maps. latLngString stays null until
	 * updateLatLngString is called.
	 */
	public HomeAnnotation() {
        coordinate = new Coordinate(0, 0);
        booleanExtras = new HashMap<String,Boolean>();
        doubleExtras = new HashMap<String,Double>();
        dateExtras = new HashMap<String,Date>();
        listExtras = new HashMap<String,List<String>>();
        
	}

    /**
     * Builds the key map once, on the first call, and returns the same cached instance afterwards,
     * so a caller that changes the map changes it for every listing. The built-in short keys are
     * entered first; brand entries are entered after them, so a brand entry with the same key
     * overrides a built-in one.
     */
    public static Map<String,String> getFieldNameMap() {
        if (fieldNameMap == null) {
            fieldNameMap = new HashMap<String,String>();
            fieldNameMap.put("mlsId", PropertyField.MLS_ID.getName());
            fieldNameMap.put("mls", PropertyField.MLS.getName());
            fieldNameMap.put("a", PropertyField.ADDRESS.getName());
            fieldNameMap.put("ah", PropertyField.ADDRESS_HIDDEN.getName());
            fieldNameMap.put("c", PropertyField.CITY.getName());
            fieldNameMap.put("s", PropertyField.STATE.getName());
            fieldNameMap.put("z", PropertyField.ZIPCODE.getName());
            fieldNameMap.put("b", PropertyField.BROKER.getName());
            fieldNameMap.put("aid", PropertyField.LISTING_AGENT_ID.getName());
            fieldNameMap.put("lt", PropertyField.LATITUDE.getName());
            fieldNameMap.put("ln", PropertyField.LONGITUDE.getName());
            fieldNameMap.put("f", PropertyField.FEATURED.getName());
            fieldNameMap.put("fc", PropertyField.FORECLOSURE_STATUS.getName());
            fieldNameMap.put("fo", PropertyField.FORECLOSED.getName());
            fieldNameMap.put("so", PropertyField.SOLD_DATE.getName());
            fieldNameMap.put("n", PropertyField.NEW_LISTING.getName());
            fieldNameMap.put("d", PropertyField.DATE.getName());
            fieldNameMap.put("i", PropertyField.IMAGE_URL.getName());
            fieldNameMap.put("iu", PropertyField.PROPERTY_UID.getName());
            fieldNameMap.put("au", PropertyField.ALTERNATE_UID.getName());
            fieldNameMap.put("ic", PropertyField.IMAGE_COUNT.getName());
            fieldNameMap.put("iw", PropertyField.IMAGE_WIDTH.getName());
            fieldNameMap.put("ih", PropertyField.IMAGE_HEIGHT.getName());
            fieldNameMap.put("u", PropertyField.PROPERTY_URL.getName());
            fieldNameMap.put("su", PropertyField.REQUEST_SHOWING_URL.getName());
            fieldNameMap.put("eu", PropertyField.EMAIL_FRIEND_URL.getName());
            fieldNameMap.put("id", PropertyField.ID18.getName());
            fieldNameMap.put("fv", PropertyField.FAVORITE.getName());
            fieldNameMap.put("hid", PropertyField.HIDDEN_LISTING.getName());
            fieldNameMap.put("oh", PropertyField.OPEN_HOUSE_DATES.getName());
            fieldNameMap.put("boh", PropertyField.BROKER_OPEN_HOUSE_DATES.getName());
            fieldNameMap.put("co", PropertyField.CONTINGENCY.getName());
            fieldNameMap.put("promco", PropertyField.PROMINENT_COURTESY_OF.getName());
            fieldNameMap.put("ldp", PropertyField.DETAILS_JSON_URL.getName());
            fieldNameMap.put("ptyr", PropertyField.PROPERTY_TAX.getName());
            fieldNameMap.put("mthdue", PropertyField.ASSOCIATION_DUES.getName());
            fieldNameMap.put("avalpur", PropertyField.AVAILABLE_FOR_PURCHASE.getName());
            fieldNameMap.put("br", PropertyField.BEDROOMS.getName());
            fieldNameMap.put("ba", PropertyField.BATHROOMS.getName());
            fieldNameMap.put("fsf", PropertyField.SQR_FOOTAGE.getName());
            fieldNameMap.put("ld", PropertyField.LISTING_DATE.getName());
            fieldNameMap.put("lp", PropertyField.PRICE.getName());
            fieldNameMap.put("pt", PropertyField.PROPERTY_TYPE.getName());
            fieldNameMap.put("st", PropertyField.PROPERTY_STATUS.getName());
            fieldNameMap.put("yb", PropertyField.YEAR_BUILT.getName());
            fieldNameMap.put("ac", PropertyField.ACRES.getName());

            // Each brand bundle maps its "listingJsonName" to a "fieldName". A bundle missing
            // either string is skipped.
            ArrayList<Bundle> searchFieldList = BrandConfig.getInstance().getParcelableList("mraSearchFieldList");
            if (searchFieldList != null) {
                for (Bundle fieldBundle : searchFieldList) {
                    String fieldName = fieldBundle.getString("fieldName");
                    String key = fieldBundle.getString("listingJsonName");
                    if (fieldName == null || key == null) {
                        continue;
                    }
                    // Map.put replaces any earlier value, so for a given key the last entry in the
                    // brand list wins.
                    fieldNameMap.put(key, fieldName);
                }
            }

        }
        return fieldNameMap;
    }

    /**
     * A status counts as foreclosed when it is non-empty and not "0". For example, "1" gives true,
     * while "0", "" and null all give false.
     */
    private boolean isForeclosed() {
        return (foreclosureStatus != null && foreclosureStatus.length() > 0
                 && !"0".equals(foreclosureStatus));
    }

    /**
     * Swaps every "{<address token>}" for the current address, matching the token as a regular
     * expression built from PropertyField.ADDRESS's string form. Null or empty input returns "".
     */
    private String replaceAddressToken(String input) {
        if (!TextUtils.isEmpty(input)) {
            return input.replaceAll("\\{" + PropertyField.ADDRESS.toString() + "\\}", getAddress());
        }
        return "";
    }

    /**
     * Fills "{token}" placeholders in a share template. The token br becomes "<br/>", and tokens
     * matching the string form of price, address, city, state, zipcode, bedrooms, bathrooms,
     * square footage or year built, compared without case, become the formatted value. For
     * example, "A{br}B" becomes "A<br/>B". Values join by string concatenation, so a null getter
     * prints as "null".
     */
    private String expandTemplate(String input) {
        String output = input;
        // Each pass scans again from the start of the current text for the first "{" and the first
        // "}". After a substitution, i is moved past the inserted text; the loop ends when either
        // brace is missing or i reaches the current length.
        for (int i = 0; i < output.length(); i++) {
            int openBrace = output.indexOf("{");
            int closeBrace = output.indexOf("}");
            if (!output.contains("{") || !output.contains("}")) {
                break;
            }
            String token = output.substring(openBrace + 1, closeBrace);
            String left = output.substring(0, openBrace);
            String right = output.substring(closeBrace + 1, output.length());
            if (token.equalsIgnoreCase("br")) {
                output = left + "<br/>" + right;
                i = openBrace + "<br/>".length();
            } else if (token.equalsIgnoreCase(PropertyField.PRICE.toString())) {
                output = left + getFormattedPrice() + right;
                i = openBrace + getFormattedPrice().length();
            } else if (token.equalsIgnoreCase(PropertyField.ADDRESS.toString())) {
                output = left + getAddress() + right;
                i = openBrace + String.valueOf(getAddress()).length();
            } else if (token.equalsIgnoreCase(PropertyField.CITY.toString())) {
                output = left + getCity() + right;
                i = openBrace + String.valueOf(getCity()).length();
            } else if (token.equalsIgnoreCase(PropertyField.STATE.toString())) {
                output = left + getState() + right;
                i = openBrace + String.valueOf(getState()).length();
            } else if (token.equalsIgnoreCase(PropertyField.ZIPCODE.toString())) {
                output = left + getZipcode() + right;
                i = openBrace + String.valueOf(getZipcode()).length();
            } else if (token.equalsIgnoreCase(PropertyField.BEDROOMS.toString())) {
                output = left + getBedrooms() + right;
                i = openBrace + ("" + getBedrooms()).length();
            } else if (token.equalsIgnoreCase(PropertyField.BATHROOMS.toString())) {
                output = left + getFormattedBathrooms() + right;
                i = openBrace + getFormattedBathrooms().length();
            } else if (token.equalsIgnoreCase(PropertyField.SQR_FOOTAGE.toString())) {
                output = left + getFormattedSqrFootage() + right;
                i = openBrace + getFormattedSqrFootage().length();
            } else if (token.equalsIgnoreCase(PropertyField.YEAR_BUILT.toString())) {
                output = left + getYearBuilt() + right;
                i = openBrace + String.valueOf(getYearBuilt()).length();
            }

        }
        return output;
    }

    /**
     * Copy constructor. Scalars are copied by value. The Coordinate, the Dates and the OptionItem
     * are the same objects the source holds. Open-house lists, member lists and extras maps get
     * new containers, but the member listings and the List values inside listExtras are still
     * shared with the source.
     */
    public HomeAnnotation(HomeAnnotation source) {
        coordinate = source.getCoordinate();
        latLngString = source.getLatLngString();
        // Reads the field directly, because getPropertyUrl may append agent parameters; copying
        // through it would change equals and hashCode for the copy.
        propertyUrl = source.propertyUrl;
        detailsJsonUrl = source.getDetailsJsonUrl();
        requestShowingUrl = source.getRequestShowingUrl();
        emailFriendUrl = source.getEmailFriendUrl();
        address = source.getAddress();
        city = source.getCity();
        state = source.getState();
        zipcode = source.getZipcode();
        mls = source.mls;
        mlsId = source.getMlsId();
        price = source.getPrice();
        imageUrl = source.getImageUrl();
        imageCount = source.getImageCount();
        imageWidth = source.getImageWidth();
        imageHeight = source.getImageHeight();
        propertyUid = source.getPropertyUid();
        alternateUid = source.getAlternateUid();
        bedrooms = source.getBedrooms();
        bathrooms = source.getBathrooms();
        acres = source.getAcres();
        sqrFootage = source.getSqrFootage();
        yearBuilt = source.getYearBuilt();
        style = source.getStyle();
        // Copied through getters that normalize: an agent id of "0" becomes "" and a null broker
        // becomes "", so the copy holds those normalized strings.
        listingAgentId = source.getListingAgentId();
        broker = source.getBroker();
        featured = source.featured;
        foreclosureStatus = source.getForeclosureStatus();
        propertyStatus = source.getPropertyStatus();
        propertyTypeItem = source.getPropertyTypeItem();
        newListing = source.newListing;
        soldDate = source.getSoldDate();
        favorite = source.favorite;
        contingency = source.contingency;
        prominentCourtesyOf = source.prominentCourtesyOf;
        addressHidden = source.addressHidden;
        hiddenListing = source.hiddenListing;
        propertyTax = source.propertyTax;
        associationDues = source.associationDues;
        availableForPurchase = source.availableForPurchase;
        listingDate = source.getListingDate();
        openHouseDates = new ArrayList<String>(source.getOpenHouseDates());
        brokerOpenHouseDates = new ArrayList<String>(source.getBrokerOpenHouseDates());
        clusterAnnotations = new ArrayList<HomeAnnotation>(source.getClusterAnnotations());
        childAnnotations = new HashSet<HomeAnnotation>(source.getChildAnnotations());
        date = source.getDate();
        id18 = source.getId18();
        customerShortCode = source.customerShortCode;
        listingOffice = source.listingOffice;
        // Fresh maps, so adding extras to the copy leaves the source's maps unchanged.
        booleanExtras = new HashMap<String,Boolean>();
        booleanExtras.putAll(source.booleanExtras);
        doubleExtras = new HashMap<String,Double>();
        doubleExtras.putAll(source.doubleExtras);
        dateExtras = new HashMap<String,Date>();
        dateExtras.putAll(source.dateExtras);
        listExtras = new HashMap<String,List<String>>();
        listExtras.putAll(source.listExtras);
    }

    /**
     * Parses one listing from its short-key JSON form. "lt" and "ln" are read with JSONObject.get,
     * which throws JSONException when either key is absent. JSONObject key order is not fixed, but
     * "ld" always wins over "d" for listingDate: if "d" comes first, "ld" overwrites the copied
     * value; if "ld" comes first, listingDate is no longer null and "d" leaves it alone.
     */
    public HomeAnnotation(JSONObject props, String postCode) throws JSONException {
        BrandConfig.getInstance();

        booleanExtras = new HashMap<String,Boolean>();
        doubleExtras = new HashMap<String,Double>();
        dateExtras = new HashMap<String,Date>();
        listExtras = new HashMap<String,List<String>>();

        id18 = 0;
        date = null;

        // coordinates
        coordinate = new Coordinate(ValueParser.toDouble(props.get("lt")),
                                    ValueParser.toDouble(props.get("ln")));
        // Computes the text form once here, from the parsed coordinate.
        updateLatLngString(coordinate);

        Map<String, String> fieldNameMap = getFieldNameMap();

        // Keys that have no entry in the field-name map, and keys whose value is null, are skipped
        // silently.
        Iterator<String> it = props.keys();
        while (it.hasNext()) {
            String name = it.next();
            String fieldName = fieldNameMap.get(name);
            if (fieldName == null) {
                continue;
            }

            Object value = props.get(name);
            if (value == null) {
                continue;
            }
            PropertyField field = PropertyField.fromString(fieldName);

            // Latitude and longitude were already consumed above, and the open-house keys need
            // array handling. Every other mapped field goes through setField.
            switch (field) {
                case LATITUDE:
                case LONGITUDE: {
                    break;
                }
                // Clears first so a repeated key replaces the list rather than adding to it. When
                // the value is not a JSON array, optJSONArray returns null and the list stays
                // empty.
                case OPEN_HOUSE_DATES: {
                    openHouseDates.clear();
                    JSONArray dates = props.optJSONArray(name);
                    for (int i = 0; dates != null && i < dates.length(); i++) {
                        openHouseDates.add(dates.getString(i));
                    }
                    break;
                }
                case BROKER_OPEN_HOUSE_DATES: {
                    brokerOpenHouseDates.clear();
                    JSONArray dates = props.optJSONArray(name);
                    for (int i = 0; dates != null && i < dates.length(); i++) {
                        brokerOpenHouseDates.add(dates.getString(i));
                    }
                    break;
                }
                default: {
                    setField(field, fieldName, value);
                }
            }

        }
	}



    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
     * a field on either side without matching the other misreads every value after it. Cluster and
     * child member lists are not part of the parcel, so they start empty.
     */
    public HomeAnnotation(Parcel in) {
        propertyUrl  = in.readString();
        detailsJsonUrl  = in.readString();
        requestShowingUrl  = in.readString();
        emailFriendUrl  = in.readString();
        address  = in.readString();
        city  = in.readString();
        state  = in.readString();
        zipcode  = in.readString();
        mls  = in.readString();
        imageUrl  = in.readString();
        propertyUid  = in.readString();
        alternateUid  = in.readString();
        style  = in.readString();
        listingAgentId  = in.readString();
        broker  = in.readString();
        foreclosureStatus = in.readString();
        propertyStatus = in.readString();
        soldDate = in.readString();
        Double latitude = in.readDouble();
        Double longitude = in.readDouble();
        latLngString = in.readString();
        bathrooms = in.readDouble();
        acres = in.readDouble();
        // writeToParcel stores null dates as 0, so both dates come back as non-null Date objects,
        // at epoch 0 in that case.
        Long dateVal = in.readLong();
        Long listingDateVal = in.readLong();

        mlsId = in.readInt();
        price = in.readInt();
        imageWidth = in.readInt();
        imageHeight = in.readInt();
        imageCount = in.readInt();
        bedrooms = in.readInt();
        sqrFootage = in.readInt();
        yearBuilt = in.readInt();
        id18 = in.readInt();

        // Only the option number travels, so the item is found again in the current brand's
        // property-type list.
        int propertyTypeId = in.readInt();
        setPropertyTypeById(propertyTypeId);

        featured = in.readByte() == 1;
        newListing = in.readByte() == 1;
        contingency = in.readByte() == 1;
        prominentCourtesyOf = in.readByte() == 1;
        addressHidden = in.readByte() == 1;
        
        propertyTax = in.readDouble();
        associationDues = in.readDouble();
        availableForPurchase = in.readByte() == 1;

        in.readStringList(openHouseDates);
        in.readStringList(brokerOpenHouseDates);
        
        customerShortCode = in.readString();
        listingOffice = in.readString();

        // Each map is read with a class loader for its value type, in the same order writeToParcel
        // writes them: boolean, double, date, then list extras.
        booleanExtras = new HashMap<String,Boolean>();
        in.readMap(booleanExtras, Boolean.class.getClassLoader());
        doubleExtras = new HashMap<String,Double>();
        in.readMap(doubleExtras, Double.class.getClassLoader());
        dateExtras = new HashMap<String,Date>();
        in.readMap(dateExtras, Date.class.getClassLoader());
        listExtras = new HashMap<String,List<String>>();
        in.readMap(listExtras, String.class.getClassLoader());

        
        coordinate = new Coordinate(latitude, longitude);
        date = new Date(dateVal);
        listingDate = new Date(listingDateVal);
    }

    public void setField(PropertyField field, String fieldName, Object value) {

        switch (field) {
            case ADDRESS: {
                address = ValueParser.toNonEmptyString(value);
                break;
            }
            case ADDRESS_HIDDEN: {
                addressHidden = ValueParser.toBoolean(value);
                break;
            }
            case CITY: {
                city = ValueParser.toNonEmptyString(value);
                break;
            }
            case STATE: {
                state = ValueParser.toNonEmptyString(value);
                break;
            }
            case ZIPCODE: {
                zipcode = ValueParser.toNonEmptyString(value);
                break;
            }
            case MLS: {
                mls = ValueParser.toNonEmptyString(value);
                break;
            }
            case PROPERTY_URL: {
                propertyUrl = ValueParser.toNonEmptyString(value);
                break;
            }
            case DETAILS_JSON_URL: {
                detailsJsonUrl = ValueParser.toNonEmptyString(value);
                break;
            }
            case REQUEST_SHOWING_URL: {
                requestShowingUrl = ValueParser.toNonEmptyString(value);
                break;
            }
            case EMAIL_FRIEND_URL: {
                emailFriendUrl = ValueParser.toNonEmptyString(value);
                break;
            }
            case LISTING_AGENT_ID: {
                listingAgentId = ValueParser.toNonEmptyString(value);
                break;
            }
            case BROKER: {
                broker = ValueParser.toNonEmptyString(value);
                break;
            }
            case PROPERTY_STATUS: {
                propertyStatus = ValueParser.toNonEmptyString(value);
                break;
            }

            case FORECLOSURE_STATUS: {
                foreclosureStatus = ValueParser.toNonEmptyString(value);
                break;
            }

            case MLS_ID: {
                mlsId = ValueParser.toInt(value);
                break;
            }
            case ID18: {
                id18 = ValueParser.toInt(value);
                break;
            }
            case PROPERTY_UID: {
                propertyUid = ValueParser.toNonEmptyString(value);
                break;
            }
            case ALTERNATE_UID: {
                alternateUid = ValueParser.toNonEmptyString(value);
                break;
            }
            case IMAGE_URL: {
                imageUrl = ValueParser.toNonEmptyString(value);
                break;
            }
            case IMAGE_COUNT: {
                imageCount = ValueParser.toInt(value);
                break;
            }
            case IMAGE_WIDTH: {
                imageWidth = ValueParser.toInt(value);
                break;
            }
            case IMAGE_HEIGHT: {
                imageHeight = ValueParser.toInt(value);
                break;
            }
            case SQR_FOOTAGE: {
                sqrFootage = ValueParser.toInt(value);
                break;
            }

            case YEAR_BUILT: {
                yearBuilt = ValueParser.toInt(value);
                break;
            }
            case PRICE: {
                price = ValueParser.toInt(value);
                break;
            }
            case BEDROOMS: {
                bedrooms = ValueParser.toInt(value);
                break;
            }
            // Stores the matching OptionItem from configuration, not the raw number; with no
            // configured type list, the previous item is kept.
            case PROPERTY_TYPE: {
                setPropertyTypeById(ValueParser.toInt(value));
                break;
            }
            case BATHROOMS: {
                bathrooms = ValueParser.toDouble(value);
                break;
            }
            // Both keys fill the same acres value, so whichever is applied later wins.
            case ACRES:
            case LOT_SIZE: {
                acres = ValueParser.toDouble(value);
                break;
            }
            // Seeds listingDate only while it is still null, so an explicit listing date set
            // earlier is never overwritten.
            case DATE: {
                date = ValueParser.toDate(value);
                if (listingDate == null) {
                    listingDate = date;
                }
                break;
            }
            case LISTING_DATE: {
                listingDate = ValueParser.toDate(value);
                break;
            }
            case NEW_LISTING: {
                newListing = ValueParser.toBoolean(value);
                break;
            }
            case FAVORITE: {
                favorite = ValueParser.toBoolean(value);
                break;
            }
            case HIDDEN_LISTING: {
                hiddenListing = ValueParser.toBoolean(value);
                break;
            }
            case FEATURED: {
                featured = ValueParser.toBoolean(value);
                break;
            }
            case CONTINGENCY: {
                contingency = ValueParser.toBoolean(value);
                break;
            }
            case PROMINENT_COURTESY_OF: {
                prominentCourtesyOf = ValueParser.toBoolean(value);
                break;
            }
            case PROPERTY_TAX: {
                propertyTax = ValueParser.toDouble(value);
                break;
            }
            case ASSOCIATION_DUES: {
                associationDues = ValueParser.toDouble(value);
                break;
            }
            case AVAILABLE_FOR_PURCHASE: {
                availableForPurchase = ValueParser.toBoolean(value);
                break;
            }
            // The brand config decides the storage type: a checkbox goes to booleanExtras, any
            // range type to doubleExtras, a date to dateExtras, and an option list to listExtras.
            // Any other field type stores nothing.
            case EXTRA_FIELD: {
                BrandConfig config = BrandConfig.getInstance();
                SearchFieldType fieldType = config.getFieldType(fieldName);
                switch (fieldType) {
                    case CHECKBOX: {
                        boolean boolVal = ValueParser.toBoolean(value);
                        booleanExtras.put(fieldName, boolVal);
                        break;
                    }
                    case MIN_RANGE:
                    case MAX_RANGE:
                    case MIN_MAX_RANGE: {
                        double doubleVal = ValueParser.toDouble(value);
                        doubleExtras.put(fieldName, doubleVal);
                        break;
                    }
                    // Only a non-null parsed date is stored, so hasDateExtra stays false when the
                    // value fails to parse.
                    case DATE: {
                        Date dateVal = ValueParser.toDate(value);
                        if (dateVal != null) {
                            dateExtras.put(fieldName, dateVal);
                        }
                        break;
                    }
                    // An empty or unusable string stores nothing. Otherwise the value is either
                    // split by the field's configured "fieldSeparator" or kept as a one-element
                    // list.
                    case OPTION_LIST: {
                        String stringVal = ValueParser.toNonEmptyString(value);
                        if (stringVal != null) {
                            List<String> values;
                            String separator = null;
                            Bundle bundle = config.getFieldBundle(fieldName);
                            if (bundle != null) {
                                separator = bundle.getString("fieldSeparator");
                            }
                            // The separator is used as a regular expression followed by optional
                            // whitespace. With "," the value "a, b,c" becomes [a, b, c].
                            // Arrays.asList gives a fixed-size list.
                            if (separator != null) {
                                values = Arrays.asList(stringVal.split(separator + "\\s*"));
                            } else {
                                values = new ArrayList<String>(1);
                                values.add(stringVal);
                            }
                            listExtras.put(fieldName, values);
                        }
                        break;
                    }
                }
                break;
            }
        }
    }

    public Date getDate() {
        return date;
    }

    public Date getListingDate() {
        return listingDate;
    }

    /**
     * True when any option of the given status type in the list has a value equal to
     * propertyStatus, ignoring case. A null list, no options of that type, or a null
     * propertyStatus all give false.
     */
    private boolean matchesStatus(OptionList statusList, HomeOptions.PropertyStatus filterStatus) {
        boolean result = false;
        if (statusList != null) {
            List<OptionItem> activeStatuses = statusList.findAllByType(filterStatus.getName());
            if (activeStatuses != null) {
                for (OptionItem statusItem : activeStatuses) {
                    if (statusItem.getValue().equalsIgnoreCase(propertyStatus)) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Treats both active and rental status values as active. When "mraFilterPropertyStatusList" is
     * not configured, the result is false.
     */
    public boolean isActiveFilter() {
        BrandConfig config = BrandConfig.getInstance();
        OptionList wholeList = config.getOptionList("mraFilterPropertyStatusList");
        return (wholeList != null && (matchesStatus(wholeList, HomeOptions.PropertyStatus.ACTIVE) ||
                                      matchesStatus(wholeList, HomeOptions.PropertyStatus.RENTAL)));
    }
    
    public boolean isContingency() {
        return contingency;
    }

    /**
     * Passes the list straight through, because matchesStatus already returns false for a null
     * list.
     */
    public boolean isContingentFilter() {
        BrandConfig config = BrandConfig.getInstance();
        OptionList wholeList = config.getOptionList("mraFilterPropertyStatusList");
        return matchesStatus(wholeList, HomeOptions.PropertyStatus.CONTINGENT);
    }

    /**
     * Returns the first themed label whose label is non-empty and whose condition holds, checked
     * in this priority order: open house, new, reduced, featured, foreclosed, and then a rental
     * property type labelled by its value. Returns null when none applies.
     */
    protected String getThemeStatusText(ThemeList themeList, boolean showIcons) {

        String result;
        result = themeList.getLabel("Open House", showIcons);
        if (!TextUtils.isEmpty(result) && hasOpenHouse()) {
            return result;
        }
        result = themeList.getLabel("New", showIcons);
        if (!TextUtils.isEmpty(result) && isNewListing()) {
            return result;
        }
        result = themeList.getLabel("Reduced", showIcons);
        if (!TextUtils.isEmpty(result) && isPriceReduced()) {
            return result;
        }
        result = themeList.getLabel("Featured", showIcons);
        if (!TextUtils.isEmpty(result) && isFeatured()) {
            return result;
        }
        result = themeList.getLabel("Foreclosed", showIcons);
        if (!TextUtils.isEmpty(result) && isForeclosed()) {
            return result;
        }
        if (propertyTypeItem != null) {
            String type = propertyTypeItem.getValue();
            if (type != null && HomeOptions.PropertyType.fromString(type) == HomeOptions.PropertyType.RENTAL) {
                result = themeList.getLabel(type, showIcons);
                if (!TextUtils.isEmpty(result)) {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Shorthand for the two-argument form with showIcons false.
     */
    public int getThemeColor(ThemeItem.ColorType colorType) {
        return getThemeColor(colorType, false);
    }

    /**
     * A color of 0 means "not configured" throughout, and 0 is returned when nothing matches or
     * there is no theme list.
     */
    public int getThemeColor(ThemeItem.ColorType colorType, boolean showIcons) {

        BrandConfig config = BrandConfig.getInstance();
        ThemeList themeList = config.getThemeList("mraPropertyThemeList");

        if (themeList != null) {

            // With showIcons, a single listing always takes the "Inactive MLS" color, or the fixed
            // fallback when that color is unset.
            if (showIcons && !isCluster()) {
                int color = themeList.getColor("Inactive MLS", colorType);
                if (color != 0) {
                    return color;
                } else {
                    // grey fallback for inactive listings
                    return -5789785;
                }
            }

            int defaultColor = themeList.getColor("Default", colorType);

            // Clusters are handled here only when a default color exists; otherwise they fall
            // through to the single-listing path. Member colors are computed recursively with the
            // same flags. Members colored A, A give A; members colored A, A, B give the default. A
            // member returning 0 does not fix the color, and the next member's color is taken
            // instead.
            if (isCluster() && defaultColor != 0) {
                // clusters take their children's shared color, or the default if they differ
                int colorSoFar = 0;
                for (HomeAnnotation annotation : clusterAnnotations) {
                    if (colorSoFar == 0) {
                        colorSoFar = annotation.getThemeColor(colorType, showIcons);
                    } else if (colorSoFar != annotation.getThemeColor(colorType, showIcons)) {
                        return defaultColor;
                    }
                }
                return colorSoFar;
            } else {

                // Status-based highlights apply only to active, rental or contingent listings, in
                // the same priority order getThemeStatusText uses.
                if (isActiveFilter() || isContingentFilter()) {

                    int color;

                    color = themeList.getColor("Open House", colorType);
                    if (color != 0 && hasOpenHouse()) {
                        return color;
                    }
                    color = themeList.getColor("New", colorType);
                    if (color != 0 && isNewListing()) {
                        return color;
                    }
                    color = themeList.getColor("Reduced", colorType);
                    if (color != 0 && isPriceReduced()) {
                        return color;
                    }
                    color = themeList.getColor("Featured", colorType);
                    if (color != 0 && isFeatured()) {
                        return color;
                    }
                    color = themeList.getColor("Foreclosed", colorType);
                    if (color != 0 && isForeclosed()) {
                        return color;
                    }
                    // Here the rental check reads the option's type, whereas getThemeStatusText
                    // reads the option's value.
                    if (getPropertyTypeItem() != null) {
                        String type = getPropertyTypeItem().getType();
                        if (type != null && HomeOptions.PropertyType.fromString(type) == HomeOptions.PropertyType.RENTAL) {
                            color = themeList.getColor(type, colorType);
                            if (color != 0) {
                                return color;
                            }
                        }
                    }
                }
                // Next falls back to a theme entry keyed by the raw status string, and then to
                // "Default".
                if (getPropertyStatus() != null) {
                    int color = themeList.getColor(getPropertyStatus(), colorType);
                    if (color != 0) {
                        return color;
                    }
                }
                int color = themeList.getColor("Default", colorType);
                if (color != 0) {
                    return color;
                }
            }

        }

        return 0;

    }

    public ArrayList<String> getOpenHouseDates() {
        return openHouseDates;
    }
    /**
     * Stores the caller's list itself, so later changes the caller makes to that list show up in
     * hasOpenHouse.
     */
    public void setOpenHouseDates(ArrayList<String> dates) {
        openHouseDates = dates;        
    }
    /**
     * Either regular or broker open-house dates make this true.
     */
    public boolean hasOpenHouse() {
        return (getOpenHouseDates().size() > 0 || getBrokerOpenHouseDates().size() > 0);
    }
    public ArrayList<String> getBrokerOpenHouseDates() {
        return brokerOpenHouseDates;
    }
    public void setBrokerOpenHouseDates(ArrayList<String> dates) {
        brokerOpenHouseDates = dates;        
    }

    public double getAcres() {
        return acres;
    }

    /**
     * Background color from the listing theme, with the same fallbacks as getThemeColor; 0 means
     * no color is configured.
     */
    public int getBackgroundColor(boolean showIcons) {

        int baseColor = getThemeColor(ThemeItem.ColorType.BACKGROUND, showIcons);

        return baseColor;
    }


	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

    /**
     * Both must be non-null and non-empty; a hidden address is not taken into account here.
     */
    public boolean hasAddressAndCity() {
        return !TextUtils.isEmpty(city) && !TextUtils.isEmpty(address);
    }

    public String getCity() {
		return city;
	}

	public String getState() {
		return state;
	}

	public String getZipcode() {
		return zipcode;
	}

    public OptionItem getPropertyTypeItem() {
        return propertyTypeItem;
    }

    public void setPropertyTypeItem(OptionItem optionItem) {
        this.propertyTypeItem = optionItem;
    }

    /**
     * Looks the number up in "mraPropertyTypeList". With no such list configured, the current item
     * is left unchanged.
     */
    public void setPropertyTypeById(int optionItemId) {
        BrandConfig config = BrandConfig.getInstance();
        OptionList propertyTypeList = config.getOptionList("mraPropertyTypeList");
        if (propertyTypeList != null) {
            this.propertyTypeItem = propertyTypeList.findByNumber(optionItemId);
        }

    }

    /**
	 * @return the bathrooms
	 */
	public double getBathrooms() {
		return bathrooms;
	}

	/**
	 * @return the bedrooms
	 */
	public int getBedrooms() {
		return bedrooms;
	}

	/**
	 * @return the sqrFootage
	 */
	public int getSqrFootage() {
		return sqrFootage;
	}

	/**
	 * @return the yearBuilt
	 */
	public int getYearBuilt() {
		return yearBuilt;
	}

	public String getStyle() {
		return style;
	}

	/**
	 * @return the listingAgentId
	 */
	public String getListingAgentId() {
        // An agent id of "0" is reported as "".
        if ("0".equals(listingAgentId)) {
            return "";
        }
		return listingAgentId;
	}

	/**
	 * Never returns null; a missing broker reads as "".
	 */
	public String getBroker() {
        if (broker == null) {
            return "";
        }
		return broker;
	}

	/**
	 * @return the imageUrl
	 */
	public String getImageUrl() {
		return imageUrl;
	}

	public int getImageCount() {
		return imageCount;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public String getForeclosureStatus() {
		return foreclosureStatus;
	}

	public String getPropertyStatus() {
		return propertyStatus;
	}

	public boolean isNewListing() {
		return newListing;
	}


	/**
	 * Compact price for map markers, with "" for clusters. With "mraMapMarkerRoundDownPrice" set,
	 * values are truncated; otherwise they are rounded. Prices below 1,000, including zero and
	 * negatives, come back as plain digits. DecimalFormat uses the default locale's decimal
	 * separator.
	 */
	public String getShortPrice() {
		if (isCluster()) {
			return "";
		} else {
            BrandConfig config = BrandConfig.getInstance();
            boolean useFloor = config.getBoolean("mraMapMarkerRoundDownPrice");

            // Truncating examples: 123,456,789 gives "123m", 12,345,678 gives "12.3m", 1,234,567
            // gives "1.23m", 45,678 gives "45k" and 4,567 gives "4.5k".
            if (useFloor) {

                if (price >= 100000000) {
                    return (int) Math.floor((float) price / (float) 1000000) + "m";
                } else if (price >= 10000000) {
                    DecimalFormat fmt = new DecimalFormat("#.#");
                    fmt.setRoundingMode(RoundingMode.DOWN);
                    return fmt.format(Math.floor((float) price / (float) 1000) / 1000) + "m";
                } else if (price >= 1000000) {
                    DecimalFormat fmt = new DecimalFormat("#.00");
                    return fmt.format(Math.floor((float) price / (float) 10000) / (float) 100) + "m";
                } else if (price >= 10000) {
                    return (int)Math.floor((float) price / (float) 1000) + "k";
                } else if (price >= 1000) {
                    DecimalFormat fmt = new DecimalFormat("#.0");
                    return fmt.format(Math.floor((float) price / (float) 100) / (float) 10) + "k";
                }

            } else {

                // Each lower threshold sits half a display step below the next tier, so a value
                // that would round up into it already uses that tier's format: 999,500 gives
                // "1.00m" and 9,950 gives "10k". Other examples: 12,345,678 gives "12.3m" and
                // 4,567 gives "4.6k".
                if (price >= 99950000) {
                    return Math.round((float) price / 1000000f) + "m";
                } else if (price >= 9995000) {
                    DecimalFormat oneDecimal = new DecimalFormat("#.#");
                    return oneDecimal.format((float) Math.round((float) price / (float) 1000) / 1000f) + "m";
                } else if (price >= 999500) {
                    DecimalFormat twoDigits = new DecimalFormat("#.00");
                    return twoDigits.format((float) Math.round((float) price / (float) 10000) / 100f) + "m";
                } else if (price >= 9950) {
                    return Math.round((float) price / (float) 1000) + "k";
                } else if (price >= 1000) {
                    DecimalFormat oneDecimal = new DecimalFormat("#.0");
                    return oneDecimal.format((float) Math.round((float) price / (float) 100) / 10f) + "k";
                }

            }

			return String.valueOf(price);
		}
	}

	public String getSoldDate() {
		return soldDate;
	}

	public int getMlsId() {
		return mlsId;
	}

	public String getMls() {
		return mls;
	}

	/**
	 * Returns "" when there is no URL. When an agent is logged in, agentusername and any
	 * configured flags are appended to the returned URL; the field, which equals and hashCode
	 * read, stays as it is.
	 */
	public String getPropertyUrl() {
        if (propertyUrl == null) {
            return "";
        }
        // A local copy, so the appended parameters never reach the field.
        String propertyUrl = this.propertyUrl;
        String agentUsername = "";
        SharedPreferences prefs = BaseApplication.getPreferences();
        // While an agent is logged in, the username is taken from the saved credential, then from
        // the "username" preference, then from "mraAgentId", using the first non-empty one.
        if (prefs.getBoolean("agentLoggedIn", false)) {
            agentUsername = CredentialStore.getSavedUsername();
            if (TextUtils.isEmpty(agentUsername)) {
                agentUsername = prefs.getString("username", "");
            }
            if (TextUtils.isEmpty(agentUsername)) {
                agentUsername = prefs.getString("mraAgentId", "");
            }
        }

        // Skipped when the URL already carries agentusername, so the parameter is never added
        // twice. The separator is "&" when a query string is already present and "?" otherwise.
        if (!TextUtils.isEmpty(agentUsername) && !propertyUrl.contains("agentusername=")) {
            if (propertyUrl.contains("?")) {
                propertyUrl += "&agentusername=";
            } else {
                propertyUrl += "?agentusername=";
            }
            // If encoding fails, the URL keeps the bare "agentusername=" with an empty value.
            try {
                propertyUrl += URLEncoder.encode(agentUsername, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // The brand flags are added only together with the username parameter.
            if (BrandConfig.getInstance().getBoolean("mraHasEditSupport")) {
                propertyUrl += "&editsupport=1";
            }
            if (BrandConfig.getInstance().getBoolean("mraEnableChat")) {
                propertyUrl += "&chat=2";
            }
        }
		return propertyUrl;
	}

	public String getPropertyUid() {
		return propertyUid;
	}

	public String getAlternateUid() {
		return alternateUid;
	}

	public int getImageWidth() {
		return imageWidth;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	/**
	 * @return the price
	 */
	public int getPrice() {
		return price;
	}

	public boolean isAddressHidden() {
		return addressHidden;
	}
	
    public double getPropertyTax() {
		return propertyTax;
	}

	public double getAssociationDues() {
		return associationDues;
	}

	public boolean isHiddenListing() {
		return hiddenListing;
	}

	public boolean isProminentCourtesyOf() {
		return prominentCourtesyOf;
	}

	private static final String LISTING_IMAGE_PATH = "/listing/image/";

    /**
     * Picks the smallest size of at least minSize pixels. For minSize 500, the sizes 133, 266 and
     * 480 are too small and 960 gives "m2x". The loop bound ensures that a request above 2048
     * still returns the largest name, "l2x".
     */
    protected String pickPhotoSizeAtLeast(int minSize, int maxSize) {
        int i;
        for (i = 0; i < PHOTO_SIZES.length -1; i++) {
            if (PHOTO_SIZES[i] >= minSize) {
                break;
            }
        }
        return PHOTO_SIZE_NAMES[i];
    }

    /**
     * Picks the largest size no bigger than maxSize, scanning down from the top. For 1000, both
     * 2048 and 1024 are too big and 960 gives "m2x". The scan stops at index 0, so anything below
     * 133 still returns "s".
     */
    protected String pickPhotoSizeAtMost(int maxSize, int minSize) {
        int index = PHOTO_SIZES.length - 1;
        while (index > 0) {
            if (PHOTO_SIZES[index] <= maxSize) {
                break;
            }
            index--;
        }
        return PHOTO_SIZE_NAMES[index];

    }

    /**
     * Chooses a size name with one of the two pickers and builds the URL for that image index. The
     * result is null when the listing has no usable image URL.
     */
    public String getPhotoUrl(int minSize, int maxSize, int imageIndex, boolean modeAtLeast) {
        String imageSize = null;
        if (modeAtLeast) {
            imageSize = pickPhotoSizeAtLeast(minSize, maxSize);
        } else {
            imageSize = pickPhotoSizeAtMost(minSize, maxSize);
        }
        return buildPhotoUrl(imageSize, imageIndex);
    }

    /**
     * One URL per image index up to imageCount. Entries can be null when there is no usable image
     * URL. When imageCount is zero or negative, the list holds a single "".
     */
    public List<String> getPhotoUrls(String size) {
        ArrayList<String> urls = new ArrayList<String>();
        for (int i = 0; i < getImageCount(); i++) {
            urls.add(buildPhotoUrl(size, i));
        }
        if (urls.size() == 0) {
            urls.add("");
        }
        return urls;
    }

    /**
     * Derives a sized photo URL from the host of imageUrl, laid out as
     * base/mlsId/size/uidDir/uid-(index+1).jpg followed by imageUrl's query string, if any. uidDir
     * is propertyUid without its last three characters. For uid 1234567, size "m" and index 0, the
     * tail is "m/1234/1234567-1.jpg".
     */
    public String buildPhotoUrl(String size, int index) {

        String url = imageUrl;
        // A missing image, or the placeholder image, returns null. When propertyUid is null or the
        // index is not below imageCount, imageUrl is returned unchanged.
        if (imageUrl == null || imageUrl.contains("no-photo-available")) {
            return null;
        } else if (propertyUid != null && index < imageCount) {
            String baseUrl = null;
            String queryString = "";
            try {
                URL thisUrl = new URL(imageUrl);
                // URLs under the listing-image path keep that path plus a customer short code,
                // taken from this listing or else from configuration. Other URLs keep only the
                // protocol and authority.
                if (imageUrl.contains(LISTING_IMAGE_PATH)) {
                    String shortCode = customerShortCode;
                    if (shortCode == null) {
                        BrandConfig config = BrandConfig.getInstance();
                        shortCode = config.getString("mraCustomerShortCode");
                    }
                    String format = "%s://%s" + LISTING_IMAGE_PATH + "%s/";
                    baseUrl = String.format(format, thisUrl.getProtocol(), thisUrl.getAuthority(),
                            shortCode);
                } else {
                    String format = "%s://%s/";
                    baseUrl = String.format(format, thisUrl.getProtocol(), thisUrl.getAuthority());
                }
                queryString = thisUrl.getQuery();
            } catch (MalformedURLException e) {
                // fall back to the configured base URL
            }
            // The configured image base is used only when imageUrl could not be parsed. If that is
            // missing or empty too, imageUrl is returned unchanged.
            if (baseUrl == null) {
                BrandConfig config = BrandConfig.getInstance();
                baseUrl = config.getString("mraPropertyImageBaseUrl");
            }
            if (baseUrl == null || baseUrl.length() == 0) {
                return imageUrl;
            }
            StringBuilder newImageUrl = new StringBuilder(baseUrl);
            if (baseUrl.endsWith("/") == false) {
                newImageUrl.append('/');
            }

            newImageUrl.append(mlsId);
            newImageUrl.append('/');
            newImageUrl.append(size);
            newImageUrl.append('/');
            // A uid of three characters or fewer is used whole as the directory name.
            int dirLen = propertyUid.length();
            if (dirLen > 3) {
                dirLen -= 3;
            }
            newImageUrl.append(propertyUid.substring(0, dirLen));
            newImageUrl.append('/');
            newImageUrl.append(propertyUid);
            newImageUrl.append('-');
            newImageUrl.append(index + 1);
            newImageUrl.append(".jpg");
            if (!TextUtils.isEmpty(queryString)) {
                newImageUrl.append("?");
                newImageUrl.append(queryString);
            }
            url = newImageUrl.toString();
        }
        return url;
    }

    public boolean isFeatured() {
		return featured;
	}

	/**
	 * Compares listings by identity. A cluster and a single listing match only when deep is true
	 * and the single listing equals one of the cluster's members. Two clusters match when their
	 * member lists have the same size and are equal in order, member by member. Two single
	 * listings match when their raw propertyUrl fields are equal, with two nulls counting as
	 * equal.
	 */
	public boolean isSameListing(Object obj, boolean deep) {
		if (this == obj) {
			return true;
		}
		if (obj == null || !(obj instanceof HomeAnnotation)) {
			return false;
		}
		HomeAnnotation other = (HomeAnnotation) obj;

		// Exactly one side is a cluster here.
		if ((this.isCluster() && !other.isCluster()) || (!this.isCluster() && other.isCluster())) {
			if (deep) {
				if (this.isCluster()) {
                    for (HomeAnnotation cluster : this.getClusterAnnotations()) {
                        if (other.equals(cluster)) {
                            return true;
                        }
                    }
				} else {
                    for (HomeAnnotation cluster : other.getClusterAnnotations()) {
                        if (this.equals(cluster)) {
                            return true;
                        }
                    }
				}
				return false;
			}
			return false;
		} else if (this.isCluster() && other.isCluster()) {
			if (this.getChildCount() != other.getChildCount()) {
				return false;
			}
			return this.getClusterAnnotations().equals(other.clusterAnnotations);
		}

		// standard annotation comparison
		String myUrl = this.propertyUrl;
		String otherUrl = other.propertyUrl;
		// The raw fields are compared rather than getPropertyUrl, so the agent parameters that
		// getter appends never affect equality.
		return (myUrl == otherUrl || (myUrl != null && myUrl.equals(otherUrl)));
	}

	/**
	 * Uses the shallow comparison, so a cluster never equals one of its own members.
	 */
	@Override
	public boolean equals(Object obj) {
		return isSameListing(obj, false);
	}

	/**
	 * Hashes on propertyUrl alone, in step with the single-listing branch of equals. Clusters that
	 * compare equal by their member lists may hash differently.
	 */
	@Override
	public int hashCode() {
		String myUrl = this.propertyUrl;
		return myUrl != null ? myUrl.hashCode() : 0;
	}

	
	/**
	 * Requires both the generic cluster property type and more than one member; a cluster type
	 * with a single member counts as a single listing.
	 */
	public boolean isCluster() {
		return HomeOptions.PropertyType.GENERIC_CLUSTER.equalsOptionItem(propertyTypeItem) && clusterAnnotations != null && clusterAnnotations.size() > 1;
	}
	
	/**
	 * Laid out as "address city, state zip", with a hidden address and null city, state or zip
	 * replaced by "". For example, with the address hidden, city Springfield, state IL and no zip,
	 * the result is " Springfield, IL ". A null address that is not hidden prints as "null",
	 * because %s renders null that way.
	 */
	public String getFullAddress() {
		String useAddress = addressHidden ? "" : address;
        String useCity = city == null ? "" : city;
        String useState = state == null ? "" : state;
        String useZipcode = zipcode == null ? "" : zipcode;
        return String.format(Locale.getDefault(), "%s %s, %s %s", useAddress, useCity, useState, useZipcode);
	}

    public String getInterestMessage() {

        String useAddress = addressHidden ? "" : " at " + address;
        String useCity = city == null ? "" : city;
        String useState = state == null ? "" : ", " + state;
        String useZipcode = zipcode == null ? "" : ", " + zipcode;
        String useMls;
        // The first entry of the "ShortMlsNumber" list extra takes priority over the mls field.
        if (hasListExtra("ShortMlsNumber")) {
            useMls = getListExtra("ShortMlsNumber").get(0);
        } else {
            useMls = mls == null ? "" : mls;
        }
        String message = String.format(Locale.getDefault(), "I am interested in MLS# %s%s in %s%s%s.", useMls, useAddress, useCity, useState, useZipcode);
        return message;
    }

    /**
     * Assembles an HTML email from brand strings, in this order: body text, an optional
     * property-info block, link text with the email-friend URL, an optional opt-out line ending in
     * the saved username, and optional app-link text. Each part is separated by "<br />" and the
     * whole is wrapped in html and body tags.
     */
    public String buildShareEmailBody(boolean showPropertyInfo) {
        BrandConfig config = BrandConfig.getInstance();

        String emailBody = null;
        String emailLinkText = null;
        // Rental listings try the rental-specific body and link text first; each of the two falls
        // back to the general string on its own.
        if (propertyTypeItem != null && HomeOptions.PropertyType.fromString(propertyTypeItem.getType()) == HomeOptions.PropertyType.RENTAL) {
            emailBody = config.getString("mraShareRentalEmailBody");
            emailLinkText = config.getString("mraShareRentalEmailLinkText");
        }
        if (emailBody == null) {
            emailBody = config.getString("mraShareEmailBody");
        }
        if (emailLinkText == null) {
            emailLinkText = config.getString("mraShareEmailLinkText");
        }

        String priceLine = null;
        // The info block appears only when the caller asks for it and the brand does not omit it.
        // A configured template goes through expandTemplate; otherwise a default price, bedroom
        // and bathroom block is built.
        if (config.getBoolean("mraShareEmailOmitPropertyInfo") == false && showPropertyInfo) {
            priceLine = config.getString("mraShareEmailInfoBody");
            if (!TextUtils.isEmpty(priceLine)) {
                priceLine = expandTemplate(priceLine);
            } else {
                priceLine = getFormattedPrice() + "<br />BR: " + bedrooms + "<br />BA: " + getFormattedBathrooms() + "<br />";
            }
        }

        StringBuilder sb = new StringBuilder();
        sb.append("<html><body>");
        if (emailBody != null) {
            sb.append(emailBody);
            sb.append("<br />");
        }
        if (priceLine != null) {
            sb.append(priceLine);
            sb.append("<br />");
        }

        // Without an email-friend URL, the link text is left out too.
        String emailUrl = getEmailFriendUrl();
        SharedPreferences prefs = BaseApplication.getPreferences();
        if (emailUrl != null) {
            if (emailLinkText != null) {
                sb.append(emailLinkText);
                sb.append("<br />");
            }
            sb.append(emailUrl);
        }
        if (config.getBoolean("mraOptOutAgentEmails")) {
            sb.append("<br />");
            sb.append(config.getString("mraOptOutAgentEmailBody"));
            sb.append(prefs.getString("username", ""));
        }
        String appLinkText = config.getString("mraShareEmailAppLinkText");
        if (!TextUtils.isEmpty(appLinkText)) {
            sb.append("<br />");
            sb.append(appLinkText);
        }
        sb.append("</body></html>");
        return sb.toString();
    }

    /**
	 * @param customerShortCode the customerShortCode to set
	 */
	public void setCustomerShortCode(String customerShortCode) {
		this.customerShortCode = customerShortCode;
	}

	public String getListingOffice() {
		return listingOffice;
	}

	public void setListingOffice(String listingOffice) {
		this.listingOffice = listingOffice;
	}

	public String getDetailsJsonUrl() {
		return detailsJsonUrl;
	}

	public String getRequestShowingUrl() {
		return requestShowingUrl;
	}

	public String getEmailFriendUrl() {
        return emailFriendUrl;
	}

    /**
     * Rental listings use the rental subject. The address token is filled in, and a missing
     * subject gives "".
     */
    public String getShareEmailSubject() {
        BrandConfig config = BrandConfig.getInstance();
        if (propertyTypeItem != null && HomeOptions.PropertyType.fromString(propertyTypeItem.getType()) == HomeOptions.PropertyType.RENTAL) {
            return replaceAddressToken(config.getString("mraShareRentalEmailSubject"));
        }
        return replaceAddressToken(config.getString("mraShareEmailSubject"));
    }

    /**
     * Returns false both for a stored false and for a key that was never set; use hasBooleanExtra
     * to tell the two apart.
     */
    public boolean getBooleanExtra(String key) {
        Boolean value = booleanExtras.get(key);
        if (value != null) {
            return value;
        }
        return false;
    }

    public boolean hasBooleanExtra(String key) {
        return booleanExtras.containsKey(key);
    }

    /**
     * Callers check hasDoubleExtra first, since the stored Double is unboxed to double on return.
     */
    public double getDoubleExtra(String key) {
        return doubleExtras.get(key);
    }

    public boolean hasDoubleExtra(String key) {
        return doubleExtras.containsKey(key);
    }

    public Date getDateExtra(String key) {
        return dateExtras.get(key);
    }

    public boolean hasDateExtra(String key) {
        return dateExtras.containsKey(key);
    }

    public List<String> getListExtra(String key) {
        return listExtras.get(key);
    }

    public boolean hasListExtra(String key) {
        return listExtras.containsKey(key);
    }

    /**
     * True when the "PriceReducedDate" extra falls within the last seven days. A reduction three
     * days ago gives true, eight days ago gives false, and a future date also gives true.
     */
    public boolean isPriceReduced() {
        Date priceReducedDate = getDateExtra("PriceReducedDate");
        return (priceReducedDate != null &&
                priceReducedDate.getTime() > (System.currentTimeMillis() - (DateUtils.WEEK_IN_MILLIS)));
    }

    /**
     * Returns "" for clusters. Otherwise it tries the themed status text without icons (active,
     * rental or contingent listings only), then the configured display text for the status value,
     * then the raw status, which may be null.
     */
    public String getDisplayStatus() {
        if (isCluster()) {
            return "";
        }
        BrandConfig config = BrandConfig.getInstance();
        ThemeList themeList = config.getThemeList("mraPropertyThemeList");
        if (themeList != null && (isActiveFilter() || isContingentFilter())) {
            String result = getThemeStatusText(themeList, false);
            if (result != null) {
                return result;
            }
        }
        OptionList statusList = config.getOptionList("mraFilterPropertyStatusList");
        if (statusList != null) {
            OptionItem theStatus = statusList.findByValue(propertyStatus);
            if (theStatus != null) {
                String displayText = theStatus.getDisplayText();
                if (!TextUtils.isEmpty(displayText)) {
                    return displayText;
                }
            }
        }
        return getPropertyStatus();
    }

    /**
     * The icon-bearing counterpart of getDisplayStatus. With no theme list it returns null; with a
     * theme list it returns the themed status text, then the label for the raw status, then the
     * raw status itself.
     */
    public String getThemeLabel() {
        BrandConfig config = BrandConfig.getInstance();
        ThemeList themeList = config.getThemeList("mraPropertyThemeList");
        if (themeList != null) {
            if (isActiveFilter() || isContingentFilter()) {
                String result = getThemeStatusText(themeList, true);
                if (result != null) {
                    return result;
                }
            }
            String status = propertyStatus;
            if (status != null) {
                String label = themeList.getLabel(status, true);
                if (!TextUtils.isEmpty(label)) {
                    return label;
                }
                return propertyStatus;
            }
        }
        return null;
    }

    /**
     * Returns a new list, so callers cannot change the set through it. The order follows HashSet
     * iteration and is not fixed.
     */
    public List<HomeAnnotation> getChildAnnotations() {
        return new ArrayList<HomeAnnotation>(childAnnotations);
    }
    
    /**
     * Ignores a child equal to this listing, that is, one with the same propertyUrl. The set also
     * drops a child equal to one already present.
     */
    public void addChildIfAbsent(HomeAnnotation childAnnotation) {

        if (this.equals(childAnnotation)) {
            return;
        }

        childAnnotations.add(childAnnotation);

        for (HomeAnnotation value : childAnnotations) {
            if (value != null && !childAnnotations.contains(value)) {
                childAnnotations.add(value);
            }
        }
    }

    /**
     * Adds to the ordered cluster list, which is separate from the child set; duplicates are
     * allowed here.
     */
    public void addChildAnnotation(HomeAnnotation annotation) {
        clusterAnnotations.add(annotation);
    }

    /**
     * Returns the live list, so changes made through it alter this cluster's membership, count and
     * colors.
     */
    public List<HomeAnnotation> getClusterAnnotations() {
		return clusterAnnotations;
	}

	public int getChildCount() {
		return clusterAnnotations.size();
	}

	@Override
    public int describeContents() {
        return 0;
    }

	public boolean isAvailableForPurchase() {
		return availableForPurchase;
	}

    public Coordinate getCoordinate() {
        return coordinate;
    }
    public void setCoordinate(Coordinate coordinate) {
        this.coordinate = coordinate;
    }
    /**
     * Formats with five decimals in the default locale. For example, 41.878113 and -87.629799 give
     * "41.87811,-87.62980"; locales that use a decimal comma print commas instead.
     */
    public void updateLatLngString(Coordinate coordinate) {
        latLngString = String.format(Locale.getDefault(), "%.5f,%.5f", coordinate.getLatitude(), coordinate.getLongitude());
    }
    public String getLatLngString() {
        return latLngString;
    }

    /**
     * For a cluster, returns the lowest to highest member price, such as "$250,000 - $410,000" for
     * members at 250,000 and 410,000. A single listing's price is formatted by
     * ValueParser.formatCurrency.
     */
    public String getFormattedPrice() {
        if (isCluster()) {
            double min = Double.MAX_VALUE;
            double max = Double.MIN_VALUE;
            if (clusterAnnotations.size() > 0) {
                for (HomeAnnotation annotation : clusterAnnotations) {
                    double price = annotation.getPrice();
                    if (price < min) {
                        min = price;
                    }
                    if (price > max) {
                        max = price;
                    }
                }
                DecimalFormat currency = new DecimalFormat("$###,###");
                return String.format("%s - %s", currency.format(min), currency.format(max));
            } else {
                return "";
            }
        } else {
            return ValueParser.formatCurrency(price);
        }
    }

    public String getCustomerShortCode() {
        return customerShortCode;
    }

    /**
     * For clusters, returns a count such as "5 properties found". Otherwise it joins beds, baths
     * and square feet; with 3 beds, 2.5 baths and 1850 square feet it gives "3 bed | 2.5 bath |
     * 1,850 sf". Zero bedrooms drops only the bed part; bathrooms and square feet format as "0"
     * rather than "", so those parts stay.
     */
    public String getSummary() {

        if (isCluster() && clusterAnnotations.size() > 0) {
            return String.format("%s properties found", clusterAnnotations.size());
        }

        String useBeds = this.getBedrooms() == 0 ? "" : this.getBedrooms() + " bed | ";
        String useBaths = this.getFormattedBathrooms().equals("") ? "" : this.getFormattedBathrooms() + " bath | ";
        String useSqft = !this.getFormattedSqrFootage().equals("") ? this.getFormattedSqrFootage() + " sf" : "";

        return useBeds + useBaths + useSqft;
    }

    /**
     * At most one decimal, using DecimalFormat's default half-even rounding: 2.0 gives "2", 2.5
     * gives "2.5" and 2.25 gives "2.2".
     */
    public synchronized String getFormattedBathrooms() {
        DecimalFormat fmt = new DecimalFormat("#.#");
        return fmt.format(bathrooms);
    }
    /**
     * Whole number with the default locale's grouping, so 1850 gives "1,850" in English locales.
     */
    public String getFormattedSqrFootage() {
        NumberFormat fmt = NumberFormat.getIntegerInstance();
        return fmt.format(sqrFootage);
    }
    public int getId18() {
        return id18;
    }

    /**
     * Compact description for logs. It uses short prefixes that mostly match the JSON keys, skips
     * null strings and always includes the numeric fields and flags.
     */
    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();
        sb.append("c-");
        sb.append(coordinate.toString());

        if (propertyUrl != null) {
            sb.append("; u-");
            sb.append(propertyUrl);
        }
        if (requestShowingUrl != null) {
            sb.append("; su-");
            sb.append(requestShowingUrl);
        }
        if (emailFriendUrl != null) {
            sb.append("; eu-");
            sb.append(emailFriendUrl);
        }
        if (address != null) {
            sb.append("; a-");
            sb.append(address);
        }
        if (city != null) {
            sb.append("; c-");
            sb.append(city);
        }
        if (state != null) {
            sb.append("; s-");
            sb.append(state);
        }
        if (zipcode != null) {
            sb.append("; z-");
            sb.append(zipcode);
        }
        if (mls != null) {
            sb.append("; mls-");
            sb.append(mls);
        }
        sb.append("; lp-");
        sb.append(price);
        if (imageUrl != null) {
            sb.append("; i-");
            sb.append(imageUrl);
        }
        sb.append("; br-");
        sb.append(bedrooms);
        sb.append("; ba-");
        sb.append(bathrooms);
        sb.append("; fsf-");
        sb.append(sqrFootage);
        sb.append("; yb-");
        sb.append(yearBuilt);
        if (style != null) {
            sb.append("; sty-");
            sb.append(style);
        }
        if (listingAgentId != null) {
            sb.append("; aid-");
            sb.append(listingAgentId);
        }
        if (broker != null) {
            sb.append("; b-");
            sb.append(broker);
        }
        sb.append("; ftrd-");
        sb.append(featured ? "true" : "false");

        sb.append("; new-");
        sb.append(newListing ? "true" : "false");

        sb.append("; fav-");
        sb.append(favorite ? "true" : "false");

        if (foreclosureStatus != null) {
            sb.append("; fcst-");
            sb.append(foreclosureStatus);
        }
        if (propertyStatus != null) {
            sb.append("; st-");
            sb.append(propertyStatus);
        }
        if (soldDate != null) {
            sb.append("; sodt-");
            sb.append(soldDate);
        }
        if (date != null) {
            sb.append("; d-");
            sb.append(date);
        }
        sb.append("; id-");
        sb.append(id18);

        return sb.toString();
    }

    /**
     * The field order here must stay identical to the Parcel constructor's reads. Member lists are
     * not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(propertyUrl);
        dest.writeString(detailsJsonUrl);
        dest.writeString(requestShowingUrl);
        dest.writeString(emailFriendUrl);
        dest.writeString(address);
        dest.writeString(city);
        dest.writeString(state);
        dest.writeString(zipcode);
        dest.writeString(mls);
        dest.writeString(imageUrl);
        dest.writeString(propertyUid);
        dest.writeString(alternateUid);
        dest.writeString(style);
        dest.writeString(listingAgentId);
        dest.writeString(broker);
        dest.writeString(foreclosureStatus);
        dest.writeString(propertyStatus);
        dest.writeString(soldDate);
        dest.writeDouble(coordinate.getLatitude());
        dest.writeDouble(coordinate.getLongitude());
        dest.writeString(latLngString);
        dest.writeDouble(bathrooms);
        dest.writeDouble(acres);
        // Null dates are written as 0, which the reader turns back into Date(0).
        dest.writeLong(date == null ? 0 : date.getTime());
        dest.writeLong(listingDate == null ? 0 : listingDate.getTime());

        dest.writeInt(mlsId);
        dest.writeInt(price);
        dest.writeInt(imageWidth);
        dest.writeInt(imageHeight);
        dest.writeInt(imageCount);
        dest.writeInt(bedrooms);
        dest.writeInt(sqrFootage);
        dest.writeInt(yearBuilt);
        dest.writeInt(id18);
        // Only the option number is written, or 0 when there is no item; the reader resolves it
        // against configuration again.
        dest.writeInt(propertyTypeItem == null ? 0 : propertyTypeItem.getNumber());

        dest.writeByte((byte) (featured ? 1 : 0));
        dest.writeByte((byte) (newListing ? 1 : 0));
        dest.writeByte((byte) (contingency ? 1 : 0));
        dest.writeByte((byte) (prominentCourtesyOf ? 1 : 0));
        dest.writeByte((byte) (addressHidden ? 1 : 0));
        dest.writeDouble(propertyTax);
        dest.writeDouble(associationDues);
        dest.writeByte((byte) (availableForPurchase ? 1 : 0));
        dest.writeStringList(openHouseDates);
        dest.writeStringList(brokerOpenHouseDates);
        
        dest.writeString(customerShortCode);
        dest.writeString(listingOffice);

        // The extras maps are written with Parcel's generic writeMap in the order the reader
        // expects: boolean, double, date, then list extras.
        dest.writeMap(booleanExtras);
        dest.writeMap(doubleExtras);
        dest.writeMap(dateExtras);
        dest.writeMap(listExtras);
    }

    /**
     * Standard Parcelable factory; createFromParcel delegates to the Parcel constructor.
     */
    public static final Creator<HomeAnnotation> CREATOR = new Creator<HomeAnnotation>() {
        @Override
        public HomeAnnotation createFromParcel(Parcel in) {
            return new HomeAnnotation(in);
        }

        @Override
        public HomeAnnotation[] newArray(int size) {
            return new HomeAnnotation[size];
        }
    };

}
