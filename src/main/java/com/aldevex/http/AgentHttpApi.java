/*
 * Fetches one agent record by appending the agent id to a configured base URL and parsing the
 * reply with AgentMapper through the inherited getParsed call. The first parsed entry is returned,
 * and a null or empty result yields a blank Agent rather than null.
 */
package com.aldevex.http;

import com.aldevex.config.BrandConfig;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.mappers.AgentMapper;
import com.aldevex.models.Agent;
import com.aldevex.models.ApiTypeResultList;

import java.io.IOException;

public class AgentHttpApi extends BaseHttpService {
    public Agent getAgent(String agentId) throws IOException, AldeVexException {
        BrandConfig config = BrandConfig.getInstance();
        String baseUrl = config.getString("mraAgentGetUrlBase");
        String url = baseUrl + agentId;
        AgentMapper mapper = new AgentMapper();
        ApiTypeResultList response = getParsed(url, mapper);

        if (response != null && response.getResultList() != null && response.getResultList().size() > 0) {
            return (Agent) response.getResultList().get(0);
        }

        return new Agent();
    }
}
