/*
 * Marks a conversation read off the main thread. doInBackground takes the conversation passed to
 * execute, asks the server to mark its last message read, and reports whether that worked.
 * onPostExecute then, on the main thread, clears the local unread count and tells the listener.
 */
package com.aldevex.chat.tasks;

import android.os.AsyncTask;

import com.aldevex.chat.ChatApiClient;
import com.aldevex.chat.OperationResult;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatMessage;

/**
 * Marks a conversation read on the chat server, up to its newest message.
 */
public class MarkReadTask extends AsyncTask<ChatConversation, Void, Boolean> {

    public interface MarkReadListener {
        void onMarkedRead(ChatConversation conversation);
    }

    private final MarkReadListener listener;
    private ChatConversation conversation;

    public MarkReadTask(MarkReadListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(ChatConversation... params) {
        // Only the first argument is used; it is kept in the field so that onPostExecute changes
        // the same object.
        conversation = params[0];
        ChatMessage last = conversation.getLastMessage();
        // With no last message, no request is made and nothing changes.
        if (last == null) {
            return false;
        }
        OperationResult<ChatMessage> result = ChatApiClient.createForm().markAsRead(last);
        return !result.hasError();
    }

    @Override
    protected void onPostExecute(Boolean marked) {
        if (marked) {
            conversation.setUnreadMessageCount(0);
            if (listener != null) {
                listener.onMarkedRead(conversation);
            }
        }
    }
}
