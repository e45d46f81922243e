/*
 * Adds the device owner's name, read from the contacts profile, to a copy of the incoming object
 * and hands that copy on. Reading the profile needs READ_CONTACTS. The first refusal is thrown as
 * a ChatPermissionException carrying this action, the incoming value and the permission list.
 * After that, permissionRequested makes any later refusal continue without a name. The flag is
 * parceled, so a restored action does not throw for a refusal again.
 */
package com.aldevex.chat.on_boarding.models;

import android.Manifest;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.aldevex.BaseApplication;
import com.aldevex.chat.ContactsHelper;
import com.aldevex.chat.exceptions.ChatPermissionException;
import com.aldevex.exceptions.PermissionDeniedException;
import com.aldevex.util.PermissionHelper;

/**
 * Guesses the user's name from the owner's entry in the device contacts: ["guess-name"]. The
 * value goes on as an object with "first-name" and "last-name" added (or "name" when only a full
 * name is known). The contacts permission is asked for once; without it nothing is added.
 */
public class OnBoardingGuessName implements OnBoardingAction {
    private final OnBoardingAction next;
    /**
     * Set just before the first permission exception is thrown, and never cleared.
     */
    private boolean permissionRequested;

    public OnBoardingGuessName(OnBoardingAction next) {
        this.next = next;
    }

    @Override
    public ActionType getType() {
        return ActionType.GUESS_NAME;
    }

    @Override
    public void evaluate(JsonElement preceedingValue, ActionListener listener) throws ChatPermissionException {
        if (next == null) {
            throw new ChatPermissionException(true);
        }
        // The copy leaves the caller's object unchanged. A null or non-object value is replaced by
        // an empty object, so a string input, for example, is dropped.
        JsonObject result = preceedingValue != null && preceedingValue.isJsonObject()
                ? preceedingValue.getAsJsonObject().deepCopy() : new JsonObject();
        String[] permissions = new String[]{Manifest.permission.READ_CONTACTS};
        try {
            PermissionHelper.requirePermissions(permissions);
            String[] name = ContactsHelper.getProfileContact(BaseApplication.getApp());
            // A two-part result fills "first-name" and "last-name", and a one-part result fills
            // "name". Null or any other length adds nothing, and the copy goes on as it is.
            if (name != null && name.length == 2) {
                result.addProperty("first-name", name[0]);
                result.addProperty("last-name", name[1]);
            } else if (name != null && name.length == 1) {
                result.addProperty("name", name[0]);
            }
        } catch (PermissionDeniedException e) {
            if (!permissionRequested) {
                permissionRequested = true;
                // The exception carries the original preceedingValue rather than the partly built
                // copy.
                throw new ChatPermissionException(this, preceedingValue, permissions);
            }
        }
        next.evaluate(result, listener);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(permissionRequested ? 1 : 0);
        dest.writeParcelable(next, flags);
    }

    public static final Parcelable.Creator<OnBoardingGuessName> CREATOR = new Parcelable.Creator<OnBoardingGuessName>() {
        @Override
        public OnBoardingGuessName createFromParcel(Parcel source) {
            boolean permissionRequested = source.readInt() == 1;
            OnBoardingGuessName action = new OnBoardingGuessName((OnBoardingAction) source.readParcelable(OnBoardingAction.class.getClassLoader()));
            action.permissionRequested = permissionRequested;
            return action;
        }

        @Override
        public OnBoardingGuessName[] newArray(int size) {
            return new OnBoardingGuessName[size];
        }
    };
}
