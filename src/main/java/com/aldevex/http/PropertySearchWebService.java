/*
 * Posts listing search criteria to the configured listing URL and turns the JSON reply into
 * HomeAnnotation objects plus the server's total count. buildParams records the criteria it
 * encodes, and every later callback reports against that stored value, so it must run before
 * convert or any listener hook. An optional SearchCallback can replace the parsed page, and it is
 * notified of success, cancellation and failure.
 */
package com.aldevex.http;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.config.BrandConfig;
import com.aldevex.models.BaseResponse;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.SearchCallback;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import logging.util.Logger;

/**
 * Searches for properties matching the given filter criteria.
 *
 * @see SearchParams
 */
public class PropertySearchWebService extends JsonWebService<FilterCriteria, PropertySearchWebService.Results> {
    /**
     * Holds one page of results. mTotalAvailable comes from the reply's tot value and defaults to
     * 0.
     */
    public static class Results extends BaseResponse {
        public List<HomeAnnotation> mHomeAnnotations;
        public int mTotalAvailable;

        public Results(List<HomeAnnotation> homeAnnotations, int totalAvailable) {
            mHomeAnnotations = homeAnnotations;
            mTotalAvailable = totalAvailable;
        }
    }

    private FilterCriteria criteria;
    private SearchCallback listener;
    private String sponsoringAgentId;

    public PropertySearchWebService() {
        BrandConfig config = BrandConfig.getInstance();

        setMethod(BaseWebService.HttpMethod.POST);
        setBaseUrl(config.getString("mraListingUrl"));
    }

    public void setListener(SearchCallback listener) {
        this.listener = listener;
    }

    @Override
    protected void applyHeaders(HttpURLConnection conn) {
        super.applyHeaders(conn);

        // The header is sent only when the agent id is non-empty.
        if (!TextUtils.isEmpty(sponsoringAgentId)) {
            conn.addRequestProperty("X-Sponsoring-Agent-Id", sponsoringAgentId);
        }
    }

    public void setSponsoringAgentId(String agentId) {
        sponsoringAgentId = agentId;
    }

    @Override
    protected void onSuccess(Results results) {
        if (listener != null && results != null) {
            listener.onSearchPageLoaded(criteria, results.mHomeAnnotations, results.mTotalAvailable);
        }
    }

    @Override
    protected String buildParams(FilterCriteria searchCriteria) {
        criteria = searchCriteria;

        StringBuilder query = new StringBuilder(200);
        SearchParams.ParamWriter writer = SearchParams.toQueryString(searchCriteria, query);
        // A listing status is added only when positive; zero or a negative value adds no status
        // parameter.
        int status = searchCriteria.getListingStatus();

        if (status > 0) {
            SearchParams.addStatusParam(status, writer);
        }

        addUserCredentials(writer);

        return query.toString();
    }

    /**
     * Appends the stored username and password only when preferences mark the user as logged in.
     * Any error is logged, and the search continues without credentials.
     */
    private void addUserCredentials(SearchParams.ParamWriter paramWriter) {
        try {
            SharedPreferences prefs = BaseApplication.getPreferences();

            if (prefs != null && prefs.getBoolean("loggedIn", false)) {
                SearchParams.addEmailParams(prefs.getString("username", ""), prefs.getString("password", ""), paramWriter);
            }
        } catch (Exception e) {
            Logger.error("Error getting user info from shared preferences");
        }
    }

    @Override
    protected Results convert(JSONTokener responseJson) throws Exception {
        JSONObject json = new JSONObject(responseJson);
        JSONArray jsonResults = json.optJSONArray("results");

        // A reply without a results array yields null, which onSuccess ignores.
        if (jsonResults == null) {
            return null;
        }

        BrandConfig config = BrandConfig.getInstance();
        String brand = config.getBrandName();
        int nResults = jsonResults.length();
        int totalAvailable = json.optInt("tot", 0);
        List<HomeAnnotation> results = new ArrayList<HomeAnnotation>(nResults);

        // An abort stops parsing early, and the partial list is still passed to the listener and
        // returned.
        for (int i = 0; !isAborted() && i < nResults; i++) {
            JSONObject home = (JSONObject) jsonResults.get(i);

            results.add(new HomeAnnotation(home, brand));
        }

        if (listener != null) {
            // The listener may replace the parsed list, for example by filtering it, before it is
            // wrapped.
            results = listener.filterResults(criteria, results, totalAvailable);
        }

        return new Results(results, totalAvailable);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCancelledResult(Results result) {
        if (listener != null) {
            listener.onSearchCancelled(criteria);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onError(Exception exception) {
        if (listener != null) {
            listener.onSearchFailed(criteria, exception);
        }
    }
}
