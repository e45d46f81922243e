/*
 * Converts search filter criteria into request parameters and reads them back. The add-helpers
 * write through the ParamWriter interface, so one code path serves both forms: toQueryString
 * builds URL query pairs and toJsonParams fills a Gson object. fromJson reverses the JSON form by
 * running matching read-helpers over a ParamReader. Both directions walk the brand configuration's
 * search field list, so the writer and the reader use the same keys, such as min_<param>,
 * max_<param> and group_<group>_<param>. As they go, the readers also set the search type, map
 * view and flags on the criteria, so the order of the reads matters.
 */
package com.aldevex.http;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.aldevex.FilterCriteria;
import com.aldevex.apis.MraSearchItem;
import com.aldevex.config.BrandConfig;
import com.aldevex.maps.GeoJson;
import com.aldevex.search.CoordinateRegion;
import com.aldevex.search.CoordinateRegionMinMax;
import com.aldevex.search.HomeOptions;
import com.aldevex.search.OptionItem;
import com.aldevex.search.OptionList;
import com.aldevex.search.PropertyField;
import com.aldevex.search.RangeValue;
import com.aldevex.search.SearchCriteriaPresets;
import com.aldevex.search.SearchFieldType;
import com.aldevex.search.SortField;
import com.aldevex.util.AccountUtils;
import com.aldevex.util.JsonMapKt;
import com.aldevex.util.RegionPatternMatcher;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import timber.log.Timber;

/**
 * Holds only static helpers and the nested writer and reader adapters, and keeps no state of its
 * own between calls.
 */
public class SearchParams {
    /**
     * Takes one parameter at a time: putString sets a single value, appendString adds another
     * value under a key that may repeat, and putNestedString places a value inside a named
     * sub-object.
     */
    public interface ParamWriter {
        void putString(String key, String value);
        void appendString(String key, String value);
        void putBoolean(String key, boolean value);
        void putInt(String key, int value);
        void putDouble(String key, double value);
        void putNestedString(String objKey, String key, String value);
    }

    /**
     * Source the read-helpers pull from; readValues treats a null from readStringList as a signal
     * to try the next key form.
     */
    public interface ParamReader {
        double readDouble(String key, double defaultValue);
        String readString(String key);
        boolean readBoolean(String key);
        List<String> readStringList(String key);
        String readNestedString(String objKey, String key);
    }

    /**
     * Writes into a caller-owned StringBuilder through HttpUtils.appendParam. putString and
     * appendString behave alike, so a repeated key such as mls[] simply appears once for each
     * value.
     */
    private static class StringParamWriter implements SearchParams.ParamWriter {
        private final StringBuilder builder;

        private StringParamWriter(StringBuilder builder) {
            this.builder = builder;
        }

        public void putString(String key, String value) {
            HttpUtils.appendParam(this.builder, key, value);
        }

        public void appendString(String key, String value) {
            HttpUtils.appendParam(this.builder, key, value);
        }

        /**
         * Booleans go out as "1" or "0", which JsonParamReader.readBoolean reads back as true or
         * false.
         */
        public void putBoolean(String key, boolean value) {
            HttpUtils.appendParam(this.builder, key, (value ? "1" : "0"));
        }

        public void putInt(String key, int value) {
            HttpUtils.appendParam(this.builder, key, String.valueOf(value));
        }

        public void putDouble(String key, double value) {
            HttpUtils.appendParam(this.builder, key, String.valueOf(value));
        }

        public void putNestedString(String objKey, String key, String value) {
        }

        public String toString() {
            return this.builder.toString();
        }
    }

    /**
     * Writes into a caller-supplied Gson JsonObject. Unlike the query form, a repeated key becomes
     * a JSON array and a nested key becomes a sub-object.
     */
    public static class GsonParamWriter implements SearchParams.ParamWriter {
        private final JsonObject json;

        public GsonParamWriter(JsonObject json) {
            this.json = json;
        }

        public void putString(String key, String value) {
            this.json.addProperty(key, value);
        }

        /**
         * The first call for a key creates the array and stores it under that exact key, and later
         * calls add to it; for example, two user ids give "uid[]": ["a","b"].
         */
        public void appendString(String key, String value) {
            JsonArray arr = this.json.getAsJsonArray(key);
            if(arr==null) {
                arr = new JsonArray();
                this.json.add(key, arr);
            }
            arr.add(value);
        }

        /**
         * Stored as the strings "1" and "0" rather than as JSON booleans, matching the
         * query-string form; readBoolean accepts both shapes.
         */
        public void putBoolean(String key, boolean value) {
            this.json.addProperty(key, (value ? "1" : "0"));
        }

        public void putInt(String key, int value) {
            this.json.addProperty(key, value);
        }

        public void putDouble(String key, double value) {
            this.json.addProperty(key, value);
        }

        /**
         * The sub-object is created on first use, so every search_item field written by
         * addSearchItemParams lands in one object.
         */
        public void putNestedString(String objKey, String key, String value) {
            JsonObject tmp = this.json.getAsJsonObject(objKey);
            if(tmp == null) {
                tmp = new JsonObject();
                this.json.add(objKey, tmp);
            }
            tmp.addProperty(key, value);
        }

        public String toString() {
            return this.json.toString();
        }
    }

    /**
     * Wraps an org.json object for fromJson. Most lookups use opt-style accessors, so an absent
     * key yields a default value instead of throwing.
     */
    public static class JsonParamReader implements SearchParams.ParamReader {
        private final JSONObject object;

        public JsonParamReader(JSONObject object) {
            this.object = object;
        }

        public double readDouble(String key, double defaultValue) {
            return this.object.optDouble(key, defaultValue);
        }

        public String readString(String key) {
            return this.object.optString(key);
        }

