/*
 * Turns a search term into map addresses by calling a geocode JSON endpoint once per allowed
 * state, limited to the bounds of the given region. priorityOf scores each result and drops those
 * outside the allowed country or states. Surviving results are merged by exact coordinates into
 * PriorityAddress objects that keep the higher score. The merged list is sorted by descending
 * priority and trimmed so only entries tied at the top score remain, then copied into plain
 * Address objects for callers.
 */
package com.aldevex.http;

import android.location.Address;

import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.search.CoordinateRegion;
import com.aldevex.util.CountryUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Geocodes addresses using the Google Maps geocode API.
 */
public class GoogleGeocodeHttpApi extends BaseHttpService {
    /**
     * Address subclass carrying a priority score. Equality and hashing use only latitude and
     * longitude, so two results at the same point count as one regardless of their text or score.
     */
    private static class PriorityAddress extends Address implements Comparable<PriorityAddress> {
        private String featureName;
        private int priority;

        /**
         * The text passed in goes to the featureName field through setFormattedAddress, not into
         * Address's own feature name, until toAddress copies it over.
         */
        public PriorityAddress(double latitude, double longitude, String featureName) {
            super(Locale.getDefault());

            setLatitude(latitude);
            setLongitude(longitude);
            setFormattedAddress(featureName);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            if (o == null || PriorityAddress.class != o.getClass()) {
                return false;
            }

            PriorityAddress that = (PriorityAddress) o;

            return Double.compare(that.getLatitude(), getLatitude()) == 0
                    && Double.compare(that.getLongitude(), getLongitude()) == 0;
        }

        @Override
        public int compareTo(PriorityAddress another) {
            // Orders higher priority first, so Collections.sort yields descending scores; for
            // example [1, 2, 2] becomes [2, 2, 1].
            return priority > another.getType() ? -1
                    : priority < another.getType() ? 1 : 0;
        }

        public int getType() {
            return priority;
        }

        @Override
        public int hashCode() {
            // Folds the two 64-bit coordinate bit patterns into an int using the same fields
            // equals compares, which keeps hashCode consistent with equals.
            long temp = Double.doubleToLongBits(getLatitude());
            int result = (int) (temp ^ (temp >>> 32));
            temp = Double.doubleToLongBits(getLongitude());
            result = 31 * result + (int) (temp ^ (temp >>> 32));
            return result;
        }

        public void setPriority(int type) {
            this.priority = type;
        }

        /**
         * Copies coordinates and locale into a plain Address and puts the stored formatted text in
         * its feature name. The priority is not carried over.
         */
        public Address toAddress() {
            Address address = new Address(getLocale());

            address.setLatitude(getLatitude());
            address.setLongitude(getLongitude());
            address.setFeatureName(getFormattedAddress());

            return address;
        }

        public String getFormattedAddress() {
            return featureName;
        }

        public void setFormattedAddress(String featureName) {
            this.featureName = featureName;
        }
    }

    public GoogleGeocodeHttpApi() {
        BrandConfig config = BrandConfig.getInstance();
    }

    /**
     * Expects a list already sorted by descending priority. The first entry sets lastPriority, and
     * every later entry with a lower score is removed. With [2, 2, 1] the two 2s stay and the 1 is
     * dropped. An empty list is left as it is.
     */
    private void keepHighestPriority(List<PriorityAddress> addresses) {
        Iterator<PriorityAddress> iter = addresses.iterator();
        int lastPriority = 0;
        PriorityAddress addr = null;

        while (iter.hasNext()) {
            addr = iter.next();
            if (addr.getType() >= lastPriority) {
                lastPriority = addr.getType();
            } else {
                iter.remove();
            }
        }
    }

