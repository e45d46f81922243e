/*
 * Holds the buttons of a button prompt in the on-boarding flow. evaluate reports the preceding
 * value to the listener with continue set, and the buttons are read through getButtons.
 */
package com.aldevex.chat.on_boarding.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.aldevex.widgets.ChatButton;

import java.util.ArrayList;
import java.util.List;

public class OnBoardingButtons implements OnBoardingAction {
    private List<ChatButton> buttons = new ArrayList<>();

    public OnBoardingButtons(JsonArray actions, OnBoardingAction followUp) {
        // Starts at index 1 and keeps only JSON objects, each becoming a ChatButton that shares
        // the same follow-up action; other elements are dropped, so the list may be empty.
        for (int i = 1; i < actions.size(); i++) {
            JsonElement temp = actions.get(i);
            if (temp.isJsonObject())
                buttons.add(new ChatButton(temp.getAsJsonObject(), followUp));
        }
    }

    public List<ChatButton> getButtons() {
        return buttons;
    }

    @Override
    public void evaluate(JsonElement preceedingValue, ActionListener listener) {
        listener.onActionEvaluated(this, preceedingValue, true);
    }

    @Override
    public ActionType getType() {
        return ActionType.BUTTON;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the count and then each button; this class does not write the follow-up itself,
        // so what survives a round trip is whatever each ChatButton parcels.
        dest.writeInt(this.buttons.size());
        for (ChatButton button : this.buttons)
            dest.writeParcelable(button, 0);
    }

    /**
     * Keeps the given list as is, without copying; CREATOR passes in the list it rebuilt.
     */
    OnBoardingButtons(List<ChatButton> buttons) {
        this.buttons = buttons;
    }

    public static final Parcelable.Creator<OnBoardingButtons> CREATOR = new Parcelable.Creator<OnBoardingButtons>() {
        @Override
        public OnBoardingButtons createFromParcel(Parcel source) {
            List<ChatButton> buttons = new ArrayList<>();
            int size = source.readInt();
            for (int i = 0; i < size; i++)
                buttons.add((ChatButton) source.readParcelable(ChatButton.class.getClassLoader()));

            return new OnBoardingButtons(buttons);
        }

        @Override
        public OnBoardingButtons[] newArray(int size) {
            return new OnBoardingButtons[size];
        }
    };
}
