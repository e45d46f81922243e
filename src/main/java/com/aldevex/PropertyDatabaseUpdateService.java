/*
 * Runs a background job that opens the local property database and, when an update is due, starts
 * a PropertyDbUpdater with this service as its listener. startUpdate queues the work and
 * onHandleWork calls runUpdate. The updater's callbacks turn progress, status and errors into
 * events posted on PushEventBus.
 */
package com.aldevex;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.aldevex.config.BrandConfig;
import com.aldevex.events.AlertInfo;
import com.aldevex.events.PushEventBus;
import com.aldevex.events.StatusEvent;
import com.aldevex.http.PropertyDbUpdateListener;
import com.aldevex.http.PropertyDbUpdateWebService;
import com.aldevex.search.PropertyDbUpdater;

import java.io.IOException;

public class PropertyDatabaseUpdateService extends JobIntentService implements PropertyDbUpdateListener {

    public static void startUpdate(Context context) {
        // JobIntentService expects the same job id, here 1001, every time work for this class is
        // enqueued.
        JobIntentService.enqueueWork(context, PropertyDatabaseUpdateService.class, 1001,
                new Intent(context, PropertyDatabaseUpdateService.class));
    }

    protected void updatePropertyData() throws IOException {
        try {
            BaseApplication.getListingDatabase().openDatabase();
        } catch (IOException e) {
            throw new IOException("There was a problem while trying to access the property data. Please try again later.");
        }
    }

    protected void runUpdate() {
        try {
            BrandConfig config = BrandConfig.getInstance();
            String val = config.getString("mraGeocodeUpdateUrlBase");
            // Without a geocode update base URL, the job stops before it opens the database.
            if (val != null) {
                updatePropertyData();
            } else {
                // no geocode update source configured
                return;
            }
            // If the database fails to open, the IOException skips this check and is only printed
            // in the catch below.
            if (PropertyDbUpdater.isUpdateDue()) {
                PropertyDbUpdater updater = new PropertyDbUpdater();
                updater.setListener(this);
                updater.startUpdate();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        runUpdate();
    }

    @Override
    public void onUpdateCancelled() {
    }

    @Override
    public void onUpdateProgress(String message, double progress) {
        // Progress is posted as code 3 with the fraction; the message text is not forwarded.
        PushEventBus.post(new StatusEvent(3, progress));
    }

    @Override
    public void onUpdateStatus(PropertyDbUpdateWebService.UpdateStatus status) {
        // Every status value maps to the same code 4 event.
        PushEventBus.post(new StatusEvent(4));
    }

    @Override
    public void onUpdateError(Exception e) {
        // Posted like the progress and status events above.
        PushEventBus.post(new AlertInfo(5, "Property Update Error", e.getMessage()));
    }
}
