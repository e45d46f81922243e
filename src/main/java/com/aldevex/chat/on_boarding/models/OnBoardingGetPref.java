/*
 * Reads one entry from the app's SharedPreferences, named by the node's second element, and
 * converts it to a JSON value. That value goes to the next action in place of the incoming value,
 * which is dropped. Parceling keeps the node as JSON text together with the next action.
 */
package com.aldevex.chat.on_boarding.models;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.aldevex.BaseApplication;
import com.aldevex.chat.exceptions.ChatPermissionException;

/**
 * Reads a stored preference: ["get-pref", "key"]. A missing one gives JSON null.
 */
public class OnBoardingGetPref implements OnBoardingAction {
    private final JsonArray node;
    private final OnBoardingAction next;

    public OnBoardingGetPref(JsonArray node, OnBoardingAction next) {
        this.node = node;
        this.next = next;
    }

    @Override
    public ActionType getType() {
        return ActionType.GET_PREF;
    }

    @Override
    public void evaluate(JsonElement preceedingValue, ActionListener listener) throws ChatPermissionException {
        if (next == null) {
            throw new ChatPermissionException(true);
        }
        // A missing or non-string key becomes "", which yields JSON null unless an entry is stored
        // under that name.
        String key = node.size() > 1 && node.get(1).isJsonPrimitive() ? node.get(1).getAsString() : "";
        SharedPreferences prefs = BaseApplication.getPreferences();
        // Reading through getAll() gives the stored object in whatever type it was saved with, so
        // no typed getter has to be chosen in advance.
        Object stored = prefs.getAll().get(key);
        JsonElement result;
        // Booleans and numbers (int, long, float) keep their JSON type, so a stored 3 becomes the
        // number 3, not the string "3".
        if (stored instanceof Boolean) {
            result = new JsonPrimitive((Boolean) stored);
        } else if (stored instanceof Number) {
            result = new JsonPrimitive((Number) stored);
        } else if (stored != null) {
            result = new JsonPrimitive(stored.toString());
        } else {
            result = JsonNull.INSTANCE;
        }
        next.evaluate(result, listener);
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

    public static final Parcelable.Creator<OnBoardingGetPref> CREATOR = new Parcelable.Creator<OnBoardingGetPref>() {
        @Override
        public OnBoardingGetPref createFromParcel(Parcel source) {
            JsonArray node = JsonParser.parseString(source.readString()).getAsJsonArray();
            OnBoardingAction next = source.readParcelable(OnBoardingAction.class.getClassLoader());
            return new OnBoardingGetPref(node, next);
        }

        @Override
        public OnBoardingGetPref[] newArray(int size) {
            return new OnBoardingGetPref[size];
        }
    };
}
