/*
 * Checked exception outside the AldeVexException family, carrying only a message about the failed
 * comparison.
 */
package com.aldevex.exceptions;

/**
 * The local property database does not match the server's checksum after an update; the update
 * is run again on a fresh database.
 */
public class PropertyDatabaseValidationException extends Exception
{
    public PropertyDatabaseValidationException(String message)
    {
        super(message);
    }
}
