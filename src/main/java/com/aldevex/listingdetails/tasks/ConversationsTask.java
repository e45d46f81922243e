/*
 * Fetches recent chat contacts through ChatApiClient off the main thread and hands them to the
 * callback; execute arguments are ignored.
 */
package com.aldevex.listingdetails.tasks;

import android.os.AsyncTask;

import com.aldevex.chat.ChatApiClient;
import com.aldevex.chat.OperationResult;
import com.aldevex.chat.models.ChatConversation;

import java.util.List;

public class ConversationsTask extends AsyncTask<String, Void, OperationResult<List<ChatConversation>>> {

    ConversationsCallback callback;

    public ConversationsTask(ConversationsCallback callback) {
        this.callback = callback;
    }

    @Override
    protected OperationResult<List<ChatConversation>> doInBackground(String... params) {
        ChatApiClient api = ChatApiClient.createForm();
        return api.getRecentContacts();
    }

    @Override
    public void onPostExecute(OperationResult<List<ChatConversation>> result) {
        // A null result or a cancelled task produces no callback at all; otherwise the result's
        // error flag picks onError with its exception or onConversationsLoaded with its value.
        if (!isCancelled() && callback != null && result != null) {
            if (!result.hasError()) {
                callback.onConversationsLoaded(result.getValue());
            } else {
                callback.onError(result.getError());
            }
        }
    }

    public interface ConversationsCallback {
        void onConversationsLoaded(List<ChatConversation> contacts);
        void onError(Exception ex);
    }
}
