/*
 * A chat message from the onboarding participant that is also a script step. evaluate only hands
 * the message and the current value to the listener. The script resumes when onEvent is called,
 * which passes the result on to next. Parceling writes the text, the id, the sent time and next,
 * and rebuilds the message through the private constructor.
 */
package com.aldevex.chat.on_boarding.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.aldevex.chat.ChatService;
import com.aldevex.chat.exceptions.ChatPermissionException;
import com.aldevex.chat.models.ChatMessage;

import java.util.Date;
import java.util.UUID;

/**
 * A message of the chat guide, ["message", text]: shown after a typing delay, then the script
 * goes on with the value it received.
 */
public class OnBoardingMessage extends ChatMessage implements OnBoardingAction, OnBoardingEventHandler {
    private final OnBoardingAction next;

    public OnBoardingMessage(JsonArray node, OnBoardingAction next) {
        // Missing or non-string text becomes "", and every message built from a node gets a new
        // random UUID as its id.
        this(node.size() > 1 && node.get(1).isJsonPrimitive() ? node.get(1).getAsString() : "",
                UUID.randomUUID().toString(), next);
    }

    private OnBoardingMessage(String text, String messageId, OnBoardingAction next) {
        super(ChatService.getOnBoardingParticipant(), text, messageId, (Date) null);
        this.next = next;
        // The message is marked read at creation, including when rebuilt from a Parcel, because
        // the creator goes through this constructor.
        setHasBeenRead(true);
    }

    public int getCharacterCount() {
        // Null text counts as zero characters.
        return getText() != null ? getText().length() : 0;
    }

    @Override
    public ActionType getType() {
        return ActionType.MESSAGE;
    }

    @Override
    public void evaluate(JsonElement preceedingValue, ActionListener listener) {
        // There is no next check here; a missing next only fails later, in onEvent.
        listener.onActionEvaluated(this, preceedingValue, true);
    }

    @Override
    public void onEvent(JsonElement result, ActionListener listener, boolean shouldContinue) throws ChatPermissionException {
        if (next == null) {
            throw new ChatPermissionException(true);
        }
        // The result goes on to next whatever shouldContinue says.
        next.evaluate(result, listener);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getText());
        dest.writeString(getMessageId());
        // -1 marks a missing sent time, and the creator turns it back into null.
        dest.writeLong(getSentTime() != null ? getSentTime().getTime() : -1);
        dest.writeParcelable(next, flags);
    }

    public static final Parcelable.Creator<OnBoardingMessage> CREATOR = new Parcelable.Creator<OnBoardingMessage>() {
        @Override
        public OnBoardingMessage createFromParcel(Parcel source) {
            String text = source.readString();
            String messageId = source.readString();
            long sent = source.readLong();
            OnBoardingAction next = source.readParcelable(OnBoardingAction.class.getClassLoader());
            OnBoardingMessage message = new OnBoardingMessage(text, messageId, next);
            message.setSentTime(sent != -1 ? new Date(sent) : null);
            return message;
        }

        @Override
        public OnBoardingMessage[] newArray(int size) {
            return new OnBoardingMessage[size];
        }
    };
}
