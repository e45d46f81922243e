/*
 * Maps server JSON onto the conversation and message models. parse fills either the conversation
 * given to the constructor or a new one. fill, which is also used for list entries, reads
 * participants first so that messages giving only a sender_id can be matched to them. It then
 * merges the messages, the last message and the counters. parseMessage joins text parts, attaches
 * the first listing as a property and sets the status from whether the sender is the current
 * participant.
 */
package com.aldevex.chat.utils;

import com.aldevex.chat.ChatService;
import com.aldevex.chat.models.ChatConversation;
import com.aldevex.chat.models.ChatMessage;
import com.aldevex.chat.models.ChatParticipant;
import com.aldevex.chat.models.ChatProperty;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Parses one conversation of the chat server into the conversation it was asked for, adding the
 * loaded messages to those it already holds.
 * <pre>
 * {"id": "c-1" | null, "participants": [participant], "messages": [message], "last_message": message,
 *  "total_messages": 3, "unread_count": 1, "last_read_at": ms, "updated": ms}
 * participant: {"id", "name", "email", "phone", "image_url", "agent_id", "agent_mls_id", "mls_id",
 *  "verified", "invitee"}
 * message: {"id", "conversation_id", "sender_id", "sender": participant, "text",
 *  "content": [{"type": "text/plain", "text"} | {"type": "image/jpg", "image"}], "sent": ms, "read",
 *  "system", "tags": {"listings": [{"listing", "mls", "price", "beds", "baths", "square-feet", "city",
 *  "state", "address", "shortcode", "agent"}]} | {"invite": true}}
 * </pre>
 */
public class ConversationParser extends ResponseParser<ChatConversation> {
    /**
     * When set, parse returns this same object, changed in place.
     */
    private final ChatConversation conversation;
    private final boolean newMessages;

    /**
     * @param conversation the conversation to fill (null for a new one)
     * @param newMessages  true when the response holds only messages newer than those loaded
     */
    public ConversationParser(ChatConversation conversation, boolean newMessages) {
        this.conversation = conversation;
        this.newMessages = newMessages;
    }

    @Override
    protected ChatConversation parse(JSONObject json) throws JSONException {
        ChatConversation target = conversation != null ? conversation : new ChatConversation();
        fill(target, json);
        return target;
    }

    /**
     * Fields missing from json leave target as it was, except unread_count, which resets to 0.
     */
    static void fill(ChatConversation target, JSONObject json) throws JSONException {
        String id = optString(json, "id");
        // Maps id to participant and is used only to resolve sender_id within this response. It
        // stays empty when "participants" is absent, and such senders are then null.
        Map<String, ChatParticipant> participants = new HashMap<>();
        JSONArray participantsJson = json.optJSONArray("participants");
        if (participantsJson != null) {
            // Keeps the server's order. Both the map and the set take each entry; for a repeated
            // id, the map keeps the later one.
            Set<ChatParticipant> set = new LinkedHashSet<>();
            for (int i = 0; i < participantsJson.length(); i++) {
                JSONObject participantJson = participantsJson.optJSONObject(i);
                if (participantJson != null) {
                    ChatParticipant participant = parseParticipant(participantJson);
                    participants.put(participant.getId(), participant);
                    set.add(participant);
                }
            }
            // A conversation the server does not know yet keeps the participants chosen locally.
            if (id != null || target.getParticipants().isEmpty()) {
                target.setParticipants(set);
            }
        }
        // A missing or null id never clears an id the target already has.
        if (id != null) {
            target.setId(id);
        }
        JSONArray messagesJson = json.optJSONArray("messages");
        if (messagesJson != null) {
            for (int i = 0; i < messagesJson.length(); i++) {
                JSONObject messageJson = messagesJson.optJSONObject(i);
                if (messageJson != null) {
                    // Each message goes through addMessage and joins those already held; this loop
                    // does not order the messages or check for duplicates.
                    target.addMessage(parseMessage(messageJson, participants));
                }
            }
        }
        JSONObject last = json.optJSONObject("last_message");
        if (last != null) {
            // Parsed separately from "messages", so it is a distinct object even when it is one of
            // them.
            target.setLastMessage(parseMessage(last, participants));
        }
        // An absent total keeps the current value.
        target.setTotalMessages(json.optInt("total_messages", target.getTotalMessages()));
        target.setUnreadMessageCount(json.optInt("unread_count", 0));
        // Both times are milliseconds since the epoch; an absent key leaves its date unchanged.
        if (json.has("last_read_at")) {
            target.setLastReadAt(new Date(json.optLong("last_read_at")));
        }
        if (json.has("updated")) {
            target.setUpdated(new Date(json.optLong("updated")));
        }
    }