    public List<Address> geocode(String term, CoordinateRegion region, List<String> searchStates) {
        List<PriorityAddress> addresses = new ArrayList<PriorityAddress>();
        // When CountryUtil.isCanada() is true, a state such as ON gives the components value
        // country:CA|administrative_area:ON. Otherwise only the administrative area is sent.
        String countryCodeSnippet = CountryUtil.isCanada() ? "country:CA|" : "";
        String componentsFormat = countryCodeSnippet + "administrative_area:%s";
        // Bounds take the form lat,lng|lat,lng, with the region's minimum corner first and its
        // maximum corner second.
        String bounds = region.getMinLatitude() + "," + region.getMinLongitude() + "|" + region.getMaxLatitude() + "," + region.getMaxLongitude();
        Map<String,String> params = new HashMap<String,String>();

        params.put("sensor", "true");
        params.put("address", term);
        params.put("bounds", bounds);

        for (String state : searchStates) {
            // The same params map is reused, so each pass replaces only the components entry.
            // Term, bounds and sensor are shared by every request.
            params.put("components", String.format(componentsFormat, state));

            try {
                // The full state list, not just the current state, is passed for filtering, so a
                // result naming any allowed state is kept.
                List<PriorityAddress> results = parseResults(get(com.aldevex.BaseApplication.getBaseMraUrl() + "/maps/api/geocode/json", params), searchStates);

                if (results != null) {
                    for (PriorityAddress addr : results) {
                        // indexOf relies on the coordinate-only equals. A location repeated by
                        // another state's query keeps its first text and takes the larger of the
                        // two priorities.
                        int result = addresses.indexOf(addr);

                        if (result < 0) {
                            addresses.add(addr);
                        } else {
                            PriorityAddress priorAddress = addresses.get(result);

                            priorAddress.setPriority(Math.max(addr.priority, priorAddress.priority));
                        }
                    }
                }
            } catch (IOException e) {
                // A failure for one state is printed and skipped, so the remaining states are
                // still queried.
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (AldeVexException e) {
                e.printStackTrace();
            }
        }

        // Sorting must come before keepHighestPriority, which only removes entries that score
        // lower than the entries before them.
        Collections.sort(addresses);
        keepHighestPriority(addresses);

        return toAddresses(addresses);
    }

    @Override
    protected void addHeaders(HttpURLConnection connection) {
        // none
    }

    protected List<PriorityAddress> parseResults(InputStream inStream, List<String> stateAbbreviations) throws JSONException {
        List<PriorityAddress> addresses = new ArrayList<PriorityAddress>();
        // Reads the whole body as text. A response without a results array yields an empty list
        // rather than null.
        JSONObject json = new JSONObject(HttpUtils.readStream(inStream));
        JSONArray results = json.optJSONArray("results");

        if (results != null) {
            for (int i = 0; i < results.length(); i++) {
                JSONObject addressJson = results.getJSONObject(i);
                int priority = priorityOf(addressJson, stateAbbreviations);

                // A score of 0 means priorityOf rejected the result, so it is never parsed or
                // kept.
                if (priority != 0) {
                    PriorityAddress address = parseAddress(addressJson);

                    address.setPriority(priority);
                    addresses.add(address);
                }
            }
        }

        return addresses;
    }

    protected List<Address> toAddresses(List<PriorityAddress> addresses) {
        List<Address> results = new ArrayList<Address>();

        for (PriorityAddress addr : addresses) {
            results.add(addr.toAddress());
        }

        return results;
    }

    /**
     * Returns 0 to reject a result, 2 for precise hits such as street addresses, premises,
     * localities or postal codes, and 1 for anything else. The first matching type in the array
     * decides, so a result whose types list administrative_area_level_1 before locality is
     * rejected.
     */
    protected int priorityOf(JSONObject addressJson, List<String> stateAbbreviations) throws JSONException {
        String address = addressJson.optString("formatted_address");

        if (address != null) {
            // Splits on whitespace, optionally preceded by a comma. For example "Austin, TX 78701,
            // USA" gives Austin, TX, 78701 and USA, which are then checked against the allowed
            // country and state codes.
            List<String> tokens = new ArrayList<String>(Arrays.asList(address.split(",?\\s+")));

            if (!CountryUtil.isAllowedCountry(tokens)) {
                return 0;
            }

            // the returned address does not match the allowed states
            if (stateAbbreviations != null && Collections.disjoint(tokens, stateAbbreviations)) {
                return 0;
            }
        }

        // getJSONArray throws JSONException when types is missing, and geocode catches that
        // exception per state.
        JSONArray typesArray = addressJson.getJSONArray("types");

        for (int i = 0; i < typesArray.length(); i++) {
            String value = typesArray.getString(i);

            if ("administrative_area_level_1".equalsIgnoreCase(value)
                    || "administrative_area_level_3".equalsIgnoreCase(value)) {
                return 0;
            }

            // premise and subpremise are matched case-sensitively, while the other types ignore
            // case.
            if ("street_address".equalsIgnoreCase(value)
                    || "premise".equals(value)
                    || "subpremise".equals(value)
                    || "locality".equalsIgnoreCase(value)
                    || "postal_code".equalsIgnoreCase(value)) {
                return 2;
            }
        }

        return 1;
    }

    /**
     * Builds a PriorityAddress only when geometry.location is present. getDouble throws if lat or
     * lng is missing or not numeric.
     */
    protected PriorityAddress parseAddress(JSONObject addressJson) throws JSONException {
        String address = addressJson.optString("formatted_address");
        JSONObject geometry = addressJson.optJSONObject("geometry");
        double lat, lng;

        if (geometry != null) {
            JSONObject location = geometry.optJSONObject("location");

            if (location != null) {
                lat = location.getDouble("lat");
                lng = location.getDouble("lng");

                return new PriorityAddress(lat, lng, address);
            }
        }

        return null;
    }
}
