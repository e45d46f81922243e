/*
 * Deletes the named fields from a copy of the incoming object and hands the copy to the next
 * action. The field names are the node's elements after the first. Parceling keeps the node as
 * JSON text together with the next action.
 */
package com.aldevex.chat.on_boarding.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.aldevex.chat.exceptions.ChatPermissionException;

/**
 * Removes fields from the current object: ["remove-fields", "field", ...].
 */
public class OnBoardingRemoveFields implements OnBoardingAction {
    private final JsonArray node;
    private final OnBoardingAction next;

    public OnBoardingRemoveFields(JsonArray node, OnBoardingAction next) {
        this.node = node;
        this.next = next;
    }

    @Override
    public ActionType getType() {
        return ActionType.REMOVE_FIELDS;
    }

    @Override
    public void evaluate(JsonElement preceedingValue, ActionListener listener) throws ChatPermissionException {
        if (next == null) {
            throw new ChatPermissionException(true);
        }
        JsonElement result = preceedingValue;
        // A null or non-object value has no fields, so it goes on as it came.
        if (preceedingValue != null && preceedingValue.isJsonObject()) {
            // Working on a deep copy leaves the caller's object, and any nested objects in it,
            // unchanged.
            JsonObject copy = preceedingValue.getAsJsonObject().deepCopy();
            for (int i = 1; i < node.size(); i++) {
                // Non-primitive entries are skipped, and a number is used as its text. Names not
                // in the object remove nothing: ["remove-fields", "a", "c"] on {"a":1, "b":2}
                // gives {"b":2}.
                if (node.get(i).isJsonPrimitive()) {
                    copy.remove(node.get(i).getAsString());
                }
            }
            result = copy;
        }
        next.evaluate(result, listener);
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

    public static final Parcelable.Creator<OnBoardingRemoveFields> CREATOR = new Parcelable.Creator<OnBoardingRemoveFields>() {
        @Override
        public OnBoardingRemoveFields createFromParcel(Parcel source) {
            JsonArray node = JsonParser.parseString(source.readString()).getAsJsonArray();
            OnBoardingAction next = source.readParcelable(OnBoardingAction.class.getClassLoader());
            return new OnBoardingRemoveFields(node, next);
        }

        @Override
        public OnBoardingRemoveFields[] newArray(int size) {
            return new OnBoardingRemoveFields[size];
        }
    };
}
