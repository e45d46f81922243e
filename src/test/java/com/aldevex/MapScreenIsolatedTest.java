package com.aldevex;

import static com.aldevex.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.activities.HsMapActivity;
import com.aldevex.adapters.PropertyRecyclerAdapter;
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
        AppTestSupport.runStartedServices(activity.getApplication());
        TextView count = activity.findViewById(R.id.result_count);
        // the stub server's market holds 40 listings, all in the brand's start region; once the market
        // (its role) is loaded, the search of the statuses that the filters drawer shows: 35, no Sold
        waitFor("the search results", () -> "35".equals(count.getText().toString())
                && BaseApplication.getPreferences().getString("role", null) != null);

        // the footer's List button shows the list; with MLS switching on, the MLS with the most
        // results (MLS 1: 26 of the 35) became the current one: the list holds its listings and
        // one listing of the other MLS (MlsSwitchHelper.assignAnnotations)
        activity.findViewById(ViewIds.btn_footer_list).performClick();
        RecyclerView list = activity.findViewById(ViewIds.property_recycler_view);
        PropertyRecyclerAdapter adapter = (PropertyRecyclerAdapter) list.getAdapter();
        waitFor("the list", () -> AppTestSupport.listShows(adapter, 0));
        assertEquals(27, adapter.getAnnotations().size());
        assertEquals(1, adapter.getAnnotations().get(0).getMlsId());
        assertNotEquals(1, adapter.getAnnotations().get(5).getMlsId());

        // a tapped listing is the one highlighted (the sort header is the list's first row)
        waitFor("the list's rows", () -> list.findViewHolderForAdapterPosition(3) != null);
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        waitFor("the highlight", () -> list.findViewHolderForAdapterPosition(2).itemView.isSelected());
        assertFalse(list.findViewHolderForAdapterPosition(3).itemView.isSelected());
    }
}
