package com.aldevex;

import static com.aldevex.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.aldevex.activities.HsMapActivity;
import com.aldevex.stubserver.StubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launcher: the application starts from the manifest and the map screen searches the server. */
@RunWith(RobolectricTestRunner.class)
public class MapScreenIsolatedTest {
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
    public void mapSearchShowsTheServersListings() throws Exception {
        HsMapActivity activity = Robolectric.buildActivity(HsMapActivity.class).setup().get();
        TextView count = activity.findViewById(R.id.result_count);
        waitFor("the search results", () -> count.getText().length() > 0);
        // the stub server's market holds 40 listings, all in the brand's start region
        assertEquals("40", count.getText().toString());
    }
}
