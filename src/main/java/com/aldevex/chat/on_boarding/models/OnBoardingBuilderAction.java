/*
 * Base for actions that turn a JSON list of steps into an action chain at evaluation time.
 * Subclasses pull a value out of the preceding result, supply each step's condition and wrap each
 * step, and evaluate links the wrapped steps in front of the next action and runs the first one.
 */
package com.aldevex.chat.on_boarding.models;

import android.os.Parcel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.aldevex.chat.exceptions.ChatPermissionException;
import com.aldevex.chat.utils.ChatJsonParser;

public abstract class OnBoardingBuilderAction<T> implements OnBoardingAction {

    private JsonArray steps;
    private OnBoardingAction next;

    public OnBoardingBuilderAction(JsonArray steps, OnBoardingAction next) {
        this.steps = steps;
        this.next = next;
    }

    public abstract T extractValue(JsonElement preceedingValue);
    public abstract JsonArray buildCondition(JsonArray step);
    public abstract OnBoardingAction wrapStep(JsonArray step, T value, OnBoardingAction next);

    @Override
    public void evaluate(JsonElement preceedingValue, ActionListener listener) throws ChatPermissionException {
        T value = extractValue(preceedingValue);
        OnBoardingAction lastRef = next;

        // Chain the steps from the last one back to the first, each wrapping the action that follows it
        for (int i = steps.size() - 1; i > 0; i--) {
            JsonArray step = steps.get(i).getAsJsonArray();
            OnBoardingAction temp = null;
            JsonArray condition = buildCondition(step);
            if (condition != null) {
                temp = wrapStep(step, value, lastRef);
                // The constant feeds the original preceding value to the condition action,
                // whatever the steps before it produced.
                temp = new OnBoardingConstant(preceedingValue, ChatJsonParser.buildAction(condition, temp));
            }

            if (temp != null)
                lastRef = temp;
        }

        lastRef.evaluate(preceedingValue, listener);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.steps.toString());
        dest.writeParcelable(this.next, flags);
    }

    /**
     * Reads the steps JSON and then next, in writeToParcel's order, for subclasses to call from
     * their own parcel constructors.
     */
    public OnBoardingBuilderAction(Parcel p) {
        JsonParser parser = new JsonParser();
        this.steps = parser.parse(p.readString()).getAsJsonArray();
        this.next = p.readParcelable(OnBoardingAction.class.getClassLoader());
    }
}
