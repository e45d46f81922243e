/*
 * Holds a listing search as four field maps keyed by field name, plus scalar and map-location
 * state, and converts it to and from one JSON text. read mirrors writeFilters and writeLocation,
 * so a new field has to be added to both sides and to reset. The same text drives duplicate and
 * the Parcel form, and compare splits it in two to tell whether loaded listings still apply. The
 * offset never enters that text and travels only through duplicate and the Parcel. Many public
 * methods are aliases, so the behaviour lives in setBoolean, setDate, setRange, setOptions and
 * their getters.
 */
package com.aldevex;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.aldevex.apis.MraSearchItem;
import com.aldevex.config.BrandConfig;
import com.aldevex.maps.GeoJson;
import com.aldevex.search.Coordinate;
import com.aldevex.search.CoordinateRegion;
import com.aldevex.search.CoordinateRegionCenterSpan;
import com.aldevex.search.CoordinateRegionMinMax;
import com.aldevex.search.CoordinateRegionPolygon;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.HomeOptions;
import com.aldevex.search.OptionItem;
import com.aldevex.search.OptionList;
import com.aldevex.search.PropertyField;
import com.aldevex.search.RangeValue;
import com.aldevex.search.SearchFieldType;
import com.aldevex.search.SortField;
import com.aldevex.util.AccountUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The user's search. The filter fields by their brand names (PropertyField names and the brand's
 * extra fields): checkboxes, dates, ranges and option selections; the sort; where to search (the
 * search type, the map region, drawn or boundary polygons, a typed location, an address, a city
 * or zip); what to search for (search text, listing query, MLS numbers, listing, user and property
 * ids, an agent, a search item); and the paging. The typed search and location text are the
 * search state, cleared when the search context changes; the result offset is transient, never
 * stored. Stored between runs as the JSON text of serialize().
 */
public class FilterCriteria implements Parcelable
{
    /** Boolean key the search bar sets to send every filter field with a text search. */
    private static final String ALL_WITH_SEARCH = "all_with_search";

    /**
     * Checkbox values by field name. A key set to false still counts for hasBoolean, hasFilter and
     * getBooleanKeys, while getBoolean treats false and absent alike.
     */
    private final Map<String, Boolean> booleans = new LinkedHashMap<String, Boolean>();
    /**
     * Dates as milliseconds from Date.getTime. A new Date is built on each read, so callers cannot
     * change the stored value through it.
     */
    private final Map<String, Long> dates = new LinkedHashMap<String, Long>();
    /**
     * Ranges by field name. setRange never stores a null or unbounded range, but read puts in
     * whatever the JSON holds.
     */
    private final Map<String, RangeValue> ranges = new LinkedHashMap<String, RangeValue>();
    /**
     * Selected options by field name. setOptions stores a copy of the caller's list, yet
     * getOptions hands out the stored list itself, which clearRestrictedFilters edits in place.
     */
    private final Map<String, ArrayList<OptionItem>> options = new LinkedHashMap<String, ArrayList<OptionItem>>();
    /**
     * Sort fields in the order they were added; setSortField replaces them all with one.
     */
    private final ArrayList<SortField> sortFields = new ArrayList<SortField>();

    /**
     * The id lists are final, and their getters return them directly, so a caller that changes a
     * returned list changes this search. reset and clearCriteriaId clear them in place.
     */
    private final ArrayList<String> propertyIds = new ArrayList<String>();
    private final ArrayList<String> userIds = new ArrayList<String>();
    private final ArrayList<String> listingIds = new ArrayList<String>();
    private final ArrayList<String> mlsNumbers = new ArrayList<String>();

    /**
     * searchText and locationText together are the typed search: setTypedText sets both and
     * clearSearchState clears both.
     */
    private String searchText;
    private String locationText;
    private String searchCategory;
    private String searchTitle;
    /**
     * Also serves as the listing query: getListingQuery and setListingQuery read and write this
     * same field, and isMlsSearch counts it when non-empty.
     */
    private String mlsNumber;
    private String agentId;
    private String address;
    private String cityOrZip;
    private String savedSearchId;
    private String regionName;
    private String boundaryName;
    private String boundaryUrl;
    /**
     * GeoJSON text of the polygons, kept by setPolygons and setBoundaryPolygons or set directly.
     * It is written to JSON apart from the polygon lists, so each round-trips on its own.
     */
    private String geoBounds;
    private String keyword;
    private int mlsId;
    /**
     * setPageSize sets maxResults, resultCap and pageSize to one value, while setMaxResults
     * changes maxResults alone. All three read back as 0 when absent from the text.
     */
    private int maxResults;
    private int resultCap;
    private int pageSize;
    /**
     * The result offset is left out of serialize, so only duplicate and the Parcel carry it, and
     * compare checks it separately.
     */
    private int offset;

    /**
     * LAST_MAP is the default here. It is also what setSearchType stores for null and what reset
     * restores through a fresh instance.
     */
    private HomeOptions.SearchType searchType = HomeOptions.SearchType.LAST_MAP;
    /**
     * mapSearch, mapView and locationFilterEnabled start true, and read falls back to true when
     * their keys are missing, so an older text without them reads like a new search.
     */
    private boolean mapSearch = true;
    private boolean mapView = true;
    private boolean gpsSearch;
    private boolean boundedSearch;
    private boolean locationFilterEnabled = true;
    /**
     * saved goes with savedSearchId; clearCriteriaId clears both.
     */
    private boolean saved;
    private boolean persistent;
    private boolean hideButtonBar;
    /**
     * Set true by resetToDefaults. It is written with the filters, so two searches that differ
     * only here compare as 2.
     */
    private boolean initialized;

    /**
     * Any CoordinateRegion may be set, but it is written as a min/max box and always reads back as
     * a CoordinateRegionMinMax, even after setRegionCenter stored a centre-span region.
     */
    private CoordinateRegion region;
    private CoordinateRegionMinMax zoomRegion;
    private Coordinate center;
    /** Shapes drawn on the map (or read from a saved search's geo_bounds). */
    private List<CoordinateRegionPolygon> polygons;
    /** The polygons of a boundary (neighbourhood, school district) picked in the search bar. */
    private List<CoordinateRegionPolygon> boundaryPolygons;
    /**
     * Written as a one-element list through MraSearchItem's list serializer and read back as the
     * first item of that list.
     */
    private MraSearchItem searchItem;

    public FilterCriteria()
    {
    }

    // -------[text form]------------------------//

    public static FilterCriteria parse(String text) throws JSONException
    {
        // Malformed text throws JSONException; missing keys get the same defaults as a new
        // instance.
        JSONObject json = new JSONObject(text);
        FilterCriteria criteria = new FilterCriteria();
        // read only adds to the maps and lists, so it must run on a fresh instance or two searches
        // would merge.
        criteria.read(json);
        return criteria;
    }

    public String serialize()
    {
        try
        {
            // Filters and location are written by separate methods so that compare can reuse
            // writeFilters alone.
            JSONObject json = writeFilters();
            writeLocation(json);
            return json.toString();
        }
        catch (JSONException e)
        {
            // JSON failures, such as a non-finite range bound, which org.json refuses, surface
            // unchecked, so callers need not catch them.
            throw new IllegalStateException(e);
        }
    }

