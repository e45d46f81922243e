/*
 * AldeVexException with only a message, so it is shown like any other app failure.
 */
package com.aldevex.http.exceptions;

import com.aldevex.exceptions.AldeVexException;

/**
 * The server has no resource at the requested address (HTTP 404).
 */
public class NotFoundException extends AldeVexException {

    public NotFoundException(String message) {
        super(message);
    }
}
