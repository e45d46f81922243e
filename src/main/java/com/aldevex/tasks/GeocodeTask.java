/*
 * Turns search text into a list of Address objects using one of three sources chosen per task.
 * When useListingSearch is set, it runs a one-result listing search. Otherwise it uses the Google
 * web geocoder when config enables it, or else the platform Geocoder limited to the configured
 * market region. The listener must be set with setListener before the task finishes to receive the
 * list. onPostExecute and onCancelled both drop the context afterwards.
 */
package com.aldevex.tasks;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import com.aldevex.FilterCriteria;
import com.aldevex.config.BrandConfig;
import com.aldevex.http.GoogleGeocodeHttpApi;
import com.aldevex.http.PropertySearchWebService;
import com.aldevex.search.CoordinateRegionMinMax;
import com.aldevex.search.HomeAnnotation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import timber.log.Timber;

/**
 * Task for geocoding a location name into addresses, either via a listing search, the Google web
 * geocoder or the platform Geocoder.
 */
public class GeocodeTask extends AsyncTask<String, Void, List<Address>> {

    /**
     * May be null, in which case the result is discarded.
     */
    private GeocodeListener listener;
    /**
     * Only the platform Geocoder path reads it.
     */
    private Context context;
    private boolean useListingSearch;

    /**
     * Constructor
     * @param context The current Context object
     * @param useListingSearch Whether to resolve the location via a listing search
     */
    public GeocodeTask(Context context, boolean useListingSearch) {
        super();
        this.context = context;
        this.useListingSearch = useListingSearch;
    }

    public void setListener(GeocodeListener listener) {
        this.listener = listener;
    }

    /**
     * Cancellation only releases the context; the listener is not called.
     */
    public void onCancelled() {
        context = null;
    }

    @Override
    protected List<Address> doInBackground(String... params) {
        // Stays null only when no search text is passed. Otherwise it starts as an empty list,
        // which is what the listener gets when a source throws before assigning or finds nothing.
        List<Address> addresses = null;

        if (params != null && params.length >= 1) {
            addresses = new ArrayList<>();
            BrandConfig config = BrandConfig.getInstance();
            String searchItem = params[0];
            // Read on every path but used only by the two geocoder paths, as a bias for the web
            // geocoder and as a bounding box for the platform one.
            CoordinateRegionMinMax region = config.getRegionMinMax(
                    "mraMarketDefaultRegion");
            try {
                if(useListingSearch) {
                    FilterCriteria filters = new FilterCriteria();
                    filters.setSearchText(searchItem);
                    filters.setPageSize(1);
                    PropertySearchWebService service = new PropertySearchWebService();
                    PropertySearchWebService.Results results = service.executeSync(filters);
                    // With, say, 5 matches only the first listing's coordinate is used, copied
                    // into a fresh Address with an English locale.
                    if(results.mTotalAvailable > 0) {
                        // use the first listing regardless of how many were found
                        HomeAnnotation home = results.mHomeAnnotations.get(0);
                        Address address = new Address(new Locale("en"));
                        address.setLatitude(home.getCoordinate().getLatitude());
                        address.setLongitude(home.getCoordinate().getLongitude());
                        addresses.add(address);
                    }
                } else {
                    if (config.getBoolean("mraUseGoogleWebGeocoder")) {
                        List<String> stateList = config.getStringList("mraMarketValidStateList");
                        // Reordering only matters when there is more than one state to choose
                        // from.
                        if (stateList != null && stateList.size() > 1) {
                            // move the state named in the search text to the front of the list
                            for (String state : stateList) {
                                // The state must follow a comma and optional spaces and end at a
                                // word boundary, compared in lower case. "Springfield, il 62701"
                                // matches state IL, while "Springfield, illinois" does not,
                                // because "l" follows "il".
                                if (Pattern.matches(".*,\\s*" + state.toLowerCase() + "\\b.*",
                                        searchItem.toLowerCase())) {
                                    // Works on a new list so the list obtained from config is not
                                    // altered here.
                                    stateList = new ArrayList<>(stateList);
                                    stateList.remove(state);
                                    stateList.add(0, state);
                                    // Only the first matching state is moved to the front.
                                    break;
                                }
                            }
                        }
                        GoogleGeocodeHttpApi api = new GoogleGeocodeHttpApi();
                        addresses = api.geocode(searchItem, region, stateList);
                    } else {
                        // Asks for at most one address inside the region's min/max latitude and
                        // longitude box.
                        Geocoder coder = new Geocoder(context);
                        addresses = coder.getFromLocationName(searchItem,
                                1, region.getMinLatitude(), region.getMinLongitude(),
                                region.getMaxLatitude(), region.getMaxLongitude());
                    }
                }
            } catch(Exception ex) {
                // Any failure is logged, and the listener still receives whatever addresses held
                // at that point.
                Timber.e(ex, "Error geo-coding location: " + params[0]);
            }
        }

        return addresses;
    }

    protected void onPostExecute(List<Address> results) {
        if(listener != null) {
            listener.onGeocoded(results);
        }
        // Released so the finished task does not keep the Context reachable.
        context = null;
    }

    public interface GeocodeListener {
        void onGeocoded(List<Address> addresses);
    }

}
