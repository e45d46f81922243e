/*
 * Immutable event holding the id of the current search and whether that search changed; both are
 * fixed at construction.
 */
package com.aldevex.events;

/**
 * Posted sticky when the search context changes, so that the map screen resets and searches again
 * once it is registered; the map screen removes it when handled.
 */
public class MapRefreshEvent {
	// -------[properties]------------------------//
	private final String searchId;
	private final boolean searchChanged;

	// -------[constructors]----------------------//
	public MapRefreshEvent(String searchId, boolean searchChanged) {
		this.searchId = searchId;
		this.searchChanged = searchChanged;
	}

	// -------[accessors]-------------------------//
	public String getSearchId() {
		return searchId;
	}

	public boolean hasSearchChanged() {
		return searchChanged;
	}
}
