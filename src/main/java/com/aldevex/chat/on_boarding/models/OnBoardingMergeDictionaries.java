/*
 * Builds one JSON object from the results of several sub-actions, through the
 * OnBoardingBuilderAction base. extractValue supplies a fresh empty object, and buildCondition
 * returns each node unchanged. wrapStep builds the Step that takes one node's result, copies its
 * fields into the object and passes the growing object on. The outer action is parceled by the
 * base's Parcel constructor, while each Step writes its node and object as JSON text.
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
 * Merges objects: ["merge-dictionaries", node, ...]. Each node is an action run on the incoming
 * value; the fields of the objects they give are merged in order (later ones win) and the merged
 * object goes on to next.
 */
public class OnBoardingMergeDictionaries extends OnBoardingBuilderAction<JsonObject> {

    public OnBoardingMergeDictionaries(JsonArray node, OnBoardingAction next) {
        super(node, next);
    }

    private OnBoardingMergeDictionaries(Parcel source) {
        super(source);
    }

    @Override
    public JsonObject extractValue(JsonElement preceedingValue) {
        // The incoming value is not merged in; only fields from the sub-actions' results end up in
        // the object.
        return new JsonObject();
    }

    @Override
    public JsonArray buildCondition(JsonArray step) {
        return step;
    }

    @Override
    public OnBoardingAction wrapStep(JsonArray step, JsonObject value, OnBoardingAction next) {
        return new Step(step, value, next);
    }

    @Override
    public ActionType getType() {
        return ActionType.MERGE_DICTIONARIES;
    }

    public static final Parcelable.Creator<OnBoardingMergeDictionaries> CREATOR = new Parcelable.Creator<OnBoardingMergeDictionaries>() {
        @Override
        public OnBoardingMergeDictionaries createFromParcel(Parcel source) {
            return new OnBoardingMergeDictionaries(source);
        }

        @Override
        public OnBoardingMergeDictionaries[] newArray(int size) {
            return new OnBoardingMergeDictionaries[size];
        }
    };

    /**
     * Merges the fields of one result into the object and goes on with the object.
     */
    static class Step implements OnBoardingAction {
        private final JsonArray step;
        /**
         * This object is changed in place, so any other holder of the same object sees the fields
         * merged here.
         */
        private final JsonObject value;
        private final OnBoardingAction next;

        Step(JsonArray step, JsonObject value, OnBoardingAction next) {
            this.step = step;
            this.value = value;
            this.next = next;
        }

        @Override
        public ActionType getType() {
            return ActionType.MERGE_DICTIONARIES;
        }

        @Override
        public void evaluate(JsonElement result, ActionListener listener) throws ChatPermissionException {
            if (next == null) {
                throw new ChatPermissionException(true);
            }
            // Results that are not objects, including null and JsonNull, are skipped, and the
            // object goes on unchanged.
            if (result != null && result.isJsonObject()) {
                for (Map.Entry<String, JsonElement> field : result.getAsJsonObject().entrySet()) {
                    // JsonObject.add replaces an existing key, so later results win: {"a":1}
                    // followed by {"a":2,"b":3} gives {"a":2,"b":3}. Field values are added as
                    // they are, not copied.
                    value.add(field.getKey(), field.getValue());
                }
            }
            next.evaluate(value, listener);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(step.toString());
            // The restored Step parses this text, so it holds a new object containing the fields
            // merged up to that moment.
            dest.writeString(value.toString());
            dest.writeParcelable(next, flags);
        }

        public static final Parcelable.Creator<Step> CREATOR = new Parcelable.Creator<Step>() {
            @Override
            public Step createFromParcel(Parcel source) {
                JsonArray step = JsonParser.parseString(source.readString()).getAsJsonArray();
                JsonObject value = JsonParser.parseString(source.readString()).getAsJsonObject();
                OnBoardingAction next = source.readParcelable(OnBoardingAction.class.getClassLoader());
                return new Step(step, value, next);
            }

            @Override
            public Step[] newArray(int size) {
                return new Step[size];
            }
        };
    }
}
