/*
 * Walks a dotted path down through nested JSON objects of the incoming value and hands whatever it
 * finds to the next action. The path is the node's second element. Parceling stores the node as
 * JSON text together with the next action.
 */
package com.aldevex.chat.on_boarding.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParser;
import com.aldevex.chat.exceptions.ChatPermissionException;

/**
 * Reads one field of the current object: ["get-field", "field"]; a dotted name ("agent.mls")
 * reads nested objects. A missing field gives JSON null.
 */
public class OnBoardingGetField implements OnBoardingAction {
    private final JsonArray node;
    private final OnBoardingAction next;

    public OnBoardingGetField(JsonArray node, OnBoardingAction next) {
        this.node = node;
        this.next = next;
    }

    @Override
    public ActionType getType() {
        return ActionType.GET_FIELD;
    }

    @Override
    public void evaluate(JsonElement preceedingValue, ActionListener listener) throws ChatPermissionException {
        if (next == null) {
            throw new ChatPermissionException(true);
        }
        JsonElement result = preceedingValue;
        // Without a string path, the path is empty. It splits into one empty segment, which is
        // skipped, so the incoming value goes on as it came.
        String path = node.size() > 1 && node.get(1).isJsonPrimitive() ? node.get(1).getAsString() : "";
        // Java's split drops trailing empty strings, and empty segments are skipped. So
        // "agent..mls" and ".agent.mls" read the same as "agent.mls".
        for (String field : path.split("\\.")) {
            if (field.isEmpty()) {
                continue;
            }
            // Once any step meets a non-object or a missing field, result stays null for the
            // remaining segments. For example, "agent.mls" on {"agent": 5} gives null.
            result = result != null && result.isJsonObject() ? result.getAsJsonObject().get(field) : null;
        }
        // A null result becomes JsonNull, so the next action never receives Java null from this
        // step.
        next.evaluate(result != null ? result : JsonNull.INSTANCE, listener);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(node.toString());
        dest.writeParcelable(next, flags);
    }

    public static final Parcelable.Creator<OnBoardingGetField> CREATOR = new Parcelable.Creator<OnBoardingGetField>() {
        @Override
        public OnBoardingGetField createFromParcel(Parcel source) {
            JsonArray node = JsonParser.parseString(source.readString()).getAsJsonArray();
            OnBoardingAction next = source.readParcelable(OnBoardingAction.class.getClassLoader());
            return new OnBoardingGetField(node, next);
        }

        @Override
        public OnBoardingGetField[] newArray(int size) {
            return new OnBoardingGetField[size];
        }
    };
}
