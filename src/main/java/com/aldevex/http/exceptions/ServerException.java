/*
 * AldeVexException that adds a title to the message; both are fixed at construction.
 */
package com.aldevex.http.exceptions;

import com.aldevex.exceptions.AldeVexException;

/**
 * The server failed the request (HTTP 500 or 503) and said why: a title and a message to show the
 * user.
 */
public class ServerException extends AldeVexException {

    /**
     * The heading to show; the base class message is the body.
     */
    private final String title;

    public ServerException(String title, String message) {
        super(message);
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
