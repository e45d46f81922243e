/*
 * Holds one constant, TimeUnit.HOURS, for converting expiry counts; its private constructor
 * prevents instances.
 */
package com.aldevex.auth.session;

import java.util.concurrent.TimeUnit;

/**
 * The unit in which MLS session expiry times are given: callers pass hours (168 for a week).
 */
public final class LoginTimeouts {

    public static final TimeUnit DEFAULT_EXPIRY = TimeUnit.HOURS;

    private LoginTimeouts() {
    }
}
