/*
 * Exercises AlgoritmaPushNotification end to end under Robolectric. Each test initializes the
 * singleton against a PushServer on a free loopback port. The test plays GCM by running
 * GCMIntentService, either with the intents the library starts or with RECEIVE intents. It then
 * checks what the Events delegate recorded, which notifications were posted and what the server's
 * device table holds. Register and unregister answers come back over HTTP on another thread, so
 * tests poll the main looper with awaitAnswer until the delegate has heard. initialize makes a new
 * Events, so any test that initializes again starts with empty lists.
 */
package com.elsaro.Ebola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.elsaro.Ebola.AlgoritmaPushNotification.AlgoritmaPushNotificationDelegate;

import pushserver.PushServer;

@RunWith(RobolectricTestRunner.class)
public class AlgoritmaPushNotificationTest {

	/**
	 * Passed to initialize as the activity that a tapped notification should start, as
	 * pushInBackgroundIsNotifiedAndATapHandsItBack checks.
	 */
	public static class LaunchActivity extends Activity {
	}

	/** Records what the library tells the app. */
	static class Events implements AlgoritmaPushNotificationDelegate {
		/**
		 * Each callback adds one entry, so assertEquals(List.of(true), registered) also proves the
		 * callback came exactly once.
		 */
		final List<Boolean> registered = new ArrayList<>();
		final List<Boolean> unregistered = new ArrayList<>();
		final List<JSONObject> messages = new ArrayList<>();

		public void pushNotificationRegisterEvent(boolean success) { registered.add(success); }
		public void pushNotificationUnregisterEvent(boolean success) { unregistered.add(success); }
		public void pushMessageRecived(JSONObject notificationData) { messages.add(notificationData); }
	}

	private Application context;
	private PushServer server;
	private Events events;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// Port 0 lets the system pick a free port, which initialize reads back with getPort; "app"
		// and "secret" must match what initialize sends for the server to accept a request.
		server = new PushServer(0, "app", "secret");
		initialize("sender", "secret", server, false);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void initialize(String gcmId, String password, PushServer pushServer, boolean manageAllNotification) {
		AlgoritmaPushNotification.initialize(context, gcmId, "app", password, "http://127.0.0.1:" + pushServer.getPort(), LaunchActivity.class, manageAllNotification);
		events = new Events();
		AlgoritmaPushNotification.getInstance().setAlgoritmaPushNotificationDelegate(events);
	}

	/** Runs the GCM intent service with an intent, as Android would. */
	private static Intent runService(Intent intent) {
		// handleIntent runs onHandleIntent on the test thread, so the GCM callback has run when
		// this returns, though any web request it started may still be pending.
		Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
		return intent;
	}

	/** Runs the service that the library's last startService call asked for. */
	private Intent runStartedService() {
		// getNextStartedService removes the intent it returns and gives null when none is left, so
		// each call sees the next started service.
		return runService(shadowOf(context).getNextStartedService());
	}

