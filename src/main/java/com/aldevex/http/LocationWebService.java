/*
 * Sends a form request to a caller-given URL with the last stored zip code and listing number
 * added to the caller's parameters. It returns the mapped status.
 */
package com.aldevex.http;

import android.content.SharedPreferences;

import com.aldevex.BaseApplication;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.mappers.FormResponseMapper;
import com.aldevex.models.ResponseStatus;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class LocationWebService
{
    public ResponseStatus fetchWithLastLocation(String aServiceUrl, Map<String,String> fetchParams) throws IOException, AldeVexException
    {
        SharedPreferences appPrefs = BaseApplication.getPreferences();
        String lastZipCode = appPrefs.getString("lastZipcode", "");
        String lastMlsNumber = appPrefs.getString("lastMls", "");

        // The caller's map is used directly, so a non-null fetchParams still holds the two added
        // entries after the call.
        Map<String,String> params = fetchParams;
        if (params == null)
        {
            params = new HashMap<String,String>();
        }

        // Although these are named like headers, they go out as ordinary parameters; unset
        // preferences send empty values.
        params.put("X-Current-Location", lastZipCode);
        params.put("X-Last-Mlsnumber", lastMlsNumber);
        ResponseStatus response = BaseHttpService.createForm().getParsed(aServiceUrl, params, new FormResponseMapper());

        return response;
    }
}
