/*
 * Builds one fresh conversation per entry of "results" through ConversationParser.fill, so nothing
 * is merged into existing conversations. A missing "results" array yields an empty list.
 */
package com.aldevex.chat.utils;

import com.aldevex.chat.models.ChatConversation;
import com.aldevex.models.ApiTypeResultList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses a list of conversations, {"results": [conversation]}; see ConversationParser for one
 * conversation.
 */
public class ConversationListParser extends ResponseParser<ApiTypeResultList<ChatConversation>> {

    @Override
    protected ApiTypeResultList<ChatConversation> parse(JSONObject json) throws JSONException {
        List<ChatConversation> conversations = new ArrayList<>();
        JSONArray results = json.optJSONArray("results");
        if (results != null) {
            for (int i = 0; i < results.length(); i++) {
                ChatConversation conversation = new ChatConversation();
                // getJSONObject throws for an entry that is not an object, and ResponseParser
                // turns that into an IOException, so one bad entry fails the whole list.
                ConversationParser.fill(conversation, results.getJSONObject(i));
                conversations.add(conversation);
            }
        }
        return new ApiTypeResultList<>(conversations);
    }
}
