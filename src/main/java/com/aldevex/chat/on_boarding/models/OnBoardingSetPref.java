/*
 * Writes the value reaching this step into the app's shared preferences under the key named in the
 * node, then passes the same value on to the next action. Strings are stored as their text, other
 * primitives as their string form, objects and arrays as JSON text, and a null or JSON null
 * removes the key. Parcelling writes the node text and then next, and reading follows the same
 * order.
 */
package com.aldevex.chat.on_boarding.models;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.aldevex.BaseApplication;
import com.aldevex.chat.exceptions.ChatPermissionException;

/**
 * Stores the current value as a preference: ["set-pref", "key"] (a string as it is, anything
 * else as JSON text; null removes it). The value goes on unchanged.
 */
public class OnBoardingSetPref implements OnBoardingAction {
    private final JsonArray node;
    private final OnBoardingAction next;

    public OnBoardingSetPref(JsonArray node, OnBoardingAction next) {
        this.node = node;
        this.next = next;
    }

    @Override
    public ActionType getType() {
        return ActionType.SET_PREF;
    }

    @Override
    public void evaluate(JsonElement preceedingValue, ActionListener listener) throws ChatPermissionException {
        if (next == null) {
            throw new ChatPermissionException(true);
        }
        // A missing or non-primitive key means nothing is written, but the value still goes on to
        // next; a numeric key such as 7 is used as "7".
        String key = node.size() > 1 && node.get(1).isJsonPrimitive() ? node.get(1).getAsString() : null;
        if (key != null) {
            SharedPreferences.Editor editor = BaseApplication.getPreferences().edit();
            if (preceedingValue == null || preceedingValue.isJsonNull()) {
                editor.remove(key);
            } else if (preceedingValue.isJsonPrimitive()) {
                editor.putString(key, preceedingValue.getAsString());
            } else {
                editor.putString(key, preceedingValue.toString());
            }
            // apply() queues the write and returns without waiting for it to reach disk, so next
            // runs straight away.
            editor.apply();
        }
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

    public static final Parcelable.Creator<OnBoardingSetPref> CREATOR = new Parcelable.Creator<OnBoardingSetPref>() {
        @Override
        public OnBoardingSetPref createFromParcel(Parcel source) {
            JsonArray node = JsonParser.parseString(source.readString()).getAsJsonArray();
            OnBoardingAction next = source.readParcelable(OnBoardingAction.class.getClassLoader());
            return new OnBoardingSetPref(node, next);
        }

        @Override
        public OnBoardingSetPref[] newArray(int size) {
            return new OnBoardingSetPref[size];
        }
    };
}
