/*
 * Exercises the chat API client directly, with no screens involved. It logs in through the
 * client's generic request method, sends one message to a participant, then reads the conversation
 * list back. Each step fails with the operation's error as its message, so a server failure shows
 * its reason. The count of one conversation depends on this class's server having no earlier
 * conversations for this user.
 */
package com.aldevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.aldevex.chat.ChatApiClient;
import com.aldevex.chat.OperationResult;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatMessage;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.http.BaseHttpService;
import com.aldevex.stubserver.StubServer;
import com.google.gson.JsonObject;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Chat with the agent: the onboarding's login request, then a message that the conversation list shows. */
@RunWith(RobolectricTestRunner.class)
public class ChatIsolatedTest {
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
    public void signedInUserMessagesTheAgent() {
        ChatApiClient chat = ChatApiClient.createForm();
        JsonObject credentials = new JsonObject();
        credentials.addProperty("email", "jamie@example.com");
        credentials.addProperty("password", "Spring2024!");
        // The credentials travel both in the JSON body and as the last two arguments of
        // sendRequest.
        OperationResult<?> login = chat.sendRequest("/login", BaseHttpService.HttpMethod.POST, credentials, false, null, 0,
                "jamie@example.com", "Spring2024!");
        assertFalse(String.valueOf(login.getError()), login.hasError());

        ChatParticipant agent = new ChatParticipant("u-A100", "Dana Whitfield");
        // The cast to String picks the ChatMessage constructor overload whose third parameter is a
        // String.
        OperationResult<ChatMessage> sent = chat.sendMessage(new ChatMessage(null, "Is the house on Elm still for sale?", (String) null), agent);
        assertFalse(String.valueOf(sent.getError()), sent.hasError());

        OperationResult<List<ChatConversation>> conversations = chat.getConversationList();
        assertFalse(String.valueOf(conversations.getError()), conversations.hasError());
        // Exactly one conversation: the message just sent opens it.
        assertEquals(1, conversations.getValue().size());
        assertEquals("Is the house on Elm still for sale?", conversations.getValue().get(0).getLastMessageText());
    }
}
