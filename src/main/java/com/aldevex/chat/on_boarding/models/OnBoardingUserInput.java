/*
 * A two-phase step: evaluate only reports the step to the listener, and the typed text comes back
 * through onEvent, which passes it to next. The config object from the node is kept whole and read
 * by the getters each time they are called, with defaults for missing or mistyped keys. It is
 * parcelled as JSON text followed by next.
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
 * Asks the user to type an answer: ["user-input", {"keyboard": "email"|"name"|"number"|"phone"|
 * "standard", "mask": bool, "validation": data type, "hint": text, "skippable": bool}]. The typed
 * text (an empty string when skipped) goes on to the next step.
 */
public class OnBoardingUserInput implements OnBoardingAction, OnBoardingEventHandler {
    public enum KeyboardType {
        EMAIL,
        NAME,
        NUMBER,
        PHONE,
        STANDARD
    }

    private final JsonObject config;
    private final OnBoardingAction next;

    public OnBoardingUserInput(JsonArray node, OnBoardingAction next) {
        // A missing or non-object second element gives an empty config, so every getter returns
        // its default (STANDARD, false or null).
        this(node.size() > 1 && node.get(1).isJsonObject() ? node.get(1).getAsJsonObject() : new JsonObject(), next);
    }

    /**
     * Shared by the public constructor and CREATOR, which already has the config object.
     */
    private OnBoardingUserInput(JsonObject config, OnBoardingAction next) {
        this.config = config;
        this.next = next;
    }

    /**
     * Returns null for a missing key or for an object, array or JSON null value; a number comes
     * back as its text.
     */
    private String getString(String key) {
        JsonElement value = config.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    public KeyboardType getKeyboardType() {
        String keyboard = getString("keyboard");
        if (keyboard != null) {
            for (KeyboardType type : KeyboardType.values()) {
                // Matching ignores case, so "Email" and "EMAIL" both give EMAIL; an unknown word
                // such as "date" falls through to STANDARD.
                if (type.name().equalsIgnoreCase(keyboard)) {
                    return type;
                }
            }
        }
        return KeyboardType.STANDARD;
    }

    /**
     * True when the typed text is to be masked (a password).
     */
    public boolean getKeyboardVariant() {
        JsonElement mask = config.get("mask");
        // Gson reads a string primitive with Boolean.parseBoolean, so "true" in any case counts,
        // while a number such as 1 gives false.
        return mask != null && mask.isJsonPrimitive() && mask.getAsBoolean();
    }

    public String getValidation() {
        return getString("validation");
    }

    public String getHint() {
        return getString("hint");
    }

    public boolean isSkippable() {
        JsonElement skippable = config.get("skippable");
        // Read the same way as mask: a missing or non-boolean value means the input cannot be
        // skipped.
        return skippable != null && skippable.isJsonPrimitive() && skippable.getAsBoolean();
    }

    @Override
    public ActionType getType() {
        return ActionType.USER_INPUT;
    }

    @Override
    public void evaluate(JsonElement preceedingValue, ActionListener listener) {
        listener.onActionEvaluated(this, preceedingValue, true);
    }

    @Override
    public void onEvent(JsonElement result, ActionListener listener, boolean shouldContinue) throws ChatPermissionException {
        // Throws before passing the text on when no next action exists.
        if (next == null) {
            throw new ChatPermissionException(true);
        }
        next.evaluate(result, listener);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(config.toString());
        dest.writeParcelable(next, flags);
    }

    public static final Parcelable.Creator<OnBoardingUserInput> CREATOR = new Parcelable.Creator<OnBoardingUserInput>() {
        @Override
        public OnBoardingUserInput createFromParcel(Parcel source) {
            JsonObject config = JsonParser.parseString(source.readString()).getAsJsonObject();
            OnBoardingAction next = source.readParcelable(OnBoardingAction.class.getClassLoader());
            return new OnBoardingUserInput(config, next);
        }

        @Override
        public OnBoardingUserInput[] newArray(int size) {
            return new OnBoardingUserInput[size];
        }
    };
}
