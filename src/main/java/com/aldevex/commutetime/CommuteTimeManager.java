package com.aldevex.commutetime;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.widget.Toast;

import com.aldevex.BaseApplication;
import com.aldevex.StringResources;
import com.aldevex.commute.constants.CommuteType;
import com.aldevex.commute.models.CommuteTime;
import com.aldevex.commute.tasks.CommuteTimeTask;
import com.aldevex.commute.tasks.DriveTimeTask;
import com.aldevex.commute.tasks.PolygonFetchTask;
import com.aldevex.commute.tasks.PolygonTask;
import com.aldevex.commute.tasks.WalkScoreTimeTask;
import com.aldevex.config.BrandConfig;
import com.aldevex.events.CommuteTimeEvent;
import com.aldevex.events.PushEventBus;
import com.aldevex.search.Coordinate;
import com.aldevex.search.CoordinateRegion;
import com.aldevex.search.CoordinateRegionMinMax;
import com.aldevex.search.CoordinateRegionPolygon;

import java.util.List;

/**
 * Lazily created singleton holding the user's commute times, service keys, the Inrix token and the
 * count of outstanding polygon requests.
 */
public class CommuteTimeManager implements CommuteTimeCallback {

    // singleton instance
    private static CommuteTimeManager instance = null;

    /*
    enabled commute time service flags
     */
    private final boolean inrixEnabled;
    private final boolean walkScoreEnabled;

    /*
    commute time service api keys and tokens
     */
    private final String inrixVendorId;
    private final String inrixConsumerId;
    private final String walkScoreApiKey;
    /**
     * Starts null and is only set through onTokenReceived, so requests made before a token arrives
     * pass a null token.
     */
    private String token = null;

    /*
    running count of pending async requests for polygon data
     */
    private int pendingCount;
    /*
    list of up to 3 commute times configured by the user

     */
    private List<CommuteTime> commuteTimes;

    /*
    setting to track your loading state
     */
    private boolean loading;

    // private singleton constructor
    private CommuteTimeManager() {
        // get brand config instance
        BrandConfig config = BrandConfig.getInstance();
        // read commute time configuration
        inrixEnabled = config.getBoolean("mraEnableCommuteTimeInrix");
        walkScoreEnabled = config.getBoolean("mraEnableCommuteTimeWalkScore");

        // Keys are read only for enabled services; a disabled service keeps null keys.
        Resources r = BaseApplication.getAppResources();
        // read api key for inrix if inrix times are enabled
        inrixVendorId = inrixEnabled ? r.getString(StringResources.inrix_vendor_id) : null;
        inrixConsumerId = inrixEnabled ? r.getString(StringResources.inrix_consumer_id) : null;

        // read api key for walkScore if walkScore times are enabled
        walkScoreApiKey = walkScoreEnabled ? r.getString(StringResources.walkscore_api_key) : null;

        // load any stored commute time configurations
        commuteTimes = CommuteTimeStore.getInstance().loadAll();
    }

    /**
     * Lazy creation with no synchronization, so it expects to be called from one thread.
     */
    public static CommuteTimeManager getInstance() {
        if(instance == null) {
            instance = new CommuteTimeManager();
        }

        return instance;
    }

    /*
    resets the non-null commute times, walking the list from the end down to index 0
     */
    public void refreshAll() {
        for(int i = commuteTimes.size()-1; i >= 0; --i) {
            CommuteTime ct = commuteTimes.get(i);
            if(ct != null) {
                ct.reset();
            }
        }
    }

    /*
    accessor for configured commute times
     */
    public List<CommuteTime> getCommuteTimes() {
        return commuteTimes;
    }

