/*
 * Carries one step of picking a chat recipient from the contact screens to their listener. The
 * type tells which step happened, and the participant and conversation say whom it concerns.
 * sharedElements pairs each view with its transition name, so the details screen can animate from
 * those views.
 */
package com.aldevex.chat.events;

import android.util.Pair;
import android.view.View;

import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatParticipant;

import java.util.List;

/**
 * Posted while picking a recipient: add a contact, a contact was chosen (with the views shared by
 * the transition to its details), or one of its numbers was chosen.
 */
public class ChatContactEvent {
    public enum EventType {
        AddContact,
        ContactSelected,
        PhoneSelected
    }

    private final ChatParticipant participant;
    private final ChatConversation conversation;
    private final EventType type;
    /**
     * May be empty or null when the step opens no details screen; listeners should check it before
     * building a transition.
     */
    private final List<Pair<View, String>> sharedElements;

    public ChatContactEvent(ChatParticipant participant, ChatConversation conversation, EventType type, List<Pair<View, String>> sharedElements) {
        this.participant = participant;
        this.conversation = conversation;
        this.type = type;
        this.sharedElements = sharedElements;
    }

    public EventType getType() {
        return type;
    }

    public ChatParticipant getParticipant() {
        return participant;
    }

    public ChatConversation getConversation() {
        return conversation;
    }

    public List<Pair<View, String>> getSharedElements() {
        return sharedElements;
    }
}
