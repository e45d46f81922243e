/*
 * Checks a listing's first document action end to end, from the page row to the viewer's share and
 * save. The stub server runs once for the class, and the JVM trust store is pointed at a local
 * keystore first so that https reads in this JVM accept its certificate. The test reads the label
 * and URL of the first value in the page JSON's "actions" widget and downloads the bytes itself as
 * the reference. It then clicks the row carrying that label and replays the started intent into
 * the action activity. The viewer's paging, the shared file and the saved file are each compared
 * against the page JSON and the reference bytes.
 */
package com.aldevex;

import static com.aldevex.AppTestSupport.waitFor;
import static com.aldevex.ListingActionsIsolatedTest.find;
import static com.aldevex.ListingWidgetsIsolatedTest.annotationOf;
import static com.aldevex.ListingWidgetsIsolatedTest.getJson;
import static com.aldevex.ListingWidgetsIsolatedTest.openListing;
import static com.aldevex.ListingWidgetsIsolatedTest.widgetOf;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.aldevex.activities.HsMapActivity;
import com.aldevex.activities.ListingDetailsActionActivity;
import com.aldevex.activities.ListingDetailsActivity;
import com.aldevex.config.BrandConfig;
import com.aldevex.fragments.PDFViewerFragment;
import com.aldevex.stubserver.StubServer;
import com.github.barteksc.pdfviewer.PDFView;
import com.google.gson.JsonObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The listing page's document action: a PDF attachment downloaded (over https), shown, shared and saved. */
@RunWith(RobolectricTestRunner.class)
// Conscrypt put first among the security providers breaks the JDK's TLS (its EC parameters refuse the JDK's named groups).
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ListingDocumentsIsolatedTest {
    private static StubServer server;

    /**
     * The trust store properties must be set before anything in the JVM builds the default SSL
     * context, because the default context reads them only once.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        // PDFViewerFragment fetches over https only: trust the stub server's certificate for localhost.
        System.setProperty("javax.net.ssl.trustStore", Paths.get("stubs/server/data/localhost.p12").toAbsolutePath().toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "stubserver");
        // One server per test class, on the default port, shared by every test here and stopped in
        // stopServer.
        server = StubServer.start(StubServer.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Matching is by substring, not by equal text. For each TextView in the order find returns
     * them, the loop walks up its parents until it reaches one with a click listener, which is the
     * view a tap needs. A TextView with no clickable ancestor is skipped and the search goes on.
     * The method returns null only when no TextView yields a clickable view.
     */
    static View withText(View root, String text) {
        for (TextView tv : find(root, TextView.class)) {
            if (tv.getText().toString().contains(text)) {
                View v = tv;
                // The climb stops at the first ancestor whose parent is not a View, such as the
                // view root, which leaves v null.
                while (v != null && !v.hasOnClickListeners()) {
                    v = v.getParent() instanceof View ? (View) v.getParent() : null;
                }
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    /**
     * Searches each fragment's view in the order the fragment manager lists them. A fragment with
     * no view yet is skipped, so a null result means no inflated tab holds the row yet. waitFor
     * polls this until the row appears.
     */
    static View rowInTabs(ListingDetailsActivity page, String text) {
        for (Fragment f : page.getSupportFragmentManager().getFragments()) {
            if (f.getView() != null && withText(f.getView(), text) != null) {
                // withText runs a second time here to return the view that the check above already
                // found.
                return withText(f.getView(), text);
            }
        }
        return null;
    }

    /**
     * Reads the stream to its end, and try-with-resources closes it even when the read throws.
     */
    static byte[] read(InputStream in) throws Exception {
        try (InputStream i = in) {
            return i.readAllBytes();
        }
    }

    @Test
    public void pdfActionDownloadsTheDocumentShowsItsPagesAndSharesAndSavesIt() throws Exception {
        HsMapActivity map = Robolectric.buildActivity(HsMapActivity.class).setup().get();
        ListingDetailsActivity page = openListing(map, 0);
        // The page JSON comes from the annotation's details URL, and the first value of its
        // "actions" widget supplies the label and action URL used by everything below.
        JsonObject item = widgetOf(getJson(annotationOf(page).getDetailsJsonUrl()), "actions")
                .getAsJsonArray("values").get(0).getAsJsonObject();
        String label = item.get("label").getAsString();
        // The reference bytes are fetched apart from the app, so the shared and saved copies can
        // be compared byte for byte.
        byte[] pdf = read(new URL(item.get("action").getAsString()).openStream());
        waitFor("the documents widget", () -> rowInTabs(page, label) != null);
        rowInTabs(page, label).performClick();

        // peekNextStartedActivity leaves the intent queued, while getNextStartedActivity removes
        // it, so the next call returns the intent started after it.
        waitFor("the viewer to be opened", () -> shadowOf(page).peekNextStartedActivity() != null);
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals(ListingDetailsActionActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records started activities, so the intent is replayed into an activity
        // built and set up by hand.
        ListingDetailsActionActivity viewer = Robolectric.buildActivity(ListingDetailsActionActivity.class, intent).setup().get();
        assertEquals(label, viewer.getTitle().toString());
        assertTrue(viewer.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof PDFViewerFragment));
        TextView indicator = viewer.findViewById(ViewIds.page_indicator);
        waitFor("the first page of two", () -> "Page 1 of 2".equals(indicator.getText().toString()));
        // The loading container must be hidden once the first page is shown.
        assertEquals(View.GONE, viewer.findViewById(ViewIds.loading_container).getVisibility());

        // A swipe up by the view's height turns to the next page.
        PDFView pdfView = viewer.findViewById(ViewIds.pdf_view);
        // The swipe coordinates come from the view's height, so a zero height would put down and
        // up at the same point.
        waitFor("the PDF view's layout", () -> pdfView.getHeight() > 0);
        long now = SystemClock.uptimeMillis();
        // The drag runs from the bottom edge to the top over 60 ms: a view 1000 px tall is dragged
        // 1000 px upward, at x 10 throughout.
        pdfView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, pdfView.getHeight(), 0));
        pdfView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 10, 0, 0));
        pdfView.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, 10, 0, 0));
        assertEquals("Page 2 of 2", indicator.getText().toString());

        // Share: the downloaded file under the document's name, through the FileProvider.
        shadowOf(viewer).clickMenuItem(ViewIds.menu_pdf_share);
        // A share goes out as a chooser, so the ACTION_SEND intent is read from its EXTRA_INTENT.
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(viewer.getPackageName() + ".provider", shared.getAuthority());
        // The shared file is named after the label with no extension, while the save below appends
        // ".pdf".
        assertEquals("/cache/hs-pdf/" + label, shared.getPath());
        assertArrayEquals(pdf, Files.readAllBytes(new File(viewer.getCacheDir(), "hs-pdf/" + label).toPath()));

        // Save: to <storage>/<brand>/<name>.pdf once storage access is granted.
        shadowOf(viewer.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(viewer).clickMenuItem(ViewIds.menu_pdf_save);
        // The expected path is the external storage directory, then the brand name from
        // BrandConfig, then the label plus ".pdf".
        File saved = new File(new File(Environment.getExternalStorageDirectory(), BrandConfig.getInstance().getBrandName()), label + ".pdf");
        assertArrayEquals(pdf, Files.readAllBytes(saved.toPath()));
    }
}
