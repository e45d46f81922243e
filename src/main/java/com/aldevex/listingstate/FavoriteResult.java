/*
 * Success payload for favorite listeners; only the listing id is kept and exposed.
 */
package com.aldevex.listingstate;

public class FavoriteResult {
	private String listingId;
	
	public FavoriteResult(int listingCollectionId, String listingId, boolean isFavorite) {
		this.listingId = listingId;
	}
	
	public String getListingId() {
		return listingId;
	}
}
