/*
 * Stand-in for the OneSignal push notification SDK (its old API, which no
 * registry serves; a push service is not rebuilt). It keeps the handler the
 * app hands to init, so that a test can play the push service opening a
 * notification, and gives this install one push id of its own.
 */
package com.onesignal;

import android.app.Activity;

import java.util.UUID;

import org.json.JSONObject;

public class OneSignal {

	public interface NotificationOpenedHandler {
		void notificationOpened(String message, JSONObject additionalData, boolean isActive);
	}

	public interface IdsAvailableHandler {
		void idsAvailable(String userId, String registrationId);
	}

	/** The handler given to init: what a push service calls when a notification is opened. */
	public static NotificationOpenedHandler notificationOpenedHandler;

	private static String userId;

	public static void init(Activity activity, String googleProjectNumber, String oneSignalAppId,
			NotificationOpenedHandler handler) {
		// This only keeps the handler. The real SDK's init also registers the device for push.
		notificationOpenedHandler = handler;
	}

	public static synchronized void idsAvailable(IdsAvailableHandler handler) {
		if (userId == null)
			userId = UUID.randomUUID().toString();
		handler.idsAvailable(userId, null);
	}

	public static void onPaused() {
	}

	public static void onResumed() {
	}
}
