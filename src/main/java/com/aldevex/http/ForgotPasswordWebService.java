/*
 * Asks the server to start a password reset for an email address by calling getParsed on the
 * configured reset URL. It returns true only on a "success" status, compared case-insensitively.
 */
package com.aldevex.http;

import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.mappers.FormResponseMapper;
import com.aldevex.models.ResponseStatus;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import timber.log.Timber;

public class ForgotPasswordWebService extends BaseHttpService 
{
    public boolean requestPasswordReset(String aUserName) throws IOException, AldeVexException
    {
        boolean requestSubmitted = false;

        String serviceUrl = this.config.getString("mraForgotPasswordUrl");
        // A null or empty URL is logged and reported as an unsubmitted request rather than thrown.
        if (serviceUrl != null && serviceUrl.length() > 0)
        {
            Map<String,String> params = new HashMap<String,String>();
            params.put("email_address", aUserName);
            ResponseStatus response = this.getParsed(serviceUrl, params, new FormResponseMapper());
            // A null mapped reply leaves the result false, the same as any status other than
            // success.
            if (response != null)
            {
                if ("success".equalsIgnoreCase(response.getStatus()))
                {
                    requestSubmitted = true;
                }
            }
        }
        else
        {
        	Timber.e("Forgot password URL is not defined in the configuration file");
        }

        return requestSubmitted;
    }

    private BrandConfig config = BrandConfig.getInstance();
}
