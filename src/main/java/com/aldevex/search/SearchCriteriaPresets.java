/*
 * Builds `FilterCriteria` for the app's named search categories. Each preset method first asks
 * `findCategory` for a brand-configured category bundle and fills in hardcoded defaults only when
 * none matches. It then always overwrites the title, category name and the fields that define that
 * preset. `findCategory` turns a config bundle into criteria by passing its field values through
 * `applyFieldValues` and `resolveOptionList`, its sort string through `applySort`, and its search
 * type through `parseSearchType`, which also decides the map flag. `resetCriteria` clears user-set
 * filters back to a current-location GPS map search.
 */
package com.aldevex.search;

import android.os.Bundle;
import android.text.TextUtils;

import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.StringResources;
import com.aldevex.config.BrandConfig;
import com.aldevex.models.RosterAgent;
import com.aldevex.search.HomeOptions.PropertyStatus;
import com.aldevex.search.HomeOptions.SearchType;
import com.aldevex.search.SortField.SortOrder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Contains default search criteria for various filters.
 */
public class SearchCriteriaPresets {

    /**
     * Find a search category preset by name matching that of a Search Category Bundle config value.
     * @param category name of the category to find
     * @return <code>FilterCriteria</code> built from the preset, if found, or <code>null</code>
     * if no matching category is configured or the name is empty
     */
    public static FilterCriteria findCategory(String category) {
        // Stays null unless a configured bundle matches, so the preset methods can test for null
        // and fall back to their own defaults.
        FilterCriteria filterCriteria = null;
        // A null or empty name skips the config lookup entirely and returns null.
        if (!TextUtils.isEmpty(category)) {
            BrandConfig config = BrandConfig.getInstance();
            // A missing category list is treated the same as no match.
            ArrayList<Bundle> searchCategories = config.getParcelableList("mraSearchCategoryList");
            if (searchCategories != null) {
                for (Bundle bundle : searchCategories) {
                    // Matching ignores case. The loop does not break, so if several bundles share
                    // a name, each builds fresh criteria and the last match is returned.
                    if (category.equalsIgnoreCase(bundle.getString("categoryName"))) {
                        filterCriteria = new FilterCriteria();
                        filterCriteria.setCategoryName(category);
                        filterCriteria.setHideButtonBar(bundle.getBoolean("hideButtonBar"));

                        // `maxResults` is set only when the key is present, so an absent key
                        // leaves the new criteria's own value in place.
                        if (bundle.containsKey("maxResults")) {
                            filterCriteria.setMaxResults(bundle.getInt("maxResults"));
                        }

                        // apply field values
                        ArrayList<Bundle> fieldValueList = bundle.getParcelableArrayList("searchFieldValueList");
                        // Field values and sort are applied before the search type, though none of
                        // these steps reads what the others set.
                        applyFieldValues(filterCriteria, fieldValueList);
                        applySort(filterCriteria, bundle.getString("listSort"));

                        // `parseSearchType` never returns null, so the switch below always has a
                        // value to dispatch on.
                        SearchType searchType = parseSearchType(bundle.getString("searchType"));
                        filterCriteria.setSearchType(searchType);

                        // GPS, region map and last map results show on a map. Every other type,
                        // including any later enum constant, is shown as a list.
                        switch (searchType) {
                            case GPS:
                            case REGION_MAP:
                            case LAST_MAP:
                                filterCriteria.setMapSearch(true);
                                break;

                            case REGION_LIST:
                            case LIST:
                            default:
                                filterCriteria.setMapSearch(false);
                                break;
                        }
                    }
                }
            }
        }

        return filterCriteria;
    }
    
    /**
     * @return <code>FilterCriteria</code> with default values for the My Listings filter
     */
    public static FilterCriteria myListings(String agentId) {
        // Whether or not a "My Listings" preset is configured, the agent id and names below are
        // applied afterwards, so a preset cannot override them.
        FilterCriteria filterCriteria = findCategory("My Listings");
        if (filterCriteria == null) {
            filterCriteria = new FilterCriteria();

            filterCriteria.setPropertyStatus(PropertyStatus.ACTIVE);
            filterCriteria.setFieldOptions(PropertyField.PROPERTY_TYPE, null);
            filterCriteria.setFieldChecked(PropertyField.CONTINGENCY, true);
            filterCriteria.setSearchType(SearchType.LIST);
            filterCriteria.setMapSearch(false);
        }
        // Applying the agent id after the lookup limits results to that agent even when the preset
        // came from config.
        filterCriteria.setAgentId(agentId);
        filterCriteria.setCategoryName("My Listings");
        filterCriteria.setTitle("My Listings");

        return filterCriteria;
    }

