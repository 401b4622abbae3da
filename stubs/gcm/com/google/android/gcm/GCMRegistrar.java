// Stand-in for the GCM client library together with Google's GCM service, neither of which can be had
// here: register() answers at once, as GCM would, by starting the app's GCM intent service with a
// registration intent that carries a new registration id, or an error for an empty sender id.
package com.google.android.gcm;

import java.util.UUID;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public final class GCMRegistrar {

	static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
	static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_ERROR = "error";
	static final String ERROR_INVALID_SENDER = "INVALID_SENDER";

	private GCMRegistrar() {
	}

	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent(INTENT_FROM_GCM_REGISTRATION_CALLBACK);
		// Like the library's default receiver, this targets <package>.GCMIntentService, but starts
		// it directly.
		intent.setComponent(new ComponentName(context, context.getPackageName() + ".GCMIntentService"));
		String sender = String.join(",", senderIds);
		if (sender.trim().length() > 0) {
			intent.putExtra(EXTRA_REGISTRATION_ID, context.getPackageName() + ":" + sender + ":" + UUID.randomUUID());
		} else {
			intent.putExtra(EXTRA_ERROR, ERROR_INVALID_SENDER);
		}
		context.startService(intent);
	}
}
