/*
 * Checked base exception whose message is meant for display; the app's more specific failures
 * extend it.
 */
package com.aldevex.exceptions;

/**
 * A failure the app reports to the user with its message: a server's error answer, or a request
 * the app cannot make.
 */
public class AldeVexException extends Exception
{
    public AldeVexException(String message)
    {
        super(message);
    }
}
