// Stand-in for MoPub's MoPubLog (mopub-sdk is not rebuilt here: an ad service with no ad server).
// The stand-in SDK logs nothing; the level is only kept.
package com.mopub.common.logging;

import java.util.logging.Level;

public class MoPubLog {

	private static Level sdkHandlerLevel = Level.INFO;

	public static void setSdkHandlerLevel(Level level) {
		sdkHandlerLevel = level;
	}
}
