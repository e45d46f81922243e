package com.aldevex.http;

import android.os.Build;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * Cookie manager for the embedded web view.
 * It passes the cookie handling work to the WebView's CookieManager provided by Android
 *
 */
public class WebViewCookieManager extends CookieManager
{
    private android.webkit.CookieManager webViewCookieManager = android.webkit.CookieManager.getInstance();
    private boolean persistCookies = false;

    /**
     * Constructor
     */
    public WebViewCookieManager()
    {
        this(null, null);
    }

    /**
     * Constructor
     * @param aStore Ignored; cookies are kept by the WebView's cookie manager
     * @param aPolicy The cookie policy to use
     */
    public WebViewCookieManager(CookieStore aStore, CookiePolicy aPolicy)
    {
        // The store argument is dropped on purpose; cookies live in the WebView's manager, so both
        // stacks share one cookie jar.
        super(null, aPolicy);
    }

    @Override
    public Map<String, List<String>> get(URI aUri, Map<String, List<String>> aHeaders) throws IOException
    {
        // Unlike put, get rejects null arguments, as java.net.CookieManager does.
        if (aUri == null || aHeaders == null)
        {
            throw new IllegalArgumentException("Argument is null");
        }

        String uriString = aUri.toString();
        Map<String, List<String>> response = new HashMap<String, List<String>>();
        // At most one "Cookie" header is produced, carrying the WebView's whole cookie string for
        // the URI; with no cookies the map is empty.
        String cookie = webViewCookieManager.getCookie(uriString);
        if (cookie != null)
        {
            response.put("Cookie", Collections.singletonList(cookie));
        }

        return response;
    }

    @Override
    public void put(URI aUri, Map<String, List<String>> aHeadersMap) throws IOException
    {
        if (aUri != null && aHeadersMap != null)
        {
            String uriString = aUri.toString();
            // Only Set-Cookie and Set-Cookie2 headers are stored, matched case-insensitively;
            // every value under them is passed on as-is.
            for (String headerKey : aHeadersMap.keySet())
            {
                if (isCookieHeader(headerKey))
                {
                    List<String> headers = aHeadersMap.get(headerKey);
                    for (String header : headers)
                    {
                        webViewCookieManager.setCookie(uriString, header);
                    }
                }
            }
        }
    }

    public String getCookie(URI aUri)
    {
        if (aUri == null)
        {
            return null;
        }
        String uriString = aUri.toString();

        return webViewCookieManager.getCookie(uriString);
    }

    public void setPersistCookies(boolean aPersistCookies)
    {
        this.persistCookies = aPersistCookies;
    }

    /**
     * Turns cookies on or off for the WebView's manager, and so for every connection.
     */
    public void setEnabled(boolean aEnabled)
    {
        webViewCookieManager.setAcceptCookie(aEnabled);
    }

    /**
     * Removes all cookies, unless they are persisted and removal is not forced
     * @param aImmediate forces removal even when cookies are persisted
     */
    public void clearCookies(boolean aImmediate)
    {
        // Persisted cookies survive a normal clear; aImmediate overrides that.
        if (aImmediate || !this.persistCookies)
        {
            // removeAllCookies was added in API 21; older devices need the deprecated synchronous
            // removeAllCookie.
            if (Build.VERSION.SDK_INT >= 21) // LOLLIPOP
            {
                webViewCookieManager.removeAllCookies(null);
            }
            else
            {
                webViewCookieManager.removeAllCookie();
            }
        }
    }

    @Override
    public CookieStore getCookieStore()
    {
        // There is no local store to expose, so callers must use get/put or getCookie instead.
        throw new UnsupportedOperationException();
    }

    /**
     * Checks if the key passed in corresponds to a Cookie header or not
     * @param aHeaderKey the key
     * @return a boolean indicating whether or not the key is a Cookie header
     */
    private boolean isCookieHeader(String aHeaderKey)
    {
        return ("Set-Cookie".equalsIgnoreCase(aHeaderKey)
                    || "Set-Cookie2".equalsIgnoreCase(aHeaderKey));
    }
}
