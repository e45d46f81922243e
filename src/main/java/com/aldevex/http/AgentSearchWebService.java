/*
 * Looks up roster agents by name for the current brand. It builds the search URL from the fixed
 * base, the brand's customer short code and, for office-branded apps, the stored agent id. It then
 * sends the name as the q parameter through getParsed and returns the mapped result list.
 */
package com.aldevex.http;

import android.content.SharedPreferences;

import com.aldevex.BaseApplication;
import com.aldevex.agent.AgentBranding;
import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.mappers.RosterAgentResultMapper;
import com.aldevex.models.RosterAgent;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AgentSearchWebService extends BaseHttpService
{
    /**
     * Being static final, this is fixed when the class loads, so later changes to the base MRA URL
     * are not seen; the short code is appended straight after its trailing slash.
     */
    private static final String PRD_undefined_SEARCH_AGENTS_URL_BASE = BaseApplication.getBaseMraUrl() + "/agent/search_agents/";
    private static final String PROP_CUSTOMER_SHORT_CODE = "mraCustomerShortCode";

    public List<RosterAgent> searchAgents(String aName) throws AldeVexException, IOException
    {
        StringBuilder builder = new StringBuilder(PRD_undefined_SEARCH_AGENTS_URL_BASE);
    	builder.append(BrandConfig.getInstance().getString(PROP_CUSTOMER_SHORT_CODE));

        // Only office-branded builds add the agent segment; an unset agentId preference appends an
        // empty segment after the slash.
        if (AgentBranding.isAppBranded() && AgentBranding.isOffice())
        {
            builder.append("/");
            SharedPreferences preferenceStore = BaseApplication.getPreferences(); 
            builder.append(preferenceStore.getString("agentId", ""));
        }
    	Map<String,String> params = new HashMap<String,String>();
    	params.put("q", aName);
        return this.getParsed(builder.toString(), params, new RosterAgentResultMapper()).getResultList();
    }
}
