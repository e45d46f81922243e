/*
 * Exercises chat push notifications against the local server. In the first test the Firebase
 * messaging service built by hand registers a token, which the chat profile on the server must
 * then hold. Next a message from a second account and a push naming its conversation produce a
 * notification, whose reply action is filled in with typed text and broadcast. The server must
 * then show the reply as the last message and the notification must be gone. The second test
 * covers a push with no conversation, which notifies nothing, and a reply to an unknown
 * conversation, which ends in a toast and a notification shown again.
 */
package com.aldevex;

import static com.aldevex.AppTestSupport.waitFor;
import static com.aldevex.ChatScreensIsolatedTest.call;
import static com.aldevex.ChatScreensIsolatedTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

import com.aldevex.account.AccountState;
import com.aldevex.activities.HsMapActivity;
import com.aldevex.chat.ChatApiClient;
import com.aldevex.chat.push.FcmListenerService;
import com.aldevex.chat.push.MessageBroadcastReceiver;
import com.aldevex.stubserver.StubServer;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/** Chat push: the device's token goes to the chat server; a message shows a notification whose reply reaches the server; the failure paths. */
@RunWith(RobolectricTestRunner.class)
public class ChatPushIsolatedTest {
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

    @After
    public void closeMaps() {
        // Maps left resumed would take a later test's events, so each is destroyed after every
        // test.
        AppTestSupport.closeMaps();
    }

    @Test
    public void pushMessageShowsANotificationWhoseReplyReachesTheServer() throws Exception {
        AccountState.getInstance().login("jamie@example.com", "Spring2024!");
        // Logging in and reauthenticating the chat client gives the app a chat session before any
        // service runs.
        ChatApiClient.createForm().reauthenticate();
        HsMapActivity map = AppTestSupport.openMap();
        AppTestSupport.runStartedServices(map.getApplication());
        // This session reads the app account's profile from the server through deviceToken.
        String jamie = signIn("jamie@example.com", "Spring2024!");

        // the token Firebase hands the app is registered with the chat server
        FcmListenerService fcm = Robolectric.buildService(FcmListenerService.class).create().get();
        fcm.onNewToken("fcm-token-1");
        // The token is sent in the background, so the profile is polled until it holds it.
        waitFor("the push address on the server", () -> "fcm-token-1".equals(deviceToken(jamie)));

        // pat writes; the push for that conversation shows a notification in the chat channel
        String pat = signIn("pat@example.com", "Harbor#77");
        JsonObject sent = call("POST", "/chat/message", pat, "{\"content\":[{\"type\":\"text/plain\",\"text\":\"Open house at 2?\"}],"
                + "\"recipients\":[{\"email\":\"jamie@example.com\"}]}");
        // The server's answer names the conversation the message went to, and the push below
        // refers to it.
        String conversationId = sent.get("conversation_id").getAsString();
        fcm.onMessageReceived(new RemoteMessage.Builder("chat@fcm").addData("conversation", conversationId)
                .addData("message", "Pat: Open house at 2?").build());
        NotificationManager manager = (NotificationManager) map.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(manager);
        // Showing the notification also created the chat channel.
        assertNotNull(manager.getNotificationChannel("homespotter_chat"));
        // A group summary is posted alongside the conversation's own notification.
        assertNotNull("group summary", notifications.getNotification(500));
        // The conversation's notification is posted under the hash code of its id.
        Notification notification = notifications.getNotification(conversationId.hashCode());
        assertEquals("homespotter_chat", notification.getChannelId());

        // the inline reply goes to the server; the notification is cleared
        Notification.Action reply = notification.actions[0];
        // The PendingIntent's saved intent is the broadcast the system would send on reply.
        Intent replyIntent = shadowOf(reply.actionIntent).getSavedIntent();
        Bundle typed = new Bundle();
        // The typed text is added under the reply's result key, as the system does once the user
        // types it.
        typed.putCharSequence(reply.getRemoteInputs()[0].getResultKey(), "See you there");
        RemoteInput.addResultsToIntent(new RemoteInput[] {new RemoteInput.Builder(reply.getRemoteInputs()[0].getResultKey()).build()},
                replyIntent, typed);
        // Broadcasting the intent runs the reply receiver, which sends the text to the server.
        map.getApplication().sendBroadcast(replyIntent);
        // Read through the other account's session, the conversation's last message must become
        // the reply.
        waitFor("the reply on the server", () -> "See you there".equals(call("GET", "/chat/conversation/" + conversationId, pat, null)
                .getAsJsonObject("last_message").get("text").getAsString()));
        // After a successful reply the notification under the conversation's hash code is removed.
        waitFor("the notification cleared", () -> notifications.getNotification(conversationId.hashCode()) == null);
    }

    @Test
    public void pushWithoutAConversationAndAFailedReplyShowNoReply() throws Exception {
        AccountState.getInstance().login("jamie@example.com", "Spring2024!");
        ChatApiClient.createForm().reauthenticate();
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        FcmListenerService fcm = Robolectric.buildService(FcmListenerService.class).create().get();

        // a push naming no conversation refreshes chat instead of notifying
        fcm.onMessageReceived(new RemoteMessage.Builder("chat@fcm").addData("message", "Pat: hello").build());
        // No notification is posted for it, not even a group summary.
        assertEquals(0, shadowOf(manager).size());

        // a reply to a conversation the server does not give the user fails: a toast, and the
        // conversation's notification is shown again
        Intent replyIntent = MessageBroadcastReceiver.buildReplyIntent(app, "c-unknown");
        Bundle typed = new Bundle();
        // key_inlineReply is the key this reply intent is read with.
        typed.putCharSequence("key_inlineReply", "Hello?");
        RemoteInput.addResultsToIntent(new RemoteInput[] {new RemoteInput.Builder("key_inlineReply").build()}, replyIntent, typed);
        app.sendBroadcast(replyIntent);
        // The failure is reported on the main thread, so the wait runs the looper until a toast
        // appears.
        waitFor("the reply's failure", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("An error occurred. Please try replying from app", ShadowToast.getTextOfLatestToast());
        // The conversation's notification is posted again under the same hash-code id.
        assertNotNull(shadowOf(manager).getNotification("c-unknown".hashCode()));
    }

    private static String deviceToken(String session) {
        JsonObject profile = call("GET", "/chat/profile", session, null).getAsJsonObject("value");
        // Null when the profile has no deviceToken or holds JSON null, so the wait keeps polling.
        return profile.has("deviceToken") && !profile.get("deviceToken").isJsonNull() ? profile.get("deviceToken").getAsString() : null;
    }
}
