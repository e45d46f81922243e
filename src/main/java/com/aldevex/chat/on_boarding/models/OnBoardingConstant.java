/*
 * Puts a fixed JSON value into the chain: evaluate ignores the preceding value and hands its
 * stored value to the next action.
 */
package com.aldevex.chat.on_boarding.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.aldevex.chat.exceptions.ChatPermissionException;

public class OnBoardingConstant implements OnBoardingAction {
    private final JsonElement value;
    private final OnBoardingAction next;

    public OnBoardingConstant(JsonElement value, OnBoardingAction next) {
        this.value = value;
        this.next = next;
    }

    @Override
    public void evaluate(JsonElement preceedingValue, ActionListener listener) throws ChatPermissionException {
        // Checked before anything runs, since without a next action the chain cannot go on.
        if (next == null)
            throw new ChatPermissionException(true);

        next.evaluate(value, listener);
    }

    @Override
    public ActionType getType() {
        return ActionType.CONSTANT;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The value travels as JSON text that CREATOR parses back with JsonParser, followed by
        // next in the same order.
        dest.writeString(this.value.toString());
        dest.writeParcelable(this.next, 0);
    }

    public static final Parcelable.Creator<OnBoardingConstant> CREATOR = new Parcelable.Creator<OnBoardingConstant>() {
        @Override
        public OnBoardingConstant createFromParcel(Parcel source) {
            JsonElement value = new JsonParser().parse(source.readString());
            OnBoardingAction next = source.readParcelable(OnBoardingAction.class.getClassLoader());
            return new OnBoardingConstant(value, next);
        }

        @Override
        public OnBoardingConstant[] newArray(int size) {
            return new OnBoardingConstant[size];
        }
    };
}
