/*
 * Collects the results of several sub-actions into one JSON array, through the
 * OnBoardingBuilderAction base. extractValue supplies a fresh empty array, and buildCondition
 * returns each node unchanged. wrapStep builds the Step that receives one node's result, appends
 * it and passes the growing array on.
 */
package com.aldevex.chat.on_boarding.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.aldevex.chat.exceptions.ChatPermissionException;

/**
 * Builds a list: ["list", node, ...]. Each node is an action run on the incoming value; the
 * results are collected in order and the list goes on to next.
 */
public class OnBoardingList extends OnBoardingBuilderAction<JsonArray> {

    public OnBoardingList(JsonArray node, OnBoardingAction next) {
        super(node, next);
    }

    private OnBoardingList(Parcel source) {
        super(source);
    }

    @Override
    public JsonArray extractValue(JsonElement preceedingValue) {
        // The incoming value is ignored: the list always starts empty, so an input of {"a":1} does
        // not become an element.
        return new JsonArray();
    }

    @Override
    public JsonArray buildCondition(JsonArray step) {
        // The node is not rewritten; it runs exactly as written in the script.
        return step;
    }

    @Override
    public OnBoardingAction wrapStep(JsonArray step, JsonArray value, OnBoardingAction next) {
        return new Step(step, value, next);
    }

    @Override
    public ActionType getType() {
        return ActionType.LIST;
    }

    public static final Parcelable.Creator<OnBoardingList> CREATOR = new Parcelable.Creator<OnBoardingList>() {
        @Override
        public OnBoardingList createFromParcel(Parcel source) {
            return new OnBoardingList(source);
        }

        @Override
        public OnBoardingList[] newArray(int size) {
            return new OnBoardingList[size];
        }
    };

    /**
     * Adds the result of one node to the list and goes on with the list.
     */
    static class Step implements OnBoardingAction {
        private final JsonArray step;
        /**
         * This is the array being built. Step appends to it in place, so every Step holding the
         * same array sees what earlier Steps added.
         */
        private final JsonArray value;
        private final OnBoardingAction next;

        Step(JsonArray step, JsonArray value, OnBoardingAction next) {
            this.step = step;
            this.value = value;
            this.next = next;
        }

        @Override
        public ActionType getType() {
            return ActionType.LIST;
        }

        @Override
        public void evaluate(JsonElement result, ActionListener listener) throws ChatPermissionException {
            if (next == null) {
                throw new ChatPermissionException(true);
            }
            // Gson stores a null result as JsonNull, so a missing result still takes one slot. For
            // example, results 1, null and "x" give [1, null, "x"].
            value.add(result);
            next.evaluate(value, listener);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Both arrays are written as JSON text. The restored Step therefore holds a newly
            // parsed array containing the elements added up to that moment.
            dest.writeString(step.toString());
            dest.writeString(value.toString());
            dest.writeParcelable(next, flags);
        }

        public static final Parcelable.Creator<Step> CREATOR = new Parcelable.Creator<Step>() {
            @Override
            public Step createFromParcel(Parcel source) {
                JsonArray step = JsonParser.parseString(source.readString()).getAsJsonArray();
                JsonArray value = JsonParser.parseString(source.readString()).getAsJsonArray();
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
