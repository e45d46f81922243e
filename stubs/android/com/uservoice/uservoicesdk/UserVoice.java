// Stand-in for the UserVoice Android SDK's UserVoice entry point (the SDK is served by no registry).
// init keeps the config; there is no UserVoice portal here, so launching it opens nothing.
package com.uservoice.uservoicesdk;

import android.content.Context;

public class UserVoice {

	private static Config config;

	public static void init(Config config, Context context) {
		UserVoice.config = config;
	}

	public static void launchUserVoice(Context context) {
	}
}
