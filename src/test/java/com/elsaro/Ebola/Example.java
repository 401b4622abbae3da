package com.elsaro.Ebola;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example: an app using the library, run in Robolectric against the push server given by
 * -Dpush.server. Robolectric plays Android's part: it runs the services and delivers the broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	public static class MainActivity extends Activity {
	}

	private volatile boolean answered;

	/**
	 * push.server must point at a PushServer run with application id demo-app and password
	 * demo-secret, or registration answers false.
	 */
	@Test
	public void run() throws Exception {
		Application context = RuntimeEnvironment.getApplication();

		// the app's part
		AlgoritmaPushNotification.initialize(context, "demo-sender", "demo-app", "demo-secret", System.getProperty("push.server"), MainActivity.class, false);
		AlgoritmaPushNotification push = AlgoritmaPushNotification.getInstance();
		push.setAlgoritmaPushNotificationDelegate(new AlgoritmaPushNotification.AlgoritmaPushNotificationDelegate() {
			public void pushNotificationRegisterEvent(boolean success) { answered = true; System.out.println("registered: " + success); }
			public void pushNotificationUnregisterEvent(boolean success) { answered = true; System.out.println("unregistered: " + success); }
			public void pushMessageRecived(JSONObject notificationData) { System.out.println("push opened: " + notificationData); }
		});
		// Background, so the push below is shown as a notification rather than passed to the
		// delegate.
		push.setIsInForeground(false);
		push.registerDevice("demo-account", context);
		// Android's part: GCM answers to the app's GCM intent service
		runService(shadowOf(context).getNextStartedService());
		awaitAnswer();
		System.out.println("connected: " + push.isConnect(context));

		// GCM delivers a push while the app is in background; the user taps its notification
		runService(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Hello").putExtra("notificationdata", "{\"id\":1}"));
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Index 0 throws if the push showed no notification.
		Notification notification = notificationManager.getActiveNotifications()[0].getNotification();
		System.out.println("notification shown: " + shadowOf(notification).getContentText());
		notification.contentIntent.send();
		// The tap reaches pushMessageRecived only once the main looper is idled.
		shadowOf(Looper.getMainLooper()).idle();

		push.unregisterDevice(context);
		awaitAnswer();
		System.out.println("connected: " + push.isConnect(context));
	}

	private static void runService(Intent intent) {
		Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
	}

	private void awaitAnswer() throws InterruptedException {
		// Waits at most 500 × 10 ms, about 5 s, then goes on silently; resetting answered makes
		// the next wait need a new answer.
		for (int i = 0; i < 500 && !answered; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		answered = false;
	}
}
