/*
 * Fetches share details for the app. It builds a URL from the base, the configured customer short
 * code and an optional agent id, reads the response body as JSON and wraps it in ShareInfo. The
 * listener always receives the result, which is null when the request, the read or the JSON parse
 * failed.
 */
package com.aldevex.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.aldevex.BaseApplication;
import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.models.ShareInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareAppTask extends AsyncTask<Void, Void, ShareInfo> {

    /**
     * Computed once when the class loads.
     */
    private static final String SHARE_URL_BASE = BaseApplication.getBaseMraUrl() +
        "/info/shareapp/";

    private String agentId;
    private ShareAppListener listener;

    public ShareAppTask(String agentId, ShareAppListener listener) {
        this.agentId = agentId;
        this.listener = listener;
    }

    @Override
    protected ShareInfo doInBackground(Void... params) {
        ShareInfo info;
        try {
            String url = SHARE_URL_BASE + BrandConfig.getInstance()
                    .getString("mraCustomerShortCode");
            if (!TextUtils.isEmpty(agentId)) {
                // The agent id becomes the only query parameter: for id 42 the URL ends in
                // "/info/shareapp/" plus the short code plus "?agent_id=42".
                url = url + "?agent_id=" + agentId;
            }
            BaseHttpService service = BaseHttpService.createForm();
            InputStream result = service.get(url);
            JSONObject jsonInfo = readJson(result);
            info = new ShareInfo(jsonInfo);
        } catch (IOException | JSONException | AldeVexException ex) {
            info = null;
        }
        return info;
    }

    /**
     * Reads the raw data from the web service and converts it to a JSONObject
     * instance. Note that the input stream is closed when this method is complete.
     * @param is The InputStream instance returned from the web service.
     * @return JSONObject representation of the full response from the web service.
     */
    private JSONObject readJson(InputStream is) throws IOException, JSONException {
        // Stays null for a zero-byte body, and that null is then passed to the ShareInfo
        // constructor.
        JSONObject jsonResult = null;

        byte[] buffer = new byte[4096];
        int bytesRead = 0;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Copies the stream in 4096-byte chunks until read returns -1 at end of stream.
        while ((bytesRead = is.read(buffer)) > 0) {
            baos.write(buffer, 0, bytesRead);
        }

        if (baos.size() > 0) {
            String rawData = new String(baos.toByteArray(), "UTF-8").trim();
            // A body holding only whitespace throws, unlike an empty body, which returns null.
            if (!TextUtils.isEmpty(rawData)) {
                jsonResult = new JSONObject(rawData);
            } else {
                throw new IOException("Web service did not return any JSON data");
            }
        }
        is.close();
        return jsonResult;
    }


    @Override
    protected void onPostExecute(ShareInfo info) {
        // With no listener, the result is dropped.
        if (listener != null ) {
            listener.onLoaded(info);
        }
    }

    public interface ShareAppListener {
        public void onLoaded(ShareInfo info);
    }
}
