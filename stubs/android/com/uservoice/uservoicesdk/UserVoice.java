// Stand-in for the UserVoice Android SDK's UserVoice entry point (the SDK is served by no registry).
// init keeps the config; where the SDK opens its forum screen, launching opens the configured site's page in the app
// that views it (with the forum id as a query parameter when one is set).
package com.uservoice.uservoicesdk;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class UserVoice {

	private static Config config;

	public static void init(Config config, Context context) {
		UserVoice.config = config;
	}

	public static void launchUserVoice(Context context) {
		if (config == null || config.getSite() == null || config.getSite().length() == 0) {
			return;
		}
		Uri.Builder uri = Uri.parse(config.getSite()).buildUpon();
		if (config.getForumId() != -1) {
			uri.appendQueryParameter("forum", String.valueOf(config.getForumId()));
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, uri.build());
		if (!(context instanceof android.app.Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// no app views the page
		}
	}
}
