/*
 * Holds a chat conversation's state, merged from server responses and local sends. Participants
 * keep their insertion order in a LinkedHashSet. Messages sit in a TreeSet ordered by
 * ChatMessage's own comparison, and addMessage also keeps lastMessage, the newest non-draft
 * message, for when the set is empty. A message with an active property that sits last in the set
 * is a pending draft: the last-message, time and sort helpers skip it. update merges a fresher
 * copy into this one, and the Parcelable methods carry the whole state in a fixed field order.
 */
package com.aldevex.chat.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.aldevex.BaseApplication;
import com.aldevex.chat.ChatService;
import com.aldevex.models.BaseResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * A conversation: its participants and the messages loaded so far, ordered by sent time. Two
 * conversations are equal when their ids are, or, while either has no id, when their participants
 * are. The natural order puts the most recently active conversation first.
 */
public class ChatConversation extends BaseResponse implements Parcelable, Comparable<ChatConversation> {
    /**
     * Null until the server assigns one; equals then falls back to comparing participants.
     */
    private String id;
    /**
     * Only written to and read from the parcel here.
     */
    private String hash;
    private Set<ChatParticipant> participants = new LinkedHashSet<>();
    /**
     * A TreeSet keeps messages sorted, so first() and last() are the oldest and newest by
     * ChatMessage's order.
     */
    private TreeSet<ChatMessage> messages = new TreeSet<>();
    /**
     * The server's preview of the newest message, used when no messages are loaded; addMessage
     * advances it.
     */
    private ChatMessage lastMessage;
    /**
     * The server's count, which may be higher than the number of messages loaded.
     */
    private int totalMessages;
    private int unreadMessageCount;
    private Date lastReadAt;
    private Date updated;
    /**
     * Set for a conversation whose recipients are not chosen yet; equals compares it when either
     * id is missing.
     */
    private boolean placeholder;

    public ChatConversation() {
    }

