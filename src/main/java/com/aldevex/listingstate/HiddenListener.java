/*
 * Callbacks receiving the outcome of a hide or unhide request.
 */
package com.aldevex.listingstate;

public interface HiddenListener {
	void onHiddenSuccess(HiddenResult result);
	void onHiddenFailure(Exception exc, String listingId);
}
