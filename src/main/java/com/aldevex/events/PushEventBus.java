/*
 * Static front over greenrobot's default EventBus, plus a lazily created singleton that holds a
 * count of push notification handlers. Every static method goes through bus(), which creates the
 * singleton on first use and returns EventBus.getDefault(). register subscribes with sticky
 * delivery, while registerOnBus and registerPush subscribe without it; registerPush and
 * unregisterPush with count true adjust handlerCount, which hasPushHandlers reads.
 */
package com.aldevex.events;

import logging.util.Logger;

public class PushEventBus {
	// -------[static]----------------------------//
	private static PushEventBus instance = null;
	// -------[properties]------------------------//
	private int handlerCount = 0;

	// -------[constructors]----------------------//
	private PushEventBus() {
		de.greenrobot.event.EventBusBuilder eventBuilder = de.greenrobot.event.EventBus.builder();

		eventBuilder.logNoSubscriberMessages(false);

		eventBuilder.build();
	}

	// -------[methods]---------------------------//

	public static boolean isRegistered(Class<?> forClass) {
		// Asks whether any subscriber handles events of the given class, not whether forClass
		// itself is a registered subscriber.
		return bus().hasSubscriberForEvent(forClass);
	}

	public static void post(Object event) {
		bus().post(event);
	}

	public static boolean hasPushHandlers() {
		return instance().handlerCount > 0;
	}

	// add event handler without adding to push notification handler count
	public static void registerOnBus(Object handler) {
		bus().register(handler);
	}

	/*
	 * Adds the handler to the bus unless it is already registered.
	 */
	public static void register(Object handler) {
		if (!bus().isRegistered(handler)) {
			// registerSticky also delivers, right away, the most recent sticky events that match
			// the handler's subscriber methods.
			bus().registerSticky(handler);
		}
	}

	public static boolean tryUnregister(Object handler) {
		if (!bus().isRegistered(handler)) {
			return false;
		}
		bus().unregister(handler);
		return true;
	}

	public static void unregister(Object handler) {
		bus().unregister(handler);
	}

	public static void postSticky(Object event) {
		bus().postSticky(event);
	}

	public static boolean removeStickyEvent(Object event) {
		return bus().removeStickyEvent(event);
	}

	public static void unregisterPush(Object handler, boolean count) {
		unregister(handler);

		if (count) {
			// Decrements whenever count is true, even if the handler was not registered, so each
			// call should pair with a registerPush(handler, true).
			instance().handlerCount--;

			Logger.log("Push notification handler count: " + instance().handlerCount);
		}
	}

	// registers push notification handlers on bus and increments push counter when requested
	public static void registerPush(Object handler, boolean count) {
		if (!bus().isRegistered(handler)) {
			registerOnBus(handler);
		}

		if (count) {
			// Increments even when the handler was already on the bus, so registering the same
			// handler twice with count true counts it twice.
			instance().handlerCount++;
			Logger.log("Push notification handler count: " + instance().handlerCount);
		}
	}

	/*
	 * Clears the bus entries for the built-in event types.
	 */
	public static void unregisterBuiltIn() {
		// Passing a Class selects the bus overload that removes whatever sticky event is stored
		// for that type.
		bus().removeStickyEvent(StickyEvent.class);
		bus().removeStickyEvent(MessageQueue.class);
		bus().removeStickyEvent(AlertInfo.class);
	}

	// -------[private methods]-------------------//
	private static PushEventBus instance() {
		if (instance == null) {
			instance = new PushEventBus();
		}

		return instance;
	}

	// -------[utility]---------------------------//

	private static de.greenrobot.event.EventBus bus() {
		if (instance == null) {
			instance = new PushEventBus();
		}

		return de.greenrobot.event.EventBus.getDefault();
	}
}
