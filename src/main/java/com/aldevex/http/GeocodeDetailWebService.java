package com.aldevex.http;

import com.aldevex.config.BrandConfig;
import com.aldevex.search.HomeAnnotation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GeocodeDetailWebService extends JsonWebService<List<Integer>,List<HomeAnnotation>>
{
    /**
     * Implement this interface to be notified of geocode data updates.
     */
    public interface Listener
    {
        /**
         * Called if a error occurs during loading geocode detail data.
         * @param aCause exception that was thrown, possibly null
         */
        void onError(Exception aCause);

        /**
         * Called when new geocode detail data is loaded live.
         * @param aDetailedGeocodeList list of HomeAnnotation instances, possibly null
         */
        void onAnnotationsLoaded(List<HomeAnnotation> aDetailedGeocodeList);

        /**
         * Called when geocode detail data is loaded into an existing details instance.
         * @param aDetailedGeocodeList list of HomeAnnotation instances, possibly null
         */
        void onAnnotationsUpdated(List<HomeAnnotation> aDetailedGeocodeList);
    }

    /**
     * Search serial this request belongs to, sent in the URL or the "current" parameter.
     */
    protected int currentSerial;
    private Listener listener;

    public GeocodeDetailWebService(int aSearchSerial)
    {
        this.currentSerial = aSearchSerial;

        BrandConfig config = BrandConfig.getInstance();
        this.setMethod(HttpMethod.POST);

        String url = config.getString("mraGeocodeDetailUrlBase");
        // When appending is on, the serial becomes the URL suffix, e.g. base ".../detail/" with
        // serial 7 gives ".../detail/7".
        if (config.getBoolean("mraGeocodesDetailAppendSerial"))
        {
            url += this.currentSerial;
        }
        this.setBaseUrl(url);
    }

    /**
     * Builds a query string for the web service.
     * @param aInput Object containing parameters for the web service
     * @return String representing parameter arguments to be used to call the web service
     */
    @Override
    protected String buildParams(List<Integer> aInput)
    {
        StringBuilder queryStringBuffer = new StringBuilder(200);
        BrandConfig config = BrandConfig.getInstance();

        appendParam(queryStringBuffer, "app", "android");
        if (config.getBoolean("mraUseMarketIdQualifier"))
        {
            appendParam(queryStringBuffer, "market", String.valueOf(config.getIntegerValue("mraMarketNumber")));
        }
        // The serial is sent exactly once: as the URL suffix or as the "current" parameter, never
        // both.
        if (!config.getBoolean("mraGeocodesDetailAppendSerial"))
        {
            appendParam(queryStringBuffer, "current", String.valueOf(this.currentSerial));
        }

        // The database version is optional and only sent when mraDatabaseVersion is set in the brand config
        int databaseVersion = config.getIntegerValue("mraDatabaseVersion");
        // Zero or a negative value leaves out "dbv".
        if (databaseVersion > 0)
        {
            appendParam(queryStringBuffer, "dbv", Integer.toString(databaseVersion));
        }

        // IDs are joined with commas, e.g. [12, 34] gives "12,34", and then URL-encoded as one
        // value.
        StringBuilder ids = new StringBuilder();
        for (Integer mlsCode : aInput)
        {
            ids.append(mlsCode);
            ids.append(",");
        }
        // An empty input list leaves no trailing comma, and this call throws
        // StringIndexOutOfBoundsException.
        ids.deleteCharAt(ids.length() - 1);
        appendParam(queryStringBuffer, "ids", ids.toString());

        return queryStringBuffer.toString();
    }

    /**
     * Invoked when the web service call succeeds.
     *
     * @param aResult
     *     The annotations parsed from the result of the web service call.
     */
    @Override
    protected void onSuccess(List<HomeAnnotation> aResult)
    {
        if (this.listener != null)
        {
            // The success callback is routed to onAnnotationsUpdated, and notifyListenerUpdated
            // below to onAnnotationsLoaded.
            this.listener.onAnnotationsUpdated(aResult);
        }
    }

    /**
     * Invoked when the web service call succeeds.
     *
     * @param aResult
     *     The annotations parsed from the result of the web service call.
     */
    @Override
    protected void onCancelledResult(List<HomeAnnotation> aResult)
    {
        if (this.listener != null)
        {
            this.listener.onAnnotationsLoaded(aResult);
        }
    }

    /**
     * Parses the JSONTokener containing the result of the web service call.
     *
     * @param aJsonTokener JSONTokener containing the result from the geocode detail call.
     * @return List of annotations read from JSON, or null if there are no results.
     */
    @Override
    protected List<HomeAnnotation> convert(JSONTokener aJsonTokener) throws Exception
    {
        List<HomeAnnotation> detailedGeocodeList = null;
        JSONObject geocodeObj = new JSONObject(aJsonTokener);
        // A response without a "results" array gives null, not an empty list.
        JSONArray resultArray = geocodeObj.optJSONArray("results");
        if (resultArray != null)
        {
            String brandName = BrandConfig.getInstance().getBrandName();
            int size = resultArray.length();
            detailedGeocodeList = new ArrayList<HomeAnnotation>(size);
            JSONObject listingDetailsJson;
            // An abort stops parsing midway and returns only the annotations built so far.
            for (int i = 0; !this.isAborted() && (i < size); ++i)
            {
                // Each entry must be a JSON object; any other type throws ClassCastException.
                listingDetailsJson = (JSONObject)resultArray.get(i);
                detailedGeocodeList.add(new HomeAnnotation(listingDetailsJson, brandName));
            }
        }

        return detailedGeocodeList;
    }

    /**
     * Handles errors that occur during web service call.
     *
     * @param aException Exception that occurred during call to web service.
     */
    @Override
    protected void onError(Exception aException)
    {
        if (this.listener != null)
        {
            this.listener.onError(aException);
        }
    }
}
