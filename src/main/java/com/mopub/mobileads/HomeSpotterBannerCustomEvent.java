/*
 * Serves a MoPub banner from a partner ad. loadBanner reads a customer code from brand config and
 * two coordinates from the local extras map, then starts a PartnerAdTask for a 320 by 50 ad. The
 * task reports to an AdLoadHandler bound to this event and the MoPub listener. That handler lays
 * out an AdImageView, which reports download success or failure through AdDownloadListener, and on
 * success calls attachClickListener so a tap opens the ad link.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.aldevex.apis.mra.model.PartnerAd;
import com.aldevex.config.BrandConfig;
import com.aldevex.search.Coordinate;
import com.aldevex.tasks.PartnerAdTask;
import com.aldevex.tasks.TaskUtils;
import com.aldevex.widgets.WebImage;

import java.util.Map;

/**
 * A MoPub custom banner event that loads a partner ad
 * and shows its image as the banner.
 */
public class HomeSpotterBannerCustomEvent extends CustomEventBanner {
    /**
     * These are keys into the local extras map. A missing key, a null value or a value that is not
     * a Coordinate all give a 0,0 coordinate.
     */
    public static final String KEY_CURRENT_MAP_COORDINATES = "currentMapCoordinates";
    public static final String KEY_CURRENT_LOCATION = "currentLocation";
    /**
     * Holds the latest task so that a new load or onInvalidate can pass it to cancelIfRunning; it
     * is null before the first load.
     */
    PartnerAdTask adTask;

    @Override
    protected void loadBanner(Context context, CustomEventBannerListener listener,
                              Map<String, Object> map, Map<String, String> params) {

        final String customerShortCode = getCustomerShortCode();
        Coordinate currentMapCoords = getCurrentMapCoordinates(map);
        Coordinate currentLocation = getCurrentLocation(map);

        // The previous task goes to cancelIfRunning before being replaced; on the first load that
        // value is null.
        TaskUtils.cancelIfRunning(adTask, true);
        // The 320 by 50 request matches the size AdLoadHandler lays the image view out at,
        // converted from dp with the display density.
        this.adTask = new PartnerAdTask(customerShortCode, 320, 50,
                currentMapCoords.getLatitude(), currentMapCoords.getLongitude(), currentLocation.getLatitude(),
                currentLocation.getLongitude(),
                new AdLoadHandler(HomeSpotterBannerCustomEvent.this, context, listener));
        this.adTask.execute();
    }

    /**
     * Gets the customer short code.
     *
     * @return the customer short code
     */
    protected String getCustomerShortCode() {
        String code = BrandConfig.getInstance().getString("mraCustomerShortCode");

        // A null or empty config value becomes the literal UNKNOWN; TextUtils.isEmpty already
        // treats null as empty, so the explicit null test is redundant.
        return (code == null || TextUtils.isEmpty(code))?"UNKNOWN":code;
    }

    /**
     * Gets the current map coordinates.
     *
     * @param params the parameters
     * @return the current map coordinates
     */
    protected Coordinate getCurrentMapCoordinates(Map<String, Object> params) {
        Coordinate mapCoordinates = null;
        // The map itself must not be null, since containsKey is called on it. A key mapped to
        // another type is ignored, as if it were absent.
        if(params.containsKey(KEY_CURRENT_MAP_COORDINATES)) {
            Object value = params.get(KEY_CURRENT_MAP_COORDINATES);
            if(value instanceof Coordinate) {
                mapCoordinates = (Coordinate)value;
            }
        }

        // if we couldn't get the value out, use a 0/0 coordinate.
        if(mapCoordinates == null) {
            mapCoordinates = new Coordinate(0,0);
        }

        return mapCoordinates;
    }

    /**
     * Gets the current location.
     *
     * @param params the parameters
     * @return the current location
     */
    protected Coordinate getCurrentLocation(Map<String, Object> params) {
        Coordinate currentLocation = null;
        // Same fallback rule as the map coordinates: only a real Coordinate under this key is
        // used, and anything else gives 0,0.
        if(params.containsKey(KEY_CURRENT_LOCATION)) {
            Object value = params.get(KEY_CURRENT_LOCATION);
            if(value instanceof Coordinate) {
                currentLocation = (Coordinate)value;
            }
        }

        // if we couldn't get the value out, use a 0/0 coordinate.
        if(currentLocation == null) {
            currentLocation = new Coordinate(0,0);
        }

        return currentLocation;
    }

    @Override
    protected void onInvalidate() {
        // Runs when MoPub drops the banner; a task still in flight is passed to cancelIfRunning,
        // and null is passed if no load ever ran.
        TaskUtils.cancelIfRunning(this.adTask, true);
    }

    protected void attachClickListener(final View anchor, final PartnerAd ad,
                                       final CustomEventBannerListener listener) {

        // Without a link, no listener is attached, so the banner still shows but taps do nothing.
        if(ad != null && ad.getLink() != null) {
            anchor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Any exception, such as ActivityNotFoundException for a link no app can open,
                    // is swallowed. onBannerClicked is reported only after startActivity returns
                    // normally.
                    try {
                        Context ctx = anchor.getContext();
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(ad.getLink()));
                        ctx.startActivity(intent);
                        listener.onBannerClicked();
                    } catch (Exception ignore) {
                    }
                }
            });
        }
    }

    /**
     * Lets AdLoadHandler learn the download outcome of an AdImageView without handling WebImage
     * callbacks itself.
     */
    protected interface AdDownloadListener {
        void onAdDownloadSuccess();
        void onAdDownloadFailure();
    }

    /**
     * A WebImage registered as its own download listener in the constructor, which forwards
     * results to the AdDownloadListener set later. Callbacks that arrive before that setter are
     * dropped by the null checks.
     */
    class AdImageView extends WebImage implements WebImage.DownloadListener {
        private AdDownloadListener adDownloadListener;

        public AdImageView(Context context) {
            super(context);
            setDownloadListener(this);
        }

        @Override
        public void onDownloadFinished(String url) {
            // The view becomes visible on success and is hidden on error, so a failed image leaves
            // no empty space in the banner.
            setVisibility(View.VISIBLE);

            if(adDownloadListener != null) {
                adDownloadListener.onAdDownloadSuccess();
            }
        }

        @Override
        public void onError() {
            setVisibility(View.GONE);
            if(adDownloadListener != null) {
                adDownloadListener.onAdDownloadFailure();
            }
        }

        /**
         * Lets the handler detect an image that was already complete when downloadImage returned,
         * a case in which no later callback may be relied on.
         */
        public boolean readyToDisplay() {
            return isDownloadComplete();
        }

        public void setAdDownloadListener(AdDownloadListener listener) {
            adDownloadListener = listener;
        }
    }
}
