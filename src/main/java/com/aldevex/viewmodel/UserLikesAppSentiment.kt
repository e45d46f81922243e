/*
 * The stored key keeps its capitals, while toString lowercases it: TRUE is stored as "TRUE" and
 * sent as "true".
 */
package com.aldevex.viewmodel

/**
 * What the user answered when asked whether they like the app; [key] is the stored form and
 * toString() the form sent to the server.
 */
enum class UserLikesAppSentiment(val key: String) {
    UNKNOWN("UNKNOWN"),
    TRUE("TRUE"),
    FALSE("FALSE");

    override fun toString(): String = key.lowercase()
}
