/*
 * Wraps the login JSON object in a LoginResponse without reading any of its fields, so callers
 * read them through getJson. A body that is not an object fails earlier, in ResponseParser.
 */
package com.aldevex.chat.utils;

import com.aldevex.models.BaseResponse;

import org.json.JSONObject;

/**
 * Keeps the login response as it is: "success", "value" (the profile) and, when the server wants
 * the user to go through onboarding, "script".
 */
public class LoginResponseParser extends ResponseParser<LoginResponseParser.LoginResponse> {

    public static class LoginResponse extends BaseResponse {
        private final JSONObject json;

        LoginResponse(JSONObject json) {
            this.json = json;
        }

        public JSONObject getJson() {
            return json;
        }
    }

    @Override
    protected LoginResponse parse(JSONObject json) {
        return new LoginResponse(json);
    }
}