    protected static SearchType parseSearchType(String searchTypeCs) {
        // Any empty or unrecognised string falls back to GPS. For example, "Region" matches no
        // branch and yields GPS.
        SearchType searchType = SearchType.GPS;

        // Comparisons ignore case, so "regionmap" and "RegionMap" both give `REGION_MAP`.
        if (!TextUtils.isEmpty(searchTypeCs)) {
            if (searchTypeCs.equalsIgnoreCase("GPS")) {
                searchType = SearchType.GPS;
            }
            else if (searchTypeCs.equalsIgnoreCase("LastMap")) {
                searchType = SearchType.LAST_MAP;
            }
            else if (searchTypeCs.equalsIgnoreCase("RegionList")) {
                searchType = SearchType.REGION_LIST;
            }
            else if (searchTypeCs.equalsIgnoreCase("RegionMap")) {
                searchType = SearchType.REGION_MAP;
            }
            else if (searchTypeCs.equalsIgnoreCase("List")) {
                searchType = SearchType.LIST;
            }
        }

        return searchType;
    }

    /**
     * @return <code>FilterCriteria</code> with default values for the Saved Listings filter
     */
    public static FilterCriteria savedListings() {
        // The lookup name is "Saved Listings", but the title and category name set below are
        // "Saved Homes".
        FilterCriteria filterCriteria = findCategory("Saved Listings");
        if (filterCriteria == null) {
            filterCriteria = new FilterCriteria();

            filterCriteria.setSearchType(SearchType.REGION_LIST);
            BrandConfig config = BrandConfig.getInstance();
            // A configured value below 1, such as 0 or -5, is replaced by the map search's
            // favorite-place limit.
            int maxFavoritePlaces = config.getIntegerValue("mraPropertyMapMaxFavoritePlaces");
            if (maxFavoritePlaces < 1) {
                maxFavoritePlaces = PropertyMapSearch.getMaxFavoritePlaces();
            }
            filterCriteria.setMaxResults(maxFavoritePlaces);
            filterCriteria.setMapSearch(false);

            filterCriteria.setFieldOptions(PropertyField.PROPERTY_STATUS, null);
            filterCriteria.setFieldOptions(PropertyField.PROPERTY_TYPE, null);
            filterCriteria.setFieldChecked(PropertyField.CONTINGENCY, true);
        }
        // The favorite flag is set outside the fallback block, so a configured preset is also
        // restricted to favorites.
        filterCriteria.setFieldChecked(PropertyField.FAVORITE, true);
        filterCriteria.setCategoryName("Saved Homes");
        filterCriteria.setTitle("Saved Homes");
        
        return filterCriteria;
    }
    
    /**
     * @return <code>FilterCriteria</code> with default values for an agent listings filter search
     */
    public static FilterCriteria agentListings(RosterAgent agent) {
        // The agent's listings id filters the results, and the first name only labels them.
        return buildAgentCriteria(agent.getAgentListingsId(), agent.getFirstName());
    }
    
    private static FilterCriteria buildAgentCriteria(String agentId, String agentName) {
        FilterCriteria filterCriteria = findCategory("Agent's Listings");
        if (filterCriteria == null) {
            filterCriteria = new FilterCriteria();
            
            filterCriteria.setMapSearch(false);
            filterCriteria.setPropertyStatus(PropertyStatus.ACTIVE);
            filterCriteria.setFieldChecked(PropertyField.CONTINGENCY, true);
        }
        
        filterCriteria.setAgentId(agentId);
        // For example, a first name of "Lee" gives the title and category "Lee's Listings".
        filterCriteria.setCategoryName(agentName + "'s Listings");
        filterCriteria.setTitle(agentName + "'s Listings");
        
        return filterCriteria;
    }

