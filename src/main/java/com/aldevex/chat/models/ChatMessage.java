/*
 * Holds one chat bubble's sender, text, optional listing, times and delivery status, and gives it
 * the ordering, equality and parcel form that message lists rely on. The constructors all chain
 * down to the four-argument one, which swaps a null id for the empty string, so hasId, equals and
 * compareTo never see null. equals and hashCode key on the id when either side has one, and
 * otherwise fall back to sender, text and sent time. compareTo sorts by sent time first and only
 * consults equals to break ties. writeToParcel and the Parcel constructor must keep the same field
 * order.
 */
package com.aldevex.chat.models;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.aldevex.models.BaseResponse;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.util.TimeFormatter;

import java.util.Date;

/**
 * One message of a conversation. Messages are ordered by their sent time; two messages are equal
 * when their message ids are equal, or, without an id, when sender, text and sent time are.
 * <br>Status states: 0 sending, 1 delivered, 2 seen, 3 error, 4 error that a tap resends, 5 no icon.
 */
public class ChatMessage extends BaseResponse implements Parcelable, Comparable<ChatMessage> {
    private static final String HEADER_ID = "header";
    private static final String PROPERTY_DRAFT_ID = "property-draft";

    private ChatParticipant sender;
    private String text;
    private String messageId;
    private String conversationId;
    private ChatProperty property;
    private Date sentTime;
    private Date readTime;
    private boolean hasBeenRead;
    /**
     * Starts at 5, so a message shows no status icon until a caller sets a state; getStatusMessage
     * shows the formatted sent time for 5 as well as for 1.
     */
    private int statusState = 5;
    private boolean showStatusMessage;
    private boolean header;
    private boolean systemMessage;
    private boolean shareAppMessage;

    public ChatMessage(ChatParticipant sender, String text, String messageId) {
        this(sender, text, messageId, new Date());
    }

    public ChatMessage(ChatParticipant sender, String text, String messageId, Date sentTime) {
        this.sender = sender;
        this.text = text;
        // An empty id, never null, is what hasId treats as having no id; that switches equals and
        // hashCode to the sender, text and time fallback.
        this.messageId = messageId == null ? "" : messageId;
        this.sentTime = sentTime;
    }

    public ChatMessage(ChatParticipant sender, String text, String messageId, Date readTime, Date sentTime) {
        this(sender, text, messageId, sentTime);
        this.readTime = readTime;
        // Read state is derived only from whether a read time was given.
        this.hasBeenRead = readTime != null;
    }

    public ChatMessage(ChatParticipant sender, String messageId, ChatProperty property) {
        this(sender, "", messageId, new Date());
        this.property = property;
    }

    public ChatMessage(ChatParticipant sender, String text, String messageId, ChatProperty property, Date sentTime, Date readTime) {
        this(sender, text, messageId, sentTime);
        this.property = property;
        this.readTime = readTime;
        this.hasBeenRead = readTime != null;
    }

    /**
     * The loading/header row at the top of a message list. All header messages are equal, so one
     * can be removed with another.
     */
    public static ChatMessage getHeaderMessage(String text) {
        // The cast selects the four-argument constructor. The null sent time makes compareTo place
        // a header after every timed message, because a missing time counts as Long.MAX_VALUE.
        ChatMessage message = new ChatMessage(null, text, HEADER_ID, (Date) null);
        message.header = true;
        return message;
    }

    /**
     * The bubble of a listing about to be shared; its property stays active (a draft) until sent.
     */
    public static ChatMessage getPropertyDraftMessage(ChatParticipant sender, HomeAnnotation annotation) {
        ChatProperty property = new ChatProperty(annotation);
        property.setActive(true);
        ChatMessage message = new ChatMessage(sender, PROPERTY_DRAFT_ID, property);
        // The flag is set directly rather than through setHasBeenRead, so the draft counts as read
        // but keeps a null read time.
        message.hasBeenRead = true;
        return message;
    }

    public String getText() {
        return text;
    }

    public ChatProperty getProperty() {
        return property;
    }

    public void setProperty(ChatProperty property) {
        this.property = property;
    }

    public boolean hasProperty() {
        return property != null;
    }

    public boolean isShareAppMessage() {
        return shareAppMessage;
    }

