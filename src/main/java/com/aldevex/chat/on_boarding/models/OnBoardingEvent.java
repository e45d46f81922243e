/*
 * Logs one analytics event built from the script's own arguments, then hands the incoming value,
 * untouched, to the next action. Category, action and label are read from positions 1 to 3 of the
 * node. The chain is written to a Parcel as the node's JSON text plus the next action, and is
 * rebuilt from the same two parts.
 */
package com.aldevex.chat.on_boarding.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.aldevex.analytics.HsAnalytics;
import com.aldevex.chat.exceptions.ChatPermissionException;

/**
 * Reports an analytics event: ["event", category, action, label?]. The value goes on unchanged.
 */
public class OnBoardingEvent implements OnBoardingAction {
    private final JsonArray node;
    private final OnBoardingAction next;

    public OnBoardingEvent(JsonArray node, OnBoardingAction next) {
        this.node = node;
        this.next = next;
    }

    @Override
    public ActionType getType() {
        return ActionType.EVENT;
    }

    @Override
    public void evaluate(JsonElement preceedingValue, ActionListener listener) throws ChatPermissionException {
        // With no next action, the step throws a ChatPermissionException built with true instead
        // of logging anything.
        if (next == null) {
            throw new ChatPermissionException(true);
        }
        // An argument counts only if it is present and is a JSON primitive. Otherwise category
        // falls back to "onboarding", and action and label fall back to null. For ["event",
        // "signup", "tap"] this logs category "signup", action "tap" and label null.
        String category = node.size() > 1 && node.get(1).isJsonPrimitive() ? node.get(1).getAsString() : "onboarding";
        String action = node.size() > 2 && node.get(2).isJsonPrimitive() ? node.get(2).getAsString() : null;
        String label = node.size() > 3 && node.get(3).isJsonPrimitive() ? node.get(3).getAsString() : null;
        HsAnalytics.logEvent(category, action, label);
        next.evaluate(preceedingValue, listener);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(node.toString());
        dest.writeParcelable(next, flags);
    }

    public static final Parcelable.Creator<OnBoardingEvent> CREATOR = new Parcelable.Creator<OnBoardingEvent>() {
        @Override
        public OnBoardingEvent createFromParcel(Parcel source) {
            JsonArray node = JsonParser.parseString(source.readString()).getAsJsonArray();
            OnBoardingAction next = source.readParcelable(OnBoardingAction.class.getClassLoader());
            return new OnBoardingEvent(node, next);
        }

        @Override
        public OnBoardingEvent[] newArray(int size) {
            return new OnBoardingEvent[size];
        }
    };
}
