/*
 * Event for commute-time overlays. The state and the completion flag are always set; the commute
 * time is attached only by the three-argument constructor.
 */
package com.aldevex.events;

import com.aldevex.commute.models.CommuteTime;

/**
 * A commute-time area applied to or cleared from the map; a null state only reports that loading
 * changed.
 */
public class CommuteTimeEvent {
	public enum State {
		Apply, Clear
	}

	// -------[properties]------------------------//
	private final State state;
	/**
	 * Whether loading has finished; with a null state, this flag is all the event reports.
	 */
	private final boolean complete;
	/**
	 * Stays null when the two-argument constructor is used.
	 */
	private CommuteTime commuteTime;

	// -------[constructors]----------------------//
	public CommuteTimeEvent(State state, boolean complete) {
		this.state = state;
		this.complete = complete;
	}

	public CommuteTimeEvent(State state, boolean complete, CommuteTime commuteTime) {
		this(state, complete);
		this.commuteTime = commuteTime;
	}

	// -------[accessors]-------------------------//
	public State getState() {
		return state;
	}

	public boolean isComplete() {
		return complete;
	}

	public CommuteTime getCommuteTime() {
		return commuteTime;
	}
}
