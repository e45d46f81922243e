/*
 * Checked exception outside the AldeVexException family, so a catch of that base type does not
 * catch it.
 */
package com.aldevex.exceptions;

import java.util.Arrays;

/**
 * Thrown when a runtime permission that a call needs has not been granted; names the missing ones.
 */
public class PermissionDeniedException extends Exception
{
    private final String[] neededPermissions;

    public PermissionDeniedException(String[] neededPermissions)
    {
        // Arrays.toString gives, for example, "Permissions not granted: [a, b]"; a null array
        // prints as null.
        super("Permissions not granted: " + Arrays.toString(neededPermissions));
        this.neededPermissions = neededPermissions;
    }

    public String[] getNeededPermissions()
    {
        return neededPermissions;
    }
}
