/*
 * Follows the tutorial deep link from DeepLinkHandlerActivity to the map screen and pages through
 * the onboarding overlay. The handler is built only to capture the intent it starts, and that
 * intent is then used to build HsMapActivity by hand, since Robolectric does not launch started
 * activities. The overlay is found by its fragment tag and must disappear after its last page.
 */
package com.aldevex;

import static com.aldevex.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.aldevex.activities.DeepLinkHandlerActivity;
import com.aldevex.activities.HsMapActivity;
import com.aldevex.fragments.OnBoardingTutorialOverlayFragment;
import com.aldevex.stubserver.StubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Tutorial link: the map shows the tutorial overlay, which its last page closes. */
@RunWith(RobolectricTestRunner.class)
public class TutorialIsolatedTest {
    /**
     * Shared by the class's test, started before it and stopped after it.
     */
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
    public void tutorialLinkShowsTheOverlayUntilItsLastPage() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("listingviewer://tutorial"));
        DeepLinkHandlerActivity handler = Robolectric.buildActivity(DeepLinkHandlerActivity.class, link).setup().get();
        // Robolectric records started activities without launching them; this takes the intent the
        // handler sent towards the map.
        Intent launch = shadowOf(handler).getNextStartedActivity();
        HsMapActivity map = Robolectric.buildActivity(HsMapActivity.class, launch).setup().get();
        AppTestSupport.runStartedServices(map.getApplication());
        // The dialog is created after the fragment is added, so both must exist before its button
        // can be reached.
        waitFor("the tutorial", () -> tutorial(map) != null && tutorial(map).getDialog() != null);

        // three pages; the last page's button closes it
        View next = tutorial(map).getDialog().findViewById(ViewIds.btn_next);
        // The same button view serves every page, so one reference takes all three clicks.
        next.performClick();
        next.performClick();
        // After two clicks, on the third page, the button reads the start-searching string.
        assertEquals(map.getString(StringResources.start_searching), ((TextView) next).getText().toString());
        next.performClick();
        // The overlay's fragment is removed, so the tag lookup returns null.
        waitFor("the tutorial closed", () -> tutorial(map) == null);
    }

    private static DialogFragment tutorial(HsMapActivity map) {
        // Null while no fragment with the overlay's tag is in the activity's manager.
        return (DialogFragment) map.getSupportFragmentManager().findFragmentByTag(OnBoardingTutorialOverlayFragment.TAG);
    }

}
