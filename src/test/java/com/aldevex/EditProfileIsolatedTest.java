/*
 * Brands the app with the first agent from the roster, then edits that agent's profile and photo
 * from the contact menu against a stub server. The shown helper finds each screen, whether laid
 * out in the map or shown in its own dialog, and waitFor polls for each asynchronous result.
 * Checks go through stored preferences: agentId after branding, agentPhoneNumber after saving, and
 * agentPhoto after the upload. The photo is supplied by answering the gallery chooser with a PNG
 * written to the cache, and the uploaded file is fetched back from the server and decoded.
 */
package com.aldevex;

import static com.aldevex.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.PopupMenu;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.activities.HsMapActivity;
import com.aldevex.agent.AgentBranding;
import com.aldevex.fragments.AgentDetailsFragment;
import com.aldevex.fragments.CropImageFragment;
import com.aldevex.fragments.EditProfileFragment;
import com.aldevex.stubserver.StubServer;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/** Edit profile and photo: the branded agent's profile edited from the contact menu, a gallery photo cropped and uploaded. */
@RunWith(RobolectricTestRunner.class)
public class EditProfileIsolatedTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(StubServer.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The view of the screen of that type: in the map's layout, or in its own dialog. */
    private static View shown(HsMapActivity map, Class<? extends Fragment> type) {
        // Returns a laid-out view first, and otherwise the dialog's window, only when the dialog
        // exists. It returns null until the fragment is ready, so callers poll.
        for (Fragment f : map.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null) {
                return f.getView();
            }
            if (type.isInstance(f) && f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) {
                return ((DialogFragment) f).getDialog().getWindow().getDecorView();
            }
        }
        return null;
    }

    private static TextInputLayout field(View screen, int id) {
        return (TextInputLayout) screen.findViewById(id);
    }

    @Test
    public void brandedAgentsProfileAndPhotoAreEditedFromTheContactMenu() throws Exception {
        HsMapActivity map = Robolectric.buildActivity(HsMapActivity.class).setup().get();
        AppTestSupport.runStartedServices(map.getApplication());
        SharedPreferences prefs = BaseApplication.getPreferences();

        // brand the app: rail -> Find an agent -> the first agent -> set as my agent
        map.findViewById(ViewIds.btn_nav_menu_more).performClick();
        map.findViewById(ViewIds.btn_find_agent).performClick();
        // The list is null until the roster screen is inflated, and it has no rows until the
        // server's agents arrive.
        waitFor("the agent roster", () -> {
            RecyclerView list = map.findViewById(ViewIds.agent_list);
            return list != null && list.getChildCount() > 0;
        });
        ((RecyclerView) map.findViewById(ViewIds.agent_list)).getChildAt(0).performClick();
        waitFor("the agent's details", () -> shown(map, AgentDetailsFragment.class) != null);
        shown(map, AgentDetailsFragment.class).findViewById(ViewIds.btn_set_as_agent).performClick();
        // agentId appears in preferences once the branding choice is stored.
        waitFor("the branded agent", () -> prefs.getString("agentId", null) != null);
        // Branded as a user's chosen agent, not logged in as an agent.
        assertFalse(AgentBranding.isAgentRole());

        // the contact menu's Edit Profile (shown for a branded app, no agent login): the form holds the branded agent's stored values
        map.findViewById(ViewIds.btn_nav_menu_more).performClick();
        // Edit Profile is only shown once the app is branded, so it is polled rather than clicked
        // at once.
        waitFor("the contact menu's Edit Profile", () -> map.findViewById(ViewIds.btn_edit_profile).getVisibility() == View.VISIBLE);
        map.findViewById(ViewIds.btn_edit_profile).performClick();
        waitFor("the profile form", () -> shown(map, EditProfileFragment.class) != null);
        View form = shown(map, EditProfileFragment.class);
        // The expected values come from preferences, not literals, so they follow whatever agent
        // the roster served.
        assertEquals(prefs.getString("agentFirstName", null), field(form, ViewIds.first_name_wrapper).getEditText().getText().toString());
        assertEquals(prefs.getString("agentEmail", null), field(form, ViewIds.email_wrapper).getEditText().getText().toString());

        // a new phone number, saved: the server's answer is stored and its success dialog shown
        field(form, ViewIds.phone_number_wrapper).getEditText().setText("(614) 555-0199");
        form.findViewById(ViewIds.btn_edit_profile).performClick();
        // The stored phone is the server's answer, so this waits on the network round trip.
        waitFor("the saved profile", () -> "(614) 555-0199".equals(prefs.getString("agentPhoneNumber", null)));
        waitFor("the success dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // Choose Photo from the gallery: the crop screen; save uploads the crop as the agent's photo
        shadowOf(map.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        form.findViewById(ViewIds.photo_wrapper).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Item 1 of the photo popup is taken as Choose Photo, so reordering the menu changes what
        // this test picks.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(1));
        Intent pick = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
        File picked = new File(map.getCacheDir(), "portrait.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // A blank 200 by 240 PNG stands in for the gallery's image; any decodable image will
            // do for the crop.
            Bitmap.createBitmap(200, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Delivers the picked file's URI as the chooser's successful result, as a gallery app
        // would return it.
        shadowOf(map).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitFor("the crop screen", () -> shown(map, CropImageFragment.class) != null);
        // Kept so the check below proves the upload replaced the stored photo address.
        String before = prefs.getString("agentPhoto", "");
        shown(map, CropImageFragment.class).findViewById(ViewIds.btn_save_photo).performClick();
        // The stored photo must point into the stub server's uploads path.
        waitFor("the uploaded photo", () -> prefs.getString("agentPhoto", "").startsWith(server.getBaseUrl() + "/photos/uploads/"));
        assertTrue(!before.equals(prefs.getString("agentPhoto", "")));
        // Fetching and decoding the upload shows the server holds a real image, not just a stored
        // address.
        try (InputStream in = new URL(prefs.getString("agentPhoto", "")).openStream()) {
            Bitmap png = android.graphics.BitmapFactory.decodeStream(in);
            assertTrue(png != null && png.getWidth() > 0);
        }
        // Saving must also close the crop screen.
        waitFor("the crop screen closed", () -> shown(map, CropImageFragment.class) == null);
    }
}
