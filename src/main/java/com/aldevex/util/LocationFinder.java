/*
 * Wraps the Android LocationManager and posts each accepted fix as a LocationEvent on
 * PushEventBus. A request first cancels running updates and any timeout, and posts the cached fix
 * if it is under 15 minutes old. It then registers with the best enabled fine-accuracy provider
 * for a single update, for updates at a given interval, or for 5-second updates ended by a
 * 30-second timeout. onLocationChanged filters fixes against lastLocation and minDistance. All
 * calls share lastLocation, minTime and the one pending timeout.
 */
package com.aldevex.util;

import android.Manifest;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import com.aldevex.config.BrandConfig;
import com.aldevex.events.PushEventBus;
import com.aldevex.exceptions.PermissionDeniedException;
import timber.log.Timber;

/**
 * A helper class to help with obtaining location data
 */
public class LocationFinder implements LocationListener {

    public static class LocationEvent {
        private Location location;

        public LocationEvent(Location location){
            this(location, false);
        }

        public Location getLocation(){
            return location;
        }

        public LocationEvent(Location location, boolean isTimeout) {
            this.location = location;
        }
    }

    private LocationManager locationManager;
    private long minTime = 0;
    private float minDistance = 0;
    private Handler handler;
    /**
     * The most recent accepted fix. It persists across requests and is what the timeout posts, so
     * it may be null.
     */
    private Location lastLocation;
    private Runnable timeoutRunnable;

    public LocationFinder(Context context){
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        handler = new Handler();
        BrandConfig brandConfig = BrandConfig.getInstance();
        brandConfig.getRegionMinMax("mraMarketDefaultRegion");
    }

    /**
     * Runs on the handler's thread. After 30000 ms it stops updates and posts lastLocation, which
     * is null if no recent fix was accepted.
     */
    private void startTimeout(){
        // only one timeout callback exists at a time
        if(timeoutRunnable == null) {

            Timber.d("Creating location timeout callback");

            timeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    Timber.d("Location helper timed out. Sending location: " + lastLocation);
                    stopUpdates();
                    PushEventBus.post(new LocationEvent(lastLocation, true));
                }
            };

            handler.postDelayed(timeoutRunnable, 30000);
        }
    }

    public Location findLastKnownLocation() throws PermissionDeniedException {
        PermissionHelper.requirePermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);

        // Prefers the newest fix across all providers. An older fix replaces the pick only while
        // bestAccuracy still equals Float.MAX_VALUE, and each newer fix overwrites that with its
        // own accuracy. Returns null when no provider has a cached fix.
        long bestTime = Long.MIN_VALUE;
        float bestAccuracy = Float.MAX_VALUE;
        Location bestLoc = null;

        for(String provider : locationManager.getAllProviders()){
            Location loc = locationManager.getLastKnownLocation(provider);

            if(loc != null){
                float accuracy = loc.getAccuracy();
                long time = loc.getTime();

                if(time > bestTime){
                    bestLoc = loc;
                    bestTime = time;
                    bestAccuracy = loc.getAccuracy();
                }
                else if(bestAccuracy == java.lang.Float.MAX_VALUE && accuracy < bestAccuracy){
                    bestLoc = loc;
                    bestAccuracy = accuracy;
                }
            }
        }

        Timber.d("Last known location: " + bestLoc);
        return bestLoc;
    }

    public void startLocationUpdates() throws PermissionDeniedException{
        requestLocation(5000, 50, false);
    }

    public void stopUpdates(){
        handler.removeCallbacks(timeoutRunnable);
        timeoutRunnable = null;
        locationManager.removeUpdates(this);
        minTime = 0;
    }

    @Override
    public void onLocationChanged(Location location) {

        // keep the best location
        boolean newLocationIsBetter = lastLocation != null &&
                location.hasAccuracy() &&
                lastLocation.hasAccuracy() &&
                location.getAccuracy() < lastLocation.getAccuracy();

        // A fix is accepted when there is no previous one, when it is more accurate than a
        // previous fix worse than 20 m, or when it lies farther than minDistance away. With the 50
        // m from startLocationUpdates, a fix 30 m away at equal accuracy is dropped.
        if(lastLocation == null || (newLocationIsBetter && lastLocation.getAccuracy() > 20) || location.distanceTo(lastLocation) > minDistance) {
            // stamp the location with the current time
            location.setTime(System.currentTimeMillis());

            notifyLocation(location);

            lastLocation = location;

            // Only the single-update and timeout modes leave minTime at 0, so only they stop
            // themselves once a fix better than 20 m arrives. Interval mode runs until
            // stopUpdates.
            if(minTime == 0 && lastLocation.hasAccuracy() && lastLocation.getAccuracy() < 20){
                stopUpdates();
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        Timber.d(provider + " location provider is disabled");
    }

    @Override
    public void onProviderEnabled(String provider) {
        Timber.d(provider + " location provider is enabled");
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Timber.d(provider + " status has changed to " + status);
    }

    public static boolean isLocationRecent(Location loc){
        boolean recent = false;

        long now = System.currentTimeMillis();

        // a location less than 15 minutes old counts as recent
        if (loc != null && (now - loc.getTime()) < 900000) {
            recent = true;
        }

        return recent;
    }

    public void requestSingleLocation() throws PermissionDeniedException {
        requestLocation(0, 0, true);
    }

    /**
     * minDistance is kept for the filter in onLocationChanged; the provider itself is always asked
     * for a 0 m distance.
     */
    public void requestLocation(long minTime, int minDistance, boolean single) throws PermissionDeniedException {
        PermissionHelper.requirePermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);

        // if a timeout is running then we'll need to remove the location updates first
        handler.removeCallbacks(timeoutRunnable);
        timeoutRunnable = null;
        locationManager.removeUpdates(this);

        this.minTime = minTime;
        this.minDistance = minDistance;

        // Only a missing lastLocation is refilled from the providers' cache. A fix older than 15
        // minutes is then discarded, so neither the immediate post nor a later timeout uses it.
        if(lastLocation == null)
            lastLocation = findLastKnownLocation();

        // if the last found location isn't very recent, don't use it
        if(!isLocationRecent(lastLocation)) {
            lastLocation = null;
        }
        else if(lastLocation != null){
            // if the last found location is recent, then send it immediately
            notifyLocation(lastLocation);
        }

        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
        // With enabledOnly true, getBestProvider returns null when no provider is enabled. In that
        // case no updates start, no timeout is set, and only the cached fix, if any, has been
        // posted.
        String locationProvider = locationManager.getBestProvider(criteria, true);
        if(locationProvider != null) {
            Timber.d("Starting location updates for " + locationProvider);

            if(single){
                locationManager.requestSingleUpdate(locationProvider, this, null);
            }
            else if(minTime > 0)
                locationManager.requestLocationUpdates(locationProvider, minTime, 0, this);
            else {
                // With no interval given, updates every 5 s are bounded by the 30 s timeout, which
                // ends them even if no accurate fix arrives.
                locationManager.requestLocationUpdates(locationProvider, 5000, 0, this);
                startTimeout();
            }
        }
    }



    private void notifyLocation(Location loc) {
        PushEventBus.post(new LocationEvent(loc));
    }
}
