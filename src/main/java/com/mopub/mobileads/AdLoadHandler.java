package com.mopub.mobileads;

import android.content.Context;

import com.aldevex.apis.mra.model.PartnerAd;
import com.aldevex.tasks.PartnerAdTask;

/**
 * Maps partner ad task results onto MoPub banner callbacks: cancel becomes CANCELLED and failure
 * becomes NETWORK_NO_FILL.
 */
class AdLoadHandler implements PartnerAdTask.PartnerAdListener {
    final HomeSpotterBannerCustomEvent event;
    final Context context;
    final CustomEventBanner.CustomEventBannerListener listener;

    AdLoadHandler(HomeSpotterBannerCustomEvent bannerCustomEvent,
                  Context context,
                  CustomEventBanner.CustomEventBannerListener listener) {
        this.event = bannerCustomEvent;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onAdLoadCancelled() {
        this.listener.onBannerFailed(MoPubErrorCode.CANCELLED);
    }

    @Override
    public void onAdLoadFailure() {
        this.listener.onBannerFailed(MoPubErrorCode.NETWORK_NO_FILL);
    }

    @Override
    public void onAdLoadSuccess(final PartnerAd ad) {
        // check if the ad is valid
        if(ad != null && ad.isValid()) {
            final HomeSpotterBannerCustomEvent.AdImageView imageView = this.event.new AdImageView(this.context);
            final boolean[] reported = {false};
            imageView.setImageUrl(ad.getImageUrl());
            // The listener is set before downloadImage so an asynchronous completion is not
            // missed.
            imageView.setAdDownloadListener(new HomeSpotterBannerCustomEvent.AdDownloadListener() {
                @Override
                public void onAdDownloadFailure() {
                    listener.onBannerFailed(MoPubErrorCode.INTERNAL_ERROR);
                }

                @Override
                public void onAdDownloadSuccess() {
                    if (reported[0]) {
                        return;
                    }
                    reported[0] = true;
                    listener.onBannerLoaded(imageView);
                    event.attachClickListener(imageView, ad, listener);

                }
            });

            // The download (Picasso fit()) waits for the view's size, and MoPub attaches the view
            // only once it is loaded: it is laid out at the requested banner size first.
            float density = this.context.getResources().getDisplayMetrics().density;
            imageView.layout(0, 0, (int) (320 * density), (int) (50 * density));
            // If the image is already downloaded, show it right away.
            imageView.downloadImage();
            // Covers an image that is already complete when downloadImage returns. If the download
            // callback also fires, onBannerLoaded and the click listener run only once.
            if (imageView.readyToDisplay() && !reported[0]) {
                reported[0] = true;
                this.listener.onBannerLoaded(imageView);
                event.attachClickListener(imageView, ad, listener);
            }
            //else, wait for the download.
        } else {
            this.listener.onBannerFailed(MoPubErrorCode.NETWORK_NO_FILL);
        }
    }
}
