/*
 * Plurals resource ids as constants, each copied from the generated R class.
 */
package com.aldevex;

/**
 * Plurals resource ids, equal to the generated R ids.
 */
public final class StringResourceIds {
    public static final int conversation_deleted = R.plurals.conversation_deleted;
    public static final int new_messages = R.plurals.new_messages;
    public static final int term = R.plurals.term;
}
