// Stand-in for Google Maps' BitmapDescriptorFactory (play-services-maps cannot work here: no Google Play services).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromBitmap(Bitmap image) {
		// Nothing is checked here; the real factory fails unless the Maps API was initialised
		// first.
		return new BitmapDescriptor(image);
	}
}
