/*
 * Hides or unhides a listing for a user by sending email, password, market id and listing number
 * through getParsed to brand-configured URLs. Each method returns the mapped ResponseStatus. The
 * two methods build identical parameters and differ only in which URL key they read.
 */
package com.aldevex.http;

import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.mappers.FormResponseMapper;
import com.aldevex.models.ResponseStatus;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ListingVisibilityWebService extends BaseHttpService 
{
    public ResponseStatus hideListing(String aUserName, String aPassword, int aMlsCode, String aMlsNumber) throws IOException, AldeVexException 
    {
    	ResponseStatus response = null;


    	Map<String,String> params = new HashMap<String,String>();
        // Zero stands for no market code; for example, hideListing(u, p, 0, n) sends the brand's
        // mraMarketNumber as mls_id.
        if (aMlsCode == 0) // just use brand config if we don't have one
        {
        	aMlsCode = config.getIntegerValue("mraMarketNumber");
        }

        params.put("email_address", aUserName);
        params.put("password", aPassword);
        params.put("mls_id", String.valueOf(aMlsCode));
        params.put("mls_number", aMlsNumber);
        // The URL is used without an emptiness check, and the mapped reply is returned as is.
        response = this.getParsed(this.config.getString("mraHideListingUrl"), params, new FormResponseMapper());

        return response;
    }

    public ResponseStatus unhideListing(String aUserName, String aPassword, int aMlsCode, String aMlsNumber) throws IOException, AldeVexException

    {
    	ResponseStatus response = null;


    	Map<String,String> params = new HashMap<String,String>();
        if (aMlsCode == 0) // just use brand config if we don't have one
        {
        	aMlsCode = config.getIntegerValue("mraMarketNumber");
        }

        params.put("email_address", aUserName);
        params.put("password", aPassword);
        // The empty-string prefix leaves the value unchanged, so mls_id is formatted the same as
        // in hideListing.
        params.put("mls_id", "" + String.valueOf(aMlsCode));
        params.put("mls_number", aMlsNumber);
        response = this.getParsed(this.config.getString("mraUnhideListingUrl"), params, new FormResponseMapper());


        return response;
    }

    /**
     * Declared after the methods but set at construction, before either can run; protected, so
     * subclasses read the same config.
     */
    protected BrandConfig config = BrandConfig.getInstance();
}
