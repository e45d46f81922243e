/*
 * Carries one of two kinds of news from the conversation list, selected by the constructor used. A
 * selection carries the conversation and the reset flag. A load result carries the loaded and
 * hasConversations flags and may name a conversation to open. Fields that do not belong to the
 * event's type keep Java's default false, so listeners should check getType first.
 */
package com.aldevex.chat.events;

import com.aldevex.chat.models.ChatConversation;

/**
 * Posted by the conversation list: a conversation was selected (null for a new one), or the list
 * finished loading.
 */
public class ChatListEvent {
    public enum Type {
        ConversationSelected,
        ListLoaded
    }

    private final Type type;
    private final ChatConversation conversation;
    private boolean reset;
    private boolean loaded;
    private boolean hasConversations;

    /**
     * reset is true when the conversation was already the selected one.
     */
    public ChatListEvent(ChatConversation conversation, boolean reset) {
        this.type = Type.ConversationSelected;
        this.conversation = conversation;
        this.reset = reset;
    }

    public ChatListEvent(boolean loaded, boolean hasConversations) {
        // A loaded list with no conversation to open.
        this(loaded, hasConversations, null);
    }

    /**
     * A loaded list, with the conversation to open beside it (or null).
     */
    public ChatListEvent(boolean loaded, boolean hasConversations, ChatConversation conversation) {
        this.type = Type.ListLoaded;
        this.loaded = loaded;
        this.hasConversations = hasConversations;
        this.conversation = conversation;
    }

    public Type getType() {
        return type;
    }

    public ChatConversation getConversation() {
        return conversation;
    }

    public boolean isReset() {
        return reset;
    }

    public boolean hasConversations() {
        return hasConversations;
    }

    /**
     * Contacts are asked for once the list loaded successfully.
     */
    public boolean shouldRequestContacts() {
        // A selection event never sets loaded, so it never asks for contacts.
        return loaded;
    }
}
