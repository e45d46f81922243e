package com.aldevex.util;

import android.content.Context;
import android.text.TextUtils;

import com.aldevex.BaseApplication;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;

import logging.util.Logger;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class SearchContextDownloader
{
    /**
     * Returns the resource name when the file was written or is unchanged; a failed download or
     * write is thrown.
     */
    public static String downloadSearchContext(Context context, String searchResource, String currentETag) throws
            AldeVexException, IOException
    {
        if (TextUtils.isEmpty(searchResource))
        {
            // An empty or null name falls back to "search0".
            searchResource = "search0";
        }

        String resource = BaseApplication.getBaseMraUrl() + "/customers/app_resource/appvendor/" + searchResource + ".xml";

        Map<String, String> headers = new HashMap<String, String>();
        if (!TextUtils.isEmpty(currentETag))
        {
            // With an ETag, the server can answer that nothing changed, and the local file is left
            // as it is.
            headers.put("If-None-Match", currentETag);
            Logger.debug("Current search context Etag: " + currentETag);
        }

        // a null stream means the server reported the file unchanged
        InputStream inputStream = BaseHttpService.createWithHeaders(headers).get(resource);
        if (inputStream == null)
        {
            Logger.debug("Search context file " + searchResource + ".xml has not changed on the server");
            return searchResource;
        }
        FileOutputStream fos = null;
        try
        {
            // MODE_PRIVATE overwrites the previous file
            fos = context.openFileOutput(searchResource + ".xml", Context.MODE_PRIVATE);

            int byteCount = 0;
            byte[] buffer = new byte[1024];
            int buflen = 0;
            while ((buflen = inputStream.read(buffer)) > 0)
            {
                fos.write(buffer, 0, buflen);
                byteCount += buflen;
            }
            Logger.debug("Finished downloading " + searchResource + " which was " + byteCount + " bytes");
        }
        catch (IOException ie)
        {
            Logger.error("Error writing search context file " + searchResource + ".xml", ie);
            // the partial file and its ETag go, so the next try downloads the whole file again
            context.deleteFile(searchResource + ".xml");
            BaseApplication.getPreferences().edit().remove("etagHeader").apply();
            throw ie;
        }
        finally
        {
            if (fos != null)
            {
                fos.close();
            }
        }
        return searchResource;
    }
}
