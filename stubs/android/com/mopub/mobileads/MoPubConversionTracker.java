// Stand-in for MoPub's MoPubConversionTracker (mopub-sdk is not rebuilt here: an ad service with no ad server).
// There is no ad server to report the app open to, so nothing is sent.
package com.mopub.mobileads;

import android.content.Context;

public class MoPubConversionTracker {

	public void reportAppOpen(Context context) {
	}
}