    /**
     * @return <code>FilterCriteria</code> with default values for the Saved Searches filter
     */
    public static FilterCriteria savedSearches(String name, List<String> propertyIds) {
        // The caller's name replaces the preset's category name and title, so several saved
        // searches can share one configured preset.
        FilterCriteria filterCriteria = findCategory("Saved Searches");
        if (filterCriteria == null) {
            filterCriteria = new FilterCriteria();
            
            filterCriteria.setMapSearch(false);
            filterCriteria.setSearchType(SearchType.LIST);
            filterCriteria.setFieldOptions(PropertyField.PROPERTY_STATUS, null);
            filterCriteria.setFieldOptions(PropertyField.PROPERTY_TYPE, null);
            filterCriteria.setFieldChecked(PropertyField.CONTINGENCY, true);
        }
        filterCriteria.setCategoryName(name);
        filterCriteria.setTitle(name);
        
        // A null id list empties the criteria's existing ids. A non-null list is passed with the
        // criteria's list to the list extension helper.
        if (propertyIds == null) {
        	filterCriteria.getPropertyIds().clear();
        }
        else {
            dev.jaldalix.ktx.ListExtensionsKt.replaceContents(filterCriteria.getPropertyIds(), propertyIds);
        }

        // The result cap always follows the id count and overrides any preset `maxResults`. Three
        // ids give 3, and null gives 0.
        filterCriteria.setMaxResults(propertyIds != null ? propertyIds.size() : 0);

        return filterCriteria;
    }
    
    /**
     * @return <code>FilterCriteria</code> with default values for the Hidden Listings filter
     */
    public static FilterCriteria hiddenListings() {
        FilterCriteria filterCriteria = findCategory("Hidden Listings");
        if (filterCriteria == null) {
            filterCriteria = new FilterCriteria();

            filterCriteria.setSearchType(SearchType.LIST);
            BrandConfig config = BrandConfig.getInstance();
            // A configured value below 1 falls back to the map search's zoom-place limit.
            int maxHiddenPlaces = config.getIntegerValue("mraPropertyMapMaxHiddenPlaces");
            if (maxHiddenPlaces < 1) {
                maxHiddenPlaces = PropertyMapSearch.getMaxZoomPlaces();
            }
            filterCriteria.setMaxResults(maxHiddenPlaces);
            filterCriteria.setMapSearch(false);

            filterCriteria.setFieldOptions(PropertyField.PROPERTY_STATUS, null);
            filterCriteria.setFieldOptions(PropertyField.PROPERTY_TYPE, null);
            filterCriteria.setFieldChecked(PropertyField.CONTINGENCY, true);
        }
        // Like the favorite flag in `savedListings`, the hidden-listing flag is applied even to a
        // configured preset.
        filterCriteria.setFieldChecked(PropertyField.HIDDEN_LISTING, true);
        filterCriteria.setCategoryName("Hidden Homes");
        filterCriteria.setTitle("Hidden Homes");

        return filterCriteria;
    }
    
    /**
     * @return <code>FilterCriteria</code> with default values for the My Cart filter
     */
    public static FilterCriteria myCart(String name, List<String> propertyIds) {
        // This follows the same path as `savedSearches`, except that the fallback search type is
        // `REGION_LIST`.
        FilterCriteria filterCriteria = findCategory("My Cart");
        if (filterCriteria == null) {
            filterCriteria = new FilterCriteria();

            filterCriteria.setFieldOptions(PropertyField.PROPERTY_STATUS, null);
            filterCriteria.setFieldOptions(PropertyField.PROPERTY_TYPE, null);
            filterCriteria.setFieldChecked(PropertyField.CONTINGENCY, true);
            filterCriteria.setSearchType(SearchType.REGION_LIST);
            filterCriteria.setMapSearch(false);
        }
        filterCriteria.setCategoryName(name);
        filterCriteria.setTitle(name);
        // As in `savedSearches`, null clears the ids and the cap below is the id count, or 0 for
        // null.
        if (propertyIds == null) {
        	filterCriteria.getPropertyIds().clear();
        }
        else {
            dev.jaldalix.ktx.ListExtensionsKt.replaceContents(filterCriteria.getPropertyIds(), propertyIds);
        }
        filterCriteria.setMaxResults(propertyIds != null ? propertyIds.size() : 0);
        
        return filterCriteria;
    }

