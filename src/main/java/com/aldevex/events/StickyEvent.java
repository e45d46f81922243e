package com.aldevex.events;

/**
 * An event kept on the bus after it is posted, until PushEventBus.unregisterBuiltIn clears it.
 */
public class StickyEvent {
}
