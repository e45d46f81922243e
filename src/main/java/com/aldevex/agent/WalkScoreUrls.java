/*
 * Builds Walk Score travel-time and travel-time-polygon requests as CommuteResult objects from a
 * CommuteTime, then turns them into query URLs with the API key first. The avoid-tolls setting is
 * carried in the result's expired flag and becomes congestion=YES in either URL.
 */
package com.aldevex.agent;

import com.aldevex.BaseApplication;
import com.aldevex.commute.constants.CommuteType;
import com.aldevex.commute.models.CommuteResult;
import com.aldevex.commute.models.CommuteTime;

import java.util.Locale;

public class WalkScoreUrls {
    // Walk Score's API is reached through the app's base server (here the local stub server).
    public static final String URL_BASE = BaseApplication.getBaseMraUrl() + "/walkscore/api/v1";
    public static final String URL_POLYGON = URL_BASE + "/traveltime_polygon/json";
    public static final String URL_TRAVEL_TIME = URL_BASE + "/traveltime/json";
    public static final String PARAM_WSAPI_KEY = "?wsapikey=";
    public static final String PARAM_ORIGIN = "&origin=";
    public static final String PARAM_DESTINATION = "&destination=";
    public static final String PARAM_MODE = "&mode=";
    public static final String PARAM_TIME = "&time=";
    public static final String PARAM_CONGESTION = "&congestion=";
    public static final String PARAM_PRECISION = "&precision=";

    public static CommuteResult buildTravelTimeRequest(CommuteTime commuteTime) {
        CommuteResult commuteResult = new CommuteResult();
        // Coordinates print with six decimals; for example, 47.6 and -122.3 become
        // "47.600000,-122.300000".
        commuteResult.setOrigin(String.format(Locale.US, "%f,%f",
                commuteTime.getLatitude(), commuteTime.getLongitude()));
        commuteResult.setMode(commuteTime.getMode());
        // The minutes go into precision and the fixed 3 into time. buildPolygonUrl writes
        // precision as the time parameter and time as the precision parameter, so 30 minutes
        // yields "&time=30&precision=3".
        commuteResult.setPrecision(commuteTime.getMinutes());
        commuteResult.setTime(3);
        commuteResult.setExpired(commuteTime.isAvoidTolls());
        return commuteResult;
    }

    public static String buildTravelTimeUrl(CommuteResult commuteResult, String apiKey) {
        String url = URL_TRAVEL_TIME + PARAM_WSAPI_KEY + apiKey;
        // The mode is sent as its toString in lower case.
        url += PARAM_MODE + commuteResult.getMode().toString().toLowerCase();
        url += PARAM_ORIGIN + commuteResult.getOrigin();
        url += PARAM_DESTINATION + commuteResult.getDestination();
        if (commuteResult.isExpired())
            url += PARAM_CONGESTION + "YES";
        return url;
    }

    public static CommuteResult buildPolygonRequest(CommuteTime commuteTime, double toLat, double toLon) {
        // Uses the commute's own mode; buildPolygonRequestWithType lets the caller choose a
        // different one.
        return buildPolygonRequestWithType(commuteTime, commuteTime.getMode(), toLat, toLon);
    }

    public static CommuteResult buildPolygonRequestWithType(CommuteTime commuteTime, CommuteType commuteType, double toLat, double toLon) {
        CommuteResult commuteResult = new CommuteResult();
        commuteResult.setMode(commuteType);
        commuteResult.setOrigin(String.format(Locale.US, "%f,%f",
                commuteTime.getLatitude(), commuteTime.getLongitude()));
        // The destination is read only by buildTravelTimeUrl; buildPolygonUrl appends origin,
        // mode, time and precision but no destination.
        commuteResult.setDestination(String.format(Locale.US, "%f,%f", toLat, toLon));
        commuteResult.setExpired(commuteTime.isAvoidTolls());
        return commuteResult;
    }

    public static String buildPolygonUrl(CommuteResult commuteResult, String apiKey) {
        String url = URL_POLYGON + PARAM_WSAPI_KEY + apiKey;
        url += PARAM_ORIGIN + commuteResult.getOrigin();
        url += PARAM_MODE + commuteResult.getMode().toString().toLowerCase();
        url += PARAM_TIME + commuteResult.getPrecision();
        url += PARAM_PRECISION + commuteResult.getTime();
        if (commuteResult.isExpired())
            url += PARAM_CONGESTION + "YES";
        return url;
    }
}