    /*
    return the smallest region that encompasses all CommuteTime bounds
    returns null if there is no commute time list
     */
    public CoordinateRegion getBoundingRegion() {
        if(null != commuteTimes) {
            // North and south start at -181 and east and west at 181, outside valid ranges, so the
            // first bounds found replace them.
            double north = -181;

            double east = 181;

            double south = -181;

            double west = 181;
            for(CommuteTime ct : commuteTimes) {
                CoordinateRegionMinMax results = ct.getBounds();
                if(results != null) {
                    // West and east take the minimum latitude and longitude, north and south the
                    // maximum latitude and longitude, and are passed in that order to
                    // CoordinateRegionMinMax.
                    if(west > results.getMinLatitude()) {
                        west = results.getMinLatitude();
                    }
                    if(north < results.getMaxLatitude()) {
                        north = results.getMaxLatitude();
                    }

                    if(east > results.getMinLongitude()) {
                        east = results.getMinLongitude();
                    }

                    if(south < results.getMaxLongitude()) {
                        south = results.getMaxLongitude();
                    }
                }
            }

            // If no commute time has bounds, the sentinel values are returned as they are.
            return new CoordinateRegionMinMax(west, east, north, south);
        }

        return null;
    }

    /*
    whether any polygon requests are still pending
     */
    protected boolean hasPendingRequests() {
        return pendingCount > 0;
    }

    public boolean getLoading() {
        return loading;
    }

    /*
    remove the specified commute time
     */
    public void removeCommuteTime(CommuteTime ct) {
        // Items after the removed one shift down by one index; e.g. removing index 0 of three
        // moves indexes 1 and 2 to 0 and 1.
        if(ct != null) {
            // fix the index of all commute times with a greater index
            for(int i = ct.getIndex() + 1; i < commuteTimes.size(); ++i) {
                CommuteTime item = commuteTimes.get(i);
                if(item != null) {
                    item.setIndex(item.getIndex() - 1);
                }
            }

            // Indexes are updated before removal, and saveAll afterwards rewrites the store keys
            // from the new indexes.
            commuteTimes.remove(ct);
            notifyCleared(ct);
            updateLoadingState();
            // persist the remaining commute times
            CommuteTimeStore.getInstance().saveAll(commuteTimes);
        }
    }

    public void removeAll() {
        // Walks from the end down to index 0.
        for(int i = commuteTimes.size()-1; i >= 0; --i){
            removeCommuteTime(commuteTimes.get(i));
        }
    }

    /*
    update the existing commute time configuration
     */
    public void updateCommuteTime(CommuteTime ct) {
        if(ct != null) {
            // Replaces the entry at ct's index in place; an index past the end of the list is
            // ignored.
            if(commuteTimes.size() > ct.getIndex()) {
                commuteTimes.remove(ct.getIndex());
                commuteTimes.add(ct.getIndex(), ct);
                ct.reset();
                CommuteTimeStore.getInstance().save(ct);
            }
        }
    }

    public boolean addCommuteTime(CommuteTime ct) {

        int index = ct.getIndex();
        // sanity check the index and ensure it is not currently configured
        if (index > -1 && index < 3 && !commuteTimes.contains(ct)) {
            commuteTimes.add(ct);
            CommuteTimeStore.getInstance().save(ct);
            return true;
        }
        return false;
    }

    protected void notifyCleared(CommuteTime ct) {
        PushEventBus.post(new CommuteTimeEvent(CommuteTimeEvent.State.Clear, false, ct));
    }

    protected void notifyApplied(CommuteTime ct) {
        // The second argument is true only when ct is not dirty and no polygon requests are
        // outstanding.
        PushEventBus.post(new CommuteTimeEvent(CommuteTimeEvent.State.Apply, !ct.isDirty() && !hasPendingRequests(), ct));
    }

