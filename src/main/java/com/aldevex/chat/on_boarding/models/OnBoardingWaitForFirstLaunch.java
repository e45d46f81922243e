/*
 * A two-phase step that only reports itself to the listener, and continues to next when the
 * listener later calls onEvent with the result. The node is reduced to one number at construction,
 * so the parcel holds only the seconds and next.
 */
package com.aldevex.chat.on_boarding.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.aldevex.chat.exceptions.ChatPermissionException;

/**
 * Waits for the details of the first launch (the agent the app was installed through):
 * ["wait-for-first-launch-details", seconds]. The script goes on when they arrive or after the
 * given seconds (5 when not given).
 */
public class OnBoardingWaitForFirstLaunch implements OnBoardingAction, OnBoardingEventHandler {
    private final int waitSeconds;
    private final OnBoardingAction next;

    public OnBoardingWaitForFirstLaunch(JsonArray node, OnBoardingAction next) {
        // A missing or non-primitive second element gives 5; Gson's getAsInt truncates a
        // fractional number, so 7.9 becomes 7.
        this(node.size() > 1 && node.get(1).isJsonPrimitive() ? node.get(1).getAsInt() : 5, next);
    }

    private OnBoardingWaitForFirstLaunch(int waitSeconds, OnBoardingAction next) {
        this.waitSeconds = waitSeconds;
        this.next = next;
    }

    /**
     * This class starts no timer; it only holds the seconds for whoever handles the step.
     */
    public int getWaitSeconds() {
        return waitSeconds;
    }

    @Override
    public ActionType getType() {
        return ActionType.WAIT_FOR_FIRST_LAUNCH_DETAILS;
    }

    @Override
    public void evaluate(JsonElement preceedingValue, ActionListener listener) {
        listener.onActionEvaluated(this, preceedingValue, true);
    }

    @Override
    public void onEvent(JsonElement result, ActionListener listener, boolean shouldContinue) throws ChatPermissionException {
        // Checked only when the event arrives, so a missing next is not noticed at evaluate time.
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
        // Read back in the same order by createFromParcel: seconds, then next.
        dest.writeInt(waitSeconds);
        dest.writeParcelable(next, flags);
    }

    public static final Parcelable.Creator<OnBoardingWaitForFirstLaunch> CREATOR = new Parcelable.Creator<OnBoardingWaitForFirstLaunch>() {
        @Override
        public OnBoardingWaitForFirstLaunch createFromParcel(Parcel source) {
            int waitSeconds = source.readInt();
            OnBoardingAction next = source.readParcelable(OnBoardingAction.class.getClassLoader());
            return new OnBoardingWaitForFirstLaunch(waitSeconds, next);
        }

        @Override
        public OnBoardingWaitForFirstLaunch[] newArray(int size) {
            return new OnBoardingWaitForFirstLaunch[size];
        }
    };
}
