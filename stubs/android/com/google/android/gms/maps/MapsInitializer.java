// Stand-in for Google Maps' MapsInitializer (play-services-maps cannot work here: no Google Play services).
// The stand-in map needs no set-up, so initialising always succeeds.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

	private MapsInitializer() {
	}

	/** Returns ConnectionResult.SUCCESS (0). */
	public static synchronized int initialize(Context context) {
		// The real call can return an error code when Google Play services are missing.
		return 0;
	}
}
