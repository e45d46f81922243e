/*
 * Success payload handed to hidden listeners after a hide or unhide completes.
 */
package com.aldevex.listingstate;

public class HiddenResult {
	
	public HiddenResult(int propertyId, String listingId, boolean isHidden) {

	}
}
