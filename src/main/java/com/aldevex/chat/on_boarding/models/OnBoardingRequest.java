/*
 * A script step for an HTTP call. evaluate only hands this request and the current value to the
 * listener, and onEvent later passes a result value to next. The endpoint, the method and whether
 * a script in the response may be followed are fixed at construction. They are exposed through
 * getters, together with next. The public constructors cover the opening profile read, the login,
 * and steps parsed from a script node; the private one serves the Parcel creator.
 */
package com.aldevex.chat.on_boarding.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.aldevex.chat.exceptions.ChatPermissionException;
import com.aldevex.http.BaseHttpService;

/**
 * Sends the current value to the chat server: ["http", endpoint, method] ("http-noscript" when a
 * script in the response is not to be followed). The endpoint is relative to the chat url
 * (e.g. "/login"); the method defaults to POST. The response value goes on to the next step.
 */
public class OnBoardingRequest implements OnBoardingAction, OnBoardingEventHandler {
    private String endpoint;
    private BaseHttpService.HttpMethod method;
    /**
     * True for the built-in profile and login requests. Requests built from a node take the value
     * from their caller.
     */
    private boolean allowServerScript;
    private OnBoardingAction next;

    /**
     * The profile request that starts every onboarding: GET /profile, whose response carries the
     * script to sign in with.
     */
    public OnBoardingRequest() {
        this(false);
    }

    /**
     * @param login true to sign in with the current value (POST /login) instead of reading the
     *              profile
     */
    public OnBoardingRequest(boolean login) {
        // A null endpoint marks the profile request, and getEndpoint returns it as it is.
        this.endpoint = login ? "/login" : null;
        this.method = login ? BaseHttpService.HttpMethod.POST : BaseHttpService.HttpMethod.GET;
        this.allowServerScript = true;
        // Both built-in requests end the chain with an OnBoardingTerminator, so onEvent hands the
        // result straight to it.
        this.next = new OnBoardingTerminator();
    }

    public OnBoardingRequest(JsonArray node, OnBoardingAction next, boolean allowServerScript) {
        this.endpoint = node.size() > 1 && node.get(1).isJsonPrimitive() ? node.get(1).getAsString() : null;
        this.method = BaseHttpService.HttpMethod.POST;
        // The method is upper-cased before valueOf, so "get" means GET. An unknown name such as
        // "fetch", a missing method or a non-string method all leave POST.
        if (node.size() > 2 && node.get(2).isJsonPrimitive()) {
            try {
                this.method = BaseHttpService.HttpMethod.valueOf(node.get(2).getAsString().toUpperCase());
            } catch (IllegalArgumentException e) {
                this.method = BaseHttpService.HttpMethod.POST;
            }
        }
        this.allowServerScript = allowServerScript;
        this.next = next;
    }

    private OnBoardingRequest(String endpoint, BaseHttpService.HttpMethod method, boolean allowServerScript, OnBoardingAction next) {
        this.endpoint = endpoint;
        this.method = method;
        this.allowServerScript = allowServerScript;
        this.next = next;
    }

    /**
     * Null for the profile.
     */
    public String getEndpoint() {
        return endpoint;
    }

    public BaseHttpService.HttpMethod getMethod() {
        return method;
    }

    public boolean allowsServerScript() {
        return allowServerScript;
    }

    public OnBoardingAction getNext() {
        return next;
    }

    @Override
    public ActionType getType() {
        return ActionType.REQUEST;
    }

    @Override
    public void evaluate(JsonElement preceedingValue, ActionListener listener) {
        // Unlike onEvent, this has no next check, so a missing next only shows when a result comes
        // back.
        listener.onActionEvaluated(this, preceedingValue, true);
    }

    @Override
    public void onEvent(JsonElement result, ActionListener listener, boolean shouldContinue) throws ChatPermissionException {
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
        // The endpoint may be null. Parcel string writes accept null, so the profile request
        // survives the round trip. The method is stored by its enum name so that the creator can
        // pass it to valueOf.
        dest.writeString(endpoint);
        dest.writeString(method.name());
        dest.writeInt(allowServerScript ? 1 : 0);
        dest.writeParcelable(next, flags);
    }

    public static final Parcelable.Creator<OnBoardingRequest> CREATOR = new Parcelable.Creator<OnBoardingRequest>() {
        @Override
        public OnBoardingRequest createFromParcel(Parcel source) {
            String endpoint = source.readString();
            BaseHttpService.HttpMethod method = BaseHttpService.HttpMethod.valueOf(source.readString());
            boolean allowServerScript = source.readInt() == 1;
            OnBoardingAction next = source.readParcelable(OnBoardingAction.class.getClassLoader());
            return new OnBoardingRequest(endpoint, method, allowServerScript, next);
        }

        @Override
        public OnBoardingRequest[] newArray(int size) {
            return new OnBoardingRequest[size];
        }
    };
}
