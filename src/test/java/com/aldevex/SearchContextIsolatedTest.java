package com.aldevex;

import static com.aldevex.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.SharedPreferences;
import android.widget.TextView;

import com.aldevex.activities.HsMapActivity;
import com.aldevex.config.BrandConfig;
import com.aldevex.events.ChangeEvent;
import com.aldevex.events.PushEventBus;
import com.aldevex.events.StatusEvent;
import com.aldevex.stubserver.StubServer;
import com.aldevex.util.SearchContextDownloader;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The search context (market): an MLS switch loads the new context from the server and the map searches again. */
@RunWith(RobolectricTestRunner.class)
public class SearchContextIsolatedTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(StubServer.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** StartupService reports 2 when its steps are done; its own reload of the market is one of them. */
    public static class StartWatcher {
        volatile boolean done;

        public void onEvent(StatusEvent event) {
            if (event.getCode() == 2) {
                done = true;
            }
        }
    }

    @Test
    public void mlsSwitchLoadsTheNewMarketAndSearchesAgain() throws Exception {
        StartWatcher start = new StartWatcher();
        PushEventBus.registerOnBus(start);
        HsMapActivity map = Robolectric.buildActivity(HsMapActivity.class).setup().get();
        AppTestSupport.runStartedServices(map.getApplication());
        TextView count = map.findViewById(R.id.result_count);
        waitFor("the search results", () -> count.getText().length() > 0);
        // the switch comes after the start, whose reload of the market would otherwise overwrite the new one
        waitFor("the end of the start", () -> start.done);
        SharedPreferences prefs = BaseApplication.getPreferences();

        // the MLS switch (the MLS menus post it): the market becomes search2
        PushEventBus.post(new ChangeEvent(2));
        waitFor("the new search context", () -> "search2".equals(prefs.getString("searchContext", null)));
        assertEquals("Mid-Ohio Regional MLS", BrandConfig.getInstance().getString("mraSearchContextName"));
        assertTrue(new File(map.getFilesDir(), "search2.xml").exists());
        assertEquals("idxMember", prefs.getString("role", null));
        waitFor("the search for the new market", () -> count.getText().length() > 0);
        assertEquals("35", count.getText().toString());

        // the server's ETag was kept: with it the server answers 304 and the local file stays as it is
        File file = new File(map.getFilesDir(), "search2.xml");
        Files.write(file.toPath(), "kept".getBytes(StandardCharsets.UTF_8));
        String etag = prefs.getString("etagHeader", "");
        assertEquals("search2", SearchContextDownloader.downloadSearchContext(map, "search2", etag));
        assertEquals("kept", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // without it the file is downloaded again
        SearchContextDownloader.downloadSearchContext(map, "search2", "");
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("Mid-Ohio Regional MLS"));

        // a new file on the server that can't be written (a folder stands in its place) fails the
        // update, and the market stays
        prefs.edit().remove("etagHeader").apply();
        file.delete();
        file.mkdir();
        try {
            ((BaseApplication) map.getApplication()).checkForSearchContextUpdate("search2");
            fail("the failed write was taken as an update");
        } catch (IOException expected) {
        }
        assertEquals("Mid-Ohio Regional MLS", BrandConfig.getInstance().getString("mraSearchContextName"));
        // the next try downloads the whole file again
        SearchContextDownloader.downloadSearchContext(map, "search2", prefs.getString("etagHeader", ""));
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("Mid-Ohio Regional MLS"));
    }
}
