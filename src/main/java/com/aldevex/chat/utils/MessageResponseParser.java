/*
 * Parses one message with no participant map, so its sender can come only from an embedded
 * "sender" object.
 */
package com.aldevex.chat.utils;

import com.aldevex.chat.models.ChatMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses one message of the chat server (see ConversationParser), e.g. the answer to sending it.
 */
public class MessageResponseParser extends ResponseParser<ChatMessage> {
    private final boolean sent;

    /**
     * @param sent true when the message is one the current user just sent: it counts as delivered
     */
    public MessageResponseParser(boolean sent) {
        this.sent = sent;
    }

    @Override
    protected ChatMessage parse(JSONObject json) throws JSONException {
        ChatMessage message = ConversationParser.parseMessage(json, null);
        // parseMessage gives the no-status state to a message without a recognised sender, so this
        // forces delivered instead.
        if (sent) {
            message.setStatusState(1);
        }
        return message;
    }
}
