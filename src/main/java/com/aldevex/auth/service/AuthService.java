/*
 * Performs the network login. verifyLogin sends the credentials as a form request to the
 * brand-configured verify URL, reads the whole response once and parses it twice. The first parse
 * restores favorites and hidden listings on success, and the second builds the AgentInfo.
 * authenticate wraps that call and turns any non-success status into an AldeVexException carrying
 * the service's message or a generic one.
 */
package com.aldevex.auth.service;

import android.text.TextUtils;

import com.aldevex.apis.mlsapi.parsers.AgentInfoParser;
import com.aldevex.config.BrandConfig;
import com.aldevex.listingstate.SessionManager;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.BaseHttpService;
import com.aldevex.http.HttpUtils;
import com.aldevex.mappers.LoginMapper;
import com.aldevex.models.AgentInfo;
import com.aldevex.models.Login;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import timber.log.Timber;

public class AuthService {

    /**
     * Sends the credentials to the login service and parses the agent info.
     * @param username the username to verify.
     * @param password the password to verify.
     * @return The agent info returned by the service.
     * @throws IOException
     */
    protected AgentInfo verifyLogin(String username, String password) throws IOException, AldeVexException {
        // Send username and password to login service
        String loginService = BrandConfig.getInstance().getString("mraVerifyLoginUrl");
        Map<String, String> params = new HashMap<String, String>();
        // Credentials are added only when both are non-empty; otherwise the request goes out with
        // no parameters.
        if(!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
            params.put("username", username);
            params.put("password", password);
        }
        InputStream content = BaseHttpService.createForm().get(loginService, params);

        // Apply the login data only when the login succeeded
        String response = HttpUtils.readStream(content);
        Login login = new LoginMapper().parse(response);
        // Favorites and hidden listings are restored only for a "success" login; the agent info is
        // parsed and returned either way.
        if (login != null && "success".equals(login.getStatus())) {
            SessionManager.restoreFavorites(login);
            SessionManager.restoreHiddenListings(login);
        }

        // Parse agent information.
        AgentInfoParser parser = new AgentInfoParser();
        return parser.parse(response);
    }

    /**
     * Authenticates the user.
     * @param username the username to verify.
     * @param password the password to verify.
     * @return The logged in agent info.
     * @throws AldeVexException
     * @throws IOException
     */
    public AgentInfo authenticate(String username, String password) throws AldeVexException, IOException {
        Timber.d("Authenticating user now...");

        // Verify login
        AgentInfo agentInfo = verifyLogin(username, password);

        // Handle errors
        if(!"success".equals(agentInfo.getStatus())) {
            // Reached for any status other than exactly "success", including a missing one; an
            // empty service message is replaced by generic text.
            String error = agentInfo.getErrorMessage();
            if(TextUtils.isEmpty(error)) {
                error = "There was an error while attempting to authenticate your account.";
            }
            throw new AldeVexException(error);
        } else {
            return agentInfo;
        }
    }

}
