/*
 * Posts a form of request parameters for a listing to a URL chosen from brand configuration, then
 * reports success or failure to the callback on the main thread. The background step returns an
 * Exception instead of throwing, with null meaning success, and onPostExecute maps that to
 * onSuccess or onFailure.
 */
package com.aldevex.listingdetails.tasks;

import android.os.AsyncTask;

import logging.util.Logger;
import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.mappers.FormResponseMapper;
import com.aldevex.models.ResponseStatus;

import java.io.IOException;
import java.util.Map;

public class RequestSubmitTask extends AsyncTask<Void, Void, Exception> {

    int listingId;
    String targetId;
    boolean showingRequest;
    Map<String, String> params;
    RequestCallback callback;

    public RequestSubmitTask(int listingId, String targetId, boolean showingRequest, Map<String, String> params, RequestCallback callback) {
        this.listingId = listingId;
        this.targetId = targetId;
        this.showingRequest = showingRequest;
        this.params = params;
        this.callback = callback;
    }

    /**
     * Picks the showing-request or info-request base URL and appends the listing and target ids;
     * for example base "B", listingId 42 and targetId "a7" give "B/42/a7".
     */
    String buildUrl(boolean showingRequest) {
        String urlKey = showingRequest ? "mraRequestAShowingUrl" : "mraRequestInfoUrl";
        BrandConfig config = BrandConfig.getInstance();
        String baseUrl = config.getString(urlKey);
        String url = String.format(baseUrl + "/%s/%s", listingId, targetId);

        return url;
    }

    @Override
    protected Exception doInBackground(Void... params) {

        // params must not be null, as it is iterated before the request; each entry is logged.
        for (Map.Entry<String, String> ent : this.params.entrySet()) {
            Logger.log("URL Param: " + ent.getKey() + " -> " + ent.getValue());
        }

        String url = buildUrl(showingRequest);
        Logger.log("URL: " + url);

        try {
            // A response with an error status counts as a failure; its message is used when
            // present, otherwise a generic one.
            ResponseStatus response = BaseHttpService.createForm().requestParsed(url, this.params, BaseHttpService.HttpMethod.POST, new FormResponseMapper());

            // A null response is treated as success; only a response reporting an error status
            // fails.
            if (response != null && response.hasErrorStatus()) {
                return new AldeVexException(response.hasMessage() ? response.getMessage() : "There was an error trying to submit your request. Please try again.");
            }

            return null;
        } catch (IOException | AldeVexException e) {
            return new AldeVexException("There was an error trying to submit your request. Please try again.");
        }
    }

    @Override
    protected void onPostExecute(Exception ex) {

        if (callback != null) {
            if (ex == null) {
                callback.onSuccess();
            } else {
                callback.onFailure(ex);
            }
        }
    }

    public interface RequestCallback {
        void onSuccess();
        void onFailure(Exception ex);
    }
}
