// Stand-in for MoPub's CustomEventBanner (mopub-sdk is not rebuilt here: an ad service with no ad server).
// The stand-in MoPubView builds the custom event that its ad unit's configuration names and hands it the request.
package com.mopub.mobileads;

import android.content.Context;
import android.view.View;

import java.util.Map;

public abstract class CustomEventBanner {

	protected abstract void loadBanner(Context context, CustomEventBannerListener customEventBannerListener,
			Map<String, Object> localExtras, Map<String, String> serverExtras);

	protected abstract void onInvalidate();

	/**
	 * Lacks MoPub's onBannerExpanded, onBannerCollapsed and onLeaveApplication callbacks.
	 */
	public interface CustomEventBannerListener {

		void onBannerLoaded(View bannerView);

		void onBannerFailed(MoPubErrorCode errorCode);

		void onBannerClicked();
	}
}