    /**
     * Resets <code>FilterCriteria</code> values to defaults to clear filters set by user.
     * @param filterCriteria criteria to start from, or <code>null</code> to start from new criteria
     * @return a reset copy of the argument, or new reset criteria if the argument is <code>null</code>
     */
    public static FilterCriteria resetCriteria(FilterCriteria filterCriteria) {
        // A null argument starts from new criteria. Otherwise every change below is made to the
        // result of `copy()`, not to the argument itself.
        if (filterCriteria == null) {
            filterCriteria = new FilterCriteria();
        }
        else {
            // The category-derived settings outside the cleared fields come through from whatever
            // `copy()` returns.
            filterCriteria = filterCriteria.copy();
        }
        filterCriteria.clearFieldValues();
        filterCriteria.setMaxResults(0);
        filterCriteria.setSearchText("");
        filterCriteria.getPropertyIds().clear();
        filterCriteria.setRegionName("");
        filterCriteria.setAgentId("");
        filterCriteria.setOffset(0);
        // The favorite and hidden flags are cleared explicitly, since the Saved and Hidden presets
        // set them.
        filterCriteria.setFieldChecked(PropertyField.FAVORITE, false);
        filterCriteria.setFieldChecked(PropertyField.HIDDEN_LISTING, false);
        filterCriteria.setSearchType(SearchType.GPS);
        filterCriteria.setMapSearch(true);

        // The title and category come from a string resource, so the reset label follows the app's
        // resources.
        String currentLocation = BaseApplication.getAppResources().getString(StringResources.current_location);
        filterCriteria.setTitle(currentLocation);
        filterCriteria.setCategoryName(currentLocation);

        return filterCriteria;
    }

