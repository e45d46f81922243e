/*
 * Pauses the on-boarding flow at a choice point. When the choice event arrives, it either runs the
 * action script held at index 1 of its config or continues with its fallback action.
 */
package com.aldevex.chat.on_boarding.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.aldevex.chat.exceptions.ChatPermissionException;
import com.aldevex.chat.utils.ChatJsonParser;

public class OnBoardingChooseAuthType implements OnBoardingAction, OnBoardingEventHandler
{
	private OnBoardingAction fallback;
	private JsonArray authConfig;

	public OnBoardingChooseAuthType(JsonArray authConfig, OnBoardingAction fallback)
	{
		this.authConfig = authConfig;
		this.fallback = fallback;
	}

	@Override
	public void evaluate(JsonElement preceedingValue, ActionListener listener) throws ChatPermissionException
	{
		// Reports at once with continue set; the branching happens later, in onEvent.
		listener.onActionEvaluated(this, preceedingValue, true);
	}

	@Override
	public ActionType getType()
	{
		return ActionType.CHOOSE_AUTH_TYPE;
	}

	@Override
	public void onEvent(JsonElement result, ActionListener listener, boolean shouldContinue) throws ChatPermissionException
	{
		// When shouldContinue is false, the array at authConfig index 1 is built into a chain
		// ending in fallback and run on an empty JSON object. When it is true, the event result
		// goes straight to fallback, which must then exist.
		if (!shouldContinue)
			ChatJsonParser.buildAction(authConfig.get(1).getAsJsonArray(), fallback).evaluate(new JsonObject(), listener);
		else if (fallback == null)
			throw new ChatPermissionException(true);
		else
			fallback.evaluate(result, listener);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The config is stored as JSON text, followed by the fallback; CREATOR parses the text
		// again before rebuilding the object.
		dest.writeString(authConfig.toString());
		dest.writeParcelable(fallback, flags);
	}

	public static final Parcelable.Creator<OnBoardingChooseAuthType> CREATOR = new Parcelable.Creator<OnBoardingChooseAuthType>()
	{
		@Override
		public OnBoardingChooseAuthType createFromParcel(Parcel source)
		{
			String authConfigJson = source.readString();
			JsonArray authConfig = new JsonParser().parse(authConfigJson).getAsJsonArray();
			OnBoardingAction fallback = source.readParcelable(OnBoardingAction.class.getClassLoader());
			return new OnBoardingChooseAuthType(authConfig, fallback);
		}

		@Override
		public OnBoardingChooseAuthType[] newArray(int size)
		{
			return new OnBoardingChooseAuthType[size];
		}
	};
}
