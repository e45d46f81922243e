/*
 * Supplies one lazily created message from the on-boarding participant, with id "progress" and no
 * sent time, so equals finds it by id wherever it sits in a list.
 */
package com.aldevex.chat.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.aldevex.chat.ChatService;

/**
 * The "typing" row shown while the chat guide prepares its next message. There is one shared
 * instance, so it can be found and replaced in a list.
 */
public class ChatProgressMessage extends ChatMessage {
    private static ChatProgressMessage instance;

    private ChatProgressMessage() {
        // The null sent time makes compareTo treat it as Long.MAX_VALUE, so it sorts after every
        // timed message.
        super(ChatService.getOnBoardingParticipant(), "", "progress", (java.util.Date) null);
    }

    public static ChatProgressMessage getInstance() {
        if (instance == null) {
            instance = new ChatProgressMessage();
        }
        return instance;
    }

    /**
     * Writes nothing, because CREATOR ignores the parcel and returns the shared instance.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Parcelable.Creator<ChatProgressMessage> CREATOR = new Parcelable.Creator<ChatProgressMessage>() {
        @Override
        public ChatProgressMessage createFromParcel(Parcel source) {
            return getInstance();
        }

        @Override
        public ChatProgressMessage[] newArray(int size) {
            return new ChatProgressMessage[size];
        }
    };
}
