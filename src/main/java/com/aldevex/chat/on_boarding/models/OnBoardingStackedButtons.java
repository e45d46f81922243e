/*
 * Builds one ChatButton per object in the node, skipping element 0 (the tag) and any non-object
 * elements, and gives each button the same follow-up action. Evaluation runs nothing itself; it
 * reports this step and the incoming value to the listener. A parcel holds only the button count
 * followed by each button, and the action node itself is not kept.
 */
package com.aldevex.chat.on_boarding.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.aldevex.widgets.ChatButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Like "buttons", but one button per row, in shades of grey from the first to the third:
 * ["stacked-buttons", {"label", "action"?}, ...].
 */
public class OnBoardingStackedButtons implements OnBoardingAction {
    private List<ChatButton> buttons = new ArrayList<>();

    public OnBoardingStackedButtons(JsonArray actions, OnBoardingAction followUp) {
        for (int i = 1; i < actions.size(); i++) {
            JsonElement button = actions.get(i);
            if (button.isJsonObject()) {
                // The third argument is the shade index, capped at 2: four button objects get 0,
                // 1, 2 and 2. It counts buttons added so far, so a skipped non-object element does
                // not use up a shade.
                buttons.add(new ChatButton(button.getAsJsonObject(), followUp, Math.min(buttons.size(), 2)));
            }
        }
    }

    /**
     * Used only by CREATOR, taking the list as read from the parcel.
     */
    private OnBoardingStackedButtons(List<ChatButton> buttons) {
        this.buttons = buttons;
    }

    public List<ChatButton> getButtons() {
        return buttons;
    }

    @Override
    public ActionType getType() {
        return ActionType.STACKED_BUTTONS;
    }

    @Override
    public void evaluate(JsonElement preceedingValue, ActionListener listener) {
        listener.onActionEvaluated(this, preceedingValue, true);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The count goes first so createFromParcel knows how many buttons to read back.
        dest.writeInt(buttons.size());
        for (ChatButton button : buttons) {
            dest.writeParcelable(button, 0);
        }
    }

    public static final Parcelable.Creator<OnBoardingStackedButtons> CREATOR = new Parcelable.Creator<OnBoardingStackedButtons>() {
        @Override
        public OnBoardingStackedButtons createFromParcel(Parcel source) {
            List<ChatButton> buttons = new ArrayList<>();
            int size = source.readInt();
            for (int i = 0; i < size; i++) {
                buttons.add((ChatButton) source.readParcelable(ChatButton.class.getClassLoader()));
            }
            return new OnBoardingStackedButtons(buttons);
        }

        @Override
        public OnBoardingStackedButtons[] newArray(int size) {
            return new OnBoardingStackedButtons[size];
        }
    };
}
