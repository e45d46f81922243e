/*
 * Tells chat screens what changed in conversations, and each constructor sets the flags for one
 * kind of change. Flags that a constructor does not set keep Java's default, false, so listeners
 * should check the flags that belong to their kind first. The object is not changed after it is
 * built.
 */
package com.aldevex.chat.events;

import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatMessage;

/**
 * Posted on PushEventBus when conversations change: a push or a sync asks the open conversation
 * to reload (immediate or after a short delay), a conversation was marked read, or a sent message
 * was saved (or failed).
 */
public class ChatConversationEvent {
    private boolean immediate;
    private boolean update;
    private boolean silent;
    private boolean conversationChanged;
    private boolean newConversation;
    private boolean deleted;
    private boolean messageUpdate;
    private boolean markedRead;
    private boolean success;
    private ChatMessage message;
    private ChatConversation conversation;

    /**
     * A reload request: immediate ones (a push) reload at once and also reload the conversation
     * list; updates (the periodic sync) reload the open conversation after a short delay. Without
     * animate the event is silent.
     */
    public ChatConversationEvent(boolean immediate, boolean update, boolean animate) {
        this.immediate = immediate;
        this.update = update;
        this.silent = !animate;
        // A push can bring a conversation that is new or changed, so both flags follow immediate;
        // a periodic update, with immediate false, clears both.
        this.conversationChanged = immediate;
        this.newConversation = immediate;
    }

    public ChatConversationEvent(boolean immediate, boolean update) {
        // Defaults to an animated, non-silent reload.
        this(immediate, update, true);
    }

    /**
     * The conversation's messages were marked read on the server.
     */
    public ChatConversationEvent(boolean markedRead, ChatConversation conversation) {
        this.markedRead = markedRead;
        // Marking read counts as a message update, so the open conversation refreshes its read
        // state; it is silent and always reports success, whatever markedRead holds.
        this.messageUpdate = true;
        this.silent = true;
        this.success = true;
        this.conversation = conversation;
    }

    /**
     * A message sent in the conversation was saved by the server (success) or not.
     */
    public ChatConversationEvent(ChatMessage message, ChatConversation conversation, boolean success, boolean newConversation) {
        this.message = message;
        this.conversation = conversation;
        this.success = success;
        this.messageUpdate = true;
        // The conversation changes only when the server saved the message; a failed send leaves
        // its order and preview as they were.
        this.conversationChanged = success;
        this.newConversation = newConversation;
    }

    public boolean isImmediate() {
        return immediate;
    }

    public boolean isUpdate() {
        return update;
    }

    public boolean isSilent() {
        return silent;
    }

    public boolean isConversationChanged() {
        return conversationChanged;
    }

    public boolean isNewConversation() {
        return newConversation;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isMessageUpdate() {
        return messageUpdate;
    }

    public boolean isMarkedRead() {
        return markedRead;
    }

    public boolean isSuccess() {
        return success;
    }

    public ChatMessage getMessage() {
        return message;
    }

    public ChatConversation getConversation() {
        return conversation;
    }
}
