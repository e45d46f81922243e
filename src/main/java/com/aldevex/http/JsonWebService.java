package com.aldevex.http;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.json.JSONTokener;

/**
 * Core JSON-based web service handler.
 *
 * @param <P> object type containing parameters for the web service
 * @param <T> result type for the web service
 */
public abstract class JsonWebService<P,T> extends BaseWebService<P,JSONTokener,Void,T>
{
    /**
     * Parses the JSON object in the response stream.
     * @param aInputStream the stream converted from the response for the web service
     * @return A parseable object for the JSON response
     */
    @Override
    protected JSONTokener parseResponse(HttpURLConnection aConnection, InputStream aInputStream) throws IOException
    {
        JSONTokener tokener = null;
        byte[] buffer = new byte[4096];
        ByteArrayOutputStream responseStream = new ByteArrayOutputStream();

        int bytesRead = 0;
        // Reading stops early when the service is aborted, so a cancelled call doesn't drain the
        // rest of a large response.
        while (!this.isAborted() && ((bytesRead = aInputStream.read(buffer)) > 0))
        {
            responseStream.write(buffer, 0, bytesRead);
        }

        // An aborted read or an empty body returns null instead of a tokener; only a body made
        // entirely of whitespace throws.
        if (!this.isAborted() && responseStream.size() > 0)
        {
            // The body is decoded as UTF-8 whatever charset the response declares, then trimmed so
            // padding whitespace counts as empty.
            String jsonData = new String(responseStream.toByteArray(), "UTF-8").trim();
            if (!TextUtils.isEmpty(jsonData))
            {
                tokener = new JSONTokener(jsonData);
            }
            else
            {
                throw new IOException("Web service did not return any JSON data");
            }
        }

        return tokener;
     }
}
