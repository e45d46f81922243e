/*
 * A chat reply option that combines a label, an action evaluated when the option is chosen through
 * onEvent, a background color derived from a button type, and a lazily inflated Button view cached
 * until clearButton. It is built either from JSON, where a "label" is required and an optional
 * "action" array is parsed with ChatJsonParser or replaced by a terminator, or directly from a
 * label and action. The parcel creator uses the direct form, and only label and action are
 * parcelled. A restored button therefore has color 0 and is not stacked.
 */
package com.aldevex.widgets;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.widget.Button;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.aldevex.LayoutRes;
import com.aldevex.chat.exceptions.ChatPermissionException;
import com.aldevex.chat.utils.ChatJsonParser;
import com.aldevex.chat.on_boarding.models.OnBoardingAction;
import com.aldevex.chat.on_boarding.models.OnBoardingEventHandler;
import com.aldevex.chat.on_boarding.models.OnBoardingTerminator;

public class ChatButton implements OnBoardingEventHandler, Parcelable {

    private String label;
    private Button button;

    private int backgroundColor;

    private OnBoardingAction action;

    public ChatButton(JsonObject chat, OnBoardingAction script) {
        this(chat, script, -1);
    }

    public ChatButton(JsonObject chat, OnBoardingAction script, int buttonType) {
        // The JSON must contain "label": Gson's get returns null for a missing key, and
        // getAsString would then fail.
        label = chat.get("label").getAsString();

        if (chat.has("action")) {
            action = ChatJsonParser.buildAction(chat.get("action").getAsJsonArray(), script);
        } else {
            action = new OnBoardingTerminator();
        }

        // The two-argument constructor passes -1, which yields color 0 and makes isStacked false.
        backgroundColor = colorForType(buttonType);
    }

    public ChatButton(String label) {
        this.label = label;
    }

    public ChatButton(String label, OnBoardingAction action) {
        this.label = label;
        this.action = action;
    }

    /**
     * Types -1, 0, 1 and 2 each map to the fixed values below, and any other type gets 0xFFFFFFFF.
     */
    private int colorForType(int buttonType) {
        if (buttonType == -1) {
            return 0;
        } else if (buttonType == 0) {
            return 0xFFD4D4D4;
        } else if (buttonType == 1) {
            return 0xFFE8E8E8;
        } else if (buttonType == 2) {
            return 0xFFF7F7F7;
        }

        return 0xFFFFFFFF;
    }

    @SuppressLint("InflateParams")
    public Button createButton(LayoutInflater inflater) {
        // The view is inflated once, with no parent, and reused; each call still resets the text.
        // The stacked layout is chosen whenever backgroundColor is non-zero.
        if (button == null) {
            button = (Button) inflater.inflate(isStacked() ? LayoutRes.view_chat_button_stacked : LayoutRes.view_chat_button, null);
        }
        button.setText(label);
        return button;
    }

    @Override
    public boolean equals(Object o) {
        boolean same = false;

        if (o != null && o instanceof ChatButton) {
            ChatButton otherButton = (ChatButton) o;
            // A null action, as with the label-only constructor, only matches another null action.
            same = (action == null ? otherButton.action == null : action.equals(otherButton.action))
                    && otherButton.label.equals(label);
        }

        return same;
    }

    @Override
    public int hashCode() {
        int hash = label.hashCode();
        hash *= 31;

        // Combines the label's hash times 31 with the action's hash, or 0 for a null action,
        // matching the two fields compared in equals.
        return hash + (action != null ? action.hashCode() : 0);
    }

    @Override
    public void onEvent(JsonElement response, OnBoardingAction.ActionListener listener, boolean traversal) throws ChatPermissionException {

        // A button built without an action does nothing when chosen.
        if (action != null) {
            action.evaluate(response, listener);
        }
    }

    /**
     * Drops the cached view, so the next createButton inflates a new one.
     */
    public void clearButton() {
        button = null;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public String getLabel() {
        return label;
    }

    public boolean isStacked() {
        return backgroundColor != 0;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // Only the label and action are written; the background color and cached view are not.
        dest.writeString(label);
        dest.writeParcelable(action, flags);
    }

    public static final Creator<ChatButton> CREATOR = new Creator<ChatButton>() {
        public ChatButton createFromParcel(Parcel in) {
            String label = in.readString();
            OnBoardingAction action = in.readParcelable(OnBoardingAction.class.getClassLoader());
            return new ChatButton(label, action);
        }

        public ChatButton[] newArray(int size) {
            return new ChatButton[size];
        }
    };
}
