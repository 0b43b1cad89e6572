package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (firebase-messaging), whose
 * dependencies are not served here. A Service whose subclass receives the messages and new tokens
 * that the host (the push service) hands to it; it does nothing by itself.
 */
public class FirebaseMessagingService extends Service {

	/**
	 * Nothing here ever calls this, while Firebase delivers each incoming push message to it.
	 */
	public void onMessageReceived(RemoteMessage remoteMessage) {
	}

	public void onNewToken(String token) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
