/*
 * Picks the market, Canada or the United States, from the brand setting
 * "mraMarketValidCountryList", matching a country by its code or spelled-out name, and checks a
 * caller's allowed-country list against that market's names. Every comparison goes through
 * Collections.disjoint on plain string lists, so names match only exactly and case-sensitively.
 */
package com.aldevex.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.aldevex.config.BrandConfig;

public class CountryUtil
{
    private static final String[] canadaNames = new String[] { "CA", "Canada" };
    private static final String[] unitedStatesNames = new String[] { "US", "USA", "United States", "United States of America"};
    
    public static boolean isCanada()
    {
        return isOutsideMarket(canadaNames);
    }

    public static boolean isUnitedStates()
    {
        return isOutsideMarket(unitedStatesNames);
    }
    
    /**
     * Canada is tested first, so with no market list configured (both tests pass) only the Canada
     * names are checked. Example: market ["US"], allowed ["CA"] fails the Canada test, passes the
     * US test, and returns false because no US name is in the allowed list.
     */
    public static boolean isAllowedCountry(List<String> allowed)
    {
        if(isCanada())
        {
            List<String> countries = Arrays.asList(canadaNames);
            return !hasNoCommonElements(countries, allowed);
        }
        
        if(isUnitedStates())
        {
            List<String> countries = Arrays.asList(unitedStatesNames);
            return !hasNoCommonElements(countries, allowed);
        }
        
        // Neither market matched, so any allowed list passes, even an empty one.
        return true;
    }

    // true when no market country list is configured or it shares a name with the given list
    private static boolean isNotInMarketCountryList(List<String> elements)
    {
        List<String> marketList = BrandConfig.getInstance().getStringList("mraMarketValidCountryList");
        return marketList == null || !hasNoCommonElements(marketList, elements);
    }

    private static boolean isOutsideMarket(String[] array)
    {
        List<String> list = Arrays.asList(array);
        return isNotInMarketCountryList(list);
    }

    private static boolean hasNoCommonElements(List<String> list1, List<String> list2)
    {
        // Also true when either list is empty.
        return Collections.disjoint(list1, list2);
    }
}
