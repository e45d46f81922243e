/*
 * Chooses one of two optional branches by checking whether a feature name is a known action type
 * or action sheet type. The chosen branch is built from its JSON node with next as its
 * continuation, so both paths rejoin next. When the chosen branch is missing or is not an array,
 * the value goes straight to next. The node is parcelled as JSON text, then next.
 */
package com.aldevex.chat.on_boarding.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.aldevex.chat.exceptions.ChatPermissionException;
import com.aldevex.chat.utils.ChatJsonParser;

/**
 * Branches on what this app understands: ["supports", feature, then, else?]. A feature is a
 * script tag or an action sheet name; "then" and "else" are action nodes continuing with next\n * (no "else" goes straight on).
 */
public class OnBoardingSupports implements OnBoardingAction {
    private final JsonArray node;
    private final OnBoardingAction next;

    public OnBoardingSupports(JsonArray node, OnBoardingAction next) {
        this.node = node;
        this.next = next;
    }

    @Override
    public ActionType getType() {
        return ActionType.SUPPORTS;
    }

    @Override
    public void evaluate(JsonElement preceedingValue, ActionListener listener) throws ChatPermissionException {
        // Checked before the feature is looked at, so even an unsupported feature with no branch
        // throws when next is missing.
        if (next == null) {
            throw new ChatPermissionException(true);
        }
        String feature = node.size() > 1 && node.get(1).isJsonPrimitive() ? node.get(1).getAsString() : "";
        boolean supported = ActionType.getActionType(feature) != null
                || OnBoardingActionSheet.ActionSheetType.getValue(feature) != null;
        // Element 2 is the supported branch and element 3 the other. Example: ["supports", f, A]
        // with f not known picks index 3, but the node has only 3 elements, so next runs directly
        // with the value unchanged.
        int branch = supported ? 2 : 3;
        if (node.size() > branch && node.get(branch).isJsonArray()) {
            // The branch action is built fresh on each evaluation, so nothing of it is stored in
            // this object or its parcel.
            ChatJsonParser.buildAction(node.get(branch).getAsJsonArray(), next).evaluate(preceedingValue, listener);
        } else {
            next.evaluate(preceedingValue, listener);
        }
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

    public static final Parcelable.Creator<OnBoardingSupports> CREATOR = new Parcelable.Creator<OnBoardingSupports>() {
        @Override
        public OnBoardingSupports createFromParcel(Parcel source) {
            JsonArray node = JsonParser.parseString(source.readString()).getAsJsonArray();
            OnBoardingAction next = source.readParcelable(OnBoardingAction.class.getClassLoader());
            return new OnBoardingSupports(node, next);
        }

        @Override
        public OnBoardingSupports[] newArray(int size) {
            return new OnBoardingSupports[size];
        }
    };
}
