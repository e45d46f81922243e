/*
 * Downloads text from the URL given as the first execute argument and parses it as JSON on the
 * main thread for the callback. The request carries the annotation's listing office as a header
 * when one is set. Failed downloads are retried before the task gives up with a null result, which
 * becomes onError.
 */
package com.aldevex.listingdetails.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.HttpUtils;
import com.aldevex.search.HomeAnnotation;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class JsonFetchTask extends AsyncTask<String, Void, String> {
    HomeAnnotation annotation;
    JsonCallback callback;
    int retryCount;

    public JsonFetchTask(HomeAnnotation annotation, JsonCallback callback) {
        this.annotation = annotation;
        this.callback = callback;
        this.retryCount = 0;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            String listingOffice = (annotation != null) ? annotation.getListingOffice() : null;
            Map<String, String> customHeaders = null;
            // A null annotation or an empty listing office sends the request with no custom
            // headers.
            if (!TextUtils.isEmpty(listingOffice)) {
                customHeaders = new HashMap<>();
                customHeaders.put("X-Sponsoring-Agent-Id", listingOffice);
            }

            return fetch(params[0], customHeaders);
        } catch (AldeVexException | IOException e) {
            // retryCount lives on the task, so the check passes at 0 and 1 and fails at 2: one
            // first attempt plus two recursive retries, then null.
            if (retryCount++ < 2) {
                return doInBackground(params[0]);
            }
        }

        return null;
    }

    private String fetch(String url, Map<String, String> customHeaders) throws AldeVexException, IOException {
        String content = HttpUtils.readStream(BaseHttpService.createWithHeaders(customHeaders).get(url));
        return content;
    }

    @Override
    public void onPostExecute(String result) {
        if (callback != null && !isCancelled()) {
            if (result != null) {
                JsonParser parser = new JsonParser();
                // Parsing happens on the main thread; malformed text goes to onError.
                JsonElement json;
                try {
                    json = parser.parse(result);
                } catch (JsonParseException e) {
                    callback.onError(e);
                    return;
                }
                callback.onResult(json);
            } else {
                // Reached when doInBackground returned null, as it does after the last failed
                // retry.
                callback.onError(new Exception("Error ¯\\_(ツ)_/¯"));
            }
        }
    }

    public interface JsonCallback {
        void onResult(JsonElement result);

        void onError(Exception ex);
    }
}
