/*
 * One AsyncTask per load: onPreExecute may show a loading header, doInBackground fetches into a
 * copy of the conversation, and onPostExecute removes the header, merges the answer into the
 * original and notifies the listener. The constructor picks the kind of load: the first gives a
 * latest-page load or, with isUpdate, an update; the second gives an older-page load when pages is
 * positive. Only the conversation passed to execute() is changed, and only on the main thread;
 * when it has an id it is also handed to ChatService.
 */
package com.aldevex.chat.tasks;

import android.os.AsyncTask;

import com.aldevex.chat.ChatApiClient;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.OperationResult;
import com.aldevex.chat.models.ChatConversation;

/**
 * Loads the messages of a conversation from the chat server: its latest page, an older page (the
 * 25 messages before the oldest one loaded) or the messages newer than those loaded (an update).
 * The server's answer is merged into the conversation passed to execute().
 */
public class ConversationLoadTask extends AsyncTask<ChatConversation, Void, OperationResult<ChatConversation>> {

    public interface ConversationLoadListener {
        /**
         * @param currentPosition the pixel offset of the top row when an older page was asked for,
         *                        else 0
         * @param newPosition     the number of messages shown before the load
         */
        void onConversationLoaded(ChatConversation conversation, int currentPosition, int newPosition, boolean isUpdate);

        void onError(Exception ex);

        /**
         * Shows a header row with the text (the loading text when null).
         */
        void filterMessages(String headerText);

        /**
         * Removes the header row.
         */
        void resetAdapter();
    }

    /**
     * Messages shown before the load; it is the offset for an older page and the newPosition
     * reported to the listener.
     */
    private final int currentCount;
    private final int currentPosition;
    private final boolean isUpdate;
    private final boolean olderPage;
    private final boolean showHeader;
    private final ConversationLoadListener listener;
    /**
     * Set through setNewConversation before execute() and read in onPostExecute.
     */
    private boolean newConversation;
    /**
     * Assigned in doInBackground and read in onPostExecute; AsyncTask makes the background write
     * visible to the main thread.
     */
    private ChatConversation conversation;

    /**
     * Loads the latest messages, or with isUpdate the messages newer than those loaded.
     *
     * @param showHeader show the loading header while the task runs
     */
    public ConversationLoadTask(int currentCount, boolean isUpdate, boolean showHeader, ConversationLoadListener listener) {
        this.currentCount = currentCount;
        this.currentPosition = 0;
        this.isUpdate = isUpdate;
        this.olderPage = false;
        this.showHeader = showHeader;
        this.listener = listener;
    }

    /**
     * Loads the page of messages before the oldest one loaded.
     *
     * @param topPosition the pixel offset of the top row, to keep it in place
     * @param pages       the number of pages asked for (one page per load)
     */
    public ConversationLoadTask(int currentCount, int topPosition, int pages, ConversationLoadListener listener) {
        this.currentCount = currentCount;
        this.currentPosition = topPosition;
        this.isUpdate = false;
        // With pages at 0 this becomes a latest-page load that still shows the header and reports
        // the given topPosition.
        this.olderPage = pages > 0;
        this.showHeader = true;
        this.listener = listener;
    }

    /**
     * True when the conversation may not exist on the server yet (it is looked up by its
     * participants).
     */
    public void setNewConversation(boolean newConversation) {
        this.newConversation = newConversation;
    }

    @Override
    protected void onPreExecute() {
        if (showHeader && listener != null) {
            listener.filterMessages(null);
        }
    }

    @Override
    protected OperationResult<ChatConversation> doInBackground(ChatConversation... params) {
        conversation = params[0];
        // The server's answer goes into a copy, so the conversation on screen only changes on the
        // main thread.
        ChatConversation copy = new ChatConversation();
        copy.update(conversation);
        ChatApiClient client = ChatApiClient.createForm();
        if (isUpdate) {
            return client.fetchNewMessages(copy);
        }
        // Example: with 50 messages shown and olderPage set the offset is 50; otherwise 0 asks for
        // the latest page.
        return client.fetchOlderMessages(copy, olderPage ? currentCount : 0);
    }

    @Override
    protected void onPostExecute(OperationResult<ChatConversation> result) {
        if (showHeader && listener != null) {
            // Removed before the result is checked, so the header goes away on failure too.
            listener.resetAdapter();
        }
        if (result.hasError() || result.getValue() == null) {
            if (listener != null) {
                // A success with no value is also reported, with a generic exception since there
                // is no server error to pass on.
                listener.onError(result.getError() != null ? result.getError() : new Exception("No conversation was loaded"));
            }
            return;
        }
        conversation.update(result.getValue());
        // A conversation still without an id is not handed to ChatService, though the listener is
        // still told.
        if (conversation.getId() != null) {
            if (newConversation) {
                // Once the server answer gives an id, the conversation stops being marked as a
                // placeholder.
                conversation.setIsPlaceHolderConversation(false);
            }
            ChatService.getInstance().updateConversation(conversation);
        }
        if (listener != null) {
            listener.onConversationLoaded(conversation, currentPosition, currentCount, isUpdate);
        }
    }
}
