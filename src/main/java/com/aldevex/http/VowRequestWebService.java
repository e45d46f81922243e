/*
 * Requests VOW access for a user by sending app, email and password through getParsed to the
 * configured VOW request URL.
 */
package com.aldevex.http;

import android.text.TextUtils;

import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.mappers.FormResponseMapper;
import com.aldevex.models.ResponseStatus;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class VowRequestWebService extends BaseHttpService
{
    private BrandConfig config = BrandConfig.getInstance();

    public ResponseStatus requestVow(String aUserName, String aPassword) throws IOException, AldeVexException
    {
        // Starting from a new ResponseStatus means an unset URL returns an empty status object
        // rather than null, and no request is made.
        ResponseStatus status = new ResponseStatus();

        String url = this.config.getString("mraVowRequestUrl");
        if (!TextUtils.isEmpty(url))
        {
            Map<String,String> params = new HashMap<String,String>();
            params.put("app", "android");
            params.put("email_address", aUserName);
            params.put("password", aPassword);
            status = this.getParsed(url, params, new FormResponseMapper());
        }

        return status;
    }
}
