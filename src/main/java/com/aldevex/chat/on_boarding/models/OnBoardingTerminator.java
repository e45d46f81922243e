/*
 * Marks the end of a script: it holds no state and has no next action, so evaluation only reports
 * this step and the value that reached it to the listener. Its parcel is empty and CREATOR returns
 * a fresh instance, which is enough because all instances behave the same.
 */
package com.aldevex.chat.on_boarding.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonElement;

/**
 * The end of every script: reports itself, and the presenter finishes the onboarding with the
 * credentials gathered on the way.
 */
public class OnBoardingTerminator implements OnBoardingAction {

    public OnBoardingTerminator() {
    }

    @Override
    public ActionType getType() {
        return ActionType.TERMINATOR;
    }

    @Override
    public void evaluate(JsonElement preceedingValue, ActionListener listener) {
        listener.onActionEvaluated(this, preceedingValue, true);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Nothing to write; createFromParcel reads nothing back to match.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Parcelable.Creator<OnBoardingTerminator> CREATOR = new Parcelable.Creator<OnBoardingTerminator>() {
        @Override
        public OnBoardingTerminator createFromParcel(Parcel source) {
            return new OnBoardingTerminator();
        }

        @Override
        public OnBoardingTerminator[] newArray(int size) {
            return new OnBoardingTerminator[size];
        }
    };
}