    /**
     * Copies config field values onto the criteria, converting each by the field type the brand
     * config declares. Values of the wrong Java type, and fields that have no config bundle, are
     * skipped without error.
     */
    protected static void applyFieldValues(FilterCriteria filterCriteria,
            ArrayList<Bundle> fieldValueList) {
        BrandConfig config = BrandConfig.getInstance();
        if (fieldValueList != null) {
            for (Bundle bundle : fieldValueList) {
                String fieldName = bundle.getString("fieldName");
                Object fieldValue = bundle.get("fieldValue");
                // A scalar `fieldValue` takes priority, and the list key is read only when it is
                // absent.
                if (fieldValue == null) { // check parcelable versions of lists
                    fieldValue = bundle.get("fieldValueList");
                }

                // Entries missing either a name or any value are ignored.
                if (fieldName != null && fieldValue != null) {
                    Bundle fieldBundle = config.getFieldBundle(fieldName);
                    // A field the brand config does not define is skipped, even if it has a value.
                    if (fieldBundle == null) {
                        continue;
                    }

                    // Field types not named in a case fall through the switch and are ignored.
                    switch (config.getFieldType(fieldName)) {
                        case CHECKBOX:
                            if (fieldValue instanceof Boolean) {
                                filterCriteria.setCheckboxValue(fieldName, (Boolean)fieldValue);
                            }
                            break;

                        case DATE:
                            // A date is stored as a `Long` of milliseconds since the epoch and
                            // wrapped in a `Date`.
                            if (fieldValue instanceof Long) {
                                filterCriteria.setDateValue(fieldName, new Date((Long)fieldValue));
                            }
                            break;

                        case MIN_RANGE:
                        case MAX_RANGE:
                        case MIN_MAX_RANGE:
                            // Range fields need a `RangeValue`. Its numeric ends are mapped to
                            // option items from the field's own option list, or from the
                            // `HomeOptions` defaults when the bundle has none.
                            if (fieldValue instanceof RangeValue) {
                                RangeValue range = (RangeValue) fieldValue;
                                OptionList optionList = fieldBundle.getParcelable("optionList");
                                if (optionList == null) {
                                    optionList = HomeOptions.getOptionsFor(fieldName);
                                }
                                OptionItem minItem = optionList.findByNumericValue(range.getMinValue());
                                OptionItem maxItem = optionList.findByNumericValue(range.getMaxValue());
                                // The range is set if at least one end matches an option. For
                                // example, a min that matches and a max that does not give a range
                                // with only a lower bound.
                                if (minItem != null || maxItem != null) {
                                    filterCriteria.setRangeValue(fieldName, new RangeValue(minItem, maxItem));
                                }
                            }
                            break;

                        case OPTION_LIST:
                            // Option fields use the same list choice as `resolveOptionList`, so
                            // property status and type use the brand-wide lists.
                            OptionList optionList = resolveOptionList(config, fieldName, fieldBundle);
                            if (optionList != null) {
                                ArrayList<String> optionValues = null;
                                // The value may be a list of strings or a single string, and the
                                // single string is wrapped in a one-item list.
                                if (fieldValue instanceof ArrayList) {
                                    optionValues = (ArrayList<String>) fieldValue;
                                } else if (fieldValue instanceof String) {
                                    optionValues = new ArrayList<String>(1);
                                    optionValues.add((String) fieldValue);
                                }
                                if (optionValues != null) {
                                    // Values with no matching option are dropped. If none match,
                                    // an empty list is still set, which replaces any earlier
                                    // options for the field.
                                    ArrayList<OptionItem> queryOptions = new ArrayList<OptionItem>(optionValues.size());
                                    for (String optionValue : optionValues) {
                                        OptionItem optionItem = optionList.findByValue(optionValue);
                                        if (optionItem != null) {
                                            queryOptions.add(optionItem);
                                        }
                                    }
                                    filterCriteria.setOptionValues(fieldName, queryOptions);
                                }
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * Determines the most appropriate <code>OptionList</code> for the given field.
     *
     * @param config BrandConfig instance
     * @param fieldName field to be searched
     * @param fieldBundle bundle from configuration
     * @return an <code>OptionList</code> listing options for the field or <code>null</code> if one
     * can't be found
     */
    public static OptionList resolveOptionList(BrandConfig config, String fieldName,
            Bundle fieldBundle) {
        // Starts as null and stays null only when neither the bundle nor `HomeOptions` has a list
        // for the field.
        OptionList optionList = null;

        // Field names are compared ignoring case. Status and type always come from brand-level
        // lists, and the field bundle is not consulted for them.
        if (PropertyField.PROPERTY_STATUS.getName().equalsIgnoreCase(fieldName)) {
            optionList = config.getOptionList("mraFilterPropertyStatusList");
        } else if (PropertyField.PROPERTY_TYPE.getName().equalsIgnoreCase(fieldName)) {
            optionList = config.getOptionList("mraPropertyTypeList");
        } else {
            // Other fields prefer the option list in their own config bundle and fall back to the
            // `HomeOptions` defaults.
            optionList = fieldBundle.getParcelable("optionList");
            if (optionList == null) {
                optionList = HomeOptions.getOptionsFor(fieldName);
            }
        }

        return optionList;
    }

    /**
     * Parses a sort string of a `PropertyField` name optionally followed by "Descending". An empty
     * string leaves the existing sort unchanged.
     */
    protected static void applySort(FilterCriteria filterCriteria, String listSort) {
        if (!TextUtils.isEmpty(listSort)) {
            // "none" is matched ignoring case and stored as a literal field name in ascending
            // order.
            if (listSort.equalsIgnoreCase("none")) {
                filterCriteria.setSort("none", SortField.SortOrder.ASCENDING);
            } else {
                SortOrder sortOrder = SortOrder.ASCENDING;
                // The suffix test is case-sensitive, so "descending" in lower case keeps ascending
                // order.
                if (listSort.endsWith("Descending")) {
                    sortOrder = SortOrder.DESCENDING;
                }
                // The first field in enum order whose name is a prefix wins. A string that starts
                // with no field name leaves the sort unchanged.
                for (PropertyField field : PropertyField.values()) {
                    if (listSort.startsWith(field.getName())) {
                        filterCriteria.setSort(field.getName(), sortOrder);
                        break;
                    }
                }
            }
        }
    }
}
