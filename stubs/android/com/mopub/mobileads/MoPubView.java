// Stand-in for MoPub's MoPubView banner (mopub-sdk is not rebuilt here: an ad service with no ad server).
// A FrameLayout that keeps its ad unit id, local extras and listener. Where the real SDK asks the ad server which
// custom event serves the ad unit, this stand-in reads the ad unit's configuration from a string resource that the
// project sets: "mopub_custom_event_class" (the custom event's class name; an empty or missing string means no ad
// for the unit). loadAd builds that CustomEventBanner by reflection and hands it the ad request (the view's context,
// a listener, the local extras and empty server extras); the event's listener calls put its view into this view and
// reach the BannerAdListener, as the real SDK's banner adapter does.
package com.mopub.mobileads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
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

	/** The string resource holding the ad unit's custom event class name. */
	static final String CUSTOM_EVENT_CLASS_RESOURCE = "mopub_custom_event_class";

	private String adUnitId;
	private Map<String, Object> localExtras = new HashMap<>();
	private BannerAdListener bannerAdListener;
	private CustomEventBanner customEvent;

	public MoPubView(Context context) {
		super(context);
	}

	public MoPubView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public String getAdUnitId() {
		return adUnitId;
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

	public BannerAdListener getBannerAdListener() {
		return bannerAdListener;
	}

	/** Requests an ad for the ad unit from the custom event its configuration names. */
	public void loadAd() {
		if (adUnitId == null || adUnitId.length() == 0) {
			return;
		}
		invalidateCustomEvent();
		String className = customEventClassName();
		if (className == null || className.length() == 0) {
			adFailed(MoPubErrorCode.NETWORK_NO_FILL);
			return;
		}
		final CustomEventBanner event;
		try {
			event = (CustomEventBanner) Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (Exception | LinkageError e) {
			adFailed(MoPubErrorCode.INTERNAL_ERROR);
			return;
		}
		customEvent = event;
		event.loadBanner(getContext(), new CustomEventBanner.CustomEventBannerListener() {
			@Override
			public void onBannerLoaded(View bannerView) {
				if (customEvent != event) {
					return;
				}
				removeAllViews();
				if (bannerView.getParent() instanceof ViewGroup) {
					((ViewGroup) bannerView.getParent()).removeView(bannerView);
				}
				addView(bannerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				if (bannerAdListener != null) {
					bannerAdListener.onBannerLoaded(MoPubView.this);
				}
			}

			@Override
			public void onBannerFailed(MoPubErrorCode errorCode) {
				if (customEvent == event) {
					adFailed(errorCode);
				}
			}

			@Override
			public void onBannerClicked() {
				if (customEvent == event && bannerAdListener != null) {
					bannerAdListener.onBannerClicked(MoPubView.this);
				}
			}
		}, getLocalExtras(), new HashMap<String, String>());
	}

	/**
	 * Loads only on request: unlike MoPub's view, no timer refreshes the banner afterwards.
	 */
	public void forceRefresh() {
		loadAd();
	}

	public void destroy() {
		invalidateCustomEvent();
		bannerAdListener = null;
		removeAllViews();
	}

	private String customEventClassName() {
		Context context = getContext();
		int id = context.getResources().getIdentifier(CUSTOM_EVENT_CLASS_RESOURCE, "string", context.getPackageName());
		return id != 0 ? context.getString(id) : null;
	}

	private void invalidateCustomEvent() {
		if (customEvent != null) {
			CustomEventBanner event = customEvent;
			customEvent = null;
			event.onInvalidate();
		}
	}

	private void adFailed(MoPubErrorCode errorCode) {
		if (bannerAdListener != null) {
			bannerAdListener.onBannerFailed(this, errorCode);
		}
	}
}
