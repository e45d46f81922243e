/*
 * Defines one step of the on-boarding script: an action is built from a JSON array, evaluated with
 * the value produced by the step before it, and reports through an ActionListener or passes
 * control to an action it holds. ActionType maps the script's type strings to constants. Because
 * actions are Parcelable, a chain that has only partly run can be saved and restored.
 */
package com.aldevex.chat.on_boarding.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonElement;
import com.aldevex.chat.exceptions.ChatPermissionException;

public interface OnBoardingAction extends Parcelable {
    /**
     * Several constants differ from their strings, for example BUTTON is "buttons" and REQUEST is
     * "http".
     */
    enum ActionType {
        ACTION_SHEET                    ("action-sheet"),
        ACTIONS                         ("actions"),
        BUTTON                          ("buttons"),
        CHOOSE_AUTH_TYPE                ("choose-auth-type"),
        CONSTANT                        ("constant"),
        DEEP_LINK_WHEN_COMPLETE         ("deep-link-when-complete"),
        DICTIONARY                      ("dictionary"),
        EVENT                           ("event"),
        GET_FIELD                       ("get-field"),
        GET_PREF                        ("get-pref"),
        GUESS_NAME                      ("guess-name"),
        IDENTITY                        ("identity"),
        LIST                            ("list"),
        MERGE_DICTIONARIES              ("merge-dictionaries"),
        MESSAGE                         ("message"),
        REMOVE_FIELDS                   ("remove-fields"),
        REQUEST                         ("http"),
        REQUEST_NO_SCRIPT               ("http-noscript"),
        SET_FIELDS                      ("set-fields"),
        SET_PREF                        ("set-pref"),
        SUPPORTS                        ("supports"),
        STACKED_BUTTONS                 ("stacked-buttons"),
        TERMINATOR                      ("terminator"),
        UNKNOWN                         ("unknown"),
        USER_INPUT                      ("user-input"),
        WAIT_FOR_FIRST_LAUNCH_DETAILS   ("wait-for-first-launch-details");

        private String name;

        ActionType(String name) {
            this.name = name;
        }

        String getName() {
            return name;
        }

        /**
         * Needs an exact, case-sensitive match; an unknown or null name returns null rather than
         * UNKNOWN, so callers must check for null.
         */
        public static ActionType getActionType(String name) {
            for (ActionType type : values()) {
                if (type.getName().equals(name))
                    return type;
            }

            return null;
        }
    }

    Parcelable.Creator<OnBoardingAction> CREATOR = new Parcelable.Creator<OnBoardingAction>() {
        @Override
        public OnBoardingAction createFromParcel(Parcel source) {
            return null;
        }

        @Override
        public OnBoardingAction[] newArray(int size) {
            return new OnBoardingAction[size];
        }
    };

    ActionType getType();

    /**
     * preceedingValue is the result of the step before; the listener receives the value this
     * action produces and whether the flow should continue.
     */
    void evaluate(JsonElement preceedingValue, ActionListener listener) throws ChatPermissionException;

    interface ActionListener {
        void onActionEvaluated(OnBoardingAction action, JsonElement result, boolean shouldContinue);
    }
}