    /**
     * A new conversation whose recipients are still to be chosen: it holds the current user and
     * the placeholder participant.
     */
    public static ChatConversation getNewConversationPlaceholder() {
        ChatConversation conversation = new ChatConversation();
        conversation.placeholder = true;
        ChatParticipant me = ChatService.getInstance().getCurrentParticipant();
        // With no signed-in participant, the placeholder holds only the placeholder participant.
        if (me != null) {
            conversation.participants.add(me);
        }
        conversation.participants.add(ChatParticipant.getPlaceholderParticipant());
        return conversation;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public Set<ChatParticipant> getParticipants() {
        return participants;
    }

    public void setParticipants(Set<ChatParticipant> participants) {
        // Copies into a new LinkedHashSet, so later changes to the caller's set don't reach this
        // conversation; null leaves it empty.
        this.participants = new LinkedHashSet<>();
        if (participants != null) {
            this.participants.addAll(participants);
        }
    }

    public void addParticipant(ChatParticipant participant) {
        if (participant != null) {
            participants.add(participant);
        }
    }

    /**
     * Replaces the participants equal to the given ones by them (e.g. after their names were
     * verified).
     */
    public void updateParticipants(List<ChatParticipant> updated) {
        for (ChatParticipant participant : updated) {
            // Set.add keeps an existing equal element, so the old one is removed first to let the
            // new object's fields win; the participant moves to the end of the order, and ones not
            // yet present are simply added.
            participants.remove(participant);
            participants.add(participant);
        }
    }

    /**
     * Everyone but the current user and the excluded (placeholder) participant.
     */
    public Set<ChatParticipant> getRecipients() {
        ChatParticipant me = ChatService.getInstance().getCurrentParticipant();
        Set<ChatParticipant> recipients = new LinkedHashSet<>();
        for (ChatParticipant participant : participants) {
            // Skips the current user by equals; if no participant is signed in, me is null and
            // nobody is skipped for that reason.
            if (!participant.equals(me) && !participant.isExcluded()) {
                recipients.add(participant);
            }
        }
        return recipients;
    }

    public boolean hasValidParticipants() {
        return getRecipients().size() > 0;
    }

    public boolean isGroupConversation() {
        return getRecipients().size() > 1;
    }

    public Set<ChatMessage> getMessages() {
        return messages;
    }

    /**
     * Null clears the loaded messages.
     */
    public void setMessages(Set<ChatMessage> newMessages) {
        // Each message goes through addMessage, so duplicates collapse; lastMessage is not reset
        // and is only moved forward by newer messages.
        messages = new TreeSet<>();
        if (newMessages != null) {
            for (ChatMessage message : newMessages) {
                addMessage(message);
            }
        }
    }

    /**
     * A message equal to one already held (same message id) replaces it.
     */
    public void addMessage(ChatMessage message) {
        if (message == null) {
            return;
        }
        // Scans with equals instead of TreeSet lookup, which goes by compareTo; so a copy whose
        // sort key changed, such as a new sent time, still replaces the old entry instead of
        // sitting beside it.
        Iterator<ChatMessage> iterator = messages.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().equals(message)) {
                iterator.remove();
            }
        }
        messages.add(message);
        // Drafts never become lastMessage; another message does when there is none yet, when it is
        // the same message, or when it sorts after the current one.
        if (!message.hasProperty() || !message.getProperty().isActive()) {
            if (lastMessage == null || lastMessage.equals(message) || message.compareTo(lastMessage) > 0) {
                lastMessage = message;
            }
        }
    }

    public void removeMessage(ChatMessage message) {
        // TreeSet.remove finds the element by compareTo, not equals.
        messages.remove(message);
        if (message != null && message.equals(lastMessage)) {
            lastMessage = null;
        }
    }

    public void clearMessages() {
        // lastMessage is kept, so getLastMessage still returns the server's preview afterwards.
        messages.clear();
    }

    /**
     * The newest message, not counting a pending property draft; the server's last message when
     * none is loaded.
     */
    public ChatMessage getLastMessage() {
        // Walks from newest to oldest and skips header rows and active property drafts.
        for (Iterator<ChatMessage> iterator = messages.descendingIterator(); iterator.hasNext(); ) {
            ChatMessage message = iterator.next();
            if (!message.isHeader() && (!message.hasProperty() || !message.getProperty().isActive())) {
                return message;
            }
        }
        return lastMessage;
    }

    public void setLastMessage(ChatMessage lastMessage) {
        this.lastMessage = lastMessage;
    }

    public String getLastMessageText() {
        ChatMessage message = getLastMessage();
        if (message == null) {
            return "";
        }
        if (TextUtils.isEmpty(message.getText()) && message.hasProperty()) {
            return message.getProperty().getFullAddress();
        }
        return message.getText();
    }

    /**
     * The sent time of the newest loaded message: newer messages are fetched after it.
     */
    public Date getLastMessageReadAt() {
        ChatMessage message = getLastMessage();
        if (message != null && message.getSentTime() != null) {
            return message.getSentTime();
        }
        // With no loaded message and no read time, the epoch is returned, so a fetch after it
        // covers the whole conversation.
        return lastReadAt != null ? lastReadAt : new Date(0);
    }

    public void setLastReadAt(Date lastReadAt) {
        this.lastReadAt = lastReadAt;
    }

    /**
     * The sent time of the oldest loaded message: older messages are fetched before it.
     */
    public Date getFirstMessageTime() {
        for (ChatMessage message : messages) {
            // Ascending order, so the first match is the oldest real message with a sent time.
            if (message.getSentTime() != null && (!message.hasProperty() || !message.getProperty().isActive())) {
                return message.getSentTime();
            }
        }
        // With nothing loaded, the current time is returned, so a fetch before it covers
        // everything up to now.
        return new Date();
    }

    public int getTotalMessages() {
        // Never reports fewer messages than are loaded, even while the server's count lags behind.
        return Math.max(totalMessages, messages.size());
    }

    public void setTotalMessages(int totalMessages) {
        this.totalMessages = totalMessages;
    }

    public int getUnreadMessageCount() {
        return unreadMessageCount;
    }

    public void setUnreadMessageCount(int unreadMessageCount) {
        this.unreadMessageCount = unreadMessageCount;
    }

    public boolean hasUnreadMessages() {
        return unreadMessageCount > 0;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    /**
     * The sort and timestamp key: the last message's sent time, then updated, then 0, which sorts
     * last and shows no timestamp.
     */
    private long getUpdatedTime() {
        ChatMessage message = getLastMessage();
        if (message != null && message.getSentTime() != null) {
            return message.getSentTime().getTime();
        }
        return updated != null ? updated.getTime() : 0;
    }

    /**
     * Takes over the state of a fresher copy of this conversation.
     */
    public void update(ChatConversation other) {
        if (other == null || other == this) {
            return;
        }
        // A null id in the fresher copy does not erase a known one, and an empty participant set
        // keeps the current participants.
        if (other.id != null) {
            id = other.id;
        }
        if (other.participants.size() > 0) {
            setParticipants(other.participants);
        }
        // Messages are merged rather than replaced, so older loaded pages stay.
        for (ChatMessage message : other.messages) {
            addMessage(message);
        }
        if (other.lastMessage != null) {
            lastMessage = other.lastMessage;
        }
        // Unlike the other fields, the unread count is always taken over, even when the copy
        // reports 0; hash and placeholder are not copied.
        totalMessages = Math.max(other.totalMessages, other.messages.size());
        unreadMessageCount = other.unreadMessageCount;
        if (other.lastReadAt != null) {
            lastReadAt = other.lastReadAt;
        }
        if (other.updated != null) {
            updated = other.updated;
        }
    }

    private ChatMessage getPropertyDraftMessage() {
        if (messages.isEmpty()) {
            return null;
        }
        // Only the very last message by sort order can be the draft; an active property message
        // earlier in the set is not treated as one.
        ChatMessage last = messages.last();
        return last.hasProperty() && last.getProperty().isActive() ? last : null;
    }

    public boolean hasPendingPropertyDraft() {
        return getPropertyDraftMessage() != null;
    }

    public ChatProperty getPendingPropertyDraft() {
        ChatMessage draft = getPropertyDraftMessage();
        return draft != null ? draft.getProperty() : null;
    }

    public void removePendingPropertyDraft() {
        ChatMessage draft = getPropertyDraftMessage();
        if (draft != null) {
            messages.remove(draft);
        }
    }

    public boolean isPlaceholderConversation() {
        return placeholder;
    }

    public void setIsPlaceHolderConversation(boolean placeholder) {
        this.placeholder = placeholder;
    }

    /**
     * The names of the other participants, e.g. "Sam Rivera, Jordan Lee"; "New Message" while there
     * are none.
     */
    public String getConversationTitle(ChatParticipant me) {
        StringBuilder title = new StringBuilder();
        for (ChatParticipant participant : participants) {
            // Uses the me passed in, not ChatService's current participant as getRecipients does.
            if (participant.equals(me) || participant.isExcluded()) {
                continue;
            }
            if (title.length() > 0) {
                title.append(", ");
            }
            title.append(participant.getDisplayName());
        }
        return title.length() > 0 ? title.toString() : "New Message";
    }

    public CharSequence getTimeStamp() {
        long time = getUpdatedTime();
        // An unknown time, 0 from getUpdatedTime, gives an empty stamp instead of one near the
        // epoch.
        if (time <= 0) {
            return "";
        }
        // Minute resolution with abbreviated words, such as "5 min. ago".
        return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE);
    }

    public boolean hasBrandedAgentId() {
        return !TextUtils.isEmpty(getBrandedAgentId());
    }

    /**
     * The agent id of the first recipient that is an agent, or null.
     */
    public String getBrandedAgentId() {
        // Recipients keep insertion order, so the earliest added agent wins.
        for (ChatParticipant participant : getRecipients()) {
            if (!TextUtils.isEmpty(participant.getAgentId())) {
                return participant.getAgentId();
            }
        }
        return null;
    }

    /**
     * True when a recipient is the agent the app is branded with.
     */
    public boolean isPreferred() {
        String brandedAgent = BaseApplication.getPreferences().getString("agentId", "");
        if (TextUtils.isEmpty(brandedAgent)) {
            return false;
        }
        for (ChatParticipant participant : getRecipients()) {
            String agentId = participant.getAgentId();
            // The id may carry an "a:" prefix: with "123" stored, both "123" and "a:123" match.
            if (agentId != null && (agentId.equals(brandedAgent) || agentId.equals("a:" + brandedAgent))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The recipients as a contact string ("profile=..&sms=..&email=.." per contact, contacts
     * separated by "/"), URL-encoded; ChatService.loadConversation reads it back.
     */
    public String getChatToUrl() {
        StringBuilder contacts = new StringBuilder();
        for (ChatParticipant participant : getRecipients()) {
            StringBuilder contact = new StringBuilder();
            appendParam(contact, "profile", participant.getProfileId());
            appendParam(contact, "sms", participant.getPhoneNumber());
            appendParam(contact, "email", participant.getEmail());
            appendParam(contact, "agent_mls_id", participant.getAgentMlsId());
            appendParam(contact, "mls_id", participant.getMlsId());
            // A recipient with none of these values adds nothing, so no empty segment or stray "/"
            // appears.
            if (contact.length() > 0) {
                if (contacts.length() > 0) {
                    contacts.append("/");
                }
                contacts.append(contact);
            }
        }
        // Uri.encode escapes "=", "&" and "/" as well, so the whole string travels as one value:
        // "profile=p1/mls_id=m2" becomes "profile%3Dp1%2Fmls_id%3Dm2".
        return Uri.encode(contacts.toString());
    }

    private static void appendParam(StringBuilder builder, String key, String value) {
        // Empty or null values are left out, and "&" is written only between pairs.
        if (!TextUtils.isEmpty(value)) {
            if (builder.length() > 0) {
                builder.append("&");
            }
            builder.append(key).append("=").append(value);
        }
    }

    @Override
    public int compareTo(ChatConversation other) {
        long time = getUpdatedTime();
        long otherTime = other.getUpdatedTime();
        // Newer first: with times 2000 and 1000, the 2000 conversation gets -1 and sorts ahead.
        return time == otherTime ? 0 : (time > otherTime ? -1 : 1);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ChatConversation)) {
            return false;
        }
        ChatConversation other = (ChatConversation) o;
        // Two known ids decide on their own; otherwise the placeholder flags and the participant
        // sets must both match.
        if (id != null && other.id != null) {
            return id.equals(other.id);
        }
        return placeholder == other.placeholder && participants.equals(other.participants);
    }

    @Override
    public int hashCode() {
        // Equal conversations may match by id or by participants alone, so no field gives a consistent hash.
        return 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads these fields back in exactly this order.
        dest.writeString(id);
        dest.writeString(hash);
        dest.writeTypedList(new ArrayList<>(participants));
        dest.writeParcelableArray(messages.toArray(new ChatMessage[0]), flags);
        dest.writeParcelable(lastMessage, flags);
        dest.writeInt(totalMessages);
        dest.writeInt(unreadMessageCount);
        // -1 marks a null date, and the reader turns -1 back into null.
        dest.writeLong(lastReadAt != null ? lastReadAt.getTime() : -1);
        dest.writeLong(updated != null ? updated.getTime() : -1);
        dest.writeInt(placeholder ? 1 : 0);
    }

    protected ChatConversation(Parcel in) {
        id = in.readString();
        hash = in.readString();
        // Messages are put straight into the TreeSet rather than through addMessage, so the
        // lastMessage read next is kept as written.
        participants.addAll(in.createTypedArrayList(ChatParticipant.CREATOR));
        for (Parcelable message : in.readParcelableArray(ChatMessage.class.getClassLoader())) {
            messages.add((ChatMessage) message);
        }
        lastMessage = in.readParcelable(ChatMessage.class.getClassLoader());
        totalMessages = in.readInt();
        unreadMessageCount = in.readInt();
        long read = in.readLong();
        lastReadAt = read != -1 ? new Date(read) : null;
        long upd = in.readLong();
        updated = upd != -1 ? new Date(upd) : null;
        placeholder = in.readInt() == 1;
    }

    public static final Parcelable.Creator<ChatConversation> CREATOR = new Parcelable.Creator<ChatConversation>() {
        @Override
        public ChatConversation createFromParcel(Parcel source) {
            return new ChatConversation(source);
        }

        @Override
        public ChatConversation[] newArray(int size) {
            return new ChatConversation[size];
        }
    };
}
