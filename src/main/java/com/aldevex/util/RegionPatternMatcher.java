/*
 * Tests a string against lists of regular expressions from BrandConfig: one for MLS numbers and
 * one for zip codes. Pattern.matches requires the whole string to match. The result is true at the
 * first match, and false when the list is absent or nothing matches. Patterns are compiled again
 * on every call.
 */
package com.aldevex.util;

import java.util.List;
import java.util.regex.Pattern;

import com.aldevex.config.BrandConfig;

/**
 * Matches MLS numbers and zip codes against the configured patterns.
 */
public class RegionPatternMatcher {

    public static boolean matchesMlsPattern(String mlsPattern) {
        List<String> mlsPatternList = BrandConfig.getInstance().getStringList("mraMlsPatternList");
        if (mlsPatternList != null) {
            for (String pattern : mlsPatternList) {
                if (Pattern.matches(pattern, mlsPattern)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean matchesZipcodePattern(String pattern) {
        List<String> zipcodePatternList = BrandConfig.getInstance().getStringList("mraZipcodePatternList");
        if (zipcodePatternList != null) {
            for (String validZipCodePattern : zipcodePatternList) {
                if (Pattern.matches(validZipCodePattern, pattern)) {
                    return true;
                }
            }
        }
        return false;
    }

}
