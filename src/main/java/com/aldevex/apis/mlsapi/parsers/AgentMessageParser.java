/*
 * Turns a JSON response into a BrandedAgentCheck that holds the agent id from the nested "agent"
 * object and the top-level "message_id". Either value stays null when it is absent. The stream
 * overload reads the whole body into a string and passes it to the string overload. JSON that
 * cannot be parsed gives null rather than an object.
 */
package com.aldevex.apis.mlsapi.parsers;

import com.aldevex.apis.MraApiRouter;
import com.aldevex.apis.mra.model.BrandedAgentCheck;
import com.aldevex.mappers.JsonStreamMapper;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class AgentMessageParser implements JsonStreamMapper<BrandedAgentCheck> {
    @Override
    public BrandedAgentCheck parse(InputStream stream) {
        return parse(MraApiRouter.readStream(stream));
    }

    public BrandedAgentCheck parse(String response) {
        try {
            JSONObject object = new JSONObject(response);
            JSONObject agentObject = null;
            String agentId = null;

            // If "agent" is not an object, getJSONObject throws, and the method ends in the null
            // return below.
            if (object.has("agent")
                    && (agentObject = object.getJSONObject("agent")) != null
                    && agentObject.has("agent_id")) {
                agentId = agentObject.getString("agent_id");
            }

            String messageId = null;
            if(object.has("message_id")) {
                messageId = object.getString("message_id");
            }

            return new BrandedAgentCheck(agentId, messageId);
        } catch (JSONException e) {
            return null;
        }
    }
}
