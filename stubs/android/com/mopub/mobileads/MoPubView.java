// Stand-in for MoPub's MoPubView banner (mopub-sdk is not rebuilt here: an ad service with no ad server).
// A FrameLayout that keeps its ad unit id, local extras and listener; with no ad server loadAd and forceRefresh
// load nothing, so no custom event is ever asked for an ad and the listener is never called.
package com.mopub.mobileads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

public class MoPubView extends FrameLayout {

	public interface BannerAdListener {

		void onBannerLoaded(MoPubView banner);

		void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);

		void onBannerClicked(MoPubView banner);

		void onBannerExpanded(MoPubView banner);

		void onBannerCollapsed(MoPubView banner);
	}

	private String adUnitId;
	private Map<String, Object> localExtras = new HashMap<>();
	private BannerAdListener bannerAdListener;

	public MoPubView(Context context) {
		super(context);
	}

	public MoPubView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	/** Keeps a copy, as the real one does. */
	public void setLocalExtras(Map<String, Object> localExtras) {
		this.localExtras = localExtras != null ? new HashMap<>(localExtras) : new HashMap<String, Object>();
	}

	/** Returns a copy, as the real one does. */
	public Map<String, Object> getLocalExtras() {
		return new HashMap<>(localExtras);
	}

	public void setBannerAdListener(BannerAdListener listener) {
		bannerAdListener = listener;
	}

	public void loadAd() {
	}

	public void forceRefresh() {
	}

	public void destroy() {
		bannerAdListener = null;
		removeAllViews();
	}
}
