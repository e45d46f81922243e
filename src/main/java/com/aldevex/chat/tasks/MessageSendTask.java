/*
 * Sends one message in the background and reconciles it with the conversation on the main thread.
 * The constructor records whether the conversation had an id yet. doInBackground sends the message
 * given to execute to every recipient. onPostExecute updates that message in place, posts the
 * event and only then calls the optional listener.
 */
package com.aldevex.chat.tasks;

import android.os.AsyncTask;

import com.aldevex.chat.ChatApiClient;
import com.aldevex.chat.OperationResult;
import com.aldevex.chat.events.ChatConversationEvent;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatMessage;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.events.PushEventBus;

/**
 * Sends a message to the recipients of a conversation. When the server has saved it, the message
 * takes the server's id, conversation id and time; its status becomes delivered (or stays without
 * icon in a group), else "tap to resend". The outcome is posted as a ChatConversationEvent.
 */
public class MessageSendTask extends AsyncTask<ChatMessage, Void, OperationResult<ChatMessage>> {

    public interface MessageSendListener {
        void onMessageSent(boolean success, ChatMessage message, ChatConversation conversation);
    }

    private final ChatConversation conversation;
    private final MessageSendListener listener;
    private final boolean newConversation;
    private ChatMessage message;

    public MessageSendTask(ChatConversation conversation, MessageSendListener listener) {
        this.conversation = conversation;
        this.listener = listener;
        // Captured before sending, so the event can tell whether this send was made on a
        // conversation without an id.
        this.newConversation = conversation.getId() == null;
    }

    @Override
    protected OperationResult<ChatMessage> doInBackground(ChatMessage... params) {
        // Only the first argument is sent; the field lets onPostExecute change the same object.
        message = params[0];
        ChatParticipant[] recipients = conversation.getRecipients().toArray(new ChatParticipant[0]);
        return ChatApiClient.createForm().sendMessage(message, recipients);
    }

    @Override
    protected void onPostExecute(OperationResult<ChatMessage> result) {
        // A result without error but with no value still counts as a failure.
        boolean success = !result.hasError() && result.getValue() != null;
        if (success) {
            ChatMessage saved = result.getValue();
            // The message is re-added so that it is sorted by the server's time.
            conversation.removeMessage(message);
            message.setMessageId(saved.getMessageId());
            message.setConversationId(saved.getConversationId());
            // When the server gives no time, the local send time is kept.
            if (saved.getSentTime() != null) {
                message.setSentTime(saved.getSentTime());
            }
            if (message.getStatusState() != 5) {
                message.setStatusState(1);
            }
            conversation.addMessage(message);
        } else {
            // On failure the conversation is left as it was; only the message's status changes.
            message.setStatusState(4);
        }
        PushEventBus.post(new ChatConversationEvent(message, conversation, success, newConversation));
        if (listener != null) {
            listener.onMessageSent(success, message, conversation);
        }
    }
}
