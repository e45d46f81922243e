// Stand-in for Google Maps' BitmapDescriptor (play-services-maps cannot work here: no Google Play services).
// Holds the marker image that the stand-in map view draws.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

	private final Bitmap bitmap;

	/** Made by BitmapDescriptorFactory. */
	public BitmapDescriptor(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/** Stand-in only: the image the map view draws. */
	public Bitmap getBitmap() {
		return bitmap;
	}
}
