/*
 * Merges the object in the script node into a copy of the incoming value and hands the merged
 * object to the next action. The incoming value and the node stay unchanged because both are
 * deep-copied, so the same node can be evaluated again or parcelled afterwards. The action is
 * parcelled as the node's JSON text followed by next, and rebuilt in that same order.
 */
package com.aldevex.chat.on_boarding.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.aldevex.chat.exceptions.ChatPermissionException;

import java.util.Map;

/**
 * Sets fields of the current object: ["set-fields", {"field": value, ...}]. A value that is not an
 * object starts from an empty object.
 */
public class OnBoardingSetFields implements OnBoardingAction {
    private final JsonArray node;
    private final OnBoardingAction next;

    public OnBoardingSetFields(JsonArray node, OnBoardingAction next) {
        this.node = node;
        this.next = next;
    }

    @Override
    public ActionType getType() {
        return ActionType.SET_FIELDS;
    }

    @Override
    public void evaluate(JsonElement preceedingValue, ActionListener listener) throws ChatPermissionException {
        // With no next action there is nothing to hand the merged object to, so it throws
        // ChatPermissionException instead of finishing.
        if (next == null) {
            throw new ChatPermissionException(true);
        }
        // Example: incoming {"a":1,"b":2} with node ["set-fields", {"b":3,"c":4}] gives
        // {"a":1,"b":3,"c":4}; an incoming string or array is dropped and the fields go into a new
        // object.
        JsonObject result = preceedingValue != null && preceedingValue.isJsonObject()
                ? preceedingValue.getAsJsonObject().deepCopy() : new JsonObject();
        // A missing or non-object second element leaves the copied value as it came in.
        if (node.size() > 1 && node.get(1).isJsonObject()) {
            for (Map.Entry<String, JsonElement> field : node.get(1).getAsJsonObject().entrySet()) {
                // add replaces an existing key, so the node's value wins over the incoming one.
                result.add(field.getKey(), field.getValue().deepCopy());
            }
        }
        next.evaluate(result, listener);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match createFromParcel: node text first, then next.
        dest.writeString(node.toString());
        dest.writeParcelable(next, flags);
    }

    public static final Parcelable.Creator<OnBoardingSetFields> CREATOR = new Parcelable.Creator<OnBoardingSetFields>() {
        @Override
        public OnBoardingSetFields createFromParcel(Parcel source) {
            JsonArray node = JsonParser.parseString(source.readString()).getAsJsonArray();
            OnBoardingAction next = source.readParcelable(OnBoardingAction.class.getClassLoader());
            return new OnBoardingSetFields(node, next);
        }

        @Override
        public OnBoardingSetFields[] newArray(int size) {
            return new OnBoardingSetFields[size];
        }
    };
}
