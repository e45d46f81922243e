/*
 * Wraps either an int value or an enabled flag for a change notification.
 */
package com.aldevex.events;

public class ChangeEvent {
	// -------[properties]------------------------//
	private int value = -1;
	private boolean enabled;

	// -------[accessors]-------------------------//
	public int getValue() {
		return value;
	}

	public boolean isEnabled() {
		return enabled;
	}

	// -------[constructors]----------------------//
	public ChangeEvent(int value) {
		super();

		this.value = value;
	}

	public ChangeEvent(boolean enabled) {
		// value keeps its -1 default here, so getValue returns -1 for events built this way; the
		// int constructor likewise leaves enabled false.
		this.enabled = enabled;
	}
}
