/*
 * Immutable event carrying an agent, the kind of change, and whether the user caused it; the
 * two-argument constructor always marks the change as user-initiated.
 */
package com.aldevex.events;

import com.aldevex.models.Agent;

/**
 * Posted when the app's branded agent changed (BRANDED; the agent may be null when only the
 * stored agent details changed) or the user picked an agent (SELECTED).
 */
public class AgentEvent {

	public enum Type {
		BRANDED, SELECTED
	}

	private final Agent agent;
	private final Type type;
	/**
	 * Only the three-argument constructor can set this to false.
	 */
	private final boolean userInitiated;

	public AgentEvent(Agent agent, Type type) {
		this(agent, type, true);
	}

	/**
	 * @param userInitiated false when the change came from a background update rather than the
	 *                      user
	 */
	public AgentEvent(Agent agent, Type type, boolean userInitiated) {
		this.agent = agent;
		this.type = type;
		this.userInitiated = userInitiated;
	}

	public Agent getAgent() {
		return agent;
	}

	public Type getType() {
		return type;
	}

	public boolean isUserInitiated() {
		return userInitiated;
	}
}
