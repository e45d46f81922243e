/*
 * Shows a camera preview with listing markers drawn over it, pointing each marker at the direction
 * of a nearby home. Accelerometer and magnetic readings are smoothed and averaged in
 * onSensorChanged into viewingAngles, which a background SensorPollThread hands to the overlay
 * view about every 16 ms. Location events drive updateSearchRadius, which searches through the
 * PropertyMapSearch tracker. The radius grows while too few results come back; the final results
 * are sorted in an AsyncTask, turned into markers, merged by bearing and given to the overlay.
 * onResume registers the event bus, the sensors and the tracker listener, finds a location and
 * starts polling, and onPause undoes each of these.
 */
package com.aldevex.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.aldevex.BaseApplication;
import com.aldevex.FilterCriteria;
import com.aldevex.LayoutRes;
import com.aldevex.StringResources;
import com.aldevex.ViewIds;
import com.aldevex.activities.ListingDetailsActivity;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.analytics.SegmentEvent;
import com.aldevex.chat.events.ChatConversationEvent;
import com.aldevex.chat.events.ChatListEvent;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.config.BrandConfig;
import com.aldevex.events.AccountEvent;
import com.aldevex.events.AnnotationEvent;
import com.aldevex.events.PushEventBus;
import com.aldevex.exceptions.PermissionDeniedException;
import com.aldevex.homespotter.AnnotationMarker;
import com.aldevex.homespotter.HomeSpotterOverlayView;
import com.aldevex.homespotter.HomeSpotterPreview;
import com.aldevex.search.CoordinateRegionCenterSpan;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.search.HomeOptions;
import com.aldevex.search.OptionItem;
import com.aldevex.search.OptionList;
import com.aldevex.search.PropertyField;
import com.aldevex.search.PropertyMapSearch;
import com.aldevex.search.SearchCallback;
import com.aldevex.search.SearchCriteriaPresets;
import com.aldevex.util.AccountUtils;
import com.aldevex.util.LocationFinder;
import com.aldevex.util.MlsSwitchHelper;
import com.aldevex.util.PermissionHelper;
import com.aldevex.views.NavigationMenuView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import timber.log.Timber;

/**
 * Implements the HomeSpotter screen that displays the preview from the camera hardware
 * with a HomeSpotterOverlayView on top. The current orientation of the phone, computed
 * from the accelerometer and magnetic field sensors, is passed to the overlay view.
 */
