/*
 * Reads the whole body into a string, finds the agent array and maps each element to an Agent with
 * a default Gson. With a default Gson, the JSON keys are matched against Agent's own field names.
 */
package com.aldevex.mappers;

import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.HttpUtils;
import com.aldevex.models.Agent;
import com.aldevex.models.ApiTypeResultList;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads agents: {"results": [agent]}, {"agents": [agent]} or a bare array, each agent with the field names of
 * {@link Agent} (agent_id, first_name, last_name, email_address, photo_url, ...).
 */
public class AgentMapper implements JsonStreamMapper<ApiTypeResultList<Agent>> {

	@Override
	public ApiTypeResultList<Agent> parse(InputStream input) throws AldeVexException {
		try {
			JsonElement root = JsonParser.parseString(HttpUtils.readStream(input));
			// A bare array is used as it is; otherwise "results" takes precedence over "agents".
			// When neither key exists the array is null, and the result is an empty list.
			JsonArray array = root.isJsonArray() ? root.getAsJsonArray()
					: root.getAsJsonObject().has("results") ? root.getAsJsonObject().getAsJsonArray("results")
					: root.getAsJsonObject().getAsJsonArray("agents");
			Gson gson = new Gson();
			List<Agent> agents = new ArrayList<Agent>();
			if (array != null) {
				for (JsonElement element : array) {
					agents.add(gson.fromJson(element, Agent.class));
				}
			}
			return new ApiTypeResultList<Agent>(agents);
		} catch (JsonParseException | IllegalStateException e) {
			throw new AldeVexException("Unreadable agent answer: " + e.getMessage());
		}
	}
}
