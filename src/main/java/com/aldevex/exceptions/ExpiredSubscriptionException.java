/*
 * Checked AldeVexException that carries, next to the user-facing message, the subscription error
 * code and the agent's email address, both fixed at construction.
 */
package com.aldevex.exceptions;

/**
 * An agent's login was refused because their app subscription is not in force. The error code
 * says what the agent may do: 0 start a trial, 1 the trial has expired, 2 the subscription has
 * expired.
 */
public class ExpiredSubscriptionException extends AldeVexException
{
    /**
     * Expected to be 0, 1 or 2 as the class comment lists; nothing here checks the range.
     */
    private final int errorCode;
    private final String emailAddress;

    public ExpiredSubscriptionException(int errorCode, String emailAddress, String message)
    {
        super(message);
        this.errorCode = errorCode;
        this.emailAddress = emailAddress;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    /**
     * The address the trial or subscription notices go to.
     */
    public String getEmailAddress()
    {
        return emailAddress;
    }
}
