/*
 * Builds request objects and query URLs for the INRIX route, security-token and drive-time-polygon
 * actions, all sent to one endpoint with the action picked by a query parameter. A PlaceInfo
 * carries the request data: its name and address hold coordinate text, its count holds minutes,
 * and its description holds the departure time. formatDepartureTime turns that description into a
 * UTC timestamp on a Tuesday in the coming days. Callers build the PlaceInfo first, then pass it
 * with a token to the matching URL builder.
 */
package com.aldevex.agent;

import com.aldevex.BaseApplication;
import com.aldevex.commute.models.CommuteTime;
import com.aldevex.commute.models.InrixPolygon;
import com.aldevex.commute.models.PlaceInfo;
import com.aldevex.commutetime.CommuteTimeFormatter;
import com.aldevex.search.CoordinateRegionPolygon;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class InrixUrls {
    // INRIX is reached through the app's base server (here the local stub server).
    public static final String URL_FIND_ROUTE = BaseApplication.getBaseMraUrl() + "/inrix/Traffic/Inrix.ashx";
    public static final String PARAM_WP_1 = "&WP_1=";
    public static final String PARAM_WP_2 = "&WP_2=";
    public static final String PARAM_DEPARTURE_TIME = "&DepartureTime=";
    public static final String PARAM_TOKEN = "&Token=";
    public static final String PARAM_ACTION = "action=";
    public static final String PARAM_VENDOR_ID = "&VendorID=";
    public static final String PARAM_CONSUMER_ID = "&ConsumerID=";
    public static final String ACTION_GET_SECURITY_TOKEN = "GetSecurityToken";
    public static final String ACTION_GET_DRIVE_TIME_POLYGONS = "GetDriveTimePolygons";
    public static final String PARAM_CENTER = "&Center=";
    public static final String PARAM_RANGE_TYPE = "&RangeType=";
    public static final String PARAM_TIME = "&duration=";
    public static final String RANGE_TYPE_MINUTES = "A";
    public static final String PARAM_DATE_TIME = "&DateTime=";


    public static PlaceInfo buildRouteRequest(CommuteTime commuteTime) {
        PlaceInfo placeInfo = new PlaceInfo();
        // Locale.US keeps the decimal separator a point whatever the device locale, so the
        // coordinate text sent in the URL stays the same.
        placeInfo.setName(String.format(Locale.US, "%f|%f",
                commuteTime.getLatitude(), commuteTime.getLongitude()).replace("|", "%7C"));
        // The count holds the drive time in minutes and becomes the duration parameter.
        placeInfo.setCount(commuteTime.getMinutes());
        placeInfo.setDescription(CommuteTimeFormatter.formatTime24h(commuteTime.getGridSize()));
        return placeInfo;
    }

    public static String buildFindRouteUrl(String token, PlaceInfo placeInfo) {
        String url = URL_FIND_ROUTE;
        url += "?" + PARAM_ACTION + "FindRoute";
        url += PARAM_TOKEN + token;
        // WP_1 takes the address and WP_2 the name, so with buildRouteRequestTo the target point
        // is the first waypoint and the commute origin the second.
        url += PARAM_WP_1 + placeInfo.getAddress();
        url += PARAM_WP_2 + placeInfo.getName();
        url += PARAM_DEPARTURE_TIME + formatDepartureTime(placeInfo);
        return url;
    }

    public static PlaceInfo buildRouteRequestTo(CommuteTime commuteTime, double toLat, double toLon) {
        PlaceInfo placeInfo = new PlaceInfo();
        placeInfo.setName(String.format(Locale.US, "%f,%f", commuteTime.getLatitude(), commuteTime.getLongitude()));
        placeInfo.setAddress(String.format(Locale.US, "%f,%f", toLat, toLon));
        placeInfo.setDescription(CommuteTimeFormatter.formatTime24h(commuteTime.getGridSize()));
        return placeInfo;
    }

    public static String buildSecurityTokenUrl(String vendorId, String consumerId) {
        String url = URL_FIND_ROUTE;
        url += "?" + PARAM_ACTION + ACTION_GET_SECURITY_TOKEN;
        url += PARAM_VENDOR_ID + vendorId;
        url += PARAM_CONSUMER_ID + consumerId;
        return url;
    }

    public static String buildDriveTimePolygonsUrl(String token, PlaceInfo placeInfo) {
        String url = URL_FIND_ROUTE;
        url += "?" + PARAM_ACTION + ACTION_GET_DRIVE_TIME_POLYGONS;
        url += PARAM_CENTER + placeInfo.getName();
        url += PARAM_RANGE_TYPE + RANGE_TYPE_MINUTES;
        url += PARAM_TIME + placeInfo.getCount();
        url += PARAM_TOKEN + token;
        url += PARAM_DATE_TIME + formatDepartureTime(placeInfo);
        return url;
    }

    public static List<CoordinateRegionPolygon> toRegionPolygons(InrixPolygon inrixPolygon) {
        List<CoordinateRegionPolygon> list = new ArrayList<>();
        CoordinateRegionPolygon polygon = inrixPolygon.getDriveTimePolygons();
        // Returns a one-element list when the response has a polygon, and null rather than an
        // empty list when it has none.
        if (polygon != null) {
            list.add(polygon);
            return list;
        }
        return null;
    }

    private static String formatDepartureTime(PlaceInfo placeInfo) {
        Calendar calendar = Calendar.getInstance();

        String departureTime = placeInfo.getDescription();
        // The description must read hour, colon, minute; for example, "08:30" sets hour 8 and
        // minute 30. When it is null, the current time of day is kept, seconds included.
        if (departureTime != null) {
            // Set the time of day to the departure time ("HH:mm")
            String[] departureTokens = departureTime.split(":");
            int hour = Integer.parseInt(departureTokens[0]);
            int minute = Integer.parseInt(departureTokens[1]);
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, 0);
        }

        // Move the date to the Tuesday of the following week
        calendar.add(Calendar.DAY_OF_MONTH, 10 - calendar.get(Calendar.DAY_OF_WEEK));
        Date departureDate = calendar.getTime();

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        // The time of day was set in the device's zone but is printed in UTC with a literal Z, so
        // 08:30 in a zone five hours behind UTC prints as 13:30:00Z.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(departureDate);
    }
}