    public void setIsShareAppMessage(boolean shareAppMessage) {
        this.shareAppMessage = shareAppMessage;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId == null ? "" : messageId;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public boolean hasBeenRead() {
        return hasBeenRead;
    }

    public void setHasBeenRead(boolean hasBeenRead) {
        this.hasBeenRead = hasBeenRead;
        // Only the first mark as read stamps the current time, and an existing read time is kept.
        // Clearing the flag leaves readTime in place.
        if (hasBeenRead && readTime == null) {
            readTime = new Date();
        }
    }

    public Date getSentTime() {
        return sentTime;
    }

    public void setSentTime(Date sentTime) {
        this.sentTime = sentTime;
    }

    public boolean isHeader() {
        return header;
    }

    public boolean isSystemMessage() {
        return systemMessage;
    }

    public void setSystemMessage(boolean systemMessage) {
        this.systemMessage = systemMessage;
    }

    public ChatParticipant getSender() {
        return sender;
    }

    public String getSenderUuid() {
        // Returns empty rather than null without a sender, so equals, hashCode and compareTo can
        // call String methods on the result.
        return sender != null ? sender.getUserId() : "";
    }

    public String getSenderName() {
        return sender != null ? sender.getDisplayName() : "";
    }

    public int getStatusState() {
        return statusState;
    }

    public void setStatusState(int statusState) {
        this.statusState = statusState;
    }

    public boolean showStatusMessage() {
        return showStatusMessage;
    }

    public void setShowStatusMessage(boolean showStatusMessage) {
        this.showStatusMessage = showStatusMessage;
    }

    public String getStatusMessage() {
        switch (statusState) {
            case 0:
                return "Sending";
            case 2:
                return "Seen";
            case 3:
                return "Not delivered";
            case 4:
                return "Not delivered. Tap to resend.";
            default:
                // States 1 and 5, and any other value, show the sent time instead of a label; a
                // message without a sent time shows an empty string.
                return sentTime != null ? TimeFormatter.formatDateTime(sentTime, null) : "";
        }
    }

    public int getStatusMessageTextColor() {
        // Only the error states 3 and 4 get the fixed error colour; all other states use gray.
        return hasError() ? Color.rgb(0xD3, 0x2F, 0x2F) : Color.GRAY;
    }

    public boolean hasError() {
        return statusState == 3 || statusState == 4;
    }

    /**
     * Puts a failed message back into the sending state.
     */
    public void resendMessage() {
        statusState = 0;
        // Also hides the status line until a caller turns it on again.
        showStatusMessage = false;
    }

    public boolean hasNoAvatarResource() {
        return sender == null || sender.getAvatarResource() == 0;
    }

    public String getAvatarUrl() {
        return sender != null ? sender.getAvatarUrl() : null;
    }

    public int getAvatarResource() {
        return sender != null ? sender.getAvatarResource() : 0;
    }

    private boolean hasId() {
        return !TextUtils.isEmpty(messageId);
    }

    @Override
    public int compareTo(ChatMessage other) {
        // A missing sent time counts as Long.MAX_VALUE, so such messages sort after all timed
        // ones. For example, a header with a null time compared with a message sent at 1000 ms
        // gives 1.
        long time = sentTime != null ? sentTime.getTime() : Long.MAX_VALUE;
        long otherTime = other.sentTime != null ? other.sentTime.getTime() : Long.MAX_VALUE;
        if (time != otherTime) {
            // Compared rather than subtracted, so times that lie far apart cannot overflow the int
            // result.
            return time < otherTime ? -1 : 1;
        }
        // At the same time, equal messages compare as 0, which keeps compareTo in line with equals
        // for sorted collections.
        if (equals(other)) {
            return 0;
        }
        // Unequal messages sent at the same time are ordered by id, then text, then sender id, and
        // finally identity hash. A sorted set therefore keeps both messages instead of treating
        // one as a duplicate.
        int result = messageId.compareTo(other.messageId);
        if (result == 0) {
            // String.valueOf turns a null text into "null", so this comparison cannot throw.
            result = String.valueOf(text).compareTo(String.valueOf(other.text));
        }
        if (result == 0) {
            result = getSenderUuid().compareTo(other.getSenderUuid());
        }
        if (result == 0) {
            result = Integer.compare(System.identityHashCode(this), System.identityHashCode(other));
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ChatMessage)) {
            return false;
        }
        ChatMessage other = (ChatMessage) o;
        // Once either side has an id, only the ids decide. A message with id "a" never equals one
        // without an id, even when text and sender match.
        if (hasId() || other.hasId()) {
            return messageId.equals(other.messageId);
        }
        return TextUtils.equals(getSenderUuid(), other.getSenderUuid()) && TextUtils.equals(text, other.text)
                && (sentTime == null ? other.sentTime == null : sentTime.equals(other.sentTime));
    }

    @Override
    public int hashCode() {
        if (hasId()) {
            return messageId.hashCode();
        }
        // Uses the same fields as the id-less branch of equals, combined with the 31 multiplier,
        // so equal messages hash alike.
        int hash = getSenderUuid().hashCode();
        hash = hash * 31 + (text != null ? text.hashCode() : 0);
        return hash * 31 + (sentTime != null ? sentTime.hashCode() : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(sender, flags);
        dest.writeString(text);
        dest.writeString(messageId);
        dest.writeString(conversationId);
        dest.writeParcelable(property, flags);
        // -1 marks a missing date; the Parcel constructor reads it back as null.
        dest.writeLong(sentTime != null ? sentTime.getTime() : -1);
        dest.writeLong(readTime != null ? readTime.getTime() : -1);
        dest.writeInt(statusState);
        // Five flags travel in one array. The Parcel constructor unpacks them by position, so this
        // order must match flags[0] to flags[4] there.
        dest.writeBooleanArray(new boolean[]{hasBeenRead, showStatusMessage, header, systemMessage, shareAppMessage});
    }

    protected ChatMessage(Parcel in) {
        // Fields are read in exactly the order writeToParcel writes them, so any change must be
        // made on both sides.
        sender = in.readParcelable(ChatParticipant.class.getClassLoader());
        text = in.readString();
        messageId = in.readString();
        conversationId = in.readString();
        property = in.readParcelable(ChatProperty.class.getClassLoader());
        long sent = in.readLong();
        sentTime = sent != -1 ? new Date(sent) : null;
        long read = in.readLong();
        readTime = read != -1 ? new Date(read) : null;
        statusState = in.readInt();
        // Sized to the five flags that were written, because readBooleanArray requires the array
        // length to match the written length.
        boolean[] flags = new boolean[5];
        in.readBooleanArray(flags);
        hasBeenRead = flags[0];
        showStatusMessage = flags[1];
        header = flags[2];
        systemMessage = flags[3];
        shareAppMessage = flags[4];
    }

    public static final Parcelable.Creator<ChatMessage> CREATOR = new Parcelable.Creator<ChatMessage>() {
        @Override
        public ChatMessage createFromParcel(Parcel source) {
            return new ChatMessage(source);
        }

        @Override
        public ChatMessage[] newArray(int size) {
            return new ChatMessage[size];
        }
    };
}