public class HomeSpotterFragment extends BaseDialogFragment
        implements SensorEventListener, SearchCallback, HomeSpotterPreview.PreviewListener {
    /**
     * Tag under which the fragment is shown as a dialog and found again; getDialogTag returns it.
     */
    public static final String TAG = HomeSpotterFragment.class.getSimpleName();

    /**
     * Interface definition for a callback to be invoked when the HomeSpotter search
     * should be closed.
     */
    public interface SearchCloseListener {
        /**
         * Called when the HomeSpotter search is closed.
         */
        public void onSearchClosed();
    }

    /**
     * Thread that passes the current viewing angles to the overlay view about every 16 ms.
     */
    class SensorPollThread extends Thread {
        /**
         * Loop flag that stopPolling clears from another thread; the thread ends after its current
         * iteration.
         */
        private boolean running = false;

        public SensorPollThread() {
        }

        /**
         * Begins the update loop.
         */
        public void startPolling() {
            running = true;
            // A Java Thread can be started only once, so each thread object goes through one
            // startPolling/stopPolling cycle.
            super.start();
        }

        /**
         * Stops the update loop and cleans up.
         */
        public void stopPolling() {
            // Clearing the flag first and then interrupting cuts the 16 ms sleep short, so the
            // loop sees running == false and exits at once.
            running = false;
            interrupt();
            // Dropping the fragment's reference makes onResume create a fresh thread, since this
            // one cannot be restarted.
            sensorThread = null;
        }

        /**
         * The loop of the thread. Passes the viewing angles to the overlay view and waits 16 ms.
         */
        @Override
        public void run() {
            // The interrupt from stopPolling is swallowed inside the loop, so only the running
            // flag ends it.
            while (running) {
                try {
                    // Reads viewingAngles and displayRotation as they stand at each pass;
                    // onSensorChanged replaces viewingAngles with smoothed degrees on every usable
                    // sensor event.
                    overlayView.setOrientation(viewingAngles, displayRotation);
                    Thread.sleep(16);
                } catch (InterruptedException e) {
                    // Do nothing
                }
            }
        }
    }

    /**
     * Comparator that sorts annotations by distance from the user, nearest first.
     */
    class DistanceAscComparator implements Comparator<HomeAnnotation> {
        @Override
        public int compare(HomeAnnotation lhsAnnotation, HomeAnnotation rhsAnnotation) {
            // Distances are measured from the fragment's current location field at compare time,
            // not from a value captured when the sort started.
            double lhsDistance = lhsAnnotation.getCoordinate().distanceFrom(location);
            double rhsDistance = rhsAnnotation.getCoordinate().distanceFrom(location);
            // Equal distances compare as 0, so a stable sort keeps their existing relative order.
            if (lhsDistance == rhsDistance) {
                return 0;
            } else if (lhsDistance > rhsDistance) {
                return 1;
            } else {
                return -1;
            }
        }

        @Override
        public boolean equals(Object o) {
            return false;
        }
    }

    /**
     * Comparator that sorts annotation markers by distance from the user, farthest first.
     */
    class DistanceDescComparator implements Comparator<AnnotationMarker> {
        @Override
        public int compare(AnnotationMarker lhsAnnotation, AnnotationMarker rhsAnnotation) {
            // Same measure as the ascending comparator with the signs reversed, so the farthest
            // marker comes first.
            double lhsDistance = lhsAnnotation.getCoordinate().distanceFrom(location);
            double rhsDistance = rhsAnnotation.getCoordinate().distanceFrom(location);
            if (lhsDistance == rhsDistance) {
                return 0;
            } else if (lhsDistance > rhsDistance) {
                return -1;
            } else {
                return 1;
            }
        }

        @Override
        public boolean equals(Object o) {
            return false;
        }
    }

    /**
     * Asynchronously sorts a list of annotations by distance from the user in ascending order
     * before turning them into markers shown on the overlay view.
     */
    class SortAnnotationsTask extends AsyncTask<Void, Void, Void> {
        private List<HomeAnnotation> annotations;

        /**
         * The given list is sorted in place by doInBackground and then handed to buildMarkers, so
         * the caller's list is reordered.
         */
        public SortAnnotationsTask(List<HomeAnnotation> annotations) {
            this.annotations = annotations;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the main thread; each comparison computes two distances from location.
            Collections.sort(annotations, new DistanceAscComparator());
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // onPostExecute runs on the main thread, so it may touch views; with no results only a
            // toast is shown, and only while the fragment is attached to an activity.
            if (annotations.isEmpty()) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "No properties within 1 mile", Toast.LENGTH_LONG).show();
                }
            } else {
                // Because the list is already nearest first, buildMarkers keeps the 25 nearest
                // results.
                updateMarkers(buildMarkers(annotations));
            }
        }
    }

    /**
     * Size of the sliding window of rotation matrices and pitch values that are averaged; both
     * windows are emptied whenever the pitch leaves the accepted range.
     */
    private static final int CALIBRATION_SEQUENCE_LENGTH = 40;
    /**
     * Weight used in two ways: lowPassFilter keeps 1/4 of the old value, and smoothValues moves
     * 1/4 of the way toward the new angle.
     */
    private static final float SMOOTHING_FACTOR = 1 / 4f;

    /**
     * Largest radius searched so far; onSearchPageLoaded widens the search only while the current
     * radius is at least this value. Both fields start at 0.
     */
    private int maxRadius;
    private int minRadius;

    protected SearchCloseListener listener;
    protected HomeSpotterOverlayView overlayView;
    private HomeSpotterPreview previewView;
    private NavigationMenuView navigationMenu;

    protected Location location;
    protected int searchRadius;
    private OptionList statusOptions;
    private FilterCriteria currentCriteria;
    private PropertyMapSearch locationTracker;
    private SensorManager sensorManager;
    /**
     * Degrees the display is rotated (0, 90, 180 or 270); onSensorChanged chooses the remap axes
     * from it, and any other value is treated as 0.
     */
    protected int displayRotation = 0;

    /**
     * Ring buffer with rotationSampleIndex as the slot that is overwritten next once the buffer
     * holds CALIBRATION_SEQUENCE_LENGTH entries.
     */
    private List<float[]> rotationSamples = new ArrayList<>();
    private int rotationSampleIndex;
    private List<Float> pitchSamples = new ArrayList<>();
    private int pitchSampleIndex;
    private float[] inclinationMatrix = new float[9];
    private float[] accelerometerValues = new float[3];
    private float[] orientationAngles = new float[3];
    /**
     * Smoothed azimuth, pitch and roll in degrees, written on each sensor event and read by the
     * polling thread.
     */
    protected float[] viewingAngles = new float[3];
    private float[] rotationMatrix = new float[9];
    private float[] remappedMatrix = new float[9];
    private float[] geomagneticValues = new float[3];
    /**
     * Set on the first field-strength check, whether or not the toast was shown, so the check runs
     * only once per fragment instance.
     */
    private boolean compassWarned;
    /**
     * The magnetic array starts as zeros, so no rotation is computed until a real magnetic reading
     * has been filtered in.
     */
    private boolean hasGeomagneticReading;

    private TextView filterButton;
    private View updatingView;
    /**
     * Null before the first onResume and after each stopPolling.
     */
    protected SensorPollThread sensorThread;

    /**
     * Sets the display rotation of the HomeSpotter screen in degrees (0, 90, 180 or 270),
     * used to remap the sensor coordinate system.
     * @param displayRotation The rotation of the display screen in degrees.
     */
    public void setDisplayRotation(int displayRotation) {
        this.displayRotation = displayRotation;
    }

    public void updateSearchRadius(int radius) {
        // The criteria are built lazily on the first search: brand preset category if one is
        // configured and found, else empty criteria; then stale status toggles are disabled,
        // restricted filters are dropped for logged-out users and GPS search mode is set.
        if (currentCriteria == null) {
            String defaultCategoryName = BrandConfig.getInstance().getString("mraHomeSpotterCategory");
            if (defaultCategoryName != null) {
                currentCriteria = SearchCriteriaPresets.findCategory(defaultCategoryName);
            }

            if (currentCriteria == null) {
                currentCriteria = new FilterCriteria();
            }

            removeStaleStatusFilters();

            if (!AccountUtils.isLoggedIn()) {
                currentCriteria.clearRestrictedFilters();
            }

            currentCriteria.setGpsSearch(true);
            currentCriteria.setSearchType(HomeOptions.SearchType.GPS);
            updateStatusLabel(null);
        }

        // length in meters of one degree of latitude and of longitude at the current latitude
        double latInRadians = 2 * Math.PI * location.getLatitude() / 360;
        // Meters per degree from a series in cos of the latitude; at latitude 0 this gives
        // 111132.92 - 559.82 + 1.175 - 0.0023 ≈ 110574.27 m per degree of latitude and 111412.84 -
        // 93.5 + 0.118 ≈ 111319.46 m per degree of longitude.
        double metersPerLatitude = 111132.92 + -559.82 * Math.cos(2 * latInRadians) + 1.175 * Math.cos(4 * latInRadians)
                + -0.0023 * Math.cos(6 * latInRadians);
        double metersPerLongitude = 111412.84 * Math.cos(latInRadians) + -93.5 * Math.cos(3 * latInRadians)
                + 0.118 * Math.cos(5 * latInRadians);

        // The radius in meters becomes a span in degrees on each axis; at the equator a 1200 m
        // radius gives about 0.01085 degrees of latitude and 0.01078 of longitude. Requires
        // location to be non-null.
        currentCriteria.setRegionCenter(new CoordinateRegionCenterSpan(location.getLatitude(), location.getLongitude(),
                radius / metersPerLatitude, radius / metersPerLongitude));
        searchRadius = radius;

        // With minRadius starting at 0 and positive radii, each call only raises maxRadius; e.g.
        // 1200 then 1600 leaves maxRadius at 1600.
        if (searchRadius < minRadius) {
            minRadius = searchRadius;
        } else if (searchRadius > maxRadius) {
            maxRadius = searchRadius;
        }

        // Results arrive later through the SearchCallback methods; a non-zero return shows the
        // updating view, which onSearchPageLoaded hides again.
        int result = locationTracker.search(currentCriteria);
        if (result != 0 && updatingView != null) {
            updatingView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getTitleResId() {
        return StringResources.homespotter;
    }

    @Override
    public String getDialogTag() {
        return TAG;
    }

    /**
     * @return false when the fragment is added and its overlay view reports that selection
     * is not enabled, otherwise true.
     */
    public boolean isOverlayReady() {
        if (!isAdded() || overlayView == null || overlayView.isSelectionEnabled()) {
            return true;
        }

        return false;
    }

    @Override
    public void onFieldOfViewChanged(float verticalAngle, float horizontalAngle) {
        // Called by the preview once it knows the camera's angles; the overlay needs both before
        // it can place markers across the screen.
        overlayView.setVerticalViewingAngle(verticalAngle);
        overlayView.setHorizontalViewingAngle(horizontalAngle);

    }

    public void closeNavigationMenu() {
        if (navigationMenu != null) {
            navigationMenu.resetMaxHeight();
        }
    }

    public void setPreviewEnabled(boolean enabled) {
    }

    @Override
    public void onError(String message) {
        // Shows the preview's error and asks the host activity to close the search, if it
        // implements SearchCloseListener.
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        if (listener != null) {
            listener.onSearchClosed();
        }
    }

    @Override
    public void onPermissionDenied() {
        // Asks again for the camera permission with a rationale string, using request code 4.
        PermissionHelper.requestPermissions(getActivity(),
                getString(StringResources.permission_home_spotter_camera), 4, Manifest.permission.CAMERA);
    }

    protected void switchMls(int mlsId) {
        MlsSwitchHelper switchHelper = MlsSwitchHelper.getInstance();
        // -1 or the MLS already current leaves the helper unchanged.
        if (mlsId != -1 && mlsId != switchHelper.getCurrentMlsId()) {
            switchHelper.setCurrentMls(mlsId);
        }
    }

    protected boolean isLocalListing(HomeAnnotation annotation) {
        // Clusters always count as local; a single listing is local when its MLS id matches the
        // helper's current one. Null is never local.
        return annotation != null &&
                (annotation.isCluster() || annotation.getMlsId() == MlsSwitchHelper.getInstance().getCurrentMlsId());
    }

    private void registerSensors() {
        // The tracker listener is attached here and detached in unregisterSensors, so search
        // callbacks reach the fragment only between onResume and onPause.
        if (locationTracker != null) {
            locationTracker.setListener(this);
        }

        if (sensorManager != null) {
            // From KitKat the four-argument overload also passes a maximum report latency of 32
            // microseconds; the magnetic sensor uses the UI rate and the accelerometer the faster
            // game rate, while older versions use the UI rate for both.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                        SensorManager.SENSOR_DELAY_UI, 32);
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                        SensorManager.SENSOR_DELAY_GAME, 32);
            } else {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                        SensorManager.SENSOR_DELAY_UI);
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                        SensorManager.SENSOR_DELAY_UI);
            }
        }
    }

    private void unregisterSensors() {
        // Passing the fragment to unregisterListener removes it from both the magnetic and
        // accelerometer sensors.
        if (locationTracker != null) {
            locationTracker.setListener(null);
        }

        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    private void clearRotationSamples() {
        rotationSamples.clear();
        rotationSampleIndex = 0;
        pitchSamples.clear();
        pitchSampleIndex = 0;
    }

    private float[] lowPassFilter(float[] input, float[] output) {
        // Keeps 3/4 of the new reading and 1/4 of the previous output; e.g. previous 40, new 48
        // gives 0.75*48 + 0.25*40 = 46. The output array is updated in place and returned.
        output[0] = ((1 - SMOOTHING_FACTOR) * input[0]) + (SMOOTHING_FACTOR * output[0]);
        output[1] = ((1 - SMOOTHING_FACTOR) * input[1]) + (SMOOTHING_FACTOR * output[1]);
        output[2] = ((1 - SMOOTHING_FACTOR) * input[2]) + (SMOOTHING_FACTOR * output[2]);

        return output;
    }

    private float[] averageMatrices(List<float[]> matrices) {
        // Averages the nine entries separately instead of averaging angles, so headings on both
        // sides of ±π do not average to 0; an empty list would divide by zero, but the only caller
        // adds a sample first.
        float[] avgRotationMatrix = new float[9];
        int count = matrices.size();

        for (float[] rotationMatrix : matrices) {
            for (int i = 0; i < 9; i++) {
                avgRotationMatrix[i] += rotationMatrix[i];
            }
        }

        for (int i = 0; i < 9; i++) {
            avgRotationMatrix[i] /= count;
        }

        return avgRotationMatrix;
    }

    private void addRotationSample(float[] rotationMatrix) {
        // Once the buffer is full, the oldest matrix sits at rotationSampleIndex; it is removed
        // and the new one goes into the same slot.
        if (rotationSamples.size() == CALIBRATION_SEQUENCE_LENGTH) {
            rotationSamples.remove(rotationSampleIndex);
        }
        // Cloned because remappedMatrix is reused and overwritten on every sensor event; e.g.
        // after 40 samples the index wraps to 0, and the 41st sample replaces the entry at 0.
        rotationSamples.add(rotationSampleIndex++, rotationMatrix.clone());
        rotationSampleIndex = rotationSampleIndex % CALIBRATION_SEQUENCE_LENGTH;
    }

    private float[] smoothValues(float[] angles, float[] smoothedAngles) {
        for (int index = 0; index < angles.length; index++) {
            // The difference is normalized first so a jump across ±180 takes the short way:
            // smoothed 170 and new -170 give delta 20, so 5 is added and the result is 175.
            float angleDelta = normalizeAngle(angles[index] - smoothedAngles[index]);
            smoothedAngles[index] += normalizeAngle(SMOOTHING_FACTOR * angleDelta);
        }

        return smoothedAngles;
    }

    private float normalizeAngle(float angle) {
        // Brings the angle into [-180, 180): 190 becomes -170 and -540 becomes -180.
        while(angle >= 180) {
            angle -= 360;
        }

        while(angle < -180) {
            angle += 360;
        }

        return angle;
    }

    private float computeAzimuth() {
        float[] avgRotationMatrix = averageMatrices(rotationSamples);
        // The heading comes from the averaged matrix over the window, in radians; onSensorChanged
        // converts it to degrees.
        return (float)Math.atan2(-avgRotationMatrix[2], -avgRotationMatrix[5]);
    }

    private void addPitchSample(float pitch) {
        // Same ring-buffer scheme as addRotationSample, with its own index, so the two windows
        // fill and wrap together.
        if (pitchSamples.size() == CALIBRATION_SEQUENCE_LENGTH) {
            pitchSamples.remove(pitchSampleIndex);
        }
        pitchSamples.add(pitchSampleIndex++, pitch);
        pitchSampleIndex = pitchSampleIndex % CALIBRATION_SEQUENCE_LENGTH;

    }

    private float averageFloats(List<Float> floats) {
        float avgFloat = 0;
        for (float value : floats) {
            avgFloat += value;
        }
        // Only called after addPitchSample, so the list is never empty here.
        return avgFloat / floats.size();
    }

    private float averagePitch() {
        return averageFloats(pitchSamples);
    }

    protected void showStatusFilterDialog(Bundle bundle) {
        // Nothing is shown when no status field is configured, since findStatusFilterBundle
        // returns null then.
        if (bundle == null) {
            return;
        }

        String fieldName = bundle.getString("fieldName");
        OptionSelectDialogFragment statusFilter = new OptionSelectDialogFragment();
        statusFilter.setDialogTitle(getResourceString(StringResources.status_filter_title));
        statusFilter.onFilterChanged(fieldName);
        statusFilter.setMultiSelect(bundle.getBoolean("multipleSelections"));

        statusFilter.setOptionList(statusOptions);
        // Preselection prefers the values already in the criteria, then the option list's own
        // selected items; an empty result leaves nothing preselected.
        List<OptionItem> items = null;
        if (currentCriteria != null) {
            items = currentCriteria.getValues(fieldName);
        }

        if (items == null) {
            items = statusOptions.getSelectedItems();
        }

        if (items != null && !items.isEmpty()) {
            statusFilter.setSelectedItems(items);
        }

        // A confirmed selection goes through applyStatusFilter, which may still reject it when
        // login is required.
        statusFilter.setSelectionListener(new OptionSelectDialogFragment.SelectionListener() {
            @Override
            public void onOptionsSelected(OptionSelectDialogFragment dialog, List<OptionItem> selectedOptions) {
                applyStatusFilter(selectedOptions);
            }
        });
        FragmentNavigator.showDialog(getFragmentManager(), statusFilter);
    }

    public void onEvent(AnnotationEvent annotationEvent) {
        // Events arriving while detached are ignored; only Selected is handled.
        if (getActivity() == null) {
            return;
        }

        HomeAnnotation annotation = annotationEvent.getAnnotation();
        switch (annotationEvent.getType()) {
            case Selected:
                // With MLS switching enabled, tapping a listing from another MLS switches to that
                // MLS and refreshes an open grouped list, instead of opening it.
                if (BrandConfig.getInstance().getBoolean("mraMlsSwitchingEnabled")
                        && !isLocalListing(annotation)) {
                    switchMls(annotation.getMlsId());

                    GroupedAnnotationListFragment fragment = (GroupedAnnotationListFragment) FragmentNavigator.
                            findFragment(getFragmentManager(), GroupedAnnotationListFragment.TAG);
                    if (fragment != null) {
                        fragment.refreshAnnotations();
                    }
                } else {
                    // A cluster with more than one child opens the grouped list; anything else
                    // opens the details screen.
                    if (annotation.getChildCount() > 1) {
                        GroupedAnnotationListFragment fragment = GroupedAnnotationListFragment.newInstance(annotation);
                        FragmentNavigator.showDialog(getFragmentManager(), fragment);
                    } else {
                        openListingDetails(annotation);
                    }
                }
                break;
            default:
                break;
        }
    }

    public void onEvent(ChatConversationEvent event) {
        // A conversation event with no conversation is ignored.
        if (event.getConversation() == null) {
            return;
        }

        ChatMessageFragment fragment = ChatMessageFragment.newInstance(event.getConversation(), false);
        FragmentNavigator.showDialog(getFragmentManager(), fragment);
    }

    public void shareConversation(ChatConversation conversation) {
        shareConversationTo(conversation, false);
    }

    public void shareConversationTo(ChatConversation conversation, boolean addToBackstack) {
        ChatMessageFragment fragment = ChatMessageFragment.newInstance(conversation, false);
        FragmentNavigator.showDialog(getFragmentManager(), fragment);
    }

    public void onEventMainThread(ChatListEvent event) {
        switch (event.getType()) {
            case ConversationSelected:
                shareConversation(event.getConversation());
                break;
            case ListLoaded:
                // A loaded chat list reruns the search at the current radius, but only once a
                // location is known, because updateSearchRadius reads it.
                if (location != null) {
                    updateSearchRadius(searchRadius);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public void onEvent(LocationFinder.LocationEvent locationEvent) {
        // The stored location is replaced only for the first fix or a move of more than 15 m, yet
        // the search reruns on every event.
        if (location == null || location.distanceTo(locationEvent.getLocation()) > 15f) {
            location = locationEvent.getLocation();
        }

        updateSearchRadius(searchRadius);
    }

    public void onEvent(AccountEvent event) {
        // A result of 0 opens the account dialog; separately, an open grouped list gets the
        // event's annotation added for type 1 or updated for type 4.
        if (event.getResult() == 0) {
            AccountDialogFragment fragment = AccountDialogFragment.newInstance(event);
            FragmentNavigator.showDialog(getFragmentManager(), fragment);
        }

        GroupedAnnotationListFragment listFragment = (GroupedAnnotationListFragment) FragmentNavigator.findFragment(getFragmentManager(),
                GroupedAnnotationListFragment.TAG);
        if (listFragment != null) {
            switch (event.getEventType()) {
                case 1:
                    listFragment.addAnnotation(event.getHomeAnnotation());
                    break;
                case 4:
                    listFragment.updateAnnotation(event.getHomeAnnotation());
                    break;
                default:
                    break;
            }
         }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Any other sensor type returns before the orientation math.
        switch (sensorEvent.sensor.getType()) {
            case Sensor.TYPE_MAGNETIC_FIELD:
                // Each array is filtered in place; values is cloned before it is passed in.
                geomagneticValues = lowPassFilter(sensorEvent.values.clone(), geomagneticValues);
                hasGeomagneticReading = true;
                break;
            case Sensor.TYPE_ACCELEROMETER:
                accelerometerValues = lowPassFilter(sensorEvent.values.clone(), accelerometerValues);
                break;
            default:
                return;
        }

        // Field strength is the vector length of the filtered reading; outside 20 to 70 the toast
        // is shown. In either case compassWarned is set, so this runs only once.
        if (geomagneticValues != null && !compassWarned) {
            double meanFieldStrength = Math.sqrt(Math.pow(geomagneticValues[0], 2) +
                    Math.pow(geomagneticValues[1], 2) + Math.pow(geomagneticValues[2], 2));
            if (!(meanFieldStrength < 20) && !(meanFieldStrength > 70)) {
                if (meanFieldStrength >= 20 && meanFieldStrength <= 70) {
                    compassWarned = true;
                }
            } else {
                compassWarned = true;
                Toast.makeText(getActivity(), "Compass heading may be inaccurate. " +
                        "Move away from any interference or re-calibrate your phone by waving it in a figure eight.",
                        Toast.LENGTH_LONG).show();
            }
        }

        // Rotation is computed only after at least one magnetic reading has been filtered in.
        if (geomagneticValues != null && accelerometerValues != null && hasGeomagneticReading) {
            // getRotationMatrix returns false when it cannot produce a matrix, and then the
            // viewing angles are left as they were.
            if(SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, accelerometerValues, geomagneticValues)) {
                int newX;
                int newY;
                // Remaps the axes so that the device axes follow the rotated display; e.g. 90 maps
                // X to Y and Y to -X.
                switch (displayRotation) {
                    case 0:
                        newX = SensorManager.AXIS_X;
                        newY = SensorManager.AXIS_Y;
                        break;
                    case 90:
                        newX = SensorManager.AXIS_Y;
                        newY = SensorManager.AXIS_MINUS_X;
                        break;
                    case 180:
                        newX = SensorManager.AXIS_MINUS_X;
                        newY = SensorManager.AXIS_MINUS_Y;
                        break;
                    case 270:
                        newX = SensorManager.AXIS_MINUS_Y;
                        newY = SensorManager.AXIS_X;
                        break;
                    default:
                        newX = SensorManager.AXIS_X;
                        newY = SensorManager.AXIS_Y;
                        break;
                }
                SensorManager.remapCoordinateSystem(rotationMatrix, newX, newY, remappedMatrix);
                // Only the roll in orientationAngles[2] is used from this call; azimuth and pitch
                // are replaced below.
                SensorManager.getOrientation(remappedMatrix, orientationAngles);

                float newAzimuth = 0;
                // acos of the matrix's last entry gives the tilt from the vertical in radians, 0
                // when the device is face-up.
                float newPitch = (float) Math.acos(remappedMatrix[8]);
                // Inside the range (bounds inclusive) the sample joins both windows and the window
                // averages are used for azimuth and pitch.
                if (!(newPitch < 0.43633232f) && !(newPitch > 2.7052603f)) {
                    addRotationSample(remappedMatrix);
                    addPitchSample(newPitch);

                    newAzimuth = computeAzimuth();
                    newPitch = averagePitch();
                } else {
                    // Out of range, both windows are emptied; azimuth stays 0 and pitch keeps the
                    // raw, unaveraged value.
                    clearRotationSamples();
                }

                orientationAngles[0] = (float) Math.toDegrees(newAzimuth);
                orientationAngles[1] = (float) Math.toDegrees(newPitch);
                orientationAngles[2] = (float) Math.toDegrees(orientationAngles[2]);

                // All three angles are in degrees before smoothing, matching normalizeAngle's ±180
                // range.
                viewingAngles = smoothValues(orientationAngles, viewingAngles);
            }
        }
    }

    @Override
    public void onSearchStarted(FilterCriteria criteria) {

    }

    @Override
    public List<HomeAnnotation> filterResults(FilterCriteria criteria, List<HomeAnnotation> results, int pageNo) {
        return results;
    }

    @Override
    public void onSearchPageLoaded(FilterCriteria criteria, List<HomeAnnotation> results, int pageNo) {
        if (updatingView != null) {
            updatingView.setVisibility(View.GONE);
        }

        Timber.d(results.size() + " results were found from the search query");

        // increase the radius if fewer than 25 results are found and the radius can still grow
        if (results.size() < 25 && (searchRadius >= maxRadius && searchRadius < 1600)) {
            // The radius grows by half, capped at 1600; from 1200 with under 25 results it becomes
            // 1800, then 1600. At 1600 the condition fails and the results are shown.
            int nextRadius = (int) (searchRadius * 1.5);
            if (nextRadius > 1600) {
                nextRadius = 1600;
            }
            updateSearchRadius(nextRadius);
        } else {
            // Sorting and marker building happen in the task; the overlay is updated in its
            // onPostExecute.
            SortAnnotationsTask task = new SortAnnotationsTask(results);
            task.execute();
        }
    }

    @Override
    public void onSearchFailed(FilterCriteria criteria, Exception ex) {
        // The dialog needs an activity, so failures while detached are dropped.
        if (getActivity() == null)
            return;

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(StringResources.error);
        alert.setMessage("There was a problem locating any homes in the area. Would you like to try searching the area again?");
        // Try Again repeats the search at the same radius; Close asks the host to end the search.
        alert.setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                updateSearchRadius(searchRadius);
            }
        });
        alert.setNeutralButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (listener != null) {
                    listener.onSearchClosed();
                }
            }
        });
        alert.create().show();
    }

    @Override
    public void onSearchCancelled(FilterCriteria criteria) {

    }

    @Override
    protected View createDialogView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Looks up the preview, overlay, menu, updating view and filter button; only the filter
        // button and menu are null-checked.
        View view = inflater.inflate(LayoutRes.fragment_home_spotter, container, false);
        if (view != null) {
            previewView = (HomeSpotterPreview) view.findViewById(ViewIds.preview_view);
            // The preview reports field-of-view changes, errors and permission denial back to this
            // fragment.
            previewView.setHomeSpotterPreviewListener(this);

            overlayView = (HomeSpotterOverlayView) view.findViewById(ViewIds.overlay_view);

            navigationMenu = (NavigationMenuView) view.findViewById(ViewIds.navigation_menu);
            if (navigationMenu != null) {
                navigationMenu.selectButton(NavigationMenuView.MenuButton.HomeSpotter);
            }

            updatingView = view.findViewById(ViewIds.updating_view);

            filterButton = (TextView) view.findViewById(ViewIds.filter_button);
            if (filterButton != null) {
                // Sets the initial label before any criteria exist, so the label shows the
                // configured default status values.
                updateStatusLabel(null);

                filterButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onFilterButtonClicked();
                    }
                });
            }
        }

        return view;
    }

    protected void onFilterButtonClicked() {
        // Opens the status dialog for the configured status field, or does nothing if none is
        // configured.
        showStatusFilterDialog(findStatusFilterBundle());
    }

    private void updateStatusLabel(List<OptionItem> items) {
        // With no items passed in, they are taken from the criteria or, failing that, from the
        // configured defaults.
        if (filterButton == null) {
            return;
        }

        if (items == null) {
            Bundle filterBundle = findStatusFilterBundle();
            if (filterBundle == null) {
                return;
            }

            String fieldName = filterBundle.getString("fieldName");
            if (currentCriteria != null) {
                items = currentCriteria.getValues(fieldName);
            }

            if (items == null || items.size() == 0) {
                items = defaultStatusOptions(filterBundle);
            }
        }

        String text;
        // A single non-null item shows its display name; any other count shows the count, e.g.
        // three items format the "selected" string with 3.
        if (items.size() != 1 || items.get(0) == null) {
            text = String.format(getString(StringResources.status_filter_label), getString(StringResources.selected, items.size()));
        } else {
            text = String.format(getString(StringResources.status_filter_label), items.get(0).getDisplayName());
        }

        filterButton.setText(text);
    }

    protected List<AnnotationMarker> buildMarkers(List<HomeAnnotation> annotations) {
        List<AnnotationMarker> newMarkers = new ArrayList<AnnotationMarker>();
        // Only the first 25 are used; after SortAnnotationsTask these are the 25 nearest.
        if (annotations.size() > 25) {
            annotations =  annotations.subList(0, 25);
        }
        // Cheapest first; the later distance sort is stable, so among markers at equal distance
        // the price order remains.
        Collections.sort(annotations, new Comparator<HomeAnnotation>() {
            @Override
            public int compare(HomeAnnotation annotation, HomeAnnotation annotation2) {
                return (annotation.getPrice() - annotation2.getPrice());
            }
        });
        for (HomeAnnotation annotation : annotations) {
            // Each marker wraps a copy of the annotation, so merging into it below does not change
            // the search result objects.
            newMarkers.add(new AnnotationMarker(new HomeAnnotation(annotation), location));
        }
        // Farthest first, so during merging a farther marker absorbs the nearer ones that share
        // its bearing.
        Collections.sort(newMarkers, new DistanceDescComparator());
        mergeNearbyAnnotations(newMarkers);

        return newMarkers;
    }

    protected void updateMarkers(List<AnnotationMarker> annotations) {
        // Markers are dropped when no overlay view exists.
        if (overlayView != null) {
            overlayView.setCoordinates(annotations);
        }
    }

    private void mergeNearbyAnnotations(List<AnnotationMarker> list) {
        // For each marker still in the list, every other one whose bearing differs by less than
        // 0.2 is absorbed and marked removed; merging is not transitive: bearings 0, 0.15 and 0.3
        // leave two markers, since 0.3 is 0.3 from the first.
        List<AnnotationMarker> removed = new ArrayList<AnnotationMarker>();
        String clusterName = HomeOptions.PropertyType.GENERIC_CLUSTER.getName();
        OptionItem clusterOption = new OptionItem(clusterName, clusterName);
        for(int i = 0; i < list.size(); i++) {
            AnnotationMarker plotOne = list.get(i);
            if (!removed.contains(plotOne)) {
                for (int j = 0; j < list.size(); j++) {
                    if (i != j) {
                        AnnotationMarker plotTwo = list.get(j);
                        if (!removed.contains(plotTwo)) {
                            if (Math.abs(plotOne.getBearing() - plotTwo.getBearing()) < 0.2) {
                                HomeAnnotation annotation = plotOne.getAnnotation();
                                // The first merge turns a plain listing into a cluster containing
                                // a copy of itself, with the generic cluster type.
                                if (plotOne.getAnnotation().getChildCount() == 0) {
                                    annotation.addChildAnnotation(new HomeAnnotation(annotation));
                                    annotation.setPropertyTypeItem(clusterOption);
                                }
                                // A plain listing adds one copy, while a cluster passes on copies
                                // of all its children, so children are never nested.
                                if (plotTwo.getAnnotation().getChildCount() == 0) {
                                    annotation.addChildAnnotation(new HomeAnnotation(plotTwo.getAnnotation()));
                                } else {
                                    for(HomeAnnotation childAnnotation : plotTwo.getAnnotation().getClusterAnnotations()) {
                                        annotation.addChildAnnotation(new HomeAnnotation(childAnnotation));
                                    }
                                }
                                removed.add(plotTwo);
                            }
                        }
                    }
                }
            }
        }
        // Removal waits until the loops end so that the indexes stay valid during the scans.
        for(AnnotationMarker plot : removed) {
            list.remove(plot);
        }
    }

    private void openListingDetails(HomeAnnotation annotation) {
        // Needs an attached activity; the details screen is started with request code 7, and the
        // open is then recorded in both analytics calls.
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), ListingDetailsActivity.class);
            intent.putExtra("com.aldevex.ANNOTATION", annotation);
            intent.putExtra("navigationMenuButton", 7);
            getActivity().startActivityForResult(intent, 7);
            HsAnalytics.trackWithAnnotation("ldp", "open ldp", "from homespotter",
                    "ViewListingDetails", null, annotation);
            SegmentEvent event = SegmentEvent.createForListing("Connect LDP Opened", annotation,
                    "source", "ar");
            HsAnalytics.trackSegmentEvent(event);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host activity must implement SearchCloseListener; otherwise the error is logged
            // and listener stays null, which the callers check for.
            listener = (SearchCloseListener) activity;
        } catch (ClassCastException ex) {
            Timber.e(ex, "HomeSpotterFragmentListener must be implemented by the parent activity");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initial search radius in meters; onSearchPageLoaded may grow it up to 1600.
        searchRadius = 1200; // initial radius
        locationTracker = PropertyMapSearch.create(BaseApplication.getListingDatabase());
        // Clustering is enabled so that results can already contain clusters, which isLocalListing
        // and mergeNearbyAnnotations handle.
        locationTracker.setClusterEnabled(true);
        sensorManager = (SensorManager) BaseApplication.getAppSystemService(Context.SENSOR_SERVICE);

        statusOptions = BrandConfig.getInstance().getOptionList("mraFilterPropertyStatusList");

        // On tablets, portrait maps to a rotation of 90 and landscape to 0; other devices keep 0
        // unless setDisplayRotation changes it.
        if (BaseApplication.isTablet() && getActivity() != null) {
            int screenRotation = getResources().getConfiguration().orientation;
            switch (screenRotation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    displayRotation = 90;
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    displayRotation = 0;
                    break;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the camera through the preview view created in createDialogView.
        releasePreview();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the overlay updates before the sensors, the tracker listener and the event bus are
        // detached, the reverse of onResume.
        sensorThread.stopPolling();
        unregisterSensors();
        PushEventBus.unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers for bus events before any search is started, so that list and account events
        // are received.
        PushEventBus.registerOnBus(this);
        registerSensors();
        try {
            // A last known location starts a search at once through the same path as a live
            // location event.
            Location lastLocation = new LocationFinder(getActivity()).findLastKnownLocation();
            if (lastLocation != null) {
                onEvent(new LocationFinder.LocationEvent(lastLocation));
            }
        } catch (PermissionDeniedException e) {
            // Without location permission, the needed permissions are requested with request code
            // 0 and no search starts.
            PermissionHelper.requestPermissions(getActivity(), null, 0, e.getNeededPermissions());
        }

        // stopPolling nulls the thread, so each resume starts a new one.
        if (sensorThread == null) {
            sensorThread = new SensorPollThread();
        }

        sensorThread.startPolling();

        // Logging out while paused drops the restricted filters from criteria that need a login.
        if (currentCriteria != null && currentCriteria.requiresLogin() && !AccountUtils.isLoggedIn()) {
            currentCriteria.clearRestrictedFilters();
            updateStatusLabel(null);
        }
    }

    public void resumePreview() {
        // Not called within this class; the camera is opened first, then the preview is configured
        // and started.
        if (previewView != null) {
            previewView.openCamera();
            previewView.configureAndStartPreview();
        }
    }

    protected void applyStatusFilter(List<OptionItem> selectedItems) {
        // Does nothing before the first search has created the criteria; an empty selection falls
        // back to the configured default statuses.
        if (currentCriteria == null) {
            return;
        } else if (selectedItems == null || selectedItems.size() == 0) {
            selectedItems = defaultStatusOptions(null);
        }

        // The change is made on a copy, so a filter rejected for login leaves the current criteria
        // untouched.
        FilterCriteria newCriteria = currentCriteria.copy();
        newCriteria.setOptions(PropertyField.PROPERTY_STATUS, new ArrayList<OptionItem>(selectedItems));
        if (!canUseFilter(newCriteria)) {
            return;
        }

        currentCriteria = newCriteria;
        updateStatusLabel(selectedItems);

        updateSearchRadius(searchRadius);
        // Clears the shown markers until the new search delivers results.
        overlayView.setCoordinates(null);
    }

    protected boolean canUseFilter(FilterCriteria newCriteria) {
        // Shows the login prompt for the rejected criteria and returns false, leaving the caller
        // to abort.
        if (newCriteria.requiresLogin() && !AccountUtils.isLoggedIn()) {
            AccountUtils.showLoginRequired(getFragmentManager(), newCriteria);

            return false;
        }
        return true;
    }

    public void applyCriteria(FilterCriteria newCriteria) {
        // Unlike applyStatusFilter this applies the criteria without the login check; it requires
        // overlayView and location to be set.
        currentCriteria = newCriteria;
        updateStatusLabel(currentCriteria.getOptions(PropertyField.PROPERTY_STATUS));
        updateSearchRadius(searchRadius);
        overlayView.setCoordinates(null);
    }

    private void removeStaleStatusFilters() {
        // Runs only when the criteria have keys and a non-empty status selection.
        if (currentCriteria == null || currentCriteria.getKeys().size() == 0) {
            return;
        }

        OptionList statusOptionList = BrandConfig.getInstance().getOptionList("mraFilterPropertyStatusList");
        // Iterates over a copy of the keys so setEnabled calls cannot change the collection being
        // looped over.
        Set<String> criteriaKeys = new HashSet(currentCriteria.getKeys());
        ArrayList<OptionItem> currentStatus = currentCriteria.getOptions(PropertyField.PROPERTY_STATUS);
        if (currentStatus == null || currentStatus.isEmpty()) {
            return;
        }

        for(String key : criteriaKeys) {
            if (key != null && key.contains("PropertyStatusToggle")) {
                if (currentCriteria.isEnabled(key)) {
                    // Enabled toggles whose key minus the toggle suffix names a type in the status
                    // list are disabled; e.g. "fooPropertyStatusToggle" is checked as type "foo".
                    String filterType = key.replace("PropertyStatusToggle", "");
                    if (statusOptionList.findAllByType(filterType) != null) {
                        currentCriteria.setEnabled(key, false);
                    }
                }
            }
        }
    }

    private Bundle findStatusFilterBundle() {
        // Returns the configured search field whose fieldName equals the property status field, or
        // null when none matches or no list is configured.
        ArrayList<Bundle> fields = BrandConfig.getInstance().getParcelableList("mraSearchFieldList");
        if (fields != null) {
            for(Bundle field : fields) {
                String fieldName = field.getString("fieldName");
                if (PropertyField.PROPERTY_STATUS.getName().equals(fieldName)) {
                    return field;
                }
            }
        }

        return null;
    }

    private List<OptionItem> defaultStatusOptions(Bundle filterBundle) {
        if (filterBundle == null) {
            filterBundle = findStatusFilterBundle();
        }

        List<OptionItem> defaultValue = new ArrayList<OptionItem>();
        // No configured field gives Active; a default list gives each value looked up; a single
        // default gives one item; otherwise the list stays empty.
        if (filterBundle == null) {
            defaultValue.add(statusOptions.findByType(HomeOptions.PropertyStatus.ACTIVE.getName()));
        } else if (filterBundle.containsKey("defaultValueList")) {
            ArrayList<String> defaultValues = filterBundle.getStringArrayList("defaultValueList");
            for (String value : defaultValues) {
                defaultValue.add(statusOptions.findByValue(value));
            }
        } else if (filterBundle.containsKey("defaultValue")) {
            String value = filterBundle.getString("defaultValue");
            defaultValue.add(statusOptions.findByValue(value));
        }

        return defaultValue;
    }

    private void releasePreview() {
        // Called from onDestroy; it relies on createDialogView having set previewView.
        previewView.releaseCamera();
    }
}
