/*
 * Posts a deep link on the app event bus as the on-boarding chain passes through this step, then
 * continues with the next action, handing it the preceding value unchanged.
 */
package com.aldevex.chat.on_boarding.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.aldevex.chat.exceptions.ChatPermissionException;
import com.aldevex.events.PushEventBus;
import com.aldevex.models.DeepLink;

public class OnBoardingDeepLink implements OnBoardingAction {

    private final DeepLink link;
    private final OnBoardingAction next;

    public OnBoardingDeepLink(JsonArray actions, OnBoardingAction next) {
        // Index 1 of the script array must be the link string.
        link = new DeepLink(actions.get(1).getAsString());
        this.next = next;
    }

    @Override
    public void evaluate(JsonElement preceedingValue, ActionListener listener) throws ChatPermissionException {
        // This check runs before posting, so no link is sent when the chain cannot continue.
        if (next == null)
            throw new ChatPermissionException(true);

        PushEventBus.post(link);
        next.evaluate(preceedingValue, listener);
    }

    @Override
    public ActionType getType() {
        return ActionType.DEEP_LINK_WHEN_COMPLETE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written as the link and then next; CREATOR reads them in that order and builds the
        // object through the two-argument constructor.
        dest.writeParcelable(this.link, flags);
        dest.writeParcelable(this.next, flags);
    }

    public OnBoardingDeepLink(DeepLink link, OnBoardingAction next) {
        this.link = link;
        this.next = next;
    }

    public static final Parcelable.Creator<OnBoardingDeepLink> CREATOR = new Parcelable.Creator<OnBoardingDeepLink>() {
        @Override
        public OnBoardingDeepLink createFromParcel(Parcel source) {
            DeepLink link = source.readParcelable(DeepLink.class.getClassLoader());
            OnBoardingAction next = source.readParcelable(OnBoardingDeepLink.class.getClassLoader());
            return new OnBoardingDeepLink(link, next);
        }

        @Override
        public OnBoardingDeepLink[] newArray(int size) {
            return new OnBoardingDeepLink[size];
        }
    };
}
