/*
 * Checks the listing database update: the start schedules job 1001, and the bundled database sits
 * at serial 1001. A POST to the stub server's admin endpoint changes a listing, and the job's work
 * is then called directly, with the stored last update time moved back past the 15-minute
 * interval. The database must reach serial 1002 and keep a newer update time. A second change
 * right after must leave it at 1002.
 */
package com.aldevex;

import static com.aldevex.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.aldevex.activities.HsMapActivity;
import com.aldevex.stubserver.StubServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start schedules the local listing database update; run, it takes the server's changed listing. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseUpdateIsolatedTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(StubServer.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void scheduledUpdateBringsTheServersChange() throws Exception {
        HsMapActivity map = Robolectric.buildActivity(HsMapActivity.class).setup().get();
        AppTestSupport.runStartedServices(map.getApplication());
        JobScheduler jobs = (JobScheduler) map.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The job is only checked as pending, never run by the scheduler.
        waitFor("the update job to be scheduled", () -> shadowOf(jobs).getPendingJob(1001) != null);
        assertEquals(1001, BaseApplication.getListingDatabase().getCurrentSerialNumber()); // the bundled database

        // a listing changes on the server: its database moves to the next serial
        HttpURLConnection change = (HttpURLConnection) new URL("http://localhost:18080/admin/listings/101?price=123456").openConnection();
        change.setRequestMethod("POST");
        // A 200 means the server took the price change for listing 101.
        assertEquals(200, change.getResponseCode());

        // the job's work, as JobScheduler would run it once the interval since the start's update
        // (15 minutes) has passed
        SharedPreferences preferences = BaseApplication.getPreferences();
        // Waiting first keeps the start's own write of this time from landing after the backdated
        // value and overwriting it.
        waitFor("the start's update to be kept", () -> preferences.contains("lastListingDbUpdate"));
        // 16 minutes ago is one minute past the 15-minute interval, so the next run counts as due.
        long intervalAgo = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(16);
        preferences.edit().putLong("lastListingDbUpdate", intervalAgo).apply();
        // The service is created and its work method called directly, with an empty intent, in
        // place of the scheduler running it.
        Robolectric.buildService(PropertyDatabaseUpdateService.class).create().get().onHandleWork(new Intent());
        waitFor("the update", () -> BaseApplication.getListingDatabase().getCurrentSerialNumber() == 1002);
        // Strictly greater than the backdated time proves the update stored a new time.
        waitFor("the update's time to be kept", () -> preferences.getLong("lastListingDbUpdate", 0) > intervalAgo);

        // another change soon after: the job leaves the database as it is until the interval ends
        HttpURLConnection next = (HttpURLConnection) new URL("http://localhost:18080/admin/listings/101?price=123457").openConnection();
        next.setRequestMethod("POST");
        assertEquals(200, next.getResponseCode());
        Robolectric.buildService(PropertyDatabaseUpdateService.class).create().get().onHandleWork(new Intent());
        // 40 rounds of 50 ms give about two seconds of both main-looper time and wall-clock time
        // for any late update to land before the serial is checked.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertEquals(1002, BaseApplication.getListingDatabase().getCurrentSerialNumber());
    }
}
