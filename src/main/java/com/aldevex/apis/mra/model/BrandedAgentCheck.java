/*
 * This class holds the branded agent check answer. isSuccess decides from the agent id alone, so
 * the message id has no effect on it.
 */
package com.aldevex.apis.mra.model;

import android.text.TextUtils;

/**
 * The answer of the branded agent check: the agent that the user's phone number is branded to,
 * and the message to show; successful when it names an agent.
 */
public class BrandedAgentCheck {
	private final String agentId;
	private final String agentMessageId;

	public BrandedAgentCheck(String agentId, String agentMessageId) {
		this.agentId = agentId;
		this.agentMessageId = agentMessageId;
	}

	public boolean isSuccess() {
		// An empty or null id and the id "0" all count as no agent.
		return !TextUtils.isEmpty(agentId) && !"0".equals(agentId);
	}

	public String getAgentId() {
		return agentId;
	}

	public String getAgentMessageId() {
		return agentMessageId;
	}
}
