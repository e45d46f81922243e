/*
 * AldeVexException with only a message; callers tell it apart by its type, not by a code.
 */
package com.aldevex.http.exceptions;

import com.aldevex.exceptions.AldeVexException;

/**
 * The server refused the request's credentials (HTTP 401 or 403), or the MLS session has timed
 * out: the caller asks the user to authenticate again.
 */
public class UnauthorizedException extends AldeVexException {

    public UnauthorizedException(String message) {
        super(message);
    }
}
