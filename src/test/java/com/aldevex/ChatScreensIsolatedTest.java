/*
 * Drives chat from the map's footer against the stub server, using raw HTTP sessions to seed
 * messages and to read back what the server holds. It covers the signed-out redirect to
 * onboarding, then a signed-in visit: the list, opening a conversation (marked read), replying,
 * going back, deleting, and the new-conversation hint. The hint shows on the first three openings
 * only. Activities are built from intents that Robolectric records, because started activities are
 * only recorded. The signIn and call helpers are package-visible and reused by the other chat
 * tests.
 */
package com.aldevex;

import static com.aldevex.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.aldevex.account.AccountState;
import com.aldevex.activities.ChatContainerActivity;
import com.aldevex.activities.ChatOnBoardingActivity;
import com.aldevex.activities.HsMapActivity;
import com.aldevex.chat.adapters.ChatMessageAdapter;
import com.aldevex.chat.adapters.ConversationListAdapter;
import com.aldevex.fragments.ChatListFragment;
import com.aldevex.fragments.ChatMessageFragment;
import com.aldevex.fragments.MessageAnyOneFragment;
import com.aldevex.stubserver.StubServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Chat from the map's footer: the conversation list, one conversation (marked read), a reply, deleting it, the "message anyone" hint; signed out: onboarding. */
@RunWith(RobolectricTestRunner.class)
public class ChatScreensIsolatedTest {
    /**
     * Shared by the single test and by the static helpers through the fixed port.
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
    public void userOpensChatFromTheMapRepliesAndDeletesTheConversation() throws Exception {
        // another user of the server has written to jamie
        String pat = signIn("pat@example.com", "Harbor#77");
        // The other user writes first, so the signed-in user's list has one conversation with a
        // known last message.
        call("POST", "/chat/message", pat, "{\"content\":[{\"type\":\"text/plain\",\"text\":\"Want to see the Elm house together?\"}],"
                + "\"recipients\":[{\"email\":\"jamie@example.com\"}]}");

        HsMapActivity map = Robolectric.buildActivity(HsMapActivity.class).setup().get();
        AppTestSupport.runStartedServices(map.getApplication());

        // signed out, the chat screen sends the user to the chat onboarding (request 99)
        ActivityController<ChatContainerActivity> signedOutController = openChat(map);
        // Before AccountState.login is called the app is signed out, so this chat screen should
        // hand off to onboarding.
        ChatContainerActivity signedOut = signedOutController.get();
        ShadowActivity signedOutShadow = shadowOf(signedOut);
        // Polled because the onboarding request is made after setup rather than during it.
        waitFor("the onboarding", () -> signedOutShadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult onboarding = signedOutShadow.getNextStartedActivityForResult();
        assertEquals(99, onboarding.requestCode);
        assertEquals(ChatOnBoardingActivity.class.getName(), onboarding.intent.getComponent().getClassName());
        // leaving the onboarding closes chat
        signedOutShadow.receiveResult(onboarding.intent, Activity.RESULT_CANCELED, null);
        assertTrue(signedOut.isFinishing());
        // Tears the finished activity down through the rest of its lifecycle, so it does not keep
        // running alongside the signed-in chat opened next.
        signedOutController.pause().stop().destroy();

        // signed in, the list shows the server's conversation
        AccountState.getInstance().login("jamie@example.com", "Spring2024!");
        ChatContainerActivity chat = openChat(map).get();
        // The list fragment is found by its TAG, and the same fragment object is reused after the
        // back presses below.
        ChatListFragment listFragment = (ChatListFragment) chat.getSupportFragmentManager().findFragmentByTag(ChatListFragment.TAG);
        RecyclerView list = listFragment.getView().findViewById(ViewIds.chat_conversation_list_view);
        ConversationListAdapter conversations = (ConversationListAdapter) list.getAdapter();
        waitFor("the conversation list", () -> conversations.getItemCount() == 1);
        assertEquals("Want to see the Elm house together?", conversations.getItem(0).getLastMessageText());

        // the conversation opens with its messages; a reply goes to the server
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor("the conversation's messages", () -> shows(chat, "Want to see the Elm house together?"));
        // A raw session for the same user, so the unread count is read from the server rather than
        // from the app.
        String jamie = signIn("jamie@example.com", "Spring2024!");
        // An unread_count of 0 on the first conversation means that opening it told the server it
        // was read.
        waitFor("the conversation marked read on the server", () -> call("GET", "/chat/conversation/list", jamie, null)
                .getAsJsonArray("results").get(0).getAsJsonObject().get("unread_count").getAsInt() == 0);
        TextView input = messageFragment(chat).getView().findViewById(ViewIds.action_edit_text);
        input.setText("Yes, Saturday works.");
        messageFragment(chat).getView().findViewById(ViewIds.send_button).performClick();
        waitFor("the reply on the server", () -> "Yes, Saturday works.".equals(lastMessage(pat)));

        // back in the list, the conversation shows the reply
        chat.onBackPressed();
        waitFor("the list with the reply", () -> listFragment.getView() != null && conversations.getItemCount() == 1
                && "Yes, Saturday works.".equals(conversations.getItem(0).getLastMessageText()));

        // long press selects it; the delete button removes it on the server
        RecyclerView shownList = listFragment.getView().findViewById(ViewIds.chat_conversation_list_view);
        shownList.measure(0, 0);
        shownList.layout(0, 0, 480, 800);
        // A long press puts the row into selection, which the delete button then acts on.
        shownList.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        listFragment.getView().findViewById(ViewIds.btn_delete_confirm).performClick();
        // Waits for the server first, then for the adapter, since the app refreshes its list only
        // after the delete call returns.
        waitFor("the deletion on the server", () -> call("GET", "/chat/conversation/list", jamie, null).getAsJsonArray("results").size() == 0);
        waitFor("the empty list", () -> conversations.getItemCount() == 0);

        // a new conversation shows the "message anyone" hint, the first three times only
        for (int i = 0; i < 4; i++) {
            listFragment.getView().findViewById(ViewIds.btn_new_conversation).performClick();
            waitFor("the new conversation", () -> messageFragment(chat) != null && messageFragment(chat).isResumed());
            Fragment hint = chat.getSupportFragmentManager().findFragmentByTag(MessageAnyOneFragment.TAG);
            assertEquals("hint at new conversation " + (i + 1), i < 3, hint != null);
            if (hint != null) {
                // Closing the hint must remove its fragment before back is pressed, or back could
                // act on the hint instead of the conversation.
                hint.getView().findViewById(android.R.id.closeButton).performClick();
                waitFor("the hint closed", () -> chat.getSupportFragmentManager().findFragmentByTag(MessageAnyOneFragment.TAG) == null);
            }
            // Returns to the list so the next round opens a new conversation from the same button.
            chat.onBackPressed();
            waitFor("the list", () -> messageFragment(chat) == null && listFragment.getView() != null);
        }
    }

    private static ActivityController<ChatContainerActivity> openChat(HsMapActivity map) {
        // The footer button only records the chat activity's start, so the intent is taken from
        // the shadow and replayed into a real activity. setup() runs create, start and resume.
        map.findViewById(ViewIds.btn_footer_chat).performClick();
        Intent intent = shadowOf(map).getNextStartedActivity();
        assertNotNull("chat did not open", intent);
        return Robolectric.buildActivity(ChatContainerActivity.class, intent).setup();
    }

    private static ChatMessageFragment messageFragment(ChatContainerActivity chat) {
        return (ChatMessageFragment) chat.getSupportFragmentManager().findFragmentByTag(ChatMessageFragment.class.getSimpleName());
    }

    /** Whether the open conversation's list holds a message with this text. */
    private static boolean shows(ChatContainerActivity chat, String text) {
        ChatMessageFragment fragment = messageFragment(chat);
        if (fragment == null || fragment.getView() == null) {
            return false;
        }
        RecyclerView messages = fragment.getView().findViewById(ViewIds.chat_message_list_view);
        ChatMessageAdapter adapter = (ChatMessageAdapter) messages.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i) != null && text.equals(adapter.getItem(i).getText())) {
                return true;
            }
        }
        return false;
    }

    private static String lastMessage(String session) {
        JsonArray results = call("GET", "/chat/conversation/list", session, null).getAsJsonArray("results");
        // Null when the session has no conversations; otherwise the text of the first
        // conversation's last message.
        return results.size() == 0 ? null : results.get(0).getAsJsonObject().getAsJsonObject("last_message").get("text").getAsString();
    }

    /** The chat session of a user, as the server's login answers it. */
    static String signIn(String email, String password) {
        // The JSON body is assembled by concatenation, so an email or password containing a quote
        // would break it.
        JsonObject login = call("POST", "/chat/login", null, "{\"email\":\"" + email + "\",\"password\":\"" + password + "\"}");
        // The session id is read from value.php-session-id in the login answer and is then sent as
        // the X-Session header by call().
        return login.getAsJsonObject("value").get("php-session-id").getAsString();
    }

    static JsonObject call(String method, String path, String session, String body) {
        try {
            // A plain HTTP request to the stub server on localhost, outside the app's own HTTP
            // stack, so server state can be read and seeded independently.
            HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + StubServer.DEFAULT_PORT + path).openConnection();
            con.setRequestMethod(method);
            if (session != null) {
                con.setRequestProperty("X-Session", session);
            }
            if (body != null) {
                // A body is sent only when one is given; GET requests pass null.
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = con.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Status codes of 400 and above are read from the error stream, so error answers are
            // parsed as JSON as well instead of throwing.
            try (InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream()) {
                return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
        } catch (java.io.IOException e) {
            // Wrapped as AssertionError so an I/O failure fails the calling test without every
            // caller declaring IOException.
            throw new AssertionError(e);
        }
    }
}
