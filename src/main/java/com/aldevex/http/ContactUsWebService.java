/*
 * Posts the contact form's name, email and message to the brand's configured contact URL. It
 * returns true only when the mapped reply has status exactly "success".
 */
package com.aldevex.http;

import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.mappers.FormResponseMapper;
import com.aldevex.models.ResponseStatus;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Web service for sending a message through the contact us form
 */
public class ContactUsWebService extends BaseHttpService
{
    private BrandConfig config = BrandConfig.getInstance();

    public boolean sendContactMessage(String aName, String anEmail, String aMessage) throws IOException, AldeVexException
    {
    	boolean wasMessageSent = false;
        String url = this.config.getString("mraContactUrl");
        // A null or empty URL skips the request, and the method returns false without contacting a
        // server.
        if (url != null && url.length() != 0)
        {
            Map<String,String> params = new HashMap<String,String>();
            params.put("name", aName);
            params.put("email_address", anEmail);
            params.put("message", aMessage);
            ResponseStatus response = this.requestParsed(url, params, HttpMethod.POST, new FormResponseMapper());
            // The comparison is case-sensitive; a null response or any other status leaves the
            // result false.
            if (response != null && "success".equals(response.getStatus()))
            {
    			wasMessageSent = true;
            }
        }
 
        return wasMessageSent;
    }
}
