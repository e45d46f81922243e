/*
 * Turns a dictionary node of the on-boarding script into actions that fill one JsonObject. It
 * starts from a fresh empty object and turns each [key, value] entry into an action node. Each
 * entry is wrapped in a Step that stores the incoming result under the entry's key and then hands
 * that same object on to the next action. Because every Step built here holds the same object, the
 * entries' results accumulate in it in the order the Steps run.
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
 * Builds an object: ["dictionary", [key, value], ...]. Each value is an action node run on the
 * incoming value (or a plain JSON value); its result is stored under its key, and the finished
 * object goes on to next.
 */
public class OnBoardingDictionary extends OnBoardingBuilderAction<JsonObject> {

    public OnBoardingDictionary(JsonArray node, OnBoardingAction next) {
        super(node, next);
    }

    private OnBoardingDictionary(Parcel source) {
        super(source);
    }

    @Override
    public JsonObject extractValue(JsonElement preceedingValue) {
        // The incoming value is ignored; every dictionary starts from an empty object.
        return new JsonObject();
    }

    @Override
    public JsonArray buildCondition(JsonArray step) {
        // An entry without a value yields null.
        if (step.size() < 2) {
            return null;
        }
        JsonElement value = step.get(1);
        // An array headed by a string is taken as an action node and used as it is. An entry like
        // ["count", 3], or one whose array starts with a number such as ["ids", [1, 2]], falls
        // through and is wrapped as a constant.
        if (value.isJsonArray() && value.getAsJsonArray().size() > 0 && value.getAsJsonArray().get(0).isJsonPrimitive()
                && value.getAsJsonArray().get(0).getAsJsonPrimitive().isString()) {
            return value.getAsJsonArray();
        }
        // Everything else (numbers, strings, objects, JSON null, or arrays not headed by a string)
        // becomes a node of the form [constant name, value].
        JsonArray constant = new JsonArray();
        constant.add(ActionType.CONSTANT.getName());
        constant.add(value);
        return constant;
    }

    @Override
    public OnBoardingAction wrapStep(JsonArray step, JsonObject value, OnBoardingAction next) {
        // Each Step receives the same value object, so the results of all entries collect in one
        // JsonObject.
        return new Step(step, value, next);
    }

    @Override
    public ActionType getType() {
        return ActionType.DICTIONARY;
    }

    public static final Parcelable.Creator<OnBoardingDictionary> CREATOR = new Parcelable.Creator<OnBoardingDictionary>() {
        @Override
        public OnBoardingDictionary createFromParcel(Parcel source) {
            return new OnBoardingDictionary(source);
        }

        @Override
        public OnBoardingDictionary[] newArray(int size) {
            return new OnBoardingDictionary[size];
        }
    };

    /**
     * Stores the result of one entry under its key and goes on with the object.
     */
    static class Step implements OnBoardingAction {
        private final JsonArray step;
        private final JsonObject value;
        private final OnBoardingAction next;

        Step(JsonArray step, JsonObject value, OnBoardingAction next) {
            this.step = step;
            this.value = value;
            this.next = next;
        }

        @Override
        public ActionType getType() {
            return ActionType.DICTIONARY;
        }

        @Override
        public void evaluate(JsonElement result, ActionListener listener) throws ChatPermissionException {
            // A Step with nothing after it throws ChatPermissionException(true) instead of storing
            // its result.
            if (next == null) {
                throw new ChatPermissionException(true);
            }
            // The key is the entry's first element. A repeated key replaces the earlier result, as
            // JsonObject.add does.
            value.add(step.get(0).getAsString(), result);
            next.evaluate(value, listener);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // step and value are written as JSON text and parsed back by CREATOR in the same
            // order; next follows as a parcelable.
            dest.writeString(step.toString());
            dest.writeString(value.toString());
            dest.writeParcelable(next, flags);
        }

        public static final Parcelable.Creator<Step> CREATOR = new Parcelable.Creator<Step>() {
            @Override
            public Step createFromParcel(Parcel source) {
                // Reads the three values in writeToParcel's order. Text that is not an array, or
                // not an object, makes getAsJsonArray or getAsJsonObject throw.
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
