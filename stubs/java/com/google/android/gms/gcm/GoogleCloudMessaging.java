package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

/**
 * Stand-in for Google Cloud Messaging's client (the real one registers through the Play services app, which cannot
 * run here). A push reaches the app as the GCM service delivers it, a broadcast whose extras carry the payload and,
 * for anything but a message, a "message_type".
 */
public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private static final GoogleCloudMessaging instance = new GoogleCloudMessaging();
	private String registrationId;

	public static GoogleCloudMessaging getInstance(Context context) {
		return instance;
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}

	// The app keeps one registration id for as long as it runs, whichever sender asks.
	public synchronized String register(String... senderIds) {
		if (registrationId == null) {
			registrationId = UUID.randomUUID().toString();
		}
		return registrationId;
	}
}