        /**
         * Accepts each shape a stored boolean may take: a JSON boolean, the strings "1" or "true",
         * or the integer 1. Any other value, or a missing key, reads as false; for example "0"
         * gives false and 1 gives true.
         */
        public boolean readBoolean(String key) {
            Object tmp = this.object.opt(key);
            if(tmp instanceof Boolean) {
                return ((Boolean)tmp).booleanValue();
            }else if(tmp instanceof String) {
                return "1".equals(tmp) || "true".equals(tmp);
            }else if(tmp instanceof Integer) {
                return ((Integer)tmp).intValue() == 1;
            }
            return false;
        }

        /**
         * Returns null when the key is missing or is not an array, which lets callers tell
         * "absent" apart from "empty". Otherwise each element is converted with optString.
         */
        public List<String> readStringList(String key) {
            JSONArray arr = this.object.optJSONArray(key);
            ArrayList list = null;

            if(arr != null) {
                int n = arr.length();
                list = new ArrayList(n);
                for(int i = 0; i < n; i++) {
                    String tmp = arr.optString(i);
                    if(tmp != null) {
                        list.add(tmp);
                    }
                }
            }

            return list;
        }

        /**
         * getJSONObject throws when the sub-object is missing or is not an object; the exception
         * is caught and null is returned, so callers see null when there is no search_item.
         */
        public String readNestedString(String obj, String key) {
            try {
                JSONObject tmp = this.object.getJSONObject(obj);
                if(tmp!=null) {
                    return tmp.optString(key);
                }
            }catch(JSONException jEx) {
                jEx.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Builds the URL query form: the common params come first, then savedsearchid (which
     * toJsonParams never writes), the limits and one variant of geo_bounds. The returned writer's
     * toString gives the builder's text.
     */
    static ParamWriter toQueryString(FilterCriteria filterCriteria, StringBuilder builder) {
        String savedSearchId;
        StringParamWriter writer = new StringParamWriter(builder);
        addCommonParams(filterCriteria, writer);

        savedSearchId = filterCriteria.getSavedSearchId();
        if(savedSearchId != null && savedSearchId.length() > 0) {
            writer.putString("savedsearchid", savedSearchId);
        }

        addLimitParams(filterCriteria, writer);
        // A bounded search sends geo_bounds only when the zoom-level flag is set; any other search
        // sends it whenever it is non-empty.
        if(filterCriteria.isBoundedSearch()) {
            addZoomGeoBounds(filterCriteria, writer);
        }else {
            addGeoBoundsParam(filterCriteria, writer);
        }
        return writer;
    }

    /**
     * mx is sent only for a positive count. mxcap is skipped for both -1 and 0, so either value
     * means no cap here, while any other value, including another negative, is sent unchanged.
     */
    private static void addLimitParams(FilterCriteria filterCriteria, ParamWriter writer) {
        int maxResults = filterCriteria.getMaxResults();
        if(maxResults > 0) {
            writer.putInt("mx", maxResults);
        }

        int imgLimit = filterCriteria.getResultCap();
        if(imgLimit != -1 && imgLimit != 0) {
            writer.putInt("mxcap", imgLimit);
        }
    }

    /**
     * Shared by both output forms. The order is fixed: the app marker, then the optional market
     * and agent, the database version, sort, MLS numbers and user ids, then the search fields and
     * finally the location. The last two are each gated by the MLS and agent state computed below.
     */
    private static void addCommonParams(FilterCriteria filterCriteria, ParamWriter writer) {
        BrandConfig cfg = BrandConfig.getInstance();
        writer.putString("app", "android");
        //multi-market support
        if(cfg.getBoolean("mraUseMarketIdQualifier")) {
            writer.putInt("market", cfg.getIntegerValue("mraMarketNumber"));
        }

        String agentId = filterCriteria.getAgentId();
        if(!TextUtils.isEmpty(agentId)) {
            writer.putString("agent", agentId);
        }

        // dbv is written as a string even though it comes from an integer setting, and only when
        // that setting is positive.
        int databaseVersion = cfg.getIntegerValue("mraDatabaseVersion");
        if(databaseVersion > 0) {
            writer.putString("dbv", Integer.toString(databaseVersion));
        }

        addSortParams(filterCriteria, writer);
        addMlsParams(filterCriteria, writer);
        addUserIdParams(filterCriteria, writer);

        boolean mlsEmpty = TextUtils.isEmpty(filterCriteria.getMlsNumber());
        // A server-area search counts the same as having no MLS number, because readSearchItem
        // stores a server-area query in the criteria's MLS number slot.
        boolean serverAreaSearch = filterCriteria.getSearchItem() != null && (filterCriteria.getSearchItem().getType() == HomeOptions.SearchItem.SERVER_AREA);
        //Search fields are only added without an MLS number, for server area searches
        //or when all fields are requested with the search
        if(mlsEmpty || serverAreaSearch || filterCriteria.getFlag("all_with_search")) {
            ArrayList<Bundle> fieldList = cfg.getParcelableList("mraSearchFieldList");
            addSearchFieldParams(fieldList, filterCriteria, writer);
        }

        //Location params need no MLS number (or a server area search) and no agent
        if(!(mlsEmpty || serverAreaSearch) || !TextUtils.isEmpty(filterCriteria.getAgentId())) {
            return;
        }

        // With neither an address nor a city or zip, only map views send anything, and then only
        // the zoom bounds. Otherwise the address or the city or zip goes out through
        // addLocationParams.
        if(TextUtils.isEmpty(filterCriteria.getAddress()) && TextUtils.isEmpty(filterCriteria.getCityOrZip())) {
            if(filterCriteria.isMapView()) {
                addZoomBoundsParams(filterCriteria, writer);
            }
            return;
        }
        addLocationParams(filterCriteria, writer);
    }

    /**
     * Map views send no address or city here. Only the LIST and REGION_LIST types write a
     * parameter; every other search type passes through the switch without output.
     */
    private static void addLocationParams(FilterCriteria filterCriteria, ParamWriter writer) {
        if(filterCriteria.isMapView()) {
            return;
        }
        switch(filterCriteria.getSearchType()) {
            case LIST: {
                String address = filterCriteria.getAddress();
                if(!TextUtils.isEmpty(address)) {
                    writer.putString("address", address);
                }
                break;
            }
            case REGION_LIST:
                addCityOrZipParams(filterCriteria, writer);
        }
    }

    /**
     * The four doubles are sent only when the zoom-level flag is set and a region exists.
     * readZoomBounds reads the same four keys back and sets that flag again.
     */
    private static void addZoomBoundsParams(FilterCriteria criteria, ParamWriter writer) {
        if(criteria.getFlag("mraEnableZoomLevelEnhancements")) {
            CoordinateRegion region = criteria.getZoomRegion();
            if(region != null) {
                writer.putDouble("ltmn", region.getMinLatitude());
                writer.putDouble("lnmn", region.getMinLongitude());
                writer.putDouble("ltmx", region.getMaxLatitude());
                writer.putDouble("lnmx", region.getMaxLongitude());
            }
        }
    }

    /**
     * A single MLS number takes precedence; only when it is empty are the entries of the MLS
     * number list sent, each as a repeated mls[] value. mls_id is sent whenever it is non-zero,
     * whichever branch ran.
     */
    private static void addMlsParams(FilterCriteria filterCriteria, ParamWriter writer) {
        String mlsNumber = filterCriteria.getMlsNumber();
        if(mlsNumber != null && mlsNumber.length() > 0) {
            writer.putString("mls", mlsNumber);
        }else {
            Iterator<String> itr = filterCriteria.getMlsNumbers().iterator();
            while(itr.hasNext()) {
                String mlsItem = itr.next();
                writer.appendString("mls[]", mlsItem);
            }
        }
        int mlsId = filterCriteria.getMlsId();
        if (mlsId != 0) {
            writer.putInt("mls_id", mlsId);
        }
    }

    /**
     * Explicit user ids are appended first, then property ids, all under the same uid[] key in
     * that order. readUserIds reads every one of them back as a user id.
     */
    private static void addUserIdParams(FilterCriteria filterCriteria, ParamWriter writer) {
        Iterator<String> itr = filterCriteria.getUserIds().iterator();
        while(itr.hasNext()) {
            String uid = itr.next();
            writer.appendString("uid[]", uid);
        }
        // The listings that presets (carts, saved searches, deep links) name by id go as uid[] too.
        for (String uid : filterCriteria.getPropertyIds()) {
            writer.appendString("uid[]", uid);
        }
    }

    /**
     * For example, "30301" has five characters, all digits, so it is sent as zip_code. "3030A"
     * fails the digit loop and "Austin" fails the length test, so both go out as city. A null
     * value writes nothing and only logs a warning.
     */
    private static void addCityOrZipParams(FilterCriteria filterCriteria, ParamWriter writer) {
        String location = filterCriteria.getCityOrZip();
        if(location != null) {
            int length = location.length();
            boolean isZip;
            if(length == 5) {
                isZip = true;
            }else {
                isZip = false;
            }

            // a zip code is made of five digits
            for(int i = 0; isZip && i < length; i++) {
                isZip = Character.isDigit(location.charAt(i));
            }

            if(isZip) {
                writer.putString("zip_code", location);
                return;
            }

            writer.putString("city", location);
            return;
        }

        Timber.w("Null value for city or Zip Code.  No argument added.");
    }

    /**
     * The default is price_desc when no sort field is set. Only the first sort field is used: its
     * name picks a prefix and its order appends asc or desc, so square footage ascending gives
     * "sqft_asc". Any order other than ascending is sent as desc.
     */
    private static void addSortParams(FilterCriteria filterCriteria, ParamWriter writer) {
        String sortKey;
        int nSortFields = filterCriteria.getSortFieldCount();
        sortKey = "price_desc";
        if(nSortFields > 0) {
            SortField sortField = filterCriteria.getSortField(0);
            if (sortField.getFieldName().equalsIgnoreCase(PropertyField.PRICE.getName())) {
                sortKey = "price_";
            } else if (sortField.getFieldName().equalsIgnoreCase(PropertyField.SQR_FOOTAGE.getName())) {
                sortKey = "sqft_";
            } else if (sortField.getFieldName().equalsIgnoreCase(PropertyField.LISTING_DATE.getName())) {
                sortKey = "date_";
            }
            sortKey = new StringBuilder().append(sortKey).append((sortField.getSortOrder() != SortField.SortOrder.ASCENDING) ? "desc" : "asc").toString();
        }
        writer.putString("sort_by", sortKey);
    }

    private static void addGeoBoundsParam(FilterCriteria filterCriteria, ParamWriter writer) {
        String geoBounds = filterCriteria.getGeoBounds();
        if(!TextUtils.isEmpty(geoBounds)) {
            writer.putString("geo_bounds", geoBounds);
        }
    }

    /**
     * Produces the same output as addGeoBoundsParam, but only under the zoom-level flag;
     * toQueryString uses it for bounded searches.
     */
    private static void addZoomGeoBounds(FilterCriteria filterCriteria, ParamWriter writer) {
        if(filterCriteria.getFlag("mraEnableZoomLevelEnhancements")) {
            String geoBounds = filterCriteria.getGeoBounds();
            if(!TextUtils.isEmpty(geoBounds)) {
                writer.putString("geo_bounds", geoBounds);
            }
        }
    }

    /**
     * Walks the brand field configs in order and skips any entry that has no field name or an
     * empty listingUrlParam. One date formatter is created per call and reused for every DATE
     * field.
     */
    private static void addSearchFieldParams(ArrayList<Bundle> list, FilterCriteria criteria, ParamWriter writer) {
        if(list == null) {
            return;
        }

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        for(Bundle brandItem : list) {
            String fieldName = brandItem.getString("fieldName");
            if(fieldName==null) {
                continue;
            }
            String listingParam = brandItem.getString("listingUrlParam");
            if(listingParam==null || listingParam.length()<1) {
                continue;
            }
            // The field type chooses the encoding: a checkbox flag, a yyyy-MM-dd date, a min_/max_
            // range pair or option values. Types outside these cases write nothing.
            SearchFieldType fieldType=SearchFieldType.fromString(brandItem.getString("fieldType"));
            switch(fieldType) {
                case CHECKBOX: {
                    addCheckboxParam(fieldName, criteria, writer, brandItem);
                    break;
                }
                case DATE: {
                    Date dtVal = criteria.getDate(fieldName);
                    if(dtVal != null) {
                        boolean isOpenHouseDate;
                        // Open house begin and end dates are held on the criteria but are never
                        // sent by this method, even when they are set.
                        if(!PropertyField.OPEN_HOUSE_BEGIN_DATE.getName().equals(fieldName) && !PropertyField.OPEN_HOUSE_END_DATE.getName().equals(fieldName)) {
                            isOpenHouseDate = false;
                        }else {
                            isOpenHouseDate = true;
                        }

                        if(!isOpenHouseDate) {
                            writer.putString(listingParam, formatter.format(dtVal));
                        }
                    }
                    break;
                }
                case MIN_RANGE:
                case MAX_RANGE:
                case MIN_MAX_RANGE: {
                    addRangeParams(fieldName, criteria, writer, brandItem);
                    break;
                }
                case OPTION_LIST: {
                    addOptionListParams(fieldName, criteria, writer, brandItem);
                    break;
                }
            }
        }
    }

    /**
     * A checked flag with a configured valueIfChecked sends that string, and an unchecked flag
     * with a valueIfBlank sends that string. Every other combination falls back to "1" or "0"; for
     * example, valueIfChecked set with the flag off and no valueIfBlank gives "0".
     */
    private static void addCheckboxParam(String fieldName, FilterCriteria  filterCriteria, ParamWriter writer, Bundle brandItem) {
        String listingParam = brandItem.getString("listingUrlParam");
        if(!TextUtils.isEmpty(brandItem.getString("valueIfChecked")) && filterCriteria.getFlag(fieldName)) {
            writer.putString(listingParam, brandItem.getString("valueIfChecked"));
        } else if(!TextUtils.isEmpty(brandItem.getString("valueIfBlank")) && !filterCriteria.getFlag(fieldName)) {
            writer.putString(listingParam, brandItem.getString("valueIfBlank"));
        } else {
            writer.putBoolean(listingParam, filterCriteria.getFlag(fieldName));
        }
    }

    /**
     * Each selected option becomes one value, under a name derived from its group. Fields marked
     * multipleSelections append, so their values accumulate; other fields put, so with the JSON
     * writer a later option replaces an earlier one.
     */
    private static void addOptionListParams(String fieldName, FilterCriteria filterCriteria, ParamWriter writer, Bundle brandItem) {
        PropertyField field = PropertyField.fromString(fieldName);
        String listingParam = brandItem.getString("listingUrlParam");
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        OptionItem item;
        String paramName;
        String paramValue;
        ArrayList<OptionItem> selectedItems = filterCriteria.getSelectedOptions(fieldName);
        if(selectedItems==null) {
            return;
        }
        Iterator<OptionItem> optionIterator = selectedItems.iterator();
        while(optionIterator.hasNext()) {
            item = optionIterator.next();
            // Listing-date options carry a day count rather than a value. The date sent is the
            // current time minus that many days, so 7 gives the date a week before today,
            // formatted as yyyy-MM-dd in the device's default zone.
            if(field == PropertyField.LISTING_DATE) {
                long timeMillis = System.currentTimeMillis();
                Date dt = new Date(timeMillis - (item.getDays() * 86400000L));
                paramValue = formatter.format(dt);
            } else {
                paramValue = item.getValue();
            }

            // An option with a group name goes under group_<group>_<param>; for example, group
            // "pool" with param "feat" gives "group_pool_feat". Without a group name every option
            // uses listingParam itself, and readOptionValues rebuilds the same names.
            if(!TextUtils.isEmpty(item.getGroup()) || item.getMatchType() == OptionItem.MatchType.ALL) {
                if(!TextUtils.isEmpty(item.getGroup())) {
                    paramName = new StringBuilder().append("group_").append(item.getGroup()).append("_").append(listingParam).toString();
                } else {
                    if(item.getMatchType() == OptionItem.MatchType.ANY) {
                        paramName = new StringBuilder().append("group_").append(listingParam).toString();
                    } else {
                        paramName = listingParam;
                    }
                }
            }else {
                paramName = listingParam;
            }

            // An option whose value is null, after any date conversion, is dropped without output.
            if(paramValue != null) {
                boolean multipleSelections = brandItem.getBoolean("multipleSelections");
                if(multipleSelections) {
                    writer.appendString(paramName, paramValue);
                } else {
                    writer.putString(paramName, paramValue);
                }
            }
        }
    }

    /**
     * Integer.MIN_VALUE and Integer.MAX_VALUE mark an open end, so only the bounded side is sent.
     * For example, listingParam "price" with a min of 100000 and a max of Integer.MAX_VALUE sends
     * only min_price, carrying the range's min text.
     */
    private static void addRangeParams(String fieldName, FilterCriteria filterCriteria, ParamWriter writer, Bundle brandItem) {
        RangeValue range = filterCriteria.getRange(fieldName);
        if(range == null) {
            return;
        }
        String listingParam = brandItem.getString("listingUrlParam");
        if(range.getMinValue() != Integer.MIN_VALUE) {
            writer.putString("min_" + listingParam, range.getMinText());
        }
        if(range.getMaxValue() != Integer.MAX_VALUE) {
            writer.putString("max_" + listingParam, range.getMaxText());
        }
    }

    /**
     * Writes the given email and password as two ordinary parameters, email_address and password,
     * through whichever writer is passed in.
     */
    static void addEmailParams(String email, String password, ParamWriter writer) {
        writer.putString("email_address", email);
        writer.putString("password", password);
    }

    static void addStatusParam(int status, ParamWriter writer) {
        writer.putInt("st", status);
    }

    /**
     * Writes the search item as fields of a nested search_item object, and writes nothing when the
     * item or its type is null. The location detail goes by priority: the MLS number (with mlsId),
     * else the URL, else the coordinates. readSearchItem reads these same names back.
     */
    public static void addSearchItemParams(MraSearchItem item, ParamWriter writer) {
        if (item != null) {
            if (item.getType() != null) {
                writer.putNestedString("search_item", "type", item.getType().getJsonName());
                if (!TextUtils.isEmpty(item.getDisplayString())) {
                    writer.putNestedString("search_item", "display", item.getDisplayString());
                }

                if (!TextUtils.isEmpty(item.getStatus())) {
                    writer.putNestedString("search_item", "status", item.getStatus());
                }

                if (!TextUtils.isEmpty(item.getQuery())) {
                    writer.putNestedString("search_item", "q", item.getQuery());
                }

                if(!TextUtils.isEmpty(item.getMlsNumber())) {
                    writer.putNestedString("search_item", "mlsId", String.valueOf(item.getMlsId()));
                    writer.putNestedString("search_item", "mls", item.getMlsNumber());
                }else if(!TextUtils.isEmpty(item.getUrl())) {
                    writer.putNestedString("search_item", "url", item.getUrl());
                }else if(item.getLatitude()!=0 || item.getLongitude()!=0) {
                    writer.putNestedString("search_item", "lt", String.valueOf(item.getLatitude()));
                    writer.putNestedString("search_item", "ln", String.valueOf(item.getLongitude()));
                }

                if(item.isNeighborhood()) {
                    writer.putNestedString("search_item", "icon", "HOOD");
                }else if(item.isSchoolDistrict()) {
                    writer.putNestedString("search_item", "icon", "SCHOOL");
                }

                // The metadata map is serialized into a single JSON string field, which
                // readSearchItem turns back into a map with toMapFromJson.
                if(!item.getMetadata().isEmpty()) {
                    writer.putNestedString("search_item", "metadata", JsonMapKt.toJsonString(item.getMetadata()));
                }
            }
        }
    }

    /**
     * Builds the JSON form. After the common params, search_type records how the area was chosen,
     * with a search item taking precedence over drawn bounds; readFilterParams branches on this
     * same key.
     */
    public static ParamWriter toJsonParams(FilterCriteria criteria, JsonObject jsonObject) {
        GsonParamWriter writer = new GsonParamWriter(jsonObject);
        addCommonParams(criteria, writer);
        MraSearchItem srchItem = criteria.getSearchItem();
        if(srchItem!=null) {
            addSearchItemParams(srchItem, writer);
            writer.putString("search_type", "SEARCH_ITEM");
        }else if(!criteria.isBoundedSearch() && criteria.hasDrawnBounds()) {
            addGeoBoundsParam(criteria, writer);
            writer.putString("search_type", "DRAW");
        }else {
            writer.putString("search_type", "NONE");
        }

        return writer;
    }

    /**
     * Starts from a reset criteria, applies everything readFilterParams finds, then marks the
     * criteria initialized.
     */
    public static FilterCriteria fromJson(JSONObject object) {
        FilterCriteria criteria = new FilterCriteria();
        criteria.reset();
        readFilterParams(criteria, new JsonParamReader(object));
        criteria.setInitialized(true);
        return criteria;
    }

    /**
     * A non-empty uid[] list replaces the criteria's user ids and turns the criteria into a
     * non-map LIST search with a LISTING search item. An absent or empty list leaves the criteria
     * untouched.
     */
    private static void readUserIds(FilterCriteria criteria, ParamReader reader) {
        List<String> userIds = reader.readStringList("uid[]");
        if(userIds != null && !userIds.isEmpty()) {
            dev.jaldalix.ktx.ListExtensionsKt.replaceContents(criteria.getUserIds(), userIds);
            criteria.setSearchType(HomeOptions.SearchType.LIST);
            criteria.setMapView(false);
            criteria.setSearchItem(MraSearchItem.mraSearchItemFromType(HomeOptions.SearchItem.LISTING));
        }
    }

    /**
     * Reverses addSearchFieldParams over the same config list, keyed by each field's
     * listingUrlParam; entries without one are skipped.
     */
    private static void readSearchFields(FilterCriteria criteria, ParamReader reader) {
        BrandConfig cfg = BrandConfig.getInstance();
        ArrayList<Bundle> srchFields = cfg.getParcelableList("mraSearchFieldList");
        if(srchFields == null) {
            return;
        }

        for(Bundle bundle : srchFields) {
            String fieldName;
            String listingUrlParam = bundle.getString("listingUrlParam");
            if(listingUrlParam == null) {
                continue;
            }
            fieldName = bundle.getString("fieldName");
            String param = bundle.getString("listingUrlParam");
            if(param==null || param.length()<1) {
                continue;
            }
            switch(SearchFieldType.fromString(bundle.getString("fieldType"))) {
                case CHECKBOX: {
                    // Checkbox values are read with readBoolean, so only "1", "true", a true
                    // boolean or the integer 1 set the flag.
                    criteria.setFlag(fieldName, reader.readBoolean(listingUrlParam));
                    break;
                }
                case DATE: {
                    Date date = readDateValue(listingUrlParam, reader, bundle);
                    if(date != null) {
                        criteria.setDate(fieldName, date);
                    }
                    break;
                }
                case MIN_RANGE:
                case MAX_RANGE:
                case MIN_MAX_RANGE: {
                    RangeValue value = readRangeValue(listingUrlParam, reader, bundle);
                    if(value != null) {
                        criteria.setRange(fieldName, value);
                    }
                    break;
                }
                case OPTION_LIST: {
                    // The selected options are always set, possibly to an empty list when no
                    // matching values are stored.
                    criteria.setSelectedOptions(fieldName, readOptionValues(listingUrlParam, reader, bundle));
                    break;
                }
            }
        }
    }

    /**
     * A Date-widget field parses the stored text as yyyy-MM-dd, logging and returning null when
     * parsing fails. A Checkbox-widget field only checks that the stored text is non-empty, then
     * returns the configured valueIfChecked parsed by BrandConfig.parseDate. Empty values and
     * other widget types give null.
     */
    private static Date readDateValue(String key, ParamReader reader, Bundle fieldData) {
        String value = reader.readString(key);
        if(!TextUtils.isEmpty(value)) {
            String widgetType = fieldData.getString("widgetType");
            String valueIfChecked = fieldData.getString("valueIfChecked");
            if("Date".equalsIgnoreCase(widgetType)) {
                try {
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    return formatter.parse(value);
                } catch(ParseException e) {
                    Timber.d("Error parsing search filter date for field " + key + ": " + value);
                }
            }else if("Checkbox".equalsIgnoreCase(widgetType) && !TextUtils.isEmpty(valueIfChecked)) {
                return BrandConfig.parseDate(valueIfChecked);
            }
        }

        return null;
    }

    /**
     * Reads min_<key> and max_<key> and maps each text to an option by its value. The option list
     * comes from the field config or, when that has none, from HomeOptions for the field name. A
     * range is built when at least one side matched; the unmatched side is passed to RangeValue as
     * null.
     */
    private static RangeValue readRangeValue(String key, ParamReader reader, Bundle fieldData) {
        String fieldName = fieldData.getString("fieldName");
        String minValue = reader.readString("min_"+key);
        String maxValue = reader.readString("max_"+key);

        if(!TextUtils.isEmpty(minValue) || !TextUtils.isEmpty(maxValue)) {
            OptionList list = fieldData.getParcelable("optionList");
            if(list==null) {
                list = HomeOptions.getOptionsFor(fieldName);
            }
            OptionItem min = list.findByValue(minValue);
            OptionItem max = list.findByValue(maxValue);
            if(min!=null || max!=null) {
                return new RangeValue(min, max);
            }
        }
        return null;
    }

    /**
     * Buckets the resolved option list by group name, keeping each bucket in list order. The
     * HashMap gives no order between groups.
     */
    private static Map<String, List<OptionItem>> groupOptionsByField(String fieldName, ParamReader reader, Bundle fieldData) {
        Map<String, List<OptionItem>> groups = new HashMap();
        List<OptionItem> currentList;
        OptionList optionList = findOptionList(fieldName, reader, fieldData);

        for(int i = 0; i < optionList.getCount(); i++) {
            OptionItem item = optionList.getItem(i);
            String groupName = item.getGroup();
            currentList = groups.get(groupName);
            if(currentList==null) {
                currentList = new ArrayList();
                groups.put(groupName, currentList);
            }
            currentList.add(item);
        }

        return groups;
    }

    /**
     * For each group, reads values under the same name addOptionListParams writes: the bare key
     * for the empty group name, and group_<group>_<key> otherwise. Matching values are turned back
     * into option items; a group with no stored values adds nothing.
     */
    private static ArrayList<OptionItem> readOptionValues(String key, ParamReader reader, Bundle fieldData) {
        String fieldName = fieldData.getString("fieldName");
        String paramName;
        Map<String, List<OptionItem>> groups = groupOptionsByField(fieldName, reader, fieldData);
        ArrayList<OptionItem> items = new ArrayList();
        Iterator<String> itr = groups.keySet().iterator();

        while(itr.hasNext()) {
            String groupName = itr.next();
            List<String> values;
            if ("".equals(groupName)) {
                paramName = key;
            } else {
                paramName = "group_" + groupName + "_" + key;
            }

            values = readValues(paramName, reader);
            if(values != null) {
                items.addAll(filterOptionsByValues(groups.get(groupName), values));
            }
        }

        return items;
    }

    /**
     * Maps a field name to its listingUrlParam by a case-insensitive search of the config list,
     * returning the first match, or null when there is none.
     */
    private static String findListingUrlParam(String fieldName) {
        if(!TextUtils.isEmpty(fieldName)) {
            BrandConfig cfg = BrandConfig.getInstance();
            ArrayList<Bundle> configFields = cfg.getParcelableList("mraSearchFieldList");
            if(configFields != null) {
                Iterator<Bundle> itr = configFields.iterator();
                while (itr.hasNext()) {
                    Bundle item = itr.next();
                    if (fieldName.equalsIgnoreCase(item.getString("fieldName"))) {
                        return item.getString("listingUrlParam");
                    }
                }
            }
        }
        return null;
    }

    /**
     * Picks the option list for a field that depends on another field. Each condition names a
     * field whose stored values are read. The first condition whose conditionValue, or any entry
     * of its conditionValueList, appears among those values supplies its optionList. With no
     * match, SearchCriteriaPresets resolves the default list.
     */
    private static OptionList findOptionList(String fieldName, ParamReader reader, Bundle fieldData) {
        ArrayList<Bundle> conditions = fieldData.getParcelableArrayList("conditionList");
        List<String> condListingParamList;
        OptionList resultList = null;
        if(conditions != null) {
            conditionLoop:
            for(Bundle condBundle : conditions) {
                String listingUrlParam = findListingUrlParam(condBundle.getString("conditionField"));
                if(listingUrlParam == null) {
                    continue;
                }

                condListingParamList = readValues(listingUrlParam, reader);
                // An absent condition field counts as holding one empty value, so a condition
                // whose value is the empty string matches it.
                if(condListingParamList==null) {
                    condListingParamList = new ArrayList(1);
                    condListingParamList.add("");
                }
                if(condBundle.containsKey("conditionValue")) {
                    if(condListingParamList.contains(condBundle.getString("conditionValue"))) {
                        resultList = condBundle.getParcelable("optionList");
                        break;
                    }
                }else if(condBundle.containsKey("conditionValueList")) {
                    ArrayList<String> condValueList = condBundle.getStringArrayList("conditionValueList");
                    if(condValueList != null) {
                        for(String condVal : condValueList) {
                            if(condListingParamList.contains(condVal)) {
                                resultList = condBundle.getParcelable("optionList");
                                // The labeled break leaves both loops, so the first matching
                                // condition wins.
                                break conditionLoop;
                            }
                        }
                    }
                }
            }
        }

        if(resultList==null) {
            resultList = SearchCriteriaPresets.resolveOptionList(BrandConfig.getInstance(), fieldName, fieldData);
        }

        return resultList;
    }

    /**
     * The result follows the order of the selected values, not of the option list. Matching
     * ignores case, and a value that matches several options, or is listed twice, adds every match
     * each time. For example, selected ["a","B"] against options b then a gives [a, b].
     */
    private static ArrayList<OptionItem> filterOptionsByValues(List<OptionItem> optionList, List<String> selected) {
        int n = selected.size();
        ArrayList<OptionItem> filtered = new ArrayList(n);

        for(Iterator<String> selectedItr = selected.iterator(); selectedItr.hasNext(); ) {
            String selItem = selectedItr.next();
            for(Iterator<OptionItem> optionItr = optionList.iterator(); optionItr.hasNext(); ) {
                OptionItem opItem = optionItr.next();
                if(selItem.equalsIgnoreCase(opItem.getValue())) {
                    filtered.add(opItem);
                }
            }
        }

        return filtered;
    }

    /**
     * Tries three stored shapes in turn: an array under key, an array under key[] (as mls[] and
     * uid[] are written), then a single string wrapped into a one-element list. Null comes back
     * only when the reader returns null for all three.
     */
    private static List<String> readValues(String key, ParamReader reader) {
        List<String> list = reader.readStringList(key);
        if(list==null) {
            list = reader.readStringList(key + "[]");
        }
        if(list==null) {
            String tmp = reader.readString(key);
            if(tmp!=null) {
                list = new ArrayList(1);
                list.add(tmp);
            }
        }

        return list;
    }

    /**
     * Reverses addSortParams: a "desc" suffix means descending, and "asc" or no suffix means
     * ascending; the remaining prefix then picks the field. For example, "sqft_desc" becomes
     * square footage descending, while an unknown prefix leaves the sort unchanged.
     */
    private static void readSortParam(FilterCriteria filterCriteria, ParamReader reader) {
        String sortKey = reader.readString("sort_by");
        if(sortKey==null) {
            return;
        }

        SortField.SortOrder order = SortField.SortOrder.ASCENDING;
        if(sortKey.endsWith("asc")) {
            sortKey = sortKey.substring(0, sortKey.length()-3);
        }else if(sortKey.endsWith("desc")) {
            order = SortField.SortOrder.DESCENDING;
            sortKey = sortKey.substring(0, sortKey.length()-4);
        }
        switch(sortKey) {
            case "price_":  {
                filterCriteria.setSortField(PropertyField.PRICE.getName(), order);
                break;
            }
            case "sqft_": {
                filterCriteria.setSortField(PropertyField.SQR_FOOTAGE.getName(), order);
                break;
            }
            case "date_": {
                filterCriteria.setSortField(PropertyField.LISTING_DATE.getName(), order);
                break;
            }
        }
    }

    /**
     * The drawn shape is stored both as text and as parsed GeoJSON, and the search is marked
     * unbounded, matching the DRAW branch of toJsonParams.
     */
    private static void readGeoBounds(FilterCriteria criteria, ParamReader reader) {
        String geoBounds = reader.readString("geo_bounds");
        if(!TextUtils.isEmpty(geoBounds)) {
            criteria.setGeoBounds(geoBounds);
            criteria.setGeoShape(GeoJson.parseFeature(geoBounds));
            criteria.setBoundedSearch(false);
        }
    }

    /**
     * 0,0 counts as no center; any other point is set and switches the criteria to a REGION_MAP
     * search. Because this runs last in readFilterParams, a stored center overrides any search
     * type set earlier.
     */
    private static void readCenterPoint(FilterCriteria criteria, ParamReader reader) {
        double lat = reader.readDouble("center_lat", 0.0);
        double lon = reader.readDouble("center_lon", 0.0);
        if(lat != 0.0 || lon != 0.0) {
            criteria.setCenter(lat, lon);
            criteria.setSearchType(HomeOptions.SearchType.REGION_MAP);
        }
    }

    /**
     * The region is accepted only when both spans are non-zero, so missing keys (read as 0) or a
     * flat box are ignored. Accepting it turns the zoom-level flag back on, so addZoomBoundsParams
     * sends the region again.
     */
    private static void readZoomBounds(FilterCriteria criteria, ParamReader reader) {
        double latMin = reader.readDouble("ltmn", 0.0);
        double lonMin = reader.readDouble("lnmn", 0.0);
        double latMax = reader.readDouble("ltmx", 0.0);
        double lonMax = reader.readDouble("lnmx", 0.0);
        if(latMax - latMin != 0.0 && lonMax - lonMin != 0.0) {
            criteria.setZoomRegion(new CoordinateRegionMinMax(latMin, lonMin, latMax, lonMax));
            criteria.setFlag("mraEnableZoomLevelEnhancements", true);
        }
    }

    /**
     * Rebuilds the search item from the nested search_item object, returning early when the type
     * is missing or empty. Only the types handled below are stored; any other type returns before
     * setSearchItem, so the criteria keeps no item from it.
     */
    public static void readSearchItem(FilterCriteria criteria, ParamReader reader) {
        String type = reader.readNestedString("search_item", "type");
        if(type==null || TextUtils.isEmpty(type)) {
            return;
        }

        MraSearchItem item = new MraSearchItem(type);
        item.setDisplayString(reader.readNestedString("search_item", "display"));

        String metadata = reader.readNestedString("search_item", "metadata");
        if(metadata!=null) {
            item.setMetadata(JsonMapKt.toMapFromJson(metadata));
        }

        switch(HomeOptions.SearchItem.fromString(type)) {
            // Restores the URL and the HOOD or SCHOOL icon marker written by addSearchItemParams,
            // and sets both the bounded flag and the zoom-level flag so that toQueryString sends
            // geo_bounds again.
            case BOUNDED_SEARCH:
                item.setUrl(reader.readNestedString("search_item", "url"));
                String iconValue = reader.readNestedString("search_item", "icon");
                if(!TextUtils.isEmpty(iconValue)) {
                    if("SCHOOL".equalsIgnoreCase(iconValue)) {
                        item.setSchoolDistrict(true);
                    }else if("HOOD".equalsIgnoreCase(iconValue)) {
                        item.setNeighborhood(true);
                    }
                }
                criteria.setBoundedSearch(true);
                criteria.setFlag("mraEnableZoomLevelEnhancements", true);
                break;
            case LISTING: {
                // The MLS number falls back to the query field. With neither, the item is still
                // stored but the search type is left as it was. An mlsId that cannot be parsed is
                // logged and skipped.
                String listingMlsNumber = reader.readNestedString("search_item", "mls");
                if (TextUtils.isEmpty(listingMlsNumber)) {
                    listingMlsNumber = reader.readNestedString("search_item", "q");
                }
                if (!TextUtils.isEmpty(listingMlsNumber)) {
                    item.setMlsNumber(listingMlsNumber);
                    criteria.setMlsNumber(listingMlsNumber);
                    criteria.setSearchType(HomeOptions.SearchType.LIST);
                    criteria.setMapView(false);
                    String query = reader.readNestedString("search_item", "mlsId");

                    if ((query != null) && !query.isEmpty()) {

                        try {
                            item.setMlsId(Integer.parseInt(query));
                            criteria.setMlsId(item.getMlsId());
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
                break;
            }
            // No break follows: FILTER sets all_with_search and then runs the SERVER_AREA steps,
            // so its q is also loaded into the MLS number slot.
            case FILTER: {
                criteria.setFlag("all_with_search", true);
            }
            case SERVER_AREA: {
                // The query is stored as the criteria's MLS number, which is why addCommonParams
                // treats a server-area search like one with an empty MLS number.
                String query = reader.readNestedString("search_item", "q");
                if(!TextUtils.isEmpty(query)) {
                    item.setQuery(query);
                    criteria.setMlsNumber(query);
                    criteria.setSearchType(HomeOptions.SearchType.LIST);
                    criteria.setMapView(false);
                }
                break;
            }
            case CENTER_AT: {
                String lt = reader.readNestedString("search_item", "lt");
                String ln = reader.readNestedString("search_item", "ln");
                // Both coordinates must be present. If either fails to parse, both are reset to 0,
                // which addSearchItemParams treats as no location.
                if(lt!=null && !lt.isEmpty() && ln!=null && !ln.isEmpty()) {
                    try {
                        item.setLatitude(Double.parseDouble(lt));
                        item.setLongitude(Double.parseDouble(ln));
                    }catch(NumberFormatException e) {
                        e.printStackTrace();
                        item.setLatitude(0);
                        item.setLongitude(0);
                    }
                }
                break;
            }
            default:
                return;
        }
        // The title is derived from the fully built item, so it has to be set after the switch.
        criteria.setSearchItem(item);
        criteria.setTitle(item.getSearchTitle());
    }

    /**
     * Sort and user ids are read first, then the search fields, but only while the criteria has no
     * MLS number yet. An MLS number that fails the MLS pattern instead turns on all_with_search,
     * so addCommonParams still sends the search fields. As in addCommonParams, location data is
     * skipped once there is an MLS number or an agent id.
     */
    private static void readFilterParams(FilterCriteria criteria, ParamReader reader) {
        readSortParam(criteria, reader);
        readUserIds(criteria, reader);
        String mlsNumber = criteria.getMlsNumber();
        boolean mlsEmpty = TextUtils.isEmpty(mlsNumber);
        if(mlsEmpty) {
            readSearchFields(criteria, reader);
        }else {
            if(!RegionPatternMatcher.matchesMlsPattern(mlsNumber)) {
                criteria.setFlag("all_with_search", true);
            }
        }

        if(!mlsEmpty || !TextUtils.isEmpty(criteria.getAgentId())) {
            return;
        }

        readZoomBounds(criteria, reader);
        // The search_type written by toJsonParams selects the area source. Any other value,
        // including NONE or a missing key, falls back to a city, zip or address. DRAW is matched
        // with case, SEARCH_ITEM without.
        String searchType = reader.readString("search_type");
        if("DRAW".equals(searchType)) {
            readGeoBounds(criteria, reader);
        }else if("SEARCH_ITEM".equalsIgnoreCase(searchType)) {
            readSearchItem(criteria, reader);
        }else {
            readLocation(criteria, reader);
        }
        readCenterPoint(criteria, reader);
    }

    /**
     * city wins over zip_code, since addCityOrZipParams sends only one of them. An address search
     * becomes a non-map LIST search that sends all search fields, resets property status to the
     * account defaults (or null when there are none) and property type to null, and carries a
     * FILTER search item.
     */
    private static void readLocation(FilterCriteria criteria, ParamReader reader) {
        String location = reader.readString("city");
        if(TextUtils.isEmpty(location)) {
            location = reader.readString("zip_code");
        }
        if (!TextUtils.isEmpty(location)) {
            criteria.setCityOrZip(location);
            criteria.setSearchType(HomeOptions.SearchType.REGION_LIST);
            criteria.setMapView(false);
        }else {
            String address = reader.readString("address");
            if(!TextUtils.isEmpty(address)) {
                criteria.setAddress(address);
                criteria.setSearchType(HomeOptions.SearchType.LIST);
                criteria.setMapView(false);
                criteria.setFlag("all_with_search", true);
                PropertyField field = PropertyField.PROPERTY_STATUS;
                ArrayList<OptionItem> statusList = AccountUtils.hasDefaultStatuses()?AccountUtils.getDefaultStatuses():null;
                criteria.setPropertyOptions(field, statusList);
                criteria.setPropertyOptions(PropertyField.PROPERTY_TYPE, null);
                MraSearchItem searchItem = MraSearchItem.mraSearchItemFromType(HomeOptions.SearchItem.FILTER);
                criteria.setSearchItem(searchItem);
            }
        }
    }
}
