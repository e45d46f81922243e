package com.aldevex.apis.mlsapi.parsers;

import com.aldevex.apis.MraApiRouter;
import com.aldevex.http.StreamParser;
import com.aldevex.models.AgentInfo;
import com.aldevex.models.StringHolder;

import logging.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds an AgentInfo from an MLS API response; parse failures are logged and whatever fields were
 * set before the failure are kept.
 */
public class AgentInfoParser implements StreamParser<AgentInfo> {

	@Override
	public AgentInfo parse(java.io.InputStream stream) {
		return parse(MraApiRouter.readStream(stream));
	}

	public AgentInfo parse(String data) {
		
		AgentInfo agentInfo = new AgentInfo();
		
		try {
			
			JSONObject root = new JSONObject(data);

			// if root has an "Agent" object, parse that object instead
			if(root.has("Agent"))
			{
				// The nested "Agent" value is read as a string and parsed again, so only its
				// fields are returned and none of the outer ones.
				agentInfo = parse(root.getString("Agent"));
			} 
			else // if no agent object was found, then read each of the available fields
			{
				if (root.has("status")) {
					agentInfo.setStatus(root.getString("status"));
				}

				if (root.has("error_message")) {
					agentInfo.setErrorMessage(root.getString("error_message"));
				}

				if (root.has("AgentID")) {
					agentInfo.setAgentID(root.getString("AgentID"));
				}

				if (root.has("agent_id")) {
					// "agent_id" goes to a separate numeric id and does not replace "AgentID";
					// both may be set.
					agentInfo.setNumericAgentId(root.getString("agent_id"));
				}

				// retrieve the agents first name
				if (root.has("FirstName")) { // e.g. "FirstName":"MAY"
					agentInfo.setFirstName(root.getString("FirstName"));
				} else if (root.has("first_name")) { // e.g. "first_name":"MAY"
					agentInfo.setFirstName(root.getString("first_name"));
				}

				// retrieve the agents last name
				if (root.has("LastName")) { // e.g. "LastName":"TEST"
					agentInfo.setLastName(root.getString("LastName"));
				} else if (root.has("last_name")) { // e.g. "last_name":"TEST"
					agentInfo.setLastName(root.getString("last_name"));
				}

				// retrieve the agents doing business as name
				if (root.has("DoingBusinessAsName")) {
					agentInfo.setDoingBusinessAsName(root.getString("DoingBusinessAsName"));
				}

				// retrieve the agents email address
				if (root.has("EmailAddress")) {
					agentInfo.setEmailAddress(root.getString("EmailAddress"));
				}

				// retrieve if agent is qualified to send as them self
				if (root.has("CanSendAsSelf")) {
					agentInfo.setCanSendAsSelf(root.getBoolean("CanSendAsSelf"));
				}

				// retrieve the css user
				if (root.has("CSSUser")) {
					agentInfo.setCssUser(root.getString("CSSUser"));
				}

				// retrieve the username
				if (root.has("username")) {
					agentInfo.setUsername(root.getString("username"));
				}

				if (root.has("source")) {
					agentInfo.setSource(root.getString("source"));
				}

				if (root.has("branded_user_count")) {
					agentInfo.setBrandedUserCount(root.getInt("branded_user_count"));
				}

				// providers may send multiple mls ids, each with its own mls agent id
				if (root.has("mls_ids")) {
					JSONArray jsonMlsIds = root.optJSONArray("mls_ids");
					if(jsonMlsIds != null) {
						for(int i = 0; i < jsonMlsIds.length(); i++) {
							JSONObject jsonMls = jsonMlsIds.optJSONObject(i);
							if(jsonMls != null) {
								StringHolder holder = new StringHolder();
								// Missing keys become null rather than an empty string, so a
								// holder can tell an absent id from a blank one.
								holder.setValue(jsonMls.optString("mls_id", null));
								holder.onSet(jsonMls.optString("mls_agent_id", null));
								agentInfo.getMlsIds().add(holder);
							}
						}
					}
				}

				// A single "mls_id" is appended after any "mls_ids" entries, so both forms can end
				// up in the same list.
				if(root.has("mls_id")) {
					StringHolder holder = new StringHolder();
					holder.setValue(root.optString("mls_id", null));
					agentInfo.getMlsIds().add(holder);
				}

				// retrieve the UUID
				if (root.has("UUID")) {
					agentInfo.setUuid(root.getString("UUID"));
				}

				if (root.has("phpsessionid")) {
					agentInfo.setPhpSessionId(root.getString("phpsessionid"));
				}

				// Starting empty means a missing search context falls through to the "agent" role.
				String roleId = "";
				if (root.has("search_context")) {
					// dashes are normalized to underscores so the context can be checked the same way for every provider
					roleId = root.optString("search_context", "").replace("-", "_");
					agentInfo.setSearchContext(roleId);
				}

				// derive the role from the search context: listHubMember, idxMember or agent
				if(roleId.contains("search0")) {
					agentInfo.setRole("listHubMember");
				} else if (roleId.contains("_idx")) {
					agentInfo.setRole("idxMember");
				} else {
					agentInfo.setRole("agent");
				}
			}
			
		} catch (Exception e) {
			Logger.error("Error converting JSON to Agent", e);
		}

		// Logged on every path, including failures, so the debug output shows any partial result.
		Logger.debug("agentInfo: " + agentInfo.toString());

		return agentInfo;
	}

}
