package com.aldevex.tasks;

import android.os.AsyncTask;

import com.aldevex.apis.mlsapi.MlsApiService;
import com.aldevex.apis.mra.model.PartnerAd;

/**
 * Async task for retrieving a partner ad from the web service.
 */
public class PartnerAdTask extends AsyncTask<Void, Void, PartnerAd> {

    /**
     * Interface for listening for the ad load.
     */
    public interface PartnerAdListener {

        /**
         * Called when a valid ad is returned from the web service.
         * @param ad The PartnerAd that was returned with all corresponding data.
         */
        void onAdLoadSuccess(PartnerAd ad);

        /**
         * Called when no ad or an invalid ad is returned from the web service.
         */
        void onAdLoadFailure();

        /**
         * Called if the ad load was cancelled.
         */
        void onAdLoadCancelled();
    }

    private String adPlacement;
    private int pageIndex;
    private int pageSize;
    private double latitudeMin;
    private double longitudeMin;
    private double latitudeMax;
    private double longitudeMax;
    private PartnerAdListener listener;

    public PartnerAdTask(String adPlacement, int pageIndex, int pageSize,
                             double latitudeMin, double longitudeMin, double latitudeMax,
                             double longitudeMax, PartnerAdListener listener) {
        super();
        this.adPlacement = adPlacement;
        this.pageIndex = pageIndex;
        this.pageSize = pageSize;
        this.latitudeMin = latitudeMin;
        this.longitudeMin = longitudeMin;
        this.latitudeMax = latitudeMax;
        this.longitudeMax = longitudeMax;
        this.listener = listener;
    }

    @Override
    protected PartnerAd doInBackground(Void... params) {
        MlsApiService service = MlsApiService.getInstance();
        return service.getPartnerAd(adPlacement, pageIndex, pageSize, latitudeMin,
                longitudeMin, latitudeMax, longitudeMax);
    }

    @Override
    protected void onPostExecute(PartnerAd ad) {
        // A listener is needed before success or failure is reported; an invalid ad counts as
        // failure.
        if(!isCancelled() && listener != null) {
            if (ad != null && ad.isValid()) {
                listener.onAdLoadSuccess(ad);
            } else {
                listener.onAdLoadFailure();
            }
        } else if (isCancelled()) {
            listener.onAdLoadCancelled();
        }
    }
}
