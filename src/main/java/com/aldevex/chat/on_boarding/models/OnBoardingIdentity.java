/*
 * Passes the incoming value, whatever it is (null included), straight to the next action without
 * looking at it.
 */
package com.aldevex.chat.on_boarding.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonElement;
import com.aldevex.chat.exceptions.ChatPermissionException;

/**
 * Passes the value on unchanged: ["identity"].
 */
public class OnBoardingIdentity implements OnBoardingAction {
    private final OnBoardingAction next;

    public OnBoardingIdentity(OnBoardingAction next) {
        this.next = next;
    }

    @Override
    public ActionType getType() {
        return ActionType.IDENTITY;
    }

    @Override
    public void evaluate(JsonElement preceedingValue, ActionListener listener) throws ChatPermissionException {
        // The check comes first, so a missing next step throws a ChatPermissionException built
        // with true rather than a NullPointerException.
        if (next == null) {
            throw new ChatPermissionException(true);
        }
        next.evaluate(preceedingValue, listener);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // With no node and no flags, the next action is the only state to parcel. The creator
        // rebuilds the action from it alone.
        dest.writeParcelable(next, flags);
    }

    public static final Parcelable.Creator<OnBoardingIdentity> CREATOR = new Parcelable.Creator<OnBoardingIdentity>() {
        @Override
        public OnBoardingIdentity createFromParcel(Parcel source) {
            return new OnBoardingIdentity((OnBoardingAction) source.readParcelable(OnBoardingAction.class.getClassLoader()));
        }

        @Override
        public OnBoardingIdentity[] newArray(int size) {
            return new OnBoardingIdentity[size];
        }
    };
}
