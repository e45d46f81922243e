/*
 * Tests deep links and web addresses against a running map screen and a stub server. open hands a
 * listingviewer link to the handler activity, and openWeb resolves a web address through the
 * package manager to the one activity that takes it. Each case then polls the map's state: started
 * intents through started, attached fragments through shows, the account panel, the latest alert
 * dialog, or the property list adapter. Order matters, because started drains the intent queues on
 * every call, so each wait only sees intents queued since the last one.
 */
package com.aldevex;

import static com.aldevex.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.activities.ChatContainerActivity;
import com.aldevex.activities.DeepLinkHandlerActivity;
import com.aldevex.activities.HsMapActivity;
import com.aldevex.activities.ListingDetailsActivity;
import com.aldevex.adapters.PropertyRecyclerAdapter;
import com.aldevex.fragments.ChatShareAppDescFragment;
import com.aldevex.fragments.OnBoardingTutorialOverlayFragment;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.stubserver.StubServer;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Deep links (listingviewer://): the handler posts them, the map screen opens what each names; a listing's web address opens its page. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkIsolatedTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(StubServer.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static void open(String link) {
        // setup runs the handler through its lifecycle; the map screen is already running, so what
        // the link opens lands on it.
        Robolectric.buildActivity(DeepLinkHandlerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
    }

    /** A web address opened as the system delivers it: to the one activity that the package manager names for it. */
    @SuppressWarnings("unchecked")
    private static void openWeb(Activity from, String address) throws Exception {
        // BROWSABLE makes this match the intent filters a browser's link would, not filters meant
        // only for in-app starts.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(address)).addCategory(Intent.CATEGORY_BROWSABLE);
        List<ResolveInfo> handlers = from.getPackageManager().queryIntentActivities(view, 0);
        // Exactly one handler is required, so an address claimed by two activities, or by none,
        // fails here with the address as the message.
        assertEquals(address, 1, handlers.size());
        String name = handlers.get(0).activityInfo.name;
        // The resolved name is loaded by reflection. setClassName makes the intent explicit, as
        // the system would when delivering it.
        Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), view.setClassName(from, name)).setup();
    }

    /**
     * True as soon as a fragment of the type is attached, whether or not it is visible yet.
     */
    private static boolean shows(HsMapActivity map, Class<? extends Fragment> type) {
        for (Fragment f : map.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return true;
            }
        }
        return false;
    }

    /** The next activity that the map started, skipping the handler's relaunch of the launcher. */
    private static Intent started(HsMapActivity map, Class<?> type) {
        // Both queues are drained fully and the last matching intent is kept; non-matching
        // intents, such as the launcher relaunch, are thrown away. It returns null when none
        // match, and drained intents are gone for later calls.
        AtomicReference<Intent> found = new AtomicReference<>();
        Intent i;
        while ((i = shadowOf(map.getApplication()).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) {
                found.set(i);
            }
        }
        while ((i = shadowOf(map).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) {
                found.set(i);
            }
        }
        return found.get();
    }

    @Test
    public void eachLinkOpensItsScreen() throws Exception {
        HsMapActivity map = Robolectric.buildActivity(HsMapActivity.class).setup().get();
        AppTestSupport.runStartedServices(map.getApplication());

        open("listingviewer://conversation/c-42");
        waitFor("the chat", () -> {
            Intent chat = started(map, ChatContainerActivity.class);
            return chat != null && "c-42".equals(chat.getStringExtra("selectedConversation"))
                    && chat.getBooleanExtra("openMessageFragment", false);
        });

        open("listingviewer://menu");
        waitFor("the account panel", () -> map.findViewById(R.id.user_account_view).getVisibility() == View.VISIBLE);

        open("listingviewer://shareapp");
        waitFor("the share screen", () -> shows(map, ChatShareAppDescFragment.class));

        open("listingviewer://tutorial");
        waitFor("the tutorial", () -> shows(map, OnBoardingTutorialOverlayFragment.class));

        // a listing link: the listing is loaded from the server and its page opens
        open("listingviewer://listing/2410001");
        AtomicReference<Intent> page = new AtomicReference<>();
        waitFor("the listing page", () -> {
            // started empties the queues on each poll, so compareAndSet holds on to the first
            // matching intent once it appears.
            page.compareAndSet(null, started(map, ListingDetailsActivity.class));
            return page.get() != null;
        });
        HomeAnnotation listing = page.get().getParcelableExtra("com.aldevex.ANNOTATION");
        assertEquals("2410001", listing.getMls());

        // a shared listing's web address (the server's "eu") opens that listing's page
        openWeb(map, "http://localhost:18080/pages/listing/111/share");
        // Cleared so this wait needs a new listing intent rather than passing on the previous one.
        page.set(null);
        waitFor("the shared listing's page", () -> {
            page.compareAndSet(null, started(map, ListingDetailsActivity.class));
            return page.get() != null;
        });
        // The share path's number and the MLS carried by the page differ; the check is on the
        // listing the server maps that address to.
        assertEquals("2410011", ((HomeAnnotation) page.get().getParcelableExtra("com.aldevex.ANNOTATION")).getMls());

        // the address of a listing that doesn't exist offers the Load Error dialog
        openWeb(map, "http://localhost:18080/listing/view/9999999/Nowhere");
        waitFor("the load error", () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // String.valueOf turns a missing title into text, so a dialog without a title fails
            // the check instead of throwing.
            return dialog != null && dialog.isShowing() && "Load Error".equals(String.valueOf(shadowOf(dialog).getTitle()));
        });

        // a search link: the map's search runs as a list search for its text; the list shows the
        // server's four listings on Weber Rd (stubs/server/data/listings.json)
        open("listingviewer://search/Weber%20Rd");
        RecyclerView list = map.findViewById(ViewIds.property_recycler_view);
        Set<String> shown = new TreeSet<>();
        waitFor("the search", () -> {
            // Rebuilt on every poll so results from an earlier, partial filter do not count.
            shown.clear();
            ((PropertyRecyclerAdapter) list.getAdapter()).getFilteredAnnotations().forEach(a -> shown.add(a.getMls()));
            // TreeSet equality ignores order but requires exactly these four MLS numbers, no more
            // and no fewer.
            return shown.equals(new TreeSet<>(Arrays.asList("2410014", "2410022", "2410029", "2410035")));
        });
        assertTrue(map.findViewById(ViewIds.property_list_fragment_container).getVisibility() == View.VISIBLE);
    }
}
