// Stand-in for Google Cloud Messaging (not served by any registry, and Google's push service can't
// be reached here): registration hands out a fresh id on the device itself, and a push is the
// intent that Play services would deliver.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	private static final String EXTRA_MESSAGE_TYPE = "message_type";

	private static GoogleCloudMessaging instance;
	private String registrationId;

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) instance = new GoogleCloudMessaging();
		return instance;
	}

	/**
	 * A push without a message type is a plain message.
	 */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}

	public synchronized String register(String... senderIds) throws IOException {
		if (senderIds.length == 0) throw new IOException("No sender id");
		if (registrationId == null) registrationId = UUID.randomUUID().toString();
		return registrationId;
	}

	public synchronized void unregister() throws IOException {
		registrationId = null;
	}
}
