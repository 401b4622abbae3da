package com.elsaro.Ebola;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;

/**
 * The service that GCM starts: hands each of its callbacks to the current AlgoritmaPushNotification.
 */
public class GCMIntentService extends GCMBaseIntentService {

	/**
	 * These run on the IntentService worker thread, not the main thread; each looks up getInstance
	 * anew.
	 */
	@Override
	protected void onRegistered(Context context, String regId) {
		AlgoritmaPushNotification.getInstance().onRegistered(context, regId);
	}

	@Override
	protected void onError(Context context, String errorId) {
		AlgoritmaPushNotification.getInstance().onError(context, errorId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		AlgoritmaPushNotification.getInstance().onMessage(context, intent);
	}
}
