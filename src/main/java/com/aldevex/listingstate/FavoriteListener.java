/*
 * Callbacks receiving the outcome of a favorite add or remove request.
 */
package com.aldevex.listingstate;

public interface FavoriteListener {
	void onFavoriteSuccess(FavoriteResult result);
	void onFavoriteFailure(Exception exc, String listingId);
}
