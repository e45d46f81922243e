// Stand-in for NativeX's MonetizationManager (the NativeX SDK is served by no registry; an ad service).
// There is no NativeX server here: a session is never made, and the listener, if any, is told so.
package com.nativex.monetization;

import android.content.Context;

import com.nativex.monetization.listeners.SessionListener;

public class MonetizationManager {

	public static void createSession(Context context, String appId, SessionListener listener) {
		if(listener != null) {
			listener.createSessionCompleted(false, false, null);
		}
	}
}
