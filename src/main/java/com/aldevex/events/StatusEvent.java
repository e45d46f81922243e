/*
 * Immutable status report holding a code and a progress value.
 */
package com.aldevex.events;

/**
 * Progress of the startup work: 0 checks done, 1 agent lookup done, 2 startup finished, 3 property
 * database update progress (with a fraction), 4 property database update status.
 */
public class StatusEvent {
	// -------[properties]------------------------//
	private final int code;
	/**
	 * The fraction of the update done; it is read together with code 3.
	 */
	private final double progress;

	// -------[constructors]----------------------//
	public StatusEvent(int code) {
		// Codes posted without progress get 0 as the fraction.
		this(code, 0);
	}

	public StatusEvent(int code, double progress) {
		this.code = code;
		this.progress = progress;
	}

	// -------[accessors]-------------------------//
	public int getCode() {
		return code;
	}

	public double getProgress() {
		return progress;
	}
}
