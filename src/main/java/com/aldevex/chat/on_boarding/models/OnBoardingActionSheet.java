/*
 * Runs a nested list of on-boarding actions as a single sheet and continues with a follow-up
 * action once the sheet's event arrives. The first evaluate builds the nested chain with this
 * sheet as its continuation and runs it. Any later evaluate, or one with no nested actions, just
 * reports the preceding value to the listener. onEvent passes the event result into the follow-up,
 * and the started flag is parceled so a restored sheet does not run its nested actions again.
 */
package com.aldevex.chat.on_boarding.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.aldevex.chat.exceptions.ChatPermissionException;
import com.aldevex.chat.utils.ChatJsonParser;

public class OnBoardingActionSheet implements OnBoardingAction, OnBoardingEventHandler {
    /**
     * Sheet kinds keyed by their script strings; note that CONFIRM's string is "phone-number".
     */
    public enum ActionSheetType {
        BROKER_LOGIN        ("broker-login"),
        CHOOSE_MLS          ("choose-mls"),
        CONFIRM             ("phone-number"),
        CREATE_ACCOUNT      ("create-account"),
        LOGIN               ("login"),
        MLS_CREDENTIALS     ("mls-credentials"),
        VERIFY              ("enter-verification");

        private String mName;

        ActionSheetType(String name) {
            mName = name;
        }

        String getName() {
            return mName;
        }

        /**
         * An unknown or null name gives null, which sheetType may then hold.
         */
        public static ActionSheetType getValue(String name) {
            for (ActionSheetType type : values()) {
                if (type.getName().equals(name))
                    return type;
            }

            return null;
        }
    }

    private ActionSheetType sheetType;
    private OnBoardingAction followUp;
    private JsonArray sheetActions;
    private boolean started;

    /**
     * Index 1 must be a string naming the sheet type. Nested actions are read from index 2 only
     * when the array has exactly three elements, so a two-element array gives an empty
     * sheetActions and evaluate reports at once.
     */
    public OnBoardingActionSheet(JsonArray actions, OnBoardingAction followUp) {
        sheetType = ActionSheetType.getValue(actions.get(1).getAsString());
        this.followUp = followUp;

        if (actions.size() == 3)
            sheetActions = actions.get(2).getAsJsonArray();
        else
            sheetActions = new JsonArray();
    }

    public ActionSheetType getSheetType() {
        return sheetType;
    }

    @Override
    public void evaluate(JsonElement preceedingValue, ActionListener listener) throws ChatPermissionException {
        if (started || sheetActions.size() == 0) {
            listener.onActionEvaluated(this, preceedingValue, true);
        } else {
            // Set before the chain is built, so any later evaluate on this sheet, including one
            // reached through the nested chain, goes straight to the listener.
            started = true;
            OnBoardingAction action = ChatJsonParser.buildAction(sheetActions, this);
            action.evaluate(preceedingValue, listener);
        }
    }

    @Override
    public ActionType getType() {
        return ActionType.ACTION_SHEET;
    }

    @Override
    public void onEvent(JsonElement result, ActionListener listener, boolean shouldContinue) throws ChatPermissionException {
        // The shouldContinue flag is ignored here; the follow-up alone decides what comes next.
        if (followUp == null)
            throw new ChatPermissionException(true);

        followUp.evaluate(result, listener);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in this order: started flag, type string (null for an unknown type), nested
        // actions as JSON text, then the follow-up. createFromParcel reads them in the same order
        // and parses the JSON again.
        dest.writeInt(this.started ? 1 : 0);
        dest.writeString(this.sheetType == null ? null : this.sheetType.getName());
        dest.writeString(this.sheetActions.toString());
        dest.writeParcelable(this.followUp, flags);
    }

    /**
     * Takes the type as a string, so a null written for an unknown type comes back as a null
     * sheetType.
     */
    OnBoardingActionSheet(String sheetType, JsonArray sheetActions, boolean started, OnBoardingAction followUp) {
        this.sheetType = ActionSheetType.getValue(sheetType);
        this.followUp = followUp;
        this.sheetActions = sheetActions;
        this.started = started;
    }

    public static final Parcelable.Creator<OnBoardingActionSheet> CREATOR = new Parcelable.Creator<OnBoardingActionSheet>() {
        @Override
        public OnBoardingActionSheet createFromParcel(Parcel source) {
            boolean started = source.readInt() == 1;
            String sheetType = source.readString();
            JsonParser parser = new JsonParser();
            JsonArray sheetActions = parser.parse(source.readString()).getAsJsonArray();
            OnBoardingAction followUp = source.readParcelable(OnBoardingAction.class.getClassLoader());
            return new OnBoardingActionSheet(sheetType, sheetActions, started, followUp);
        }

        @Override
        public OnBoardingActionSheet[] newArray(int size) {
            return new OnBoardingActionSheet[size];
        }
    };
}
