package com.google.firebase.messaging;

import java.util.Map;

/**
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (firebase-messaging): a push message as the
 * host delivers it, with its sender, its data and, for a notification message, the notification
 * with its body (null otherwise).
 */
public class RemoteMessage {

	/** The notification part of a message. */
	public static class Notification {
		private final String body;

		public Notification(String body) {
			this.body = body;
		}

		public String getBody() {
			return body;
		}
	}

	private final String from;
	private final Map<String, String> data;
	private final Notification notification;

	public RemoteMessage(String from, Map<String, String> data, Notification notification) {
		this.from = from;
		this.data = data;
		this.notification = notification;
	}

	public String getFrom() {
		return from;
	}

	/**
	 * Gives the map exactly as it was built, so it can be null, while Firebase's getData never
	 * returns null.
	 */
	public Map<String, String> getData() {
		return data;
	}

	public Notification getNotification() {
		return notification;
	}
}
