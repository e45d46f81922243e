// Stand-in for MoPub's MoPubErrorCode (mopub-sdk is not rebuilt here: an ad service with no ad server).
package com.mopub.mobileads;

public enum MoPubErrorCode {
	NETWORK_NO_FILL,
	INTERNAL_ERROR,
	CANCELLED
}
