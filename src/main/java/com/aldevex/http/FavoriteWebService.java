/*
 * Adds or removes a saved listing for a user by sending email, password, market id and listing
 * number through getParsed to brand-configured URLs. Each method returns the mapped ResponseStatus
 * unchanged. Both build the same four parameters and differ only in which URL key they read.
 */
package com.aldevex.http;

import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.mappers.FormResponseMapper;
import com.aldevex.models.ResponseStatus;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FavoriteWebService extends BaseHttpService 
{
    public ResponseStatus addFavorite(String aUserName, String aPassword, int aMlsCode, String aMlsNumber) throws IOException, AldeVexException
    {
    	ResponseStatus response = null;

    	Map<String,String> params = new HashMap<String,String>();
        // Zero means no market code was given; for example, addFavorite(u, p, 0, n) sends
        // mraMarketNumber as mls_id instead of 0.
        if (aMlsCode == 0) // just use brand config if we don't have one
        {
        	aMlsCode = config.getIntegerValue("mraMarketNumber");
        }

        params.put("email_address", aUserName);
        params.put("password", aPassword);
        params.put("mls_id", String.valueOf(aMlsCode));
        params.put("mls_number", aMlsNumber);
        // The configured URL is used without an emptiness check, and whatever the mapper yields is
        // passed back for the caller to interpret.
        response = this.getParsed(this.config.getString("mraAddFavoriteUrl"), params, new FormResponseMapper());

        return response;
    }

    public ResponseStatus removeFavorite(String aUserName, String aPassword, int aMlsCode, String aMlsNumber) throws IOException, AldeVexException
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
        // in addFavorite.
        params.put("mls_id", "" + String.valueOf(aMlsCode)); 
        params.put("mls_number", aMlsNumber);
        response = this.getParsed(this.config.getString("mraRemoveFavoriteUrl"), params, new FormResponseMapper());


        return response;
    }

    /**
     * Although declared after the methods, this is set at construction, before either method can
     * run; being protected, subclasses read the same config.
     */
    protected BrandConfig config = BrandConfig.getInstance();
}
