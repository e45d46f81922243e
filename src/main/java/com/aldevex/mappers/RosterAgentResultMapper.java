/*
 * Parses an agent search answer into RosterAgent objects with Gson. The array comes from a bare
 * array body, or else from the "results" key of an object, or else from its "agents" key. A body
 * that is neither object nor array makes getAsJsonObject throw IllegalStateException, which is
 * reported as AldeVexException like any parse error.
 */
package com.aldevex.mappers;

import com.aldevex.apis.ClassSkipStrategy;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.HttpUtils;
import com.aldevex.models.Agent;
import com.aldevex.models.ApiTypeResultList;
import com.aldevex.models.RosterAgent;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads an agent search: {"results": [agent]}, {"agents": [agent]} or a bare array, each agent with the names of
 * RosterAgent's fields (id, mls_id, first_name, last_name, name, location, chat_recipient_id,
 * app_dist, office_name, license_number, agent_listings, photo_url, extra). The fields RosterAgent
 * inherits from Agent are skipped: they bear the same JSON names.
 */
public class RosterAgentResultMapper implements JsonStreamMapper<ApiTypeResultList<RosterAgent>> {

	@Override
	public ApiTypeResultList<RosterAgent> parse(InputStream input) throws AldeVexException {
		try {
			JsonElement root = JsonParser.parseString(HttpUtils.readStream(input));
			// Gson gives null for a missing "agents" member, so an object with neither key yields
			// an empty list rather than an error.
			JsonArray array = root.isJsonArray() ? root.getAsJsonArray()
					: root.getAsJsonObject().has("results") ? root.getAsJsonObject().getAsJsonArray("results")
					: root.getAsJsonObject().getAsJsonArray("agents");
			// Gson rejects a class whose hierarchy declares two fields with the same JSON name,
			// which is why the strategy given Agent.class is set.
			Gson gson = new GsonBuilder().setExclusionStrategies(new ClassSkipStrategy(Agent.class)).create();
			List<RosterAgent> agents = new ArrayList<RosterAgent>();
			if (array != null) {
				for (JsonElement element : array) {
					agents.add(gson.fromJson(element, RosterAgent.class));
				}
			}
			return new ApiTypeResultList<RosterAgent>(agents);
		} catch (JsonParseException | IllegalStateException e) {
			throw new AldeVexException("Unreadable agent search answer: " + e.getMessage());
		}
	}
}
