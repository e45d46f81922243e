/*
 * Creates, updates and deletes saved searches by sending JSON to the saved search list URL,
 * appending the search id for updates and deletes. Stored login details are added to the query
 * string when the user is logged in. SavedSearchResponseParser reads every reply into a
 * SavedSearchStatus whose status and id come from the response JSON.
 */
package com.aldevex.http;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.apis.MraApiRouter;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.models.BaseResponse;
import com.aldevex.search.Coordinate;
import com.aldevex.util.SavedSearchUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import logging.util.Logger;

/**
 * Submits saved search requests to the server.
 */
public class SavedSearchHttpApi extends BaseHttpService {
    private static class SavedSearchResponseParser implements StreamParser<SavedSearchStatus> {
        @Override
        public SavedSearchStatus parse(InputStream inStream) {
            // The raw reply is logged in full before parsing.
            String response = MraApiRouter.readStream(inStream);

            Logger.debug("Result: " + response);

            SavedSearchStatus status = new SavedSearchStatus();

            // A body that is not JSON is printed and yields a status with null fields, so
            // isSuccessful reports false.
            try {
                JSONObject result = new JSONObject(response);

                // will be null if not specified
                status.setStatus(result.optString("status", null));
                status.setSearchId(result.optString("id", null));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return status;
        }
    }

    /**
     * The result of performing a saved search operation.
     */
    public static class SavedSearchStatus extends BaseResponse {
        private static final String STATUS_SUCCESS = "success";

        /**
         * The parser never fills this field; callers set it with setCriteria.
         */
        private FilterCriteria criteria;
        private String searchId;
        private String status;

        /**
         * @return the SearchCriteria that was saved
         */
        public FilterCriteria getCriteria() {
            return criteria;
        }

        /**
         * @return the search id, if the creation of the saved search was successful
         */
        public String getSearchId() {
            return searchId;
        }

        /**
         * @return the status, or null if it was not specified
         */
        public String getStatus() {
            return status;
        }

        /**
         * Was the saved search successfully created or saved?
         *
         * @return true if the status was success, false otherwise
         */
        public boolean isSuccessful() {
            // The match is case-sensitive, so a null or differently cased status counts as a
            // failure.
            return STATUS_SUCCESS.equals(status);
        }

        /**
         * Set the SearchCriteria that was saved.
         *
         * @param criteria the SearchCriteria that was saved
         */
        public void setCriteria(FilterCriteria criteria) {
            this.criteria = criteria;
        }

        /**
         * Set the search id for the request.
         *
         * @param searchId
         */
        void setSearchId(String searchId) {
            this.searchId = searchId;
        }

        /**
         * Set the status.
         *
         * @param status the result of the operation
         */
        public void setStatus(String status) {
            this.status = status;
        }
    }

    public SavedSearchHttpApi() {
        super(ContentType.JSON);
    }

    /**
     * Builds the base URL, then /id when an id is given, then the email_address and password
     * parameters when the user is logged in; for example, id 42 gives base/42. If reading
     * preferences throws, the URL built so far is returned.
     */
    private String buildUrl(String searchId) {
        StringBuilder urlBuilder = new StringBuilder(SavedSearchUtil.getSavedSearchListBaseUrl());

        try {
            if (!TextUtils.isEmpty(searchId)) {
                // if we are doing a PUT or DELETE operation, append the search id
                urlBuilder.append('/');
                urlBuilder.append(searchId);
            }

            SharedPreferences prefs = BaseApplication.getPreferences();

            if (prefs != null && prefs.getBoolean("loggedIn", false)) {
                urlBuilder.append('?');
                HttpUtils.appendParam(urlBuilder, "email_address", prefs.getString("username", ""));
                HttpUtils.appendParam(urlBuilder, "password", prefs.getString("password", ""));
            }
        } catch (Exception e) {
            Logger.error("Error getting user info from shared preferences");
        }

        return urlBuilder.toString();
    }

    public SavedSearchStatus save(String name, FilterCriteria searchCriteria) throws IOException, AldeVexException {
        JsonObject body = new JsonObject();

        body.addProperty("name", name);
        body.add("criteria", buildCriteriaJson(searchCriteria));

        String url = buildUrl(null);

        return requestJson(url, body, HttpMethod.POST, new SavedSearchResponseParser());
    }

    public SavedSearchStatus delete(String searchId) throws IOException, AldeVexException {
        String url = buildUrl(searchId);

        // Sends no parameters or body; the id in the URL selects which search to delete.
        return requestParsed(url, (Map) null, HttpMethod.DELETE, new SavedSearchResponseParser());
    }

    public SavedSearchStatus update(String searchId, String name, FilterCriteria searchCriteria) throws IOException, AldeVexException {
        String url = buildUrl(searchId);
        JsonObject body = new JsonObject();

        // A null name is left out of the body, while criteria are always sent.
        if (name != null) {
            body.addProperty("name", name);
        }

        body.add("criteria", buildCriteriaJson(searchCriteria));

        return requestJson(url, body, HttpMethod.PUT, new SavedSearchResponseParser());
    }

    private JsonObject buildCriteriaJson(FilterCriteria searchCriteria) {
        JsonObject criteriaJson = new JsonObject();
        // Works on a copy so that enabling the zoom option does not change the caller's criteria.
        FilterCriteria criteria = searchCriteria.copy();

        criteria.setOption("mraEnableZoomLevelEnhancements", true);

        SearchParams.ParamWriter writer = SearchParams.toJsonParams(criteria, criteriaJson);
        // The center is read from the original criteria, not from the copy.
        Coordinate coords = searchCriteria.getCenter();

        // only send a center when one has been set
        if (coords != null && (coords.getLatitude() != 0 || coords.getLongitude() != 0)) {
            writer.putDouble("center_lat", coords.getLatitude());
            writer.putDouble("center_lon", coords.getLongitude());
        }

        return criteriaJson;
    }
}
