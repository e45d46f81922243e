/*
 * Declares an empty interface with no members, usable only as a type marker.
 */
package com.aldevex.chat;

public interface ChatMarker
{
}
