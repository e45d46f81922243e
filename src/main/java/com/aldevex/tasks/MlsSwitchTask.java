/*
 * Runs the MLS switch step. When config enables it, this uploads office data with no coordinate,
 * reads the current MLS id from MlsSwitchHelper and posts it as a ChangeEvent. startMlsSwitch runs
 * the step through an AsyncTask when called on the main thread, and directly on the calling thread
 * otherwise.
 */
package com.aldevex.tasks;

import android.os.AsyncTask;
import android.os.Looper;

import com.aldevex.config.BrandConfig;
import com.aldevex.events.ChangeEvent;
import com.aldevex.events.PushEventBus;
import com.aldevex.search.Coordinate;
import com.aldevex.util.MlsSwitchHelper;

public class MlsSwitchTask extends AsyncTask<Void, Void, Void> {

    public static void startMlsSwitch() {
        boolean onMainThread = Thread.currentThread() == Looper.getMainLooper().getThread();
        if (onMainThread) {
            MlsSwitchTask task = new MlsSwitchTask();
            task.execute();
        } else {
            switchMls();
        }
    }

    private static void switchMls() {
        BrandConfig config = BrandConfig.getInstance();
        // When switching is disabled, nothing is uploaded and no event is posted.
        if (!config.getBoolean("mraMlsSwitchingEnabled")) {
            return;
        }

        MlsSwitchHelper switchHelper = MlsSwitchHelper.getInstance();
        switchHelper.uploadOfficeData((Coordinate)null);
        // Read after the upload, so the event carries the id as it stands once the upload call
        // returns.
        int currentMlsId = switchHelper.getCurrentMlsId();
        // publish the current MLS on the event bus
        ChangeEvent evt = new ChangeEvent(currentMlsId);
        PushEventBus.post(evt);
    }

    @Override
    protected Void doInBackground(Void... params) {
        switchMls();
        return null;
    }
}
