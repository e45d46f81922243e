package com.aldevex;

import static com.aldevex.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.activities.HsMapActivity;
import com.aldevex.agent.AgentBranding;
import com.aldevex.fragments.AgentDetailsFragment;
import com.aldevex.fragments.AgentProfileFragment;
import com.aldevex.fragments.BrandPromptDialogFragment;
import com.aldevex.stubserver.StubServer;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Agents: find one, see one, set them as my agent, their profile, removing the branding; branding from the install referrer. */
@RunWith(RobolectricTestRunner.class)
public class AgentsIsolatedTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(StubServer.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void closeMaps() {
        AppTestSupport.closeMaps();
    }

    /** The view of the screen of that type: in the map's layout, or in its own dialog. */
    private static View shown(HsMapActivity map, Class<? extends Fragment> type) {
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

    @Test
    public void findAnAgentSetAsMyAgentThenRemoveTheBranding() throws Exception {
        HsMapActivity map = AppTestSupport.openMap();
        AppTestSupport.runStartedServices(map.getApplication());
        SharedPreferences prefs = BaseApplication.getPreferences();

        // the rail's More: the contact menu; its Find an agent: the roster from the server
        map.findViewById(ViewIds.btn_nav_menu_more).performClick();
        map.findViewById(ViewIds.btn_find_agent).performClick();
        waitFor("the agent roster", () -> {
            RecyclerView list = map.findViewById(ViewIds.agent_list);
            return list != null && list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0;
        });
        RecyclerView list = map.findViewById(ViewIds.agent_list);
        View row = list.getChildAt(0);
        String name = ((TextView) row.findViewById(ViewIds.agent_name)).getText().toString();

        // a row opens the agent's details; "set as my agent" brands the app to them
        row.performClick();
        waitFor("the agent's details", () -> shown(map, AgentDetailsFragment.class) != null);
        View details = shown(map, AgentDetailsFragment.class);
        assertEquals(name, ((TextView) details.findViewById(ViewIds.agent_name)).getText().toString());
        details.findViewById(ViewIds.btn_set_as_agent).performClick();
        TextView railName = map.findViewById(ViewIds.navigation_menu).findViewById(ViewIds.agent_name);
        waitFor("the branded agent on the rail", () -> name.equals(railName.getText().toString()));
        assertNotNull(prefs.getString("agentId", null));
        assertEquals(View.VISIBLE, map.findViewById(ViewIds.agent_container).getVisibility());

        // the rail's agent picture: the branded agent's profile; removing the branding
        map.findViewById(ViewIds.agent_picture).performClick();
        waitFor("the agent's profile", () -> shown(map, AgentProfileFragment.class) != null);
        View profile = shown(map, AgentProfileFragment.class);
        assertEquals(name, ((TextView) profile.findViewById(ViewIds.agent_name)).getText().toString());

        // remove: the brand prompt asks as the server words it; OK leaves no agent and the market of every MLS
        profile.findViewById(ViewIds.btn_remove_preferred_agent).performClick();
        waitFor("the brand prompt", () -> {
            View prompt = shown(map, BrandPromptDialogFragment.class);
            return prompt != null && "Remove your agent?".equals(((TextView) prompt.findViewById(ViewIds.prompt_title)).getText().toString());
        });
        shown(map, BrandPromptDialogFragment.class).findViewById(ViewIds.prompt_button_okay).performClick();
        waitFor("the branding removed", () -> prefs.getString("agentId", null) == null
                && "search0".equals(prefs.getString("searchContext", null)));
        assertEquals("listHubMember", prefs.getString("role", null));
    }

    /** The install referrer's client, answering with the referrer string of the download link. */
    private static InstallReferrerClient referrer(String referrer) {
        Bundle details = new Bundle();
        details.putString("install_referrer", referrer);
        return new InstallReferrerClient() {
            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void startConnection(InstallReferrerStateListener listener) {
                listener.onInstallReferrerSetupFinished(InstallReferrerClient.InstallReferrerResponse.OK);
            }

            @Override
            public void endConnection() {
            }

            @Override
            public ReferrerDetails getInstallReferrer() {
                return new ReferrerDetails(details);
            }
        };
    }

    @Test
    public void installReferrerBrandsTheFirstLaunch() throws Exception {
        HsMapActivity map = AppTestSupport.openMap();
        SharedPreferences prefs = BaseApplication.getPreferences();

        // a link without an agent (agent id 0) keeps the link and brands nothing
        InstallReferrerClient none = referrer("sui=x7&agent[agent_id]=0");
        none.startConnection(new InstallReferrerListener(none));
        assertEquals("x7", prefs.getString("branded_app_link", null));
        assertFalse(AgentBranding.isAppBranded());

        // the agent's download link brands the app to that agent
        InstallReferrerClient link = referrer("sui=k3&agent[agent_id]=A100&agent[first_name]=Dana&agent[last_name]=Whitfield"
                + "&agent[email_address]=dana.whitfield@example.com&agent[cell_phone]=6145550131");
        link.startConnection(new InstallReferrerListener(link));
        assertTrue(AgentBranding.isAppBranded());
        assertEquals("A100", prefs.getString("agentId", null));
        assertEquals("dana.whitfield@example.com", prefs.getString("agentEmail", null));
        assertEquals("1", prefs.getString("agentMessageId", null));
    }
}
