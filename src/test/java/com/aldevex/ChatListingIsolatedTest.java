/*
 * Checks that a conversation opened from a listing page carries that listing into the next message
 * sent. A second account first writes to the app's account through the server API (signIn and
 * call), giving it one conversation. The app then opens the map's list, selects the first listing
 * of the current MLS, opens its page and its recent chats, and taps that conversation. A message
 * typed there is read back from the server through the other account's session by lastMessage,
 * which must show the listing's MLS under its tags.
 */
package com.aldevex;

import static com.aldevex.AppTestSupport.waitFor;
import static com.aldevex.ChatScreensIsolatedTest.call;
import static com.aldevex.ChatScreensIsolatedTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.account.AccountState;
import com.aldevex.activities.ChatContainerActivity;
import com.aldevex.activities.HsMapActivity;
import com.aldevex.activities.ListingDetailsActivity;
import com.aldevex.chat.adapters.ChatMessageAdapter;
import com.aldevex.adapters.PropertyRecyclerAdapter;
import com.aldevex.events.AnnotationEvent;
import com.aldevex.events.PushEventBus;
import com.aldevex.fragments.ChatMessageFragment;
import com.aldevex.listingdetails.views.ChatConversationAdapter;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.stubserver.StubServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Recent chats on a listing page: one opens its conversation with the listing, which the message carries to the server. */
@RunWith(RobolectricTestRunner.class)
public class ChatListingIsolatedTest {
    /**
     * Started once for the class and stopped after it.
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
    public void recentChatOnAListingPageSendsTheListing() throws Exception {
        // The returned session is used by call and lastMessage to act and read as this other
        // account.
        String pat = signIn("pat@example.com", "Harbor#77");
        // This message creates the one conversation that the recent chats list will show.
        call("POST", "/chat/message", pat, "{\"content\":[{\"type\":\"text/plain\",\"text\":\"Found anything yet?\"}],"
                + "\"recipients\":[{\"email\":\"jamie@example.com\"}]}");
        // The app itself is logged in as the recipient, so the conversation is one of its own.
        AccountState.getInstance().login("jamie@example.com", "Spring2024!");

        // a listing from the map's list opens its page
        HsMapActivity map = Robolectric.buildActivity(HsMapActivity.class).setup().get();
        // Robolectric only records the services the map asks for; running them lets the app's
        // start-up work run.
        AppTestSupport.runStartedServices(map.getApplication());
        map.findViewById(ViewIds.btn_footer_list).performClick();
        PropertyRecyclerAdapter listings = (PropertyRecyclerAdapter) ((RecyclerView) map.findViewById(ViewIds.property_recycler_view)).getAdapter();
        // Waits until row 0 is a listing of the current MLS; earlier results can show only rows of
        // other MLSs, which would switch the MLS rather than open a page.
        waitFor("the list", () -> AppTestSupport.listShows(listings, 0));
        HomeAnnotation listing = listings.getAnnotations().get(0);
        // Posting a Selected event for the listing makes the map start the listing page.
        PushEventBus.post(new AnnotationEvent(AnnotationEvent.Type.Selected, listing));
        // peek leaves the intent queued; the next line takes it off the queue to build the page.
        waitFor("the listing page", () -> shadowOf(map).peekNextStartedActivity() != null);
        ListingDetailsActivity page = Robolectric.buildActivity(ListingDetailsActivity.class, shadowOf(map).getNextStartedActivity()).setup().get();

        // its chat button shows the recent chats: "New", then the conversation with pat
        page.findViewById(ViewIds.btn_property_chat).performClick();
        RecyclerView recent = page.findViewById(ViewIds.chat_recycler_view);
        ChatConversationAdapter recentChats = (ChatConversationAdapter) recent.getAdapter();
        waitFor("the recent chats", recentChats::isLoaded);
        // Two items: the "New" entry, then the single conversation with the other account.
        assertEquals(2, recentChats.getItemCount());
        // Robolectric does not lay out this list by itself; measuring and laying it out creates
        // the view holders, without which the lookup below returns null.
        recent.measure(0, 0);
        recent.layout(0, 0, 480, 200);
        // Position 1 is the conversation, since position 0 is "New".
        recent.findViewHolderForAdapterPosition(1).itemView.performClick();
        ShadowActivity pageShadow = shadowOf(page);
        ShadowActivity.IntentForResult started = pageShadow.getNextStartedActivityForResult();
        // The conversation opens for a result, with the request code the listing page uses.
        assertEquals(100, started.requestCode);

        // the conversation opens with the listing as a draft; the message takes it to the server
        ChatContainerActivity chat = Robolectric.buildActivity(ChatContainerActivity.class, started.intent).setup().get();
        // The message from the other account shows once the conversation has loaded.
        waitFor("the conversation's messages", () -> shows(chat, "Found anything yet?"));
        TextView input = messageFragment(chat).getView().findViewById(ViewIds.action_edit_text);
        input.setText("What do you think of this one?");
        messageFragment(chat).getView().findViewById(ViewIds.send_button).performClick();
        // The earlier message has no tags, so waiting for tags skips it and stops at the new
        // message.
        waitFor("the message on the server", () -> lastMessage(pat) != null && lastMessage(pat).has("tags"));
        JsonObject message = lastMessage(pat);
        assertEquals("What do you think of this one?", message.get("text").getAsString());
        JsonArray tagged = message.getAsJsonObject("tags").getAsJsonArray("listings");
        // The listing is tagged as "mls:" followed by its MLS id.
        assertEquals("mls:" + listing.getMlsId(), tagged.get(0).getAsJsonObject().get("mls").getAsString());
    }

    private static ChatMessageFragment messageFragment(ChatContainerActivity chat) {
        // The fragment is registered under its class's simple name.
        return (ChatMessageFragment) chat.getSupportFragmentManager().findFragmentByTag(ChatMessageFragment.class.getSimpleName());
    }

    private static boolean shows(ChatContainerActivity chat, String text) {
        ChatMessageFragment fragment = messageFragment(chat);
        // Before the fragment's view exists there is nothing to search, so the wait goes on.
        if (fragment == null || fragment.getView() == null) {
            return false;
        }
        ChatMessageAdapter adapter = (ChatMessageAdapter) ((RecyclerView) fragment.getView().findViewById(ViewIds.chat_message_list_view)).getAdapter();
        // The null check keeps polling safe while the list has no adapter yet.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i) != null && text.equals(adapter.getItem(i).getText())) {
                return true;
            }
        }
        return false;
    }

    private static JsonObject lastMessage(String session) {
        JsonArray results = call("GET", "/chat/conversation/list", session, null).getAsJsonArray("results");
        // The first result's last message is read; an empty list yields null, which keeps the wait
        // going.
        return results.size() == 0 ? null : results.get(0).getAsJsonObject().getAsJsonObject("last_message");
    }
}