    /** Everything that decides which listings match, apart from where on the map. */
    private JSONObject writeFilters() throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("booleans", new JSONObject(booleans));
        json.put("dates", new JSONObject(dates));
        JSONObject rangesJson = new JSONObject();
        for (Map.Entry<String, RangeValue> entry : ranges.entrySet())
        {
            RangeValue range = entry.getValue();
            JSONObject r = new JSONObject();
            // Both bounds are always written, but read prefers the items. For example, a range
            // with only minItem reads back as RangeValue(minItem, null), and its numbers are
            // ignored.
            r.put("min", range.getMinValue());
            r.put("max", range.getMaxValue());
            if (range.getMinItem() != null)
            {
                r.put("minItem", itemToJson(range.getMinItem()));
            }
            if (range.getMaxItem() != null)
            {
                r.put("maxItem", itemToJson(range.getMaxItem()));
            }
            rangesJson.put(entry.getKey(), r);
        }
        json.put("ranges", rangesJson);
        JSONObject optionsJson = new JSONObject();
        for (Map.Entry<String, ArrayList<OptionItem>> entry : options.entrySet())
        {
            JSONArray items = new JSONArray();
            for (OptionItem item : entry.getValue())
            {
                items.put(itemToJson(item));
            }
            optionsJson.put(entry.getKey(), items);
        }
        json.put("options", optionsJson);
        JSONArray sorts = new JSONArray();
        for (SortField sort : sortFields)
        {
            // The order is stored by enum name and read back with valueOf, so renaming a SortOrder
            // constant makes stored searches fail to parse with IllegalArgumentException.
            sorts.put(new JSONObject().put("field", sort.getFieldName()).put("order", sort.getSortOrder().name()));
        }
        json.put("sort", sorts);
        json.put("propertyIds", new JSONArray(propertyIds));
        json.put("userIds", new JSONArray(userIds));
        json.put("listingIds", new JSONArray(listingIds));
        json.put("mlsNumbers", new JSONArray(mlsNumbers));
        // putOpt skips nulls, so a null string is absent from the text and string() reads it back
        // as null, while an empty string stays empty.
        json.putOpt("searchText", searchText);
        json.putOpt("locationText", locationText);
        json.putOpt("searchCategory", searchCategory);
        json.putOpt("searchTitle", searchTitle);
        json.putOpt("mlsNumber", mlsNumber);
        json.putOpt("agentId", agentId);
        json.putOpt("address", address);
        json.putOpt("cityOrZip", cityOrZip);
        json.putOpt("savedSearchId", savedSearchId);
        json.putOpt("regionName", regionName);
        json.putOpt("boundaryName", boundaryName);
        json.putOpt("boundaryUrl", boundaryUrl);
        json.putOpt("keyword", keyword);
        // The ints are always written. read uses optInt, so a missing key reads as 0, the same
        // value reset sets.
        json.put("mlsId", mlsId);
        json.put("maxResults", maxResults);
        json.put("resultCap", resultCap);
        json.put("pageSize", pageSize);
        json.put("searchType", searchType.name());
        json.put("mapSearch", mapSearch);
        json.put("mapView", mapView);
        json.put("gpsSearch", gpsSearch);
        json.put("boundedSearch", boundedSearch);
        json.put("locationFilterEnabled", locationFilterEnabled);
        json.put("saved", saved);
        json.put("persistent", persistent);
        json.put("hideButtonBar", hideButtonBar);
        json.put("initialized", initialized);
        if (searchItem != null)
        {
            json.put("searchItem", MraSearchItem.Companion.serializeList(Collections.singletonList(searchItem)));
        }
        return json;
    }

    /** Where on the map: the region, the zoom box, the centre and the polygons. */
    private void writeLocation(JSONObject json) throws JSONException
    {
        if (region != null)
        {
            json.put("region", regionToJson(region));
        }
        if (zoomRegion != null)
        {
            json.put("zoomRegion", regionToJson(zoomRegion));
        }
        if (center != null)
        {
            // The centre is written as [latitude, longitude]; read takes index 0 and then index 1
            // in that order.
            json.put("center", new JSONArray().put(center.getLatitude()).put(center.getLongitude()));
        }
        json.putOpt("geoBounds", geoBounds);
        // Empty polygon lists are not written, so they read back as null; getPolygons and
        // hasDrawnBounds treat null and empty alike.
        if (polygons != null && !polygons.isEmpty())
        {
            json.put("polygons", polygonsToJson(polygons));
        }
        if (boundaryPolygons != null && !boundaryPolygons.isEmpty())
        {
            json.put("boundaryPolygons", polygonsToJson(boundaryPolygons));
        }
    }

    private void read(JSONObject json) throws JSONException
    {
        JSONObject b = json.optJSONObject("booleans");
        if (b != null)
        {
            for (Iterator<String> keys = b.keys(); keys.hasNext(); )
            {
                String key = keys.next();
                booleans.put(key, b.getBoolean(key));
            }
        }
        JSONObject d = json.optJSONObject("dates");
        if (d != null)
        {
            for (Iterator<String> keys = d.keys(); keys.hasNext(); )
            {
                String key = keys.next();
                dates.put(key, d.getLong(key));
            }
        }
        JSONObject r = json.optJSONObject("ranges");
        if (r != null)
        {
            for (Iterator<String> keys = r.keys(); keys.hasNext(); )
            {
                String key = keys.next();
                JSONObject range = r.getJSONObject(key);
                OptionItem minItem = itemFromJson(range.optJSONObject("minItem"));
                OptionItem maxItem = itemFromJson(range.optJSONObject("maxItem"));
                // Items win over numbers, as in writeFilters. Only when neither item is present
                // are min and max required, and a missing one throws JSONException.
                if (minItem != null || maxItem != null)
                {
                    ranges.put(key, new RangeValue(minItem, maxItem));
                }
                else
                {
                    ranges.put(key, new RangeValue(range.getDouble("min"), range.getDouble("max")));
                }
            }
        }
        JSONObject o = json.optJSONObject("options");
        if (o != null)
        {
            for (Iterator<String> keys = o.keys(); keys.hasNext(); )
            {
                String key = keys.next();
                JSONArray array = o.getJSONArray(key);
                ArrayList<OptionItem> items = new ArrayList<OptionItem>(array.length());
                for (int i = 0; i < array.length(); i++)
                {
                    // getJSONObject throws for a non-object element, so every stored option item
                    // is non-null.
                    items.add(itemFromJson(array.getJSONObject(i)));
                }
                options.put(key, items);
            }
        }
        JSONArray sorts = json.optJSONArray("sort");
        for (int i = 0; sorts != null && i < sorts.length(); i++)
        {
            JSONObject sort = sorts.getJSONObject(i);
            // A missing field name becomes an empty string, but a missing order throws.
            sortFields.add(new SortField(sort.optString("field"), SortField.SortOrder.valueOf(sort.getString("order"))));
        }
        // readStrings appends and relies on the lists of a fresh instance being empty.
        readStrings(json.optJSONArray("propertyIds"), propertyIds);
        readStrings(json.optJSONArray("userIds"), userIds);
        readStrings(json.optJSONArray("listingIds"), listingIds);
        readStrings(json.optJSONArray("mlsNumbers"), mlsNumbers);
        // string() keeps absent keys null instead of the empty string optString would give.
        searchText = string(json, "searchText");
        locationText = string(json, "locationText");
        searchCategory = string(json, "searchCategory");
        searchTitle = string(json, "searchTitle");
        mlsNumber = string(json, "mlsNumber");
        agentId = string(json, "agentId");
        address = string(json, "address");
        cityOrZip = string(json, "cityOrZip");
        savedSearchId = string(json, "savedSearchId");
        regionName = string(json, "regionName");
        boundaryName = string(json, "boundaryName");
        boundaryUrl = string(json, "boundaryUrl");
        keyword = string(json, "keyword");
        geoBounds = string(json, "geoBounds");
        mlsId = json.optInt("mlsId");
        maxResults = json.optInt("maxResults");
        resultCap = json.optInt("resultCap");
        pageSize = json.optInt("pageSize");
        if (json.has("searchType"))
        {
            // The type is replaced only when the key is present; an unknown name throws
            // IllegalArgumentException rather than falling back to LAST_MAP.
            searchType = HomeOptions.SearchType.valueOf(json.getString("searchType"));
        }
        mapSearch = json.optBoolean("mapSearch", true);
        mapView = json.optBoolean("mapView", true);
        gpsSearch = json.optBoolean("gpsSearch");
        boundedSearch = json.optBoolean("boundedSearch");
        locationFilterEnabled = json.optBoolean("locationFilterEnabled", true);
        saved = json.optBoolean("saved");
        persistent = json.optBoolean("persistent");
        hideButtonBar = json.optBoolean("hideButtonBar");
        initialized = json.optBoolean("initialized");
        if (json.has("searchItem"))
        {
            List<MraSearchItem> items = MraSearchItem.Companion.parseList(json.getString("searchItem"));
            // A null or empty parsed list leaves searchItem null.
            searchItem = items != null && !items.isEmpty() ? items.get(0) : null;
        }
        // Both boxes come back as CoordinateRegionMinMax, whatever region type was set before
        // writing.
        region = regionFromJson(json.optJSONArray("region"));
        zoomRegion = regionFromJson(json.optJSONArray("zoomRegion"));
        JSONArray c = json.optJSONArray("center");
        if (c != null)
        {
            center = new Coordinate(c.getDouble(0), c.getDouble(1));
        }
        polygons = polygonsFromJson(json.optJSONArray("polygons"));
        boundaryPolygons = polygonsFromJson(json.optJSONArray("boundaryPolygons"));
    }

    /**
     * Absent keys give null. Present ones go through optString, so a number or boolean stored
     * under a string key comes back as its text.
     */
    private static String string(JSONObject json, String key)
    {
        return json.has(key) ? json.optString(key) : null;
    }

    private static void readStrings(JSONArray array, List<String> target) throws JSONException
    {
        for (int i = 0; array != null && i < array.length(); i++)
        {
            target.add(array.getString(i));
        }
    }

    /**
     * The subtitle is written under label and read back into the same constructor slot. number is
     * always written, and match is written by its enum name.
     */
    private static JSONObject itemToJson(OptionItem item) throws JSONException
    {
        JSONObject json = new JSONObject();
        json.putOpt("display", item.getDisplayName());
        json.putOpt("value", item.getValue());
        json.put("number", item.getNumber());
        json.putOpt("type", item.getType());
        json.putOpt("label", item.getSubtitle());
        json.putOpt("group", item.getGroup());
        json.put("match", item.getMatchType().name());
        return json;
    }

    private static OptionItem itemFromJson(JSONObject json)
    {
        if (json == null)
        {
            return null;
        }
        // Arguments in order: display, value, number, type, label. number falls back to -1 only
        // when the key is absent.
        OptionItem item = new OptionItem(string(json, "display"), string(json, "value"), json.optInt("number", -1),
                string(json, "type"), string(json, "label"));
        item.setGroup(string(json, "group"));
        // A missing match reads as ALL; an unknown name throws IllegalArgumentException.
        item.setMatchType(OptionItem.MatchType.valueOf(json.optString("match", OptionItem.MatchType.ALL.name())));
        return item;
    }

    /** Each polygon as its rings, the enclosing one first, each a list of [latitude, longitude]. */
    private static JSONArray polygonsToJson(List<CoordinateRegionPolygon> polygons) throws JSONException
    {
        JSONArray array = new JSONArray();
        for (CoordinateRegionPolygon polygon : polygons)
        {
            JSONArray rings = new JSONArray();
            // The enclosing ring goes first, so polygonsFromJson can take ring 0 as the outline
            // and every later ring as a hole.
            rings.put(ringToJson(polygon.getEnclosingPoints()));
            for (List<Coordinate> hole : polygon.getHoles())
            {
                rings.put(ringToJson(hole));
            }
            array.put(rings);
        }
        return array;
    }

    private static JSONArray ringToJson(List<Coordinate> ring) throws JSONException
    {
        JSONArray array = new JSONArray();
        for (Coordinate point : ring)
        {
            array.put(new JSONArray().put(point.getLatitude()).put(point.getLongitude()));
        }
        return array;
    }

    private static List<CoordinateRegionPolygon> polygonsFromJson(JSONArray array) throws JSONException
    {
        if (array == null)
        {
            return null;
        }
        List<CoordinateRegionPolygon> polygons = new ArrayList<CoordinateRegionPolygon>(array.length());
        for (int i = 0; i < array.length(); i++)
        {
            JSONArray rings = array.getJSONArray(i);
            CoordinateRegionPolygon polygon = new CoordinateRegionPolygon();
            for (int r = 0; r < rings.length(); r++)
            {
                JSONArray ring = rings.getJSONArray(r);
                List<Coordinate> points = new ArrayList<Coordinate>(ring.length());
                for (int k = 0; k < ring.length(); k++)
                {
                    points.add(new Coordinate(ring.getJSONArray(k).getDouble(0), ring.getJSONArray(k).getDouble(1)));
                }
                // A polygon with no rings is added without enclosing points. Three rings give one
                // outline and two holes.
                if (r == 0)
                {
                    polygon.setEnclosingPoints(points);
                }
                else
                {
                    polygon.addHole(points);
                }
            }
            polygons.add(polygon);
        }
        return polygons;
    }

    private static JSONArray regionToJson(CoordinateRegion region) throws JSONException
    {
        // The order is minLat, minLon, maxLat, maxLon, and regionFromJson reads the same four
        // positions back.
        return new JSONArray().put(region.getMinLatitude()).put(region.getMinLongitude())
                .put(region.getMaxLatitude()).put(region.getMaxLongitude());
    }

    private static CoordinateRegionMinMax regionFromJson(JSONArray array) throws JSONException
    {
        if (array == null)
        {
            return null;
        }
        return new CoordinateRegionMinMax(array.getDouble(0), array.getDouble(1), array.getDouble(2), array.getDouble(3));
    }

    // -------[copies and resets]----------------//

    public FilterCriteria duplicate()
    {
        try
        {
            // Makes a deep copy through the JSON text, so the copy's maps, lists, items and
            // polygons are new objects. serialize drops the offset, so it is copied by hand.
            FilterCriteria copy = parse(serialize());
            copy.offset = offset;
            return copy;
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public FilterCriteria copy()
    {
        return duplicate();
    }

    /**
     * 0 when this search equals the other; 2 when the filters differ (listings found for the other
     * no longer apply); 1 when only the place on the map differs. Drawn polygons are not compared
     * (the caller subsets its listings by them).
     */
    public int compare(FilterCriteria other)
    {
        // Without another search to compare against, the loaded listings cannot be reused.
        if (other == null)
        {
            return 2;
        }
        try
        {
            // Every filter, id, text and flag takes part, including saved and initialized. For
            // example, two searches that differ only in searchTitle return 2.
            if (!writeFilters().toString().equals(other.writeFilters().toString()))
            {
                return 2;
            }
            // The location is rebuilt from the region, the zoom box, the centre's text and
            // geoBounds. The polygon lists themselves are not compared, though drawn shapes still
            // count through their GeoJSON in geoBounds.
            JSONObject mine = new JSONObject();
            JSONObject theirs = new JSONObject();
            if (region != null)
            {
                mine.put("region", regionToJson(region));
            }
            if (other.region != null)
            {
                theirs.put("region", regionToJson(other.region));
            }
            if (zoomRegion != null)
            {
                mine.put("zoomRegion", regionToJson(zoomRegion));
            }
            if (other.zoomRegion != null)
            {
                theirs.put("zoomRegion", regionToJson(other.zoomRegion));
            }
            mine.putOpt("center", center != null ? center.toString() : null);
            theirs.putOpt("center", other.center != null ? other.center.toString() : null);
            mine.putOpt("geoBounds", geoBounds);
            theirs.putOpt("geoBounds", other.geoBounds);
            // A different offset returns 1 even when the place on the map is the same.
            if (offset != other.offset)
            {
                return 1;
            }
            return mine.toString().equals(theirs.toString()) ? 0 : 1;
        }
        catch (JSONException e)
        {
            // If either side cannot be written, the filters count as different.
            return 2;
        }
    }

    /** A new, empty search. */
    public void reset()
    {
        // A fresh instance supplies the initialiser defaults for searchType, mapSearch and
        // mapView, so reset follows any change to those initialisers.
        FilterCriteria empty = new FilterCriteria();
        clearFieldValues();
        sortFields.clear();
        propertyIds.clear();
        userIds.clear();
        listingIds.clear();
        mlsNumbers.clear();
        searchText = locationText = searchCategory = searchTitle = null;
        mlsNumber = agentId = address = cityOrZip = savedSearchId = regionName = null;
        boundaryName = boundaryUrl = geoBounds = keyword = null;
        mlsId = maxResults = resultCap = pageSize = offset = 0;
        searchType = empty.searchType;
        mapSearch = empty.mapSearch;
        mapView = empty.mapView;
        gpsSearch = boundedSearch = saved = persistent = hideButtonBar = initialized = false;
        locationFilterEnabled = true;
        region = null;
        zoomRegion = null;
        center = null;
        polygons = null;
        boundaryPolygons = null;
        searchItem = null;
    }

    /**
     * Drops the filters and what the search looked for; the place on the map stays. The brand's
     * checkbox defaults (mraSearchFieldList "defaultValue") and default statuses (those the filter
     * screen shows) are set; the filter screen applies the other defaults as it shows the fields.
     */
    public FilterCriteria resetToDefaults()
    {
        // The map place and search type survive reset; the centre, polygons and gpsSearch do not.
        CoordinateRegion keepRegion = region;
        CoordinateRegionMinMax keepZoom = zoomRegion;
        HomeOptions.SearchType keepType = searchType;
        reset();
        region = keepRegion;
        zoomRegion = keepZoom;
        // A LIST or REGION_LIST type becomes LAST_MAP; any other kept type, such as GPS, stays as
        // it was.
        searchType = keepType == HomeOptions.SearchType.LIST || keepType == HomeOptions.SearchType.REGION_LIST
                ? HomeOptions.SearchType.LAST_MAP : keepType;
        // Without a field list from the brand config, no checkbox defaults are applied.
        List<Bundle> fields = BrandConfig.getInstance().getParcelableList("mraSearchFieldList");
        if (fields != null)
        {
            for (Bundle field : fields)
            {
                Object value = field.get("defaultValue");
                // Only Boolean defaults of checkbox fields are set here. Non-Boolean defaults, and
                // Boolean defaults of other field types, are skipped.
                if (value instanceof Boolean && SearchFieldType.fromString(field.getString("fieldType")) == SearchFieldType.CHECKBOX)
                {
                    setBoolean(field.getString("fieldName"), (Boolean) value);
                }
            }
        }
        // The account's default statuses replace whatever status selection reset left.
        setOptions(PropertyField.PROPERTY_STATUS, AccountUtils.getDefaultStatuses());
        initialized = true;
        // Returns this, so a new search can be set up in one expression.
        return this;
    }

    public void setDefaults()
    {
        resetToDefaults();
    }

    public void setInitialized(boolean initialized)
    {
        this.initialized = initialized;
    }

    public boolean isInitialized()
    {
        return initialized;
    }

    /** Drops what belongs to one run only: the result offset. */
    public void clearTransientState()
    {
        offset = 0;
    }

    /** Drops the typed search and location, which belong to the previous search context. */
    public void clearSearchState()
    {
        searchText = null;
        locationText = null;
        offset = 0;
    }

    /** Drops every checkbox, date, range and option value. */
    public void clearFieldValues()
    {
        booleans.clear();
        dates.clear();
        ranges.clear();
        options.clear();
    }

    public void clearField(String fieldName, SearchFieldType fieldType)
    {
        if (fieldName == null)
        {
            return;
        }
        // A null type falls to the default branch and removes the name from all four maps.
        switch (fieldType != null ? fieldType : SearchFieldType.UNKNOWN)
        {
            case CHECKBOX:
                booleans.remove(fieldName);
                break;
            case DATE:
                dates.remove(fieldName);
                break;
            case MIN_RANGE:
            case MAX_RANGE:
            // All three range kinds share the ranges map.
            case MIN_MAX_RANGE:
                ranges.remove(fieldName);
                break;
            case OPTION_LIST:
                options.remove(fieldName);
                break;
            default:
                booleans.remove(fieldName);
                dates.remove(fieldName);
                ranges.remove(fieldName);
                options.remove(fieldName);
                break;
        }
    }

    /** Drops the property status selection. */
    public void clearStatuses()
    {
        options.remove(PropertyField.PROPERTY_STATUS.getName());
    }

    /** Drops the selected statuses that need a login (sold listings are shown to members only). */
    public void clearRestrictedFilters()
    {
        ArrayList<OptionItem> statuses = getOptions(PropertyField.PROPERTY_STATUS);
        if (statuses != null)
        {
            // Removes statuses in place from the stored list, so an all-sold selection leaves an
            // empty list. getOptions then returns it empty, not null, while hasOptions reports
            // none.
            for (Iterator<OptionItem> it = statuses.iterator(); it.hasNext(); )
            {
                if (isRestrictedStatus(it.next()))
                {
                    it.remove();
                }
            }
        }
    }

    /** Drops what ties the search to one saved search or listing set. */
    public void clearCriteriaId()
    {
        savedSearchId = null;
        saved = false;
        // userIds and mlsNumbers are kept; only the saved-search link and the listing and property
        // ids are cleared.
        listingIds.clear();
        propertyIds.clear();
    }

    // -------[restrictions]---------------------//

    /** A status option whose type (or value) is a sold status. */
    private static boolean isRestrictedStatus(OptionItem item)
    {
        if (item == null)
        {
            return false;
        }
        // The configured status list is checked first, so a stored item is judged by the type the
        // brand now gives its value. Without a match, the item's own type is used.
        OptionList statusList = HomeOptions.getOptionsFor(PropertyField.PROPERTY_STATUS.getName());
        OptionItem configured = statusList != null ? statusList.findByValue(item.getValue()) : null;
        String type = configured != null ? configured.getType() : item.getType();
        if (type == null)
        {
            // With no type at all, the value itself is passed to PropertyStatus.fromString.
            type = item.getValue();
        }
        return HomeOptions.PropertyStatus.fromString(type) == HomeOptions.PropertyStatus.SOLD;
    }

    /** True when the search shows listings that only signed-in users may see (sold listings). */
    public boolean requiresLogin()
    {
        ArrayList<OptionItem> statuses = getOptions(PropertyField.PROPERTY_STATUS);
        if (statuses != null)
        {
            for (OptionItem item : statuses)
            {
                if (isRestrictedStatus(item))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when the search (or, given a listing, that listing) needs VOW access: sold statuses
     * in the search, or a sold listing.
     */
    public boolean requiresVowAccess(HomeAnnotation annotation)
    {
        if (annotation != null)
        {
            // Given a listing, only that listing's status counts and the search's statuses are
            // ignored.
            return HomeOptions.PropertyStatus.fromString(annotation.getPropertyStatus()) == HomeOptions.PropertyStatus.SOLD;
        }
        return requiresLogin();
    }

    /** The listing status the server is asked for ("st"): 2 when only sold listings are searched, 0 otherwise. */
    public int getListingStatus()
    {
        ArrayList<OptionItem> statuses = getOptions(PropertyField.PROPERTY_STATUS);
        if (statuses == null || statuses.isEmpty())
        {
            return 0;
        }
        // Returns 2 only when every selected status is restricted. A sold-only selection gives 2,
        // sold plus any other status gives 0, and no selection gives 0.
        for (OptionItem item : statuses)
        {
            if (!isRestrictedStatus(item))
            {
                return 0;
            }
        }
        return 2;
    }

    // -------[checkboxes]-----------------------//

    public boolean getBoolean(String key)
    {
        // A null key, an absent value and a false value all give false.
        Boolean value = key != null ? booleans.get(key) : null;
        return value != null && value;
    }

    /**
     * This primitive overload cannot drop a key. The Boolean overload below removes the key on
     * null, and setCheckboxValue calls that one.
     */
    public void setBoolean(String key, boolean value)
    {
        if (key != null)
        {
            booleans.put(key, value);
        }
    }

    public void setBoolean(String key, Boolean value)
    {
        if (key != null)
        {
            if (value == null)
            {
                booleans.remove(key);
            }
            else
            {
                booleans.put(key, value);
            }
        }
    }

    /**
     * True for keys set to false as well.
     */
    public boolean hasBoolean(String key)
    {
        return booleans.containsKey(key);
    }

    /**
     * getFlag, isFlagSet, isBooleanFilter, isEnabled and the setters down to setEnabled all
     * forward to getBoolean or setBoolean. The PropertyField forms use the field's name as the
     * key.
     */
    public boolean getFlag(String key)
    {
        return getBoolean(key);
    }

    public boolean getFlag(PropertyField field)
    {
        return getBoolean(field.getName());
    }

    public void setFlag(String key, boolean value)
    {
        setBoolean(key, value);
    }

    public void setFlag(PropertyField field, boolean value)
    {
        setBoolean(field.getName(), value);
    }

    public boolean isFlagSet(PropertyField field)
    {
        return getFlag(field);
    }

    public boolean isBooleanFilter(String key)
    {
        return getBoolean(key);
    }

    public void setCheckboxValue(String key, Boolean value)
    {
        setBoolean(key, value);
    }

    public void setFieldChecked(PropertyField field, boolean checked)
    {
        setBoolean(field.getName(), checked);
    }

    public void setOption(String key, boolean value)
    {
        setBoolean(key, value);
    }

    public boolean isEnabled(String key)
    {
        return getBoolean(key);
    }

    public void setEnabled(String key, boolean enabled)
    {
        setBoolean(key, enabled);
    }

    /** The checkbox keys set (true or false). */
    public Set<String> getBooleanKeys()
    {
        // Returns a live view of the map's keys, so removing a key from it removes that checkbox
        // value.
        return booleans.keySet();
    }

    public Set<String> getBooleanFields()
    {
        return booleans.keySet();
    }

    /** Every field key that holds a value: checkboxes, dates, ranges and options. */
    public Set<String> getKeys()
    {
        // Builds a new set in which a name held in several maps appears once, in checkbox, date,
        // range, option order.
        Set<String> keys = new LinkedHashSet<String>(booleans.keySet());
        keys.addAll(dates.keySet());
        keys.addAll(ranges.keySet());
        keys.addAll(options.keySet());
        return keys;
    }

    /** The brand's extra checkbox fields that are checked: listings must have these features. */
    public Set<String> getRequiredFeatures()
    {
        Set<String> keys = new LinkedHashSet<String>();
        for (Map.Entry<String, Boolean> entry : booleans.entrySet())
        {
            // Only checked values count; a field set to false is not required.
            if (entry.getValue() && isExtraField(entry.getKey()))
            {
                keys.add(entry.getKey());
            }
        }
        return keys;
    }

    private static boolean isExtraField(String name)
    {
        // A name must be an extra field by PropertyField.fromString. Names containing
        // PropertyStatusToggle, names with the mra prefix (brand switches such as
        // mraEnableZoomLevelEnhancements, kept among the checkboxes) and the search bar key are
        // left out.
        return PropertyField.fromString(name) == PropertyField.EXTRA_FIELD && !name.contains("PropertyStatusToggle")
                && !name.startsWith("mra") && !ALL_WITH_SEARCH.equals(name);
    }

    /** A checkbox field set (true or false). */
    public boolean hasFilter(PropertyField field)
    {
        // Counts a field set to false, which hasField does not.
        return booleans.containsKey(field.getName());
    }

    /** The field holds a value: a checked checkbox, a date, a range or options. */
    public boolean hasField(PropertyField field)
    {
        String name = field.getName();
        // An unchecked checkbox or an empty option list does not count.
        return getBoolean(name) || dates.containsKey(name) || ranges.containsKey(name) || hasOptions(name);
    }

    // -------[dates]----------------------------//

    public Date getDate(String key)
    {
        Long time = key != null ? dates.get(key) : null;
        return time != null ? new Date(time) : null;
    }

    public Date getDateFilter(String key)
    {
        return getDate(key);
    }

    public boolean hasDate(String key)
    {
        return dates.containsKey(key);
    }

    /** The date in milliseconds; -1 when none. */
    public long getTimestamp(PropertyField field)
    {
        Long time = dates.get(field.getName());
        return time != null ? time : -1;
    }

    public void setDate(String key, Date date)
    {
        if (key == null)
        {
            return;
        }
        if (date == null)
        {
            dates.remove(key);
        }
        else
        {
            dates.put(key, date.getTime());
        }
    }

    public void setDateValue(String key, Date date)
    {
        setDate(key, date);
    }

    /** The brand's extra date fields set. */
    public Set<String> getDateFields()
    {
        Set<String> keys = new LinkedHashSet<String>();
        for (String key : dates.keySet())
        {
            // Only extra fields are listed, filtered as in isExtraField.
            if (isExtraField(key))
            {
                keys.add(key);
            }
        }
        return keys;
    }

    public boolean hasOpenHouseFilter()
    {
        return getFlag(PropertyField.OPEN_HOUSE);
    }

    /** The open house kind chosen (public, broker or both); both when none is. */
    public HomeOptions.OpenHouseType getOpenHouseType()
    {
        OptionItem item = getItem(PropertyField.OPEN_HOUSE_TYPE);
        if (item != null)
        {
            for (HomeOptions.OpenHouseType type : HomeOptions.OpenHouseType.values())
            {
                // Compares each enum's toString with the option's value, ignoring case; no option
                // or no match gives BOTH.
                if (type.toString().equalsIgnoreCase(item.getValue()))
                {
                    return type;
                }
            }
        }
        return HomeOptions.OpenHouseType.BOTH;
    }

    // -------[ranges]---------------------------//

    public RangeValue getRange(String key)
    {
        return key != null ? ranges.get(key) : null;
    }

    public RangeValue getRange(PropertyField field)
    {
        return getRange(field.getName());
    }

    public RangeValue getRangeValue(String key)
    {
        return getRange(key);
    }

    public RangeValue getRangeValue(PropertyField field)
    {
        return getRange(field.getName());
    }

    public RangeValue rangeValue(PropertyField field)
    {
        return getRange(field.getName());
    }

    public boolean hasRange(String key)
    {
        return ranges.containsKey(key);
    }

    /** Sets the range; null (or the open range) drops it. */
    public void setRange(String key, RangeValue range)
    {
        if (key == null)
        {
            return;
        }
        // An unbounded range is dropped, so after setRange, hasRange means at least one bound is
        // set.
        if (range == null || range.isUnbounded())
        {
            ranges.remove(key);
        }
        else
        {
            ranges.put(key, range);
        }
    }

    public void setRangeValue(String key, RangeValue range)
    {
        setRange(key, range);
    }

    /** The brand's extra range fields set. */
    public Set<String> getRangeFields()
    {
        Set<String> keys = new LinkedHashSet<String>();
        for (String key : ranges.keySet())
        {
            if (isExtraField(key))
            {
                keys.add(key);
            }
        }
        return keys;
    }

    // -------[options]--------------------------//

    /** The options selected for the field; null when none are set. */
    public ArrayList<OptionItem> getOptions(String key)
    {
        return key != null ? options.get(key) : null;
    }

    public ArrayList<OptionItem> getOptions(PropertyField field)
    {
        return getOptions(field.getName());
    }

    public ArrayList<OptionItem> getOptionItems(PropertyField field)
    {
        return getOptions(field.getName());
    }

    /**
     * The cast is unchecked. A caller asking for a subtype gets a ClassCastException only when it
     * reads an element of another type.
     */
    @SuppressWarnings("unchecked")
    public <T extends OptionItem> List<T> optionItems(PropertyField field)
    {
        return (List<T>) getOptions(field.getName());
    }

    /**
     * getOptionsFor, getSelectedOptions and getValues return the same stored list as getOptions.
     */
    public ArrayList<OptionItem> getOptionsFor(String key)
    {
        return getOptions(key);
    }

    public ArrayList<OptionItem> getSelectedOptions(String key)
    {
        return getOptions(key);
    }

    public List<OptionItem> getValues(String key)
    {
        return getOptions(key);
    }

    /** The first option selected for the field; null when none is. */
    public OptionItem getItem(PropertyField field)
    {
        ArrayList<OptionItem> items = getOptions(field);
        // Only the first option counts; getOpenHouseType reads the open house type this way.
        return items != null && !items.isEmpty() ? items.get(0) : null;
    }

    public boolean hasOptions(String key)
    {
        ArrayList<OptionItem> items = getOptions(key);
        return items != null && !items.isEmpty();
    }

    /** Sets the options of the field; null drops them. */
    public void setOptions(String key, List<OptionItem> items)
    {
        if (key == null)
        {
            return;
        }
        if (items == null)
        {
            options.remove(key);
        }
        else
        {
            // The list is copied so later changes to the caller's list do not reach this search.
            // An empty list is stored, not dropped.
            options.put(key, new ArrayList<OptionItem>(items));
        }
    }

    public void setOptions(PropertyField field, List<OptionItem> items)
    {
        setOptions(field.getName(), items);
    }

    public void setOptionItems(PropertyField field, List<OptionItem> items)
    {
        setOptions(field.getName(), items);
    }

    public void setOptionValues(String key, List<OptionItem> items)
    {
        setOptions(key, items);
    }

    public void setSelectedOptions(String key, List<OptionItem> items)
    {
        setOptions(key, items);
    }

    public void setFieldOptions(PropertyField field, List<OptionItem> items)
    {
        setOptions(field.getName(), items);
    }

    public void setPropertyOptions(PropertyField field, List<OptionItem> items)
    {
        setOptions(field.getName(), items);
    }

    /** Selects the options of the field's list whose values are given; null drops the selection. */
    public void setPropertyValues(PropertyField field, List<String> values)
    {
        if (values == null)
        {
            // null drops the field's selection, while an empty list stores an empty selection.
            setOptions(field, null);
            return;
        }
        OptionList list = HomeOptions.getOptionsFor(field.getName());
        ArrayList<OptionItem> items = new ArrayList<OptionItem>(values.size());
        for (String value : values)
        {
            OptionItem item = list != null ? list.findByValue(value) : null;
            // A value missing from the brand's list, or given when there is no list, is kept as a
            // plain item named by the value itself.
            items.add(item != null ? item : new OptionItem(value, value));
        }
        setOptions(field, items);
    }

    /** Selects the brand's statuses of that kind (those whose type, or else value, names it). */
    public void setPropertyStatus(HomeOptions.PropertyStatus status)
    {
        OptionList list = HomeOptions.getOptionsFor(PropertyField.PROPERTY_STATUS.getName());
        ArrayList<OptionItem> items = new ArrayList<OptionItem>();
        for (int i = 0; list != null && i < list.getCount(); i++)
        {
            OptionItem item = list.getItem(i);
            // An item without a type is matched by its value, and the comparison ignores case.
            String type = item.getType() != null ? item.getType() : item.getValue();
            if (status.getName().equalsIgnoreCase(type))
            {
                items.add(item);
            }
        }
        // With no list or no match, an empty selection is stored, which hasOptions treats as none.
        setOptions(PropertyField.PROPERTY_STATUS, items);
    }

    /** The brand's extra option fields set (status, type and the other listed fields are searched otherwise). */
    public Set<String> getOptionFieldNames()
    {
        Set<String> keys = new LinkedHashSet<String>();
        for (String key : options.keySet())
        {
            if (isExtraField(key))
            {
                keys.add(key);
            }
        }
        return keys;
    }

    public Set<String> getOptionFields()
    {
        // Returns a live view over every option field, extra or not.
        return options.keySet();
    }

    // -------[sort]-----------------------------//

    public int getSortFieldCount()
    {
        return sortFields.size();
    }

    public SortField getSortField(int index)
    {
        // Throws IndexOutOfBoundsException for an index outside 0 to getSortFieldCount() - 1.
        return sortFields.get(index);
    }

    public void clearSortFields()
    {
        sortFields.clear();
    }

    public void addSortField(String fieldName, SortField.SortOrder order)
    {
        sortFields.add(new SortField(fieldName, order));
    }

    public void addSort(String fieldName, SortField.SortOrder order)
    {
        addSortField(fieldName, order);
    }

    /** Makes this the only sort. */
    public void setSortField(String fieldName, SortField.SortOrder order)
    {
        sortFields.clear();
        addSortField(fieldName, order);
    }

    public void setSort(String fieldName, SortField.SortOrder order)
    {
        setSortField(fieldName, order);
    }

    // -------[where]----------------------------//

    public CoordinateRegion getRegion()
    {
        return region;
    }

    public void setRegion(CoordinateRegion region)
    {
        this.region = region;
    }

    /** A region around a point (the GPS search). */
    public void setRegionCenter(CoordinateRegionCenterSpan region)
    {
        this.region = region;
        // The centre is taken from the region's point, and null clears both the region and the
        // centre.
        this.center = region != null ? new Coordinate(region.getLatitude(), region.getLongitude()) : null;
    }

    public CoordinateRegionMinMax getZoomRegion()
    {
        return zoomRegion;
    }

    public void setZoomRegion(CoordinateRegionMinMax zoomRegion)
    {
        this.zoomRegion = zoomRegion;
    }

    public Coordinate getCenter()
    {
        return center;
    }

    public void setCenter(double latitude, double longitude)
    {
        // Sets only the centre; the region is unchanged.
        center = new Coordinate(latitude, longitude);
    }

    public void setCenterCoordinate(Coordinate center)
    {
        this.center = center;
    }

    /** The polygons listings must lie in: the drawn shapes, else the boundary's. */
    public List<CoordinateRegionPolygon> getPolygons()
    {
        // Drawn shapes win. An empty drawn list falls through to the boundary's polygons, which
        // may be null.
        if (polygons != null && !polygons.isEmpty())
        {
            return polygons;
        }
        return boundaryPolygons;
    }

    public List<CoordinateRegionPolygon> getRegions()
    {
        return getPolygons();
    }

    public void setPolygons(List<CoordinateRegionPolygon> polygons)
    {
        this.polygons = polygons;
        // geoBounds follows the drawn shapes: a null or empty list clears it, even when it held a
        // boundary's GeoJSON.
        geoBounds = polygons != null && !polygons.isEmpty() ? GeoJson.toFeatureJson(polygons) : null;
    }

    public void setGeoShape(List<CoordinateRegionPolygon> polygons)
    {
        setPolygons(polygons);
    }

    public String getGeoBounds()
    {
        return geoBounds;
    }

    public void setGeoBounds(String geoBounds)
    {
        this.geoBounds = geoBounds;
    }

    /** Shapes were drawn on the map. */
    public boolean hasDrawnBounds()
    {
        return polygons != null && !polygons.isEmpty();
    }

    public boolean isPolygonSearch()
    {
        return hasDrawnBounds();
    }

    public void setBoundaryName(String boundaryName)
    {
        this.boundaryName = boundaryName;
    }

    public String getBoundaryName()
    {
        return boundaryName;
    }

    public void setBoundaryUrl(String boundaryUrl)
    {
        this.boundaryUrl = boundaryUrl;
    }

    /** The boundary's polygons; as GeoJSON they are also the geo_bounds of a bounded search. */
    public void setBoundaryPolygons(List<CoordinateRegionPolygon> polygons)
    {
        boundaryPolygons = polygons;
        // geoBounds is overwritten only when there are polygons. null leaves the previous GeoJSON
        // in place, and a later setPolygons(null) clears it.
        if (polygons != null && !polygons.isEmpty())
        {
            geoBounds = GeoJson.toFeatureJson(polygons);
        }
    }

    public boolean hasBoundary()
    {
        return boundaryPolygons != null && !boundaryPolygons.isEmpty();
    }

    public boolean isBoundedSearch()
    {
        return boundedSearch;
    }

    public void setBoundedSearch(boolean boundedSearch)
    {
        this.boundedSearch = boundedSearch;
        // Turning the bounded search off drops the boundary's name, link and polygons, but
        // geoBounds stays.
        if (!boundedSearch)
        {
            boundaryPolygons = null;
            boundaryName = null;
            boundaryUrl = null;
        }
    }

    public void setRegionName(String regionName)
    {
        this.regionName = regionName;
    }

    public String getRegionName()
    {
        return regionName;
    }

    public void setLocationFilterEnabled(boolean enabled)
    {
        locationFilterEnabled = enabled;
    }

    public boolean isLocationFilterEnabled()
    {
        return locationFilterEnabled;
    }

    // -------[search kind]----------------------//

    public HomeOptions.SearchType getSearchType()
    {
        return searchType;
    }

    public void setSearchType(HomeOptions.SearchType searchType)
    {
        this.searchType = searchType != null ? searchType : HomeOptions.SearchType.LAST_MAP;
    }

    public boolean isMapSearch()
    {
        return mapSearch;
    }

    public void setMapSearch(boolean mapSearch)
    {
        this.mapSearch = mapSearch;
    }

    public boolean isMapView()
    {
        return mapView;
    }

    public void setMapView(boolean mapView)
    {
        this.mapView = mapView;
    }

    public void setGpsSearch(boolean gpsSearch)
    {
        this.gpsSearch = gpsSearch;
        if (gpsSearch)
        {
            // Turning GPS on also switches the search type; turning it off leaves the type as it
            // is.
            searchType = HomeOptions.SearchType.GPS;
        }
    }

    /** A map search by the zoom box (the brand's zoom level enhancements). */
    public boolean isZoomSearch()
    {
        // Needs both a zoom box and the brand switch stored among the checkboxes.
        return zoomRegion != null && getBoolean("mraEnableZoomLevelEnhancements");
    }

    public boolean isFavoriteSearch()
    {
        return getFlag(PropertyField.FAVORITE);
    }

    public boolean isFavoritesSearch()
    {
        return isFavoriteSearch();
    }

    public boolean isFavoritesOnly()
    {
        return isFavoriteSearch();
    }

    public boolean isHiddenOnly()
    {
        return getFlag(PropertyField.HIDDEN_LISTING);
    }

    public boolean isHistorySearch()
    {
        return isHiddenOnly();
    }

    public boolean isMlsSearch()
    {
        // TextUtils.isEmpty covers both null and the empty string.
        return !TextUtils.isEmpty(mlsNumber) || !mlsNumbers.isEmpty();
    }

    /** The search looks up listings named by the search bar (a listing or MLS number suggestion). */
    public boolean isListingSearch()
    {
        return searchItem != null && searchItem.getType() == HomeOptions.SearchItem.LISTING;
    }

    public boolean isCurrentLocationSearch()
    {
        // Any one of the flag, the GPS type or a current-location item from the search bar makes
        // this a current location search.
        return gpsSearch || searchType == HomeOptions.SearchType.GPS
                || (searchItem != null && searchItem.getType() == HomeOptions.SearchItem.CURRENT_LOCATION);
    }

    public boolean isSubtypeOnly()
    {
        return getBoolean("subtypeOnly");
    }

    // -------[what]-----------------------------//

    public String getSearchText()
    {
        return searchText;
    }

    public void setSearchText(String searchText)
    {
        this.searchText = searchText;
    }

    /** The text as typed in the search bar. */
    public void setTypedText(String text)
    {
        // Both texts get the same value, and clearSearchState later drops both.
        searchText = text;
        locationText = text;
    }

    public String getLocationText()
    {
        return locationText;
    }

    public void setLocationText(String locationText)
    {
        this.locationText = locationText;
    }

    /** The listing (or area) picked in the search bar: the MLS number searched for. */
    public String getListingQuery()
    {
        return mlsNumber;
    }

    public void setListingQuery(String listingQuery)
    {
        this.mlsNumber = listingQuery;
    }

    public String getSearchCategory()
    {
        return searchCategory;
    }

    public void setSearchCategory(String searchCategory)
    {
        this.searchCategory = searchCategory;
    }

    public void setCategoryName(String categoryName)
    {
        setSearchCategory(categoryName);
    }

    public String getSearchTitle()
    {
        return searchTitle;
    }

    public void setSearchTitle(String searchTitle)
    {
        this.searchTitle = searchTitle;
    }

    public void setTitle(String title)
    {
        setSearchTitle(title);
    }

    /** The label of a listing set (a preset's title, such as "My Listings"). */
    public String getListingsLabel()
    {
        return searchTitle;
    }

    public String getListName()
    {
        return searchTitle;
    }

    public MraSearchItem getSearchItem()
    {
        return searchItem;
    }

    public MraSearchItem searchItem()
    {
        return searchItem;
    }

    public void setSearchItem(MraSearchItem searchItem)
    {
        this.searchItem = searchItem;
    }

    public String getMlsNumber()
    {
        return mlsNumber;
    }

    public void setMlsNumber(String mlsNumber)
    {
        this.mlsNumber = mlsNumber;
    }

    public List<String> getMlsNumbers()
    {
        return mlsNumbers;
    }

    public int getMlsId()
    {
        return mlsId;
    }

    public void setMlsId(int mlsId)
    {
        this.mlsId = mlsId;
    }

    public String getAgentId()
    {
        return agentId;
    }

    public void setAgentId(String agentId)
    {
        this.agentId = agentId;
    }

    public String getAddress()
    {
        return address;
    }

    public void setAddress(String address)
    {
        this.address = address;
    }

    public String getCityOrZip()
    {
        return cityOrZip;
    }

    public void setCityOrZip(String cityOrZip)
    {
        this.cityOrZip = cityOrZip;
    }

    public String getKeyword()
    {
        return keyword;
    }

    public List<String> getUserIds()
    {
        return userIds;
    }

    public List<String> getListingIds()
    {
        return listingIds;
    }

    public List<String> getSelectedListings()
    {
        return listingIds;
    }

    /** The one listing searched for; null unless exactly one is. */
    public String getListingId()
    {
        // Two or more ids give null, as does none.
        return listingIds.size() == 1 ? listingIds.get(0) : null;
    }

    public List<String> getPropertyIds()
    {
        return propertyIds;
    }

    public List<String> getPropertyUids()
    {
        return propertyIds;
    }

    public String getSavedSearchId()
    {
        return savedSearchId;
    }

    public void setSavedSearchId(String savedSearchId)
    {
        this.savedSearchId = savedSearchId;
    }

    public boolean isSaved()
    {
        return saved;
    }

    public void setSaved(boolean saved)
    {
        this.saved = saved;
    }

    public void setPersistent(boolean persistent)
    {
        this.persistent = persistent;
    }

    public boolean isPersistent()
    {
        return persistent;
    }

    public boolean isHideButtonBar()
    {
        return hideButtonBar;
    }

    public void setHideButtonBar(boolean hideButtonBar)
    {
        this.hideButtonBar = hideButtonBar;
    }

    // -------[paging]---------------------------//

    public int getMaxResults()
    {
        return maxResults;
    }

    public void setMaxResults(int maxResults)
    {
        this.maxResults = maxResults;
    }

    /** The most results the server sends in full (mxcap); 0 for no cap. */
    public int getResultCap()
    {
        return resultCap;
    }

    public int getOffset()
    {
        return offset;
    }

    public void setOffset(int offset)
    {
        // Set here; reset, clearTransientState and clearSearchState put it back to 0.
        this.offset = offset;
    }

    /** One page of this many results: the most results and the cap. */
    public void setPageSize(int pageSize)
    {
        // Sets all three to the page size, so a page size of 50 makes maxResults and resultCap 50
        // as well.
        this.pageSize = pageSize;
        this.maxResults = pageSize;
        this.resultCap = pageSize;
    }

    // -------[Parcelable]------------------------//

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The JSON text goes first, then the offset that serialize leaves out; createFromParcel
        // reads them back in the same order.
        dest.writeString(serialize());
        dest.writeInt(offset);
    }

    public static final Creator<FilterCriteria> CREATOR = new Creator<FilterCriteria>()
    {
        @Override
        public FilterCriteria createFromParcel(Parcel source)
        {
            try
            {
                FilterCriteria criteria = parse(source.readString());
                criteria.offset = source.readInt();
                return criteria;
            }
            catch (JSONException e)
            {
                // A Creator cannot throw a checked exception, so unparsable text surfaces as an
                // unchecked one.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public FilterCriteria[] newArray(int size)
        {
            return new FilterCriteria[size];
        }
    };
}