    protected void fetchCommuteTime(CommuteTime ct) {
        // The toast shows only when the first request of a batch starts.
        if (!hasPendingRequests()) {
            Toast.makeText(BaseApplication.getApp(), "Loading commute data now...", Toast.LENGTH_SHORT).show();
        }
        CommuteType type = ct.getMode();
        // fetch the polygon from inrix or walkscore depending on what type was selected
        if (inrixEnabled && CommuteType.isInrixType(type)) {
            PolygonTask task = new PolygonTask(inrixVendorId, inrixConsumerId, token, this);
            task.execute(ct);
        } else if (walkScoreEnabled && CommuteType.isWalkScoreType(type)) {
            PolygonFetchTask task = new PolygonFetchTask(walkScoreApiKey, this);
            task.execute(ct);
        }

        // The count rises even if neither service matched and no task started, in which case no
        // callback will lower it.
        adjustPendingCount(true);
    }

    @Override
    public void onTokenReceived(String inrixToken) {
        setToken(inrixToken);
    }

    @Override
    public void onPolygonsLoaded(CommuteTime ct, List<CoordinateRegionPolygon> polygons) {
        // Each finished or cancelled request lowers the count raised in fetchCommuteTime.
        adjustPendingCount(false);
        // update the commute time model with the loaded polygons
        if (ct != null) {
            ct.setPolygons(polygons);
            addCommuteTime(ct);
            CommuteTimeStore.getInstance().save(ct);
            notifyApplied(ct);
            // Marked dirty after notifyApplied, so this notification still reports ct as not
            // dirty.
            ct.setDirty(true);
        }
    }

    /*
    we update the overall loading state (indicates if at least 1 item is Enabled) whenever an item is changed
     */
    public void updateLoadingState() {
        // Loading is true as soon as one non-null enabled item is found; the change event is
        // posted only when none is.
        for (CommuteTime ct : commuteTimes) {
            if (ct != null) {
                if (ct.isEnabled()) {
                    setLoading(true);
                    return;
                }
            }
        }

        setLoading(false);

        // notify observers that CommuteTimeManager state has changed
        PushEventBus.post(new CommuteTimeEvent(null, false));
    }

    protected void setToken(String token) {
        this.token = token;
    }

    protected void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void reprocessAll() {
        // process all configured commute times
        if (loading) {
            for (CommuteTime commuteTime : commuteTimes) {
                processCommuteTime(commuteTime);
            }
        }
    }

    /**
     * Returns null when neither enabled service handles the mode.
     */
    public AsyncTask fetchRoute(CommuteTime ct, Coordinate coordinate, CommuteTaskListener listener) {
        AsyncTask task = null;
        CommuteType type = ct.getMode();
        // kick off request for route data
        if (inrixEnabled && CommuteType.isInrixType(type)) {
            task = new DriveTimeTask(inrixVendorId, inrixConsumerId, token, coordinate, listener);
            ((DriveTimeTask) task).execute(ct);
        } else if (walkScoreEnabled && CommuteType.isWalkScoreType(type)) {
            task = new WalkScoreTimeTask(walkScoreApiKey, coordinate, listener);
            ((WalkScoreTimeTask) task).execute(ct);
        }

        return task;
    }

    public void processCommuteTime(CommuteTime ct) {

        if (ct != null && ct.isEnabled() && loading) {
            // if this is a configured CommuteTime that already has polygon data, just publish the state
            if (commuteTimes.contains(ct) && ct.hasPolygons()) {
                notifyApplied(ct);
            } else {
                fetchCommuteTime(ct);
            }
        } else {
            // Also reached with a null ct, which is passed on to the Clear event.
            notifyCleared(ct);
        }
    }

    @Override
    public void onCancelled(CommuteTime ct) {
        adjustPendingCount(false);
    }

    protected void adjustPendingCount(boolean increment) {
        if(increment) {
            pendingCount ++;
        } else {
            pendingCount --;
        }
    }

    public CommuteTimeTask fetchTravelTime(CommuteTime ct, Coordinate coordinate, CommuteTaskListener listener)
    {
        // Receives the keys of both services; null for any that is disabled.
        CommuteTimeTask task = new CommuteTimeTask(inrixVendorId, inrixConsumerId, token, walkScoreApiKey, coordinate, listener);
        task.execute(ct);

        return task;
    }
}