	/** Idles the main looper until the web service's answer has reached the delegate. */
	private static void awaitAnswer(List<Boolean> heard) throws InterruptedException {
		// Waits at most 500 × 10 ms, about 5 s, and stops early only once the list has an entry;
		// each idle() runs any onPostExecute the background request has posted.
		for (int i = 0; i < 500 && heard.isEmpty(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Registers for an account through GCM and the push server; returns GCM's registration id. */
	private String register(String accountId) throws InterruptedException {
		AlgoritmaPushNotification.getInstance().registerDevice(accountId, context);
		// The registration_id extra is the device id the server should store, which tests then
		// look up with server.device.
		String regId = runStartedService().getStringExtra("registration_id");
		awaitAnswer(events.registered);
		return regId;
	}

	private void push(Intent extras) {
		// The RECEIVE action makes the base service call onMessage, which reads the message and
		// notificationdata extras.
		runService(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(extras));
	}

	private static Intent message(String message, String notificationdata) {
		return new Intent().putExtra("message", message).putExtra("notificationdata", notificationdata);
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void registerReachesTheServerAndConnects() throws Exception {
		// The spaces around the account check that it is trimmed: the server must end up with
		// "account".
		String regId = register(" account ");

		assertEquals(List.of(true), events.registered);
		assertTrue(AlgoritmaPushNotification.getInstance().isConnect(context));
		assertEquals(new PushServer.Device("account", "ANDROID"), server.device(regId));
	}

	@Test
	public void registerWithoutGcmIdFailsAtOnce() {
		initialize(null, "secret", server, false);
		AlgoritmaPushNotification.getInstance().registerDevice("account", context);

		assertEquals(List.of(false), events.registered);
		// A null GCM id must fail before GCM is asked, so no service may have been started.
		assertNull(shadowOf(context).getNextStartedService());
	}

	@Test
	public void gcmErrorReachesOnError() {
		// An empty sender id makes GCMRegistrar answer with an INVALID_SENDER error instead of a
		// registration id.
		initialize("", "secret", server, false);
		AlgoritmaPushNotification.getInstance().registerDevice("account", context);
		assertEquals("INVALID_SENDER", runStartedService().getStringExtra("error"));

		assertEquals(List.of(false), events.registered);
		assertFalse(AlgoritmaPushNotification.getInstance().isConnect(context));
	}

	@Test
	public void registerRefusedByTheServerOrUnreachableFails() throws Exception {
		// The server answers a wrong password with UNAUTHORIZED in an HTTP 200 body, so the
		// failure must come from the JSON status, not the status code.
		initialize("sender", "wrong", server, false);
		String regId = register("account");
		assertEquals(List.of(false), events.registered);
		assertNull(server.device(regId));

		// With the server stopped the request cannot connect; initializing again resets events so
		// the check sees only this second answer.
		server.stop();
		initialize("sender", "secret", server, false);
		register("account");
		assertEquals(List.of(false), events.registered);
		assertFalse(AlgoritmaPushNotification.getInstance().isConnect(context));
	}

	@Test
	public void changingAccountDisconnectsUntilTheServerConfirms() throws Exception {
		register("first");
		events.registered.clear();
		// A different account must mark the device disconnected before GCM or the server have
		// answered.
		AlgoritmaPushNotification.getInstance().registerDevice("second", context);
		assertFalse(AlgoritmaPushNotification.getInstance().isConnect(context));

		String regId = runStartedService().getStringExtra("registration_id");
		awaitAnswer(events.registered);
		assertEquals("second", server.device(regId).account());
		assertTrue(AlgoritmaPushNotification.getInstance().isConnect(context));
	}

	@Test
	public void unregisterAfterRegisterDisconnects() throws Exception {
		String regId = register("account");
		AlgoritmaPushNotification.getInstance().unregisterDevice(context);
		awaitAnswer(events.unregistered);

		assertEquals(List.of(true), events.unregistered);
		assertFalse(AlgoritmaPushNotification.getInstance().isConnect(context));
		assertNull(server.device(regId));
	}

	@Test
	public void unregisterFailsWhenNeverRegisteredOrRefused() throws Exception {
		// With no registration the failure is reported before unregisterDevice returns, so no
		// awaitAnswer is needed.
		AlgoritmaPushNotification.getInstance().unregisterDevice(context);
		assertEquals(List.of(false), events.unregistered);

		register("account");
		// A fresh server knows no device, so it answers UNKNOWN_DEVICE; the library must report
		// failure and keep isConnect true, which also shows the connected state outlives
		// initialize.
		PushServer otherServer = new PushServer(0, "app", "secret");
		try {
			initialize("sender", "secret", otherServer, false);
			AlgoritmaPushNotification.getInstance().unregisterDevice(context);
			awaitAnswer(events.unregistered);
		} finally {
			otherServer.stop();
		}
		assertEquals(List.of(false), events.unregistered);
		assertTrue(AlgoritmaPushNotification.getInstance().isConnect(context));
	}

	@Test
	public void pushInForegroundGoesToTheDelegate() throws Exception {
		// In the foreground, without manageAllNotification, the push goes straight to the delegate
		// and nothing is posted.
		AlgoritmaPushNotification.getInstance().setIsInForeground(true);
		push(message("hello", "{\"id\":7}"));

		// notificationdata arrives parsed as a JSON object, not as the raw string.
		assertEquals("{\"message\":\"hello\",\"notificationdata\":{\"id\":7}}", events.messages.get(0).toString());
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void pushInBackgroundIsNotifiedAndATapHandsItBack() throws Exception {
		push(message("hello", "{\"id\":7}"));

		Notification notification = notifications().get(0);
		assertEquals(R.drawable.icon, notification.icon);
		assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertEquals("hello", shadowOf(notification).getContentText().toString());
		assertTrue(events.messages.isEmpty());

		// Sending the content intent and idling the looper plays the user's tap: it must start
		// LaunchActivity and only then deliver the message to the delegate.
		notification.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LaunchActivity.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());
		assertEquals("{\"message\":\"hello\",\"notificationdata\":{\"id\":7}}", events.messages.get(0).toString());
	}

	@Test
	public void tapWithoutDelegateIsKeptForReturnLastNotificationOnce() throws Exception {
		// With no delegate the tapped message has nowhere to go, so returnLastNotification must
		// give it once and then null.
		AlgoritmaPushNotification.getInstance().setAlgoritmaPushNotificationDelegate(null);
		push(message("hello", "{\"id\":7}"));
		notifications().get(0).contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();

		JSONObject last = AlgoritmaPushNotification.getInstance().returnLastNotification();
		assertEquals("hello", last.getString("message"));
		assertNull(AlgoritmaPushNotification.getInstance().returnLastNotification());
	}

	@Test
	public void manageAllNotificationNotifiesEvenInForeground() throws Exception {
		// manageAllNotification set to true posts a notification even in the foreground and leaves
		// the delegate out.
		initialize("sender", "secret", server, true);
		AlgoritmaPushNotification.getInstance().setIsInForeground(true);
		push(message("hello", "{\"id\":7}"));

		assertEquals(1, notifications().size());
		assertTrue(events.messages.isEmpty());
	}

	@Test
	public void invalidPushShowsNothing() throws Exception {
		// The first push lacks notificationdata and the second carries text that is not JSON; both
		// must be dropped without a notification or a delegate call.
		push(new Intent().putExtra("message", "hello"));
		push(message("hello", "not json"));

		assertTrue(notifications().isEmpty());
		assertTrue(events.messages.isEmpty());
	}

	@Test
	public void preferenceHelpersUseTheDefaultSharedPreferences() {
		AlgoritmaPushNotification notification = AlgoritmaPushNotification.getInstance();
		notification.setPreferences("key", "value", context);
		assertEquals("value", notification.getPreferences("key", context));
		assertTrue(notification.havePreferences("key", context));

		notification.deletePreferences("key", context);
		assertNull(notification.getPreferences("key", context));
		assertFalse(notification.havePreferences("key", context));
	}
}
