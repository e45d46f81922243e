// Stand-in for NativeX's SessionListener (the NativeX SDK is served by no registry; an ad service).
package com.nativex.monetization.listeners;

public interface SessionListener {

	void createSessionCompleted(boolean success, boolean isOfferWallEnabled, String sessionId);
}
