package com.aldevex.auth;

/**
 * Told how an MLS authentication (fingerprint, security PIN or MLS login) ended.
 */
public interface AuthCallback {
    /** The user is authenticated: reload what needed the authentication. */
    default void refresh() {
    }

    /** The user cancelled or failed the authentication: close what needed it. */
    default void finishSelection() {
    }

    /** The fingerprint could not be used: authenticate again in another way. */
    default void openContacts() {
    }
}
