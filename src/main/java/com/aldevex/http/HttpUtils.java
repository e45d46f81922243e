/*
 * Stateless static helpers shared by the HTTP services. They build a standard set of device and
 * app headers and buffer a stream fully into memory. They also check a URL's host against a fixed
 * pattern list, read a stream into one string and append URL-encoded pairs to a query string.
 */
package com.aldevex.http;

import android.content.SharedPreferences;
import android.os.Build;

import com.aldevex.BaseApplication;
import com.aldevex.config.BrandConfig;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import timber.log.Timber;

public class HttpUtils
{
    public static Map<String,String> buildHeaders(SharedPreferences aPreferenceStore)
    {
        BrandConfig config = BrandConfig.getInstance();
        Map<String,String> headers = new HashMap<String,String>();
        headers.put("User-Agent", config.getString("mraUserAgent"));
        headers.put("X-Device-Model", Build.MODEL);
        headers.put("X-Device-Type", (BaseApplication.isTablet() ? "tablet" : "phone"));
        headers.put("X-Device-Version", Build.VERSION.RELEASE);
        headers.put("X-Udid", aPreferenceStore.getString("deviceId", ""));
        headers.put("X-App-Name", config.getBrandName());
        // Joins the version name and code; for example, name 3.2 and code 45 give "3.2 (45)".
        headers.put("X-App-Version", BaseApplication.getVersionName() + " (" + BaseApplication.getVersionCode() + ")");
        headers.put("X-App-Theme", config.getProductName());

        return headers;
    }

    /**
     * Reads all bytes from aStream and returns a new input stream based on the read bytes
     *
     * @param aStream The stream to read in fully
     * @return a new stream based on bytes read from aStream
     * @throws IOException if reading aStream fails
     */
    public static InputStream readAllBytes(final InputStream aStream) throws IOException
    {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int bytesRead = 0;
        byte[] buffer = new byte[1024];
        // read returns -1 only at the end of the stream, and a zero-byte read just loops again, so
        // the whole stream is consumed before returning.
        while ((bytesRead = aStream.read(buffer)) > -1)
        {
            baos.write(buffer, 0, bytesRead);
        }
        baos.flush();
        return new ByteArrayInputStream(baos.toByteArray());
    }

    public static boolean isTrustedServer(String aUrl)
    {
        boolean result = false;
        try
        {
            URI uri = new URI(aUrl);
            String host = uri.getHost();
            // String.matches needs the whole host to match, so the host must end in one of the
            // listed domains (any subdomain allowed), equal one of the listed addresses, or end in
            // localhost.
            result = host.matches("(^([.a-zA-Z0-9-]+\\.)?propertyhub\\.example$)|(^([.a-zA-Z0-9-]+\\.)?housefinder\\.example$)|(192\\.168\\.88\\.86$)|(10\\.0\\.2\\.2$)|(.*localhost$)");
        }
        catch (Exception e)
        {
            // A URL with no host makes getHost return null and matches throw, which lands here, so
            // malformed or hostless URLs give false.
            e.printStackTrace();
            result = false;
        }
        Timber.d("isTrustedServer? " + result);

        return result;
    }

    public static String readStream(InputStream aInputStream)
    {
        StringBuilder sb = new StringBuilder();

        BufferedReader reader = null;
        try
        {
            reader = new BufferedReader(new InputStreamReader(aInputStream));
            String line = null;
            while ((line = reader.readLine()) != null)
            {
                // readLine drops line terminators and none are added back, so "a\nb" becomes "ab".
                sb.append(line);
            }
        }
        catch (IOException e)
        {
            // Read errors are swallowed, and the caller gets whatever text was read before the
            // failure.
            e.printStackTrace();
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        return sb.toString();
    }

    protected static void appendParam(StringBuilder aQueryStringBuffer, String aParamName, String aParamValue)
    {
        try
        {
            String name = URLEncoder.encode(aParamName, "UTF-8");
            String value = URLEncoder.encode(aParamValue, "UTF-8");

            // The separator goes only between pairs, so adding app=android then q=a b gives
            // app=android&q=a+b with no leading &.
            if (aQueryStringBuffer.length() > 0)
            {
                aQueryStringBuffer.append('&');
            }

            aQueryStringBuffer.append(name);
            aQueryStringBuffer.append('=');
            aQueryStringBuffer.append(value);
        }
        catch (UnsupportedEncodingException e)
        {
            // On an encoding failure the pair is logged and skipped, leaving the buffer unchanged.
            Timber.e("Unsupported encoding type for URL parameter: " + aParamName + "=" + aParamValue);
        }
    }
}
