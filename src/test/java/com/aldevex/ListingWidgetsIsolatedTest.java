/*
 * Tests the listing page opened from the map screen, and provides helpers that other test classes
 * import statically. openListing selects a listing from the map's list through the push event bus.
 * It builds the page from the intent the map started and records the page's controller in pages,
 * which the After method pauses and clears. getJson reads JSON over HTTP from the local server
 * started for the class. widgetOf and tabText let tests compare the server's page JSON with the
 * text every fragment shows. The tests cover widgets, a long details table, photos, save and hide
 * around sign-in, sharing, and the result given to the caller.
 */
package com.aldevex;

import static com.aldevex.AppTestSupport.viewOf;
import static com.aldevex.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.aldevex.activities.HsMapActivity;
import com.aldevex.activities.ListingDetailsActivity;
import com.aldevex.activities.ListingDetailsPhotosActivity;
import com.aldevex.adapters.PropertyRecyclerAdapter;
import com.aldevex.events.AnnotationEvent;
import com.aldevex.events.MenuButtonEvent;
import com.aldevex.events.PushEventBus;
import com.aldevex.fragments.AccountDialogFragment;
import com.aldevex.fragments.ListingDetailsPhotoFragment;
import com.aldevex.fragments.SignInDialogFragment;
import com.aldevex.listingdetails.widgets.DetailsWidget;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.stubserver.StubServer;
import com.aldevex.views.NavigationMenuView;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The listing page opened from the map: its widgets show the server's page JSON, its photos page and
 * open full screen, save and hide go to the server (refused while signed out), share and results.
 */
