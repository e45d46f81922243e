/*
 * Verifies a login against the configured verify URL and returns the mapped Login. The request
 * carries the username, an optional password, the market qualifier and any user and agent ids
 * saved in preferences. login reads from the brand config whether a password is needed and
 * delegates to loginWithOptionalPassword.
 */
package com.aldevex.http;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.aldevex.BaseApplication;
import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.mappers.LoginResponseMapper;
import com.aldevex.models.Login;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class LoginWebService extends BaseHttpService
{
    private BrandConfig config = BrandConfig.getInstance();

    public Login login(String aUsername, String aPassword) throws IOException, AldeVexException
    {
        // The config flag is inverted, so brands that set mraPasswordNotRequired pass false and
        // never send the password.
        return this.loginWithOptionalPassword(aUsername, aPassword, !BrandConfig.getInstance().getBoolean("mraPasswordNotRequired"));
    }

    public Login loginWithOptionalPassword(String aUsername, String aPassword, boolean aPasswordRequiredFlag) throws IOException, AldeVexException
    {
    	Login login = null;
    	
        // check local preferences for user id and agent id
        SharedPreferences appPrefs = BaseApplication.getPreferences();
        String userId = appPrefs.getString("userId", "");
        String agentId = appPrefs.getString("agentId", "");

        Map<String,String> params = new HashMap<String,String>();
        // The password is sent only together with a username: with an empty username neither is
        // sent, and a required but empty password is left out.
        if (!TextUtils.isEmpty(aUsername))
        {
            params.put("username", aUsername);
            if (aPasswordRequiredFlag == true && !TextUtils.isEmpty(aPassword))
            {
                params.put("password", aPassword);
            }
        }

        if (config.getBoolean("mraUseMarketIdQualifier"))
        {
            params.put("market", String.valueOf(config.getIntegerValue("mraMarketNumber")));
        }
        // Stored ids are sent whenever present, even without a username; empty preference values
        // are omitted.
        if (!TextUtils.isEmpty(agentId))
        {
        	params.put("agent_id", agentId);
        }
        if (!TextUtils.isEmpty(userId))
        {
        	params.put("user_id", userId);
        }

        login = this.getParsed(this.config.getString("mraVerifyLoginUrl"), params, new LoginResponseMapper());

        return login;
    }
}