    /**
     * Every string field may be null; verified and invitee default to false.
     */
    static ChatParticipant parseParticipant(JSONObject json) {
        ChatParticipant participant = new ChatParticipant(optString(json, "id"), optString(json, "name"),
                optString(json, "image_url"), optString(json, "email"), optString(json, "phone"));
        participant.setAgentId(optString(json, "agent_id"));
        participant.setAgentMlsId(optString(json, "agent_mls_id"));
        participant.setMlsId(optString(json, "mls_id"));
        participant.setServerVerified(json.optBoolean("verified"));
        participant.setInvitee(json.optBoolean("invitee"));
        return participant;
    }

    static ChatMessage parseMessage(JSONObject json, Map<String, ChatParticipant> participants) throws JSONException {
        ChatParticipant sender = null;
        // An embedded sender object wins over sender_id. With neither, or with no map, the sender
        // is null.
        JSONObject senderJson = json.optJSONObject("sender");
        if (senderJson != null) {
            sender = parseParticipant(senderJson);
        } else if (participants != null) {
            sender = participants.get(optString(json, "sender_id"));
        }
        StringBuilder text = new StringBuilder();
        ChatProperty property = null;
        JSONArray content = json.optJSONArray("content");
        JSONObject tags = json.optJSONObject("tags");
        // Only the first listing becomes the property. It is parsed before the content so that
        // image parts can attach to it.
        JSONArray listings = tags != null ? tags.optJSONArray("listings") : null;
        if (listings != null && listings.length() > 0) {
            property = parseProperty(listings.getJSONObject(0));
        }
        if (content != null) {
            for (int i = 0; i < content.length(); i++) {
                JSONObject part = content.optJSONObject(i);
                if (part == null) {
                    continue;
                }
                // A part with "text" counts as text whatever its type. Parts are joined with
                // newlines, so "Hi" and "See this" become "Hi\nSee this".
                if (part.has("text")) {
                    if (text.length() > 0) {
                        text.append("\n");
                    }
                    text.append(part.optString("text"));
                } else if (part.has("image") && property != null) {
                    property.addPhoto(part.optString("image"));
                }
            }
        } else {
            // Without a content array, the plain "text" field is used; optString gives "" when it
            // is missing.
            text.append(json.optString("text"));
        }
        // A message without "sent" is stamped with the time of parsing.
        Date sent = json.has("sent") ? new Date(json.optLong("sent")) : new Date();
        ChatMessage message = new ChatMessage(sender, text.toString(), optString(json, "id"), property, sent, null);
        message.setConversationId(optString(json, "conversation_id"));
        message.setSystemMessage(json.optBoolean("system"));
        message.setIsShareAppMessage(tags != null && tags.optBoolean("invite"));
        message.setHasBeenRead(json.optBoolean("read"));
        // The comparison relies on ChatParticipant.equals, and a null sender always gets the
        // no-status state.
        ChatParticipant me = ChatService.getInstance().getCurrentParticipant();
        // Messages of the current user show as delivered; others show no status.
        message.setStatusState(sender != null && sender.equals(me) ? 1 : 5);
        return message;
    }

    private static ChatProperty parseProperty(JSONObject json) {
        ChatProperty property = new ChatProperty();
        property.setAddress(strip(optString(json, "listing"), "l:"));
        try {
            // Each prefix is removed only when present, so "mls:123" gives listing id 123. A
            // missing or non-numeric id becomes 0.
            property.setListingId(Integer.parseInt(strip(optString(json, "mls"), "mls:")));
        } catch (NumberFormatException e) {
            property.setListingId(0);
        }
        try {
            // The price may be fractional text, so "249999.99" is truncated to 249999. A missing
            // price (null, hence the NullPointerException) or bad text gives 0.
            property.setPrice((int) Double.parseDouble(optString(json, "price")));
        } catch (NumberFormatException | NullPointerException e) {
            property.setPrice(0);
        }
        property.setBedrooms(json.optInt("beds"));
        property.setRating(json.optDouble("baths", 0));
        property.setSquareFootage(json.optInt("square-feet"));
        property.setCity(optString(json, "city"));
        property.setState(optString(json, "state"));
        property.setStreetAddress(optString(json, "address"));
        property.setListingKey(optString(json, "shortcode"));
        property.setAgentId(optString(json, "agent"));
        return property;
    }

    private static String strip(String value, String prefix) {
        // A null value passes through unchanged.
        return value != null && value.startsWith(prefix) ? value.substring(prefix.length()) : value;
    }

    /**
     * The string at key, or null when it is missing or JSON null.
     */
    static String optString(JSONObject json, String key) {
        // isNull is true for both a missing key and JSON null, so optString only runs on a present
        // value; it also turns numbers into text.
        return json.isNull(key) ? null : json.optString(key);
    }
}