@RunWith(RobolectricTestRunner.class)
public class ListingWidgetsIsolatedTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(StubServer.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The pages opened; each test's are paused after it, as a page left behind is, so that they leave the event bus. */
    private static final List<ActivityController<ListingDetailsActivity>> pages = new ArrayList<>();

    @After
    public void pausePages() {
        pages.forEach(ActivityController::pause);
        // The list is static and outlives each test instance, so clearing it stops a later test
        // from pausing these pages again.
        pages.clear();
    }

    /** The map screen's list, a listing chosen there, and the page that the map opens for it. */
    static ListingDetailsActivity openListing(HsMapActivity map, int index) throws Exception {
        // The services started during setup are run before the list button is tapped, so the list
        // can be filled from the server.
        AppTestSupport.runStartedServices(map.getApplication());
        map.findViewById(ViewIds.btn_footer_list).performClick();
        RecyclerView list = map.findViewById(ViewIds.property_recycler_view);
        PropertyRecyclerAdapter adapter = (PropertyRecyclerAdapter) list.getAdapter();
        // The wait must report the item at index before get(index) below can read it.
        waitFor("the list", () -> AppTestSupport.listShows(adapter, index));
        PushEventBus.post(new AnnotationEvent(AnnotationEvent.Type.Selected, adapter.getAnnotations().get(index)));
        waitFor("the listing page to be opened", () -> shadowOf(map).peekNextStartedActivity() != null);
        Intent intent = shadowOf(map).getNextStartedActivity();
        // The controller, not just the activity, is kept so that pausePages can pause it after the
        // test.
        pages.add(Robolectric.buildActivity(ListingDetailsActivity.class, intent).setup());
        ListingDetailsActivity page = pages.get(pages.size() - 1).get();
        TabLayout tabs = page.findViewById(ViewIds.tab_layout);
        // The page is returned only after its tab layout has at least one tab.
        waitFor("the page's tabs", () -> tabs.getTabCount() > 0);
        return page;
    }

    static HomeAnnotation annotationOf(Activity page) {
        // The listing travels as a parcelable extra under this key. The save test reads the same
        // key from the page's result intent.
        return page.getIntent().getParcelableExtra("com.aldevex.ANNOTATION");
    }

    static JsonObject getJson(String url) throws Exception {
        // The URL's stream is decoded as UTF-8 and parsed as one JSON object, and the try block
        // closes the reader even if parsing throws. getAsJsonObject throws IllegalStateException
        // when the top level is not an object.
        try (InputStreamReader in = new InputStreamReader(new URL(url).openStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }

    /**
     * Walks the tree depth-first, adding a parent's text before its children's. Subclasses of
     * TextView, such as buttons and edit fields, are included, and visibility is not checked.
     */
    static void collectText(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), out);
            }
        }
    }

    /** The text of every tab's widgets, as the pager's pages show it. */
    static String tabText(FragmentActivity page) {
        List<String> texts = new ArrayList<>();
        for (Fragment f : page.getSupportFragmentManager().getFragments()) {
            // Fragments with no view, such as ones not yet created, are skipped.
            if (f.getView() != null) {
                collectText(f.getView(), texts);
            }
        }
        // Texts are joined with newlines, so a searched string matches within one view's text
        // unless the string itself contains a newline.
        return String.join("\n", texts);
    }

    /**
     * Returns the first widget, tabs in order, whose type matches, or null if none does. Callers
     * either test for null (school_info) or let the following call fail.
     */
    static JsonObject widgetOf(JsonObject page, String type) {
        for (JsonElement tab : page.getAsJsonArray("tabs")) {
            for (JsonElement w : tab.getAsJsonObject().getAsJsonArray("widgets")) {
                if (type.equals(w.getAsJsonObject().get("type").getAsString())) {
                    return w.getAsJsonObject();
                }
            }
        }
        return null;
    }

    /** The page's dialog of this type, once it shows. */
    private static <T extends Fragment> T waitForFragment(FragmentActivity page, Class<T> type) throws InterruptedException {
        List<T> found = new ArrayList<>();
        // Removing fragments and fragments without a view are skipped, so a dismissed dialog is
        // never returned. Polling stops at the first pass that finds a match, and get(0) is the
        // first in the manager's order.
        waitFor(type.getSimpleName(), () -> {
            page.getSupportFragmentManager().getFragments().stream()
                    .filter(f -> type.isInstance(f) && !f.isRemoving() && viewOf(f) != null).forEach(f -> found.add(type.cast(f)));
            return !found.isEmpty();
        });
        return found.get(0);
    }

    static String serverList(String list) {
        try {
            // Logs in to a fixed account and returns the named array as JSON text, so callers test
            // membership with contains on the MLS string.
            return getJson("http://localhost:" + StubServer.DEFAULT_PORT
                    + "/mra/login?username=jamie@example.com&password=Spring2024!").getAsJsonArray(list).toString();
        } catch (Exception e) {
            // Checked exceptions are wrapped in AssertionError so the method can be called from
            // inside waitFor lambdas.
            throw new AssertionError(e);
        }
    }

    @Test
    public void widgetsShowThePageJson() throws Exception {
        HsMapActivity map = Robolectric.buildActivity(HsMapActivity.class).setup().get();
        ListingDetailsActivity page = openListing(map, 0);
        HomeAnnotation listing = annotationOf(page);
        JsonObject json = getJson(listing.getDetailsJsonUrl());
        ViewPager pager = page.findViewById(ViewIds.view_pager);
        // The pager holds one page per tab in the JSON.
        assertEquals(json.getAsJsonArray("tabs").size(), pager.getAdapter().getCount());
        // The wait ends once the disclosure widget's title shows. The checks after it all read the
        // single snapshot taken on the next line.
        waitFor("every tab's widgets", () -> tabText(page).contains(widgetOf(json, "disclosure").get("title").getAsString()));
        String shown = tabText(page);

        JsonObject remarks = widgetOf(json, "remarks");
        assertTrue(shown.contains(remarks.get("public_remarks").getAsString()));
        // The remarks card opens on its first page, the agent's remarks.
        ViewFlipper flipper = page.findViewById(ViewIds.remarks_view_flipper);
        // The flipper's current view must be a TextView holding exactly the agent remarks, while
        // the public remarks only need to appear somewhere.
        assertEquals(remarks.get("agent_remarks").getAsString(), ((TextView) flipper.getCurrentView()).getText().toString());
        for (JsonElement section : widgetOf(json, "details").getAsJsonArray("sections")) {
            for (JsonElement row : section.getAsJsonObject().getAsJsonArray("values")) {
                assertTrue(row.toString(), shown.contains(row.getAsJsonObject().get("label").getAsString()));
                assertTrue(row.toString(), shown.contains(row.getAsJsonObject().get("value").getAsString()));
            }
        }
        for (JsonElement row : widgetOf(json, "history").getAsJsonArray("history")) {
            assertTrue(row.toString(), shown.contains(row.getAsJsonObject().get("price").getAsString()));
            assertTrue(row.toString(), shown.contains(row.getAsJsonObject().get("description").getAsString()));
        }
        assertTrue(shown.contains(widgetOf(json, "paragraph").get("value").getAsString()));
        JsonObject schools = widgetOf(json, "school_info");
        // school_info may be absent from the page JSON, and its check is skipped when widgetOf
        // returns null.
        if (schools != null) {
            for (JsonElement school : schools.getAsJsonArray("schools")) {
                assertTrue(shown.contains(school.getAsJsonObject().get("name").getAsString()));
            }
        }
        // The disclosure's HTML link shows as its text, not as markup.
        String disclosure = widgetOf(json, "disclosure").get("value").getAsString();
        // Takes the text between the last "\">" and the last "</a>", which is the last link's
        // text; for <a href="x">Terms</a> this gives Terms.
        String linkText = disclosure.substring(disclosure.lastIndexOf("\">") + 2, disclosure.lastIndexOf("</a>"));
        assertTrue(shown.contains(linkText));
        assertFalse(shown.contains("<a href"));
        // Header: the labels of the JSON header.
        List<String> header = new ArrayList<>();
        // Labels are collected from labels_container alone, and each JSON label value must equal
        // one collected text exactly, not just be part of one.
        collectText(page.findViewById(ViewIds.labels_container), header);
        for (JsonElement label : json.getAsJsonObject("header").getAsJsonArray("labels")) {
            assertTrue(header.contains(label.getAsJsonObject().get("value").getAsString()));
        }
    }

    @Test
    public void longDetailsTableOpensWithTheExpandButton() throws Exception {
        HsMapActivity map = Robolectric.buildActivity(HsMapActivity.class).setup().get();
        HomeAnnotation listing = annotationOf(openListing(map, 0));
        // Tables of more than 20 rows start collapsed behind the expand button.
        JsonObject json = new JsonObject();
        json.addProperty("type", "details");
        JsonArray sections = new JsonArray();
        // Two sections of 11 rows make 22 rows, over the limit of 20. Labels run from "Row 0.0" to
        // "Row 1.10".
        for (int s = 0; s < 2; s++) {
            JsonArray rows = new JsonArray();
            for (int r = 0; r < 11; r++) {
                JsonObject row = new JsonObject();
                row.addProperty("label", "Row " + s + "." + r);
                row.addProperty("value", "v" + r);
                rows.add(row);
            }
            JsonObject section = new JsonObject();
            section.addProperty("title", "Section " + s);
            section.add("values", rows);
            sections.add(section);
        }
        json.add("sections", sections);
        // The widget is built directly from this JSON and the opened listing. It is then added to
        // the map's content view so that it is attached and laid out.
        View view = new DetailsWidget(json, listing).createView(LayoutInflater.from(map));
        ((ViewGroup) map.findViewById(android.R.id.content)).addView(view);
        // The expand button container appears only after the widget has checked the table, so the
        // test waits for it.
        waitFor("the expand check", () -> view.findViewById(ViewIds.expand_button_container).getVisibility() == View.VISIBLE);
        view.findViewById(ViewIds.btn_expand).performClick();
        assertEquals(View.GONE, view.findViewById(ViewIds.expand_button_container).getVisibility());
        // After the click, the container is gone and the table reports itself expanded.
        assertTrue(((com.aldevex.views.ExpandableTableLayout) view.findViewById(ViewIds.table_container)).isExpanded());
    }

    @Test
    public void photosPageAndOpenFullScreen() throws Exception {
        HsMapActivity map = Robolectric.buildActivity(HsMapActivity.class).setup().get();
        ListingDetailsActivity page = openListing(map, 0);
        HomeAnnotation listing = annotationOf(page);
        int count = listing.getImageCount();
        // At least two photos are needed, because the test moves to item 1.
        assertTrue(count > 1);
        ViewPager header = page.findViewById(ViewIds.header_image);
        waitFor("all photos in the header", () -> header.getAdapter().getCount() == count);
        header.setCurrentItem(1);
        // The counter is 1-based, so item 1 shows "2/" plus the count, for example 2/5 with five
        // photos.
        waitFor("the header's count", () -> ((TextView) page.findViewById(ViewIds.image_count_text)).getText().toString().equals("2/" + count));

        header.findViewById(ViewIds.web_image_pager).performClick();
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals(ListingDetailsPhotosActivity.class.getName(), intent.getComponent().getClassName());
        ListingDetailsPhotosActivity photos = Robolectric.buildActivity(ListingDetailsPhotosActivity.class, intent).setup().get();
        RecyclerView grid = photos.findViewById(ViewIds.photo_list_view);
        assertEquals(count, grid.getAdapter().getItemCount());
        // Grid cells exist only after layout, so the test waits for the holder at position 1.
        waitFor("the grid's cells", () -> grid.findViewHolderForAdapterPosition(1) != null);
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        waitFor("the full-screen photo", () -> photos.getSupportFragmentManager().findFragmentByTag(ListingDetailsPhotoFragment.TAG) != null);
        ViewPager full = photos.getSupportFragmentManager().findFragmentByTag(ListingDetailsPhotoFragment.TAG).getView().findViewById(ViewIds.view_pager);
        assertEquals(count, full.getAdapter().getCount());
        // The full-screen pager opens on the tapped photo, index 1, and shows the same 1-based
        // counter.
        assertEquals(1, full.getCurrentItem());
        assertEquals("2/" + count, ((TextView) photos.findViewById(ViewIds.image_count_text)).getText().toString());
        photos.onBackPressed();
        // Back must remove the full-screen fragment found by its tag.
        waitFor("the photo to close", () -> photos.getSupportFragmentManager().findFragmentByTag(ListingDetailsPhotoFragment.TAG) == null);
    }

    @Test
    public void saveAndHideGoToTheServerOnlyWhenSignedIn() throws Exception {
        HsMapActivity map = Robolectric.buildActivity(HsMapActivity.class).setup().get();
        ListingDetailsActivity page = openListing(map, 0);
        String mls = annotationOf(page).getMls();
        View save = page.findViewById(ViewIds.btn_save);
        View hide = page.findViewById(ViewIds.btn_hide_listing);
        assertEquals(View.VISIBLE, save.getVisibility());
        assertEquals(View.VISIBLE, hide.getVisibility());

        // Signed out: hiding and saving ask for sign-in, and nothing is sent.
        hide.performClick();
        AccountDialogFragment hidePrompt = waitForFragment(page, AccountDialogFragment.class);
        // Signed out, the button stays unselected after the tap.
        assertFalse(hide.isSelected());
        hidePrompt.dismiss();
        // The first prompt must lose its view before Save is tapped, so waitForFragment cannot
        // return that dismissed dialog again.
        waitFor("the prompt closed", () -> viewOf(hidePrompt) == null);
        save.performClick();
        AccountDialogFragment savePrompt = waitForFragment(page, AccountDialogFragment.class);
        assertFalse(save.isSelected());
        // Neither server list holds the MLS after both signed-out taps.
        assertFalse(serverList("favorites").contains(mls));
        assertFalse(serverList("hidden_listings").contains(mls));

        // Signed in from Save's prompt: the listing is saved.
        viewOf(savePrompt).findViewById(ViewIds.btn_account_login).performClick();
        View signIn = viewOf(waitForFragment(page, SignInDialogFragment.class));
        ((EditText) signIn.findViewById(ViewIds.email_address)).setText("jamie@example.com");
        ((EditText) signIn.findViewById(ViewIds.password)).setText("Spring2024!");
        // The login control's inner button view takes the click.
        signIn.findViewById(ViewIds.btn_login).findViewById(ViewIds.button).performClick();
        // After sign-in the favourite reaches the server and Save shows selected, so the tap made
        // while signed out takes effect.
        waitFor("the server's favourite", () -> serverList("favorites").contains(mls));
        assertTrue(save.isSelected());
        hide.performClick();
        // Selection changes at once on the tap, while the server's lists are polled because the
        // request finishes later.
        assertTrue(hide.isSelected());
        waitFor("the server's hidden listing", () -> serverList("hidden_listings").contains(mls));
        save.performClick();
        assertFalse(save.isSelected());
        waitFor("the favourite removed", () -> !serverList("favorites").contains(mls));

        // Back: the caller gets the changed listing.
        page.finish();
        // After the save and hide changes, finishing sets RESULT_OK with the listing under the
        // same extra key the page was opened with.
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        HomeAnnotation changed = shadowOf(page).getResultIntent().getParcelableExtra("com.aldevex.ANNOTATION");
        assertEquals(mls, changed.getMls());
    }

    @Test
    public void shareAndNavigationResult() throws Exception {
        HsMapActivity map = Robolectric.buildActivity(HsMapActivity.class).setup().get();
        ListingDetailsActivity page = openListing(map, 1);
        HomeAnnotation listing = annotationOf(page);
        page.findViewById(ViewIds.btn_share).performClick();
        Intent chooser = shadowOf(page).getNextStartedActivity();
        // Share starts a chooser that wraps an ACTION_SEND intent, and the intent's text must
        // contain the listing's property URL.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(listing.getPropertyUrl()));

        // Unchanged page: back gives the caller no result.
        assertNull(shadowOf(page).getResultIntent());
        // A Map menu-button event on the bus makes the page finish with RESULT_OK. The button is
        // carried as the serializable extra "navigationMenuButton".
        PushEventBus.post(new MenuButtonEvent(NavigationMenuView.MenuButton.Map, true, false));
        waitFor("the page to finish", page::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertEquals(NavigationMenuView.MenuButton.Map,
                shadowOf(page).getResultIntent().getSerializableExtra("navigationMenuButton"));
        assertNotNull(listing);
    }
}
