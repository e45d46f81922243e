/*
 * Checked AldeVexException, so code that catches the base type also catches this.
 */
package com.aldevex.exceptions;

/**
 * The device has no network connection; the message says so to the user.
 */
public class NoNetworkException extends AldeVexException
{
    public NoNetworkException(String message)
    {
        super(message);
    }
}
