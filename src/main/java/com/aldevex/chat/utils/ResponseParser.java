/*
 * Base class of the chat parsers. The stream overload reads the whole body through parseJson, then
 * hands the object to the subclass's parse. A missing object and a JSONException from a subclass
 * both surface as IOException, and the latter keeps its cause.
 */
package com.aldevex.chat.utils;

import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.StreamParser;
import com.aldevex.models.BaseResponse;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Parses a chat server response, a JSON object, into a model.
 */
public abstract class ResponseParser<T extends BaseResponse> implements StreamParser<T> {

    protected abstract T parse(JSONObject json) throws JSONException;

    @Override
    public T parse(InputStream input) throws IOException, AldeVexException {
        JSONObject json = parseJson(input);
        if (json == null) {
            // Reached for an empty body, a body that is not a JSON object, or a read failure.
            throw new IOException("The chat server sent no JSON object");
        }
        try {
            return parse(json);
        } catch (JSONException e) {
            throw new IOException("Unexpected chat server response: " + e.getMessage(), e);
        }
    }

    /**
     * Reads the whole stream as a JSON object; null when it is empty or not an object.
     */
    public static JSONObject parseJson(InputStream input) {
        if (input == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            // Decoded as UTF-8 and trimmed, so a body of only whitespace counts as empty. A
            // top-level JSON array makes the constructor throw, and that yields null.
            String text = bytes.toString("UTF-8").trim();
            return text.isEmpty() ? null : new JSONObject(text);
        } catch (IOException | JSONException e) {
            return null;
        } finally {
            try {
                // The stream is closed on every path, success or failure, so callers cannot read
                // it again.
                input.close();
            } catch (IOException ignored) {
            }
        }
    }
}
