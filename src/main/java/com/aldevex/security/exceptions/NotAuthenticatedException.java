/*
 * Signals, through its message alone, that signing in needs more than was supplied; it carries no
 * other state.
 */
package com.aldevex.security.exceptions;

/**
 * The server needs more than it was given to sign the user in, e.g. a password the brand made
 * optional.
 */
public class NotAuthenticatedException extends Exception {

    public NotAuthenticatedException(String message) {
        super(message);
    }
}
