/*
 * Checks, against the local stub server, that the MLS names loaded at the map's start reach
 * BrokerLogoProvider. A ChangeEvent posted on the bus must then name the new MLS in the map's
 * banner, and the banner's info button must add an MlsChangeInfoFragment. The server runs for the
 * whole class on its default port.
 */
package com.aldevex;

import static com.aldevex.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.aldevex.activities.HsMapActivity;
import com.aldevex.events.ChangeEvent;
import com.aldevex.events.PushEventBus;
import com.aldevex.fragments.MlsChangeInfoFragment;
import com.aldevex.stubserver.StubServer;
import com.aldevex.util.BrokerLogoProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The server's MLS info and the map's MLS-changed banner. */
@RunWith(RobolectricTestRunner.class)
public class MapBannersIsolatedTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(StubServer.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * True as soon as any fragment of the type is in the manager, whether or not its view exists
     * yet.
     */
    private static boolean shows(HsMapActivity map, Class<? extends Fragment> type) {
        for (Fragment f : map.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void mlsInfoAndTheMlsChangedBanner() throws Exception {
        HsMapActivity map = Robolectric.buildActivity(HsMapActivity.class).setup().get();
        // Runs the services the map's start asked for; the wait below polls until the MLS info has
        // loaded.
        AppTestSupport.runStartedServices(map.getApplication());

        // the MLS info from the server (the start's checks load it)
        waitFor("the MLS info", () -> BrokerLogoProvider.getInstance().getMlsInfoMap() != null);
        // The change event below posts the same id, so the banner text must use this name.
        assertEquals("Mid-Ohio Regional MLS", BrokerLogoProvider.getInstance().getMlsName(2));

        // switching the MLS names it in the banner; the banner's info button explains the switch
        PushEventBus.post(new ChangeEvent(2));
        TextView message = map.findViewById(ViewIds.mls_change_message);
        // Checked right after posting, with no wait.
        assertEquals("Now viewing Mid-Ohio Regional MLS", message.getText().toString());
        map.findViewById(ViewIds.mls_info).performClick();
        // The fragment appears asynchronously, so the manager is polled.
        waitFor("the MLS change info", () -> shows(map, MlsChangeInfoFragment.class));
    }
}
