/*
 * Sends a notification reply in two background requests. It first loads the conversation by id to
 * learn its recipients, then sends the text passed to execute as the current participant. A
 * failure of either request, or a loaded conversation without valid participants, yields false.
 * onPostExecute turns the result into exactly one callback call on the main thread.
 */
package com.aldevex.chat.tasks;

import android.os.AsyncTask;

import com.aldevex.chat.ChatApiClient;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.OperationResult;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatMessage;
import com.aldevex.chat.models.ChatParticipant;

/**
 * Sends a reply typed in a notification to the conversation with the given id: its participants
 * are read from the server first.
 */
public class ReplyTask extends AsyncTask<String, Void, Boolean> {

    public interface ReplyTaskCallback {
        void onFailure();

        void onSuccess();
    }

    private final String conversationId;
    private final ReplyTaskCallback callback;

    public ReplyTask(String conversationId, ReplyTaskCallback callback) {
        this.conversationId = conversationId;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        ChatApiClient client = ChatApiClient.createForm();
        // A fresh conversation that holds only the id; the recipients are read from the loaded
        // value.
        ChatConversation conversation = new ChatConversation();
        conversation.setId(conversationId);
        OperationResult<ChatConversation> loaded = client.fetchOlderMessages(conversation, 0);
        if (loaded.hasError() || loaded.getValue() == null || !loaded.getValue().hasValidParticipants()) {
            return false;
        }
        ChatMessage reply = new ChatMessage(ChatService.getInstance().getCurrentParticipant(), params[0], "");
        ChatParticipant[] recipients = loaded.getValue().getRecipients().toArray(new ChatParticipant[0]);
        OperationResult<ChatMessage> sent = client.sendMessage(reply, recipients);
        // Success takes both no error and a returned message, the same rule MessageSendTask uses.
        return !sent.hasError() && sent.getValue() != null;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            if (success) {
                callback.onSuccess();
            } else {
                callback.onFailure();
            }
        }
    }
}
