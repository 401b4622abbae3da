/*
 * Keeps one process-wide push-notification manager that registers the device with the push service
 * and with a JSON server, and routes incoming push messages. initialize must come first: it
 * replaces the singleton with one holding the sender id, app credentials and server URL.
 * Registration runs registerDevice, then onRegistered, which posts to the server.
 * onWebServiceResponse then stores the device token and reports to the delegate. Both registration
 * and unregistration share state through two default SharedPreferences keys. Messages go through
 * onMessage, which either hands them to the delegate or posts a system notification; tapping it
 * reaches onNewIntent through AlgoritmaBroadcastReceiver.
 */
package com.elsaro.Ebola;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.elsaro.Ebola.AlgoritmaWebService.AlgoritmaWebServiceDelegate;
import com.elsaro.Ebola.AlgoritmaWebService.AlgoritmaWebServiceHttpMethod;
import com.elsaro.Ebola.AlgoritmaWebService.AlgoritmaWebServiceParam;
import com.elsaro.Ebola.AlgoritmaWebService.AlgoritmaWebServiceResponseEnum;
import com.google.android.gcm.GCMRegistrar;

import org.json.JSONObject;

public class AlgoritmaPushNotification implements AlgoritmaWebServiceDelegate {

	private static final String ClassName = "AlgoritmaPushNotification";
	/**
	 * Set on the notification's tap intent and checked in onNewIntent, so both sides must use this
	 * same value.
	 */
	private static final String ACTION_ALGORITMA_PUSH_NOTIFICATION = "ACTION_ALGORITMA_PUSH_NOTIFICATION";

	/**
	 * Relative paths appended to the server base URL given to initialize.
	 */
	private static final String ALGORITMA_PUSH_NOTIFICATION_SERVER_REGISTER_URL = "/service/device/register";
	private static final String ALGORITMA_PUSH_NOTIFICATION_SERVER_UNREGISTER_URL = "/service/device/unregister";
	/**
	 * JSON field names in the register and unregister request bodies and in the server reply.
	 */
	private static final String ALGORITMA_PUSH_NOTIFICATION_SERVER_KEY_ACCOUNT_ID = "account_id";
	private static final String ALGORITMA_PUSH_NOTIFICATION_SERVER_KEY_APP_ID = "application_id";
	private static final String ALGORITMA_PUSH_NOTIFICATION_SERVER_KEY_APP_PASSWORD = "password";
	private static final String ALGORITMA_PUSH_NOTIFICATION_SERVER_KEY_DEVICE_TYPE = "device_type";
	private static final String ALGORITMA_PUSH_NOTIFICATION_SERVER_KEY_DEVICE_ID = "device_id";
	private static final String ALGORITMA_PUSH_NOTIFICATION_SERVER_KEY_STATUS = "status";
	/**
	 * The reply's status field must equal this for a register or unregister call to count as
	 * successful.
	 */
	private static final String ALGORITMA_PUSH_NOTIFICATION_SERVER_STATUS = "OK";
	private static final String ALGORITMA_PUSH_NOTIFICATION_SERVER_DEVICE_TYPE = "ANDROID";
	/**
	 * Intent extra that carries the serialized push message from the notification to onNewIntent.
	 */
	public static final String NOTIFICATION_INTENT_PUSHMESSAGE = "it.algoritma.NotifichePush.notification-push-message";
	/**
	 * Stored in param.webServiceType so onWebServiceResponse can tell register replies from
	 * unregister replies.
	 */
	private static final String METHOD_REGISTER = "registerDevice";
	private static final String METHOD_UNREGISTER = "unregisterDevice";
	/**
	 * SharedPreferences keys; isConnect is true only while both exist, and the token is written
	 * only after the server confirms registration.
	 */
	private static final String KEY_DEVICETOKEN = "KeyDeviceToken";
	private static final String KEY_ACCOUNTID = "keyAccountId";

	private String algoritma_push_notification_server_url;
	/**
	 * When null, registerDevice fails at once with a false register event.
	 */
	private String gcm_id;
	private String app_id;
	private String app_password;
	/**
	 * Set by the host app through setIsInForeground; onMessage uses it to choose between the
	 * delegate and a system notification.
	 */
	private boolean isInForeground;
	private Class<? extends Activity> launchActivity;
	private AlgoritmaPushNotificationDelegate algoritmaPushNotificationDelegate;
	/**
	 * Holds at most one tapped notification while no delegate is set; a newer tap overwrites it,
	 * and returnLastNotification clears it.
	 */
	private JSONObject lastNotification;

	/**
	 * Created eagerly with every setting null. initialize swaps in a new object, so set the
	 * delegate after initialize, and fetch the instance again after initialize rather than keeping
	 * an older reference.
	 */
	private static AlgoritmaPushNotification instance = new AlgoritmaPushNotification();

	/**
	 * When true, onMessage always posts a system notification, even in the foreground with a
	 * delegate set.
	 */
	private boolean manageAllNotification = false;

	public static AlgoritmaPushNotification getInstance() {
		return instance;
	}
	
	/**
	 * Builds a fresh instance, so a delegate, foreground flag or pending notification on the
	 * previous instance is dropped.
	 */
	public static void initialize(Context context, String gcm_id, String app_id, String app_password, String algoritma_push_notification_server_url, Class<? extends Activity> launchActivity, boolean manageAllNotification) {
		Log.i(ClassName, ClassName + ":initialize");
		instance = new AlgoritmaPushNotification();
		instance.gcm_id = gcm_id;
		instance.app_id = app_id;
		instance.app_password = app_password;
		instance.algoritma_push_notification_server_url = algoritma_push_notification_server_url;
		instance.launchActivity = launchActivity;
		instance.manageAllNotification = manageAllNotification;
	}

	private AlgoritmaPushNotification() {
		// Make sure AsyncTask is loaded before any web service call
		try {
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException e) {
		}
		isInForeground = false;
	}

	public void setAlgoritmaPushNotificationDelegate(AlgoritmaPushNotificationDelegate algoritmaPushNotificationDelegate) {
		this.algoritmaPushNotificationDelegate = algoritmaPushNotificationDelegate;
	}

	/**
	 * Reads from the app's default SharedPreferences; returns null when the key is absent.
	 */
	public String getPreferences(String key, Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString(key, null);
	}

	public void setPreferences(String key, String value, Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// commit writes synchronously, so the value is stored before the next read in the same
		// flow.
		prefs.edit().putString(key, value).commit();
	}

	public void deletePreferences(String key, Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().remove(key).commit();
	}
	
	public boolean havePreferences(String key, Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.contains(key);
	}

	/**
	 * Only changes how later onMessage calls are routed.
	 */
	public void setIsInForeground(boolean isInForeground) {
		this.isInForeground = isInForeground;
	}

	/**
	 * Starts registration for an account. This method never reports success. Success comes only
	 * from onWebServiceResponse after the server accepts the id passed to onRegistered. Failures
	 * here report false right away.
	 */
	public void registerDevice(String accountId, Context context) {
		Log.i(ClassName, ClassName + ":registerDevice");
		try {
			if (gcm_id == null) {
				if (algoritmaPushNotificationDelegate != null) {
					algoritmaPushNotificationDelegate.pushNotificationRegisterEvent(false);
				}

			} else {
				// A null account becomes the empty string, and whitespace is trimmed, so "  42 "
				// is stored as "42".
				accountId = (accountId != null) ? accountId : "";
				accountId = accountId.trim();
				// When the account differs from the stored one, the old token is dropped, so
				// isConnect stays false until the new account is confirmed. For example, stored
				// "42" and new "7" remove both keys, then "7" is saved.
				if (!accountId.equals(getPreferences(KEY_ACCOUNTID, context))){
					deletePreferences(KEY_ACCOUNTID, context);
					deletePreferences(KEY_DEVICETOKEN, context);
				}
				setPreferences(KEY_ACCOUNTID, accountId, context);
				GCMRegistrar.register(context, gcm_id);
			}
		} catch (Exception e) {
			Log.e(ClassName + ":registerDevice", e.getMessage());
			if (algoritmaPushNotificationDelegate != null) {
				algoritmaPushNotificationDelegate.pushNotificationRegisterEvent(false);
			}
		}
	}

	/**
	 * Needs a stored token, a stored account and all three server settings; if any is missing, the
	 * delegate gets false with no network call.
	 */
	public void unregisterDevice(Context context) {
		Log.i(ClassName, ClassName + ":unregisterDevice");
		try {
			if (havePreferences(KEY_DEVICETOKEN, context) && havePreferences(KEY_ACCOUNTID, context) && app_id != null && app_password != null && algoritma_push_notification_server_url != null) {
				AlgoritmaWebService ws = new AlgoritmaWebService();
				JSONObject jsonbody = new JSONObject();
				jsonbody.put(ALGORITMA_PUSH_NOTIFICATION_SERVER_KEY_APP_ID, app_id);
				jsonbody.put(ALGORITMA_PUSH_NOTIFICATION_SERVER_KEY_APP_PASSWORD, app_password);
				jsonbody.put(ALGORITMA_PUSH_NOTIFICATION_SERVER_KEY_DEVICE_TYPE, ALGORITMA_PUSH_NOTIFICATION_SERVER_DEVICE_TYPE);
				// The device id sent is the token saved when registration succeeded.
				jsonbody.put(ALGORITMA_PUSH_NOTIFICATION_SERVER_KEY_DEVICE_ID, getPreferences(KEY_DEVICETOKEN, context));
				AlgoritmaWebServiceParam param = ws.new AlgoritmaWebServiceParam();
				param.contentType = "application/json";
				// Routes the reply to onWebServiceResponse; webServiceType tells it which
				// operation finished.
				param.curentDelegate = this;
				param.httpBody = jsonbody.toString();
				param.httpMethod = AlgoritmaWebServiceHttpMethod.POST;
				param.uri = algoritma_push_notification_server_url + ALGORITMA_PUSH_NOTIFICATION_SERVER_UNREGISTER_URL;
				param.webServiceType = METHOD_UNREGISTER;
				param.context = context;
				ws.execute(param);
			} else {
				if (algoritmaPushNotificationDelegate != null) {
					algoritmaPushNotificationDelegate.pushNotificationUnregisterEvent(false);
				}
			}
		} catch (Exception e) {
			Log.e(ClassName + ":unregisterDevice", e.getMessage());
			if (algoritmaPushNotificationDelegate != null) {
				algoritmaPushNotificationDelegate.pushNotificationUnregisterEvent(false);
			}
		}
	}

	/**
	 * Hands over the pending notification only once: the first call returns it and clears it, and
	 * a second call returns null.
	 */
	public JSONObject returnLastNotification() {
		Log.i(ClassName, ClassName + ":returnLastNotification");
		JSONObject lastNotification = null;
		try {
			if (this.lastNotification != null) {
				lastNotification = this.lastNotification;
				this.lastNotification = null;
			}
		} catch (Exception e) {
			Log.e(ClassName + ":returnLastNotification", e.getMessage());
		}
		return lastNotification;
	}
	
	/**
	 * Checks local preferences only; nothing is asked of the server.
	 */
	public boolean isConnect(Context context) {
		boolean isConnect = false;
		Log.i(ClassName, ClassName + ":isConnect");
		try {
			isConnect = havePreferences(KEY_ACCOUNTID, context) && havePreferences(KEY_DEVICETOKEN, context); 
		} catch (Exception e) {
			Log.e(ClassName + ":isConnect", e.getMessage());
		}
		return isConnect;
	}

	/**
	 * Handles the tap broadcast. A null action throws on the comparison, and that exception is
	 * caught and logged like any other failure.
	 */
	public void onNewIntent(Intent intent, Context context) {
		Log.i(ClassName, ClassName + ":onNewIntent");
		try {
			Log.i(ClassName + ":onNewIntent", "ACTION: " + intent.getAction());
			if (intent.getAction().equalsIgnoreCase(ACTION_ALGORITMA_PUSH_NOTIFICATION)) {
                String pushMessageSerialized = intent.getStringExtra(NOTIFICATION_INTENT_PUSHMESSAGE);
                if (pushMessageSerialized != null) {
                	// NEW_TASK is needed to start an activity from the receiver's non-activity
                	// context; SINGLE_TOP reuses the launch activity when it is already on top.
                	if (launchActivity != null) {
		                Intent launchIntent = new Intent(context, launchActivity);
		                launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		                context.startActivity(launchIntent);
                	}
                	
                	// Parsing happens after the activity starts, so a malformed payload still
                	// opens the app but delivers nothing.
                	JSONObject pushNotification = new JSONObject(pushMessageSerialized);
                	
                	if (algoritmaPushNotificationDelegate != null) {
                		algoritmaPushNotificationDelegate.pushMessageRecived(pushNotification);
                	}
                	else {
                		// With no delegate the message is kept for returnLastNotification instead
                		// of being lost.
                		lastNotification = pushNotification;
                	}
                }
                else {
                    Log.i(ClassName + ":onNewIntent", "no notification message");
                }
			} else {
				Log.i(ClassName + ":onNewIntent", "no push message action");
			}
		} catch (Exception e) {
			Log.e(ClassName + ":onNewIntent", e.getMessage());
		}
	}

	/**
	 * Sends the new registration id and the stored account to the server. Without a server URL or
	 * credentials, the delegate gets false.
	 */
	public void onRegistered(Context context, String regId) {
		Log.i(ClassName, ClassName + ":onRegistered");
		try {
			if (algoritma_push_notification_server_url != null && app_id != null && app_password != null) {
				AlgoritmaWebService ws = new AlgoritmaWebService();
				JSONObject jsonbody = new JSONObject();
				jsonbody.put(ALGORITMA_PUSH_NOTIFICATION_SERVER_KEY_APP_ID, app_id);
				jsonbody.put(ALGORITMA_PUSH_NOTIFICATION_SERVER_KEY_APP_PASSWORD, app_password);
				jsonbody.put(ALGORITMA_PUSH_NOTIFICATION_SERVER_KEY_DEVICE_TYPE, ALGORITMA_PUSH_NOTIFICATION_SERVER_DEVICE_TYPE);
				// If no account is stored, getPreferences returns null, and JSONObject.put with a
				// null value leaves account_id out of the body.
				jsonbody.put(ALGORITMA_PUSH_NOTIFICATION_SERVER_KEY_ACCOUNT_ID, getPreferences(KEY_ACCOUNTID, context));
				jsonbody.put(ALGORITMA_PUSH_NOTIFICATION_SERVER_KEY_DEVICE_ID, regId);
				AlgoritmaWebServiceParam param = ws.new AlgoritmaWebServiceParam();
				param.contentType = "application/json";
				param.curentDelegate = this;
				param.httpBody = jsonbody.toString();
				param.httpMethod = AlgoritmaWebServiceHttpMethod.POST;
				param.uri = algoritma_push_notification_server_url + ALGORITMA_PUSH_NOTIFICATION_SERVER_REGISTER_URL;
				param.webServiceType = METHOD_REGISTER;
				param.context = context;
				// Carries the registration id through to the reply, where it is saved as the
				// device token.
				param.returnParameter = regId;
				ws.execute(param);
			} else {
				if (algoritmaPushNotificationDelegate != null) {
					algoritmaPushNotificationDelegate.pushNotificationRegisterEvent(false);
				}
			}
		} catch (Exception e) {
			Log.e(ClassName + ":onRegistered", e.getMessage());
			if (algoritmaPushNotificationDelegate != null) {
				algoritmaPushNotificationDelegate.pushNotificationRegisterEvent(false);
			}
		}
	}

	/**
	 * Nothing happens without a delegate, not even saving the token or clearing preferences, so
	 * both the stored state and the callbacks depend on a delegate being set.
	 */
	@Override
	public void onWebServiceResponse(AlgoritmaWebServiceResponseEnum state, String responseData, AlgoritmaWebServiceParam param) {
		Log.i(ClassName, ClassName + ":onWebServiceResponse");
		try {
			if (algoritmaPushNotificationDelegate != null ) {
				if (METHOD_REGISTER.equals(param.webServiceType)) {
					try {
						// States other than SUCCESS and ERROR produce no callback at all.
						if (state == AlgoritmaWebServiceResponseEnum.AlgoritmaWebServiceResponseEnum_SUCCESS) {
							JSONObject json = new JSONObject(responseData);
							// getString throws when status is missing, and the inner catch turns
							// that into a false event, as it does for a non-JSON body.
							if (ALGORITMA_PUSH_NOTIFICATION_SERVER_STATUS.equals(json.getString(ALGORITMA_PUSH_NOTIFICATION_SERVER_KEY_STATUS))) {
								setPreferences(KEY_DEVICETOKEN, (String)param.returnParameter, param.context);
								algoritmaPushNotificationDelegate.pushNotificationRegisterEvent(true);
							}
							else {
								algoritmaPushNotificationDelegate.pushNotificationRegisterEvent(false);
							}
						}
						else if (state == AlgoritmaWebServiceResponseEnum.AlgoritmaWebServiceResponseEnum_ERROR){
							algoritmaPushNotificationDelegate.pushNotificationRegisterEvent(false);
						}
					}
					catch (Exception e) {
						Log.e(ClassName + ":onWebServiceResponse", METHOD_REGISTER + ": " + e.getMessage());
						algoritmaPushNotificationDelegate.pushNotificationRegisterEvent(false);
					}
				}
				else if (METHOD_UNREGISTER.equals(param.webServiceType)) {
					try {
						if (state == AlgoritmaWebServiceResponseEnum.AlgoritmaWebServiceResponseEnum_SUCCESS) {
							JSONObject json = new JSONObject(responseData);
							if (ALGORITMA_PUSH_NOTIFICATION_SERVER_STATUS.equals(json.getString(ALGORITMA_PUSH_NOTIFICATION_SERVER_KEY_STATUS))) {
								// Clearing both keys makes isConnect false and forces a fresh
								// registerDevice later.
								deletePreferences(KEY_ACCOUNTID, param.context);
								deletePreferences(KEY_DEVICETOKEN, param.context);
								algoritmaPushNotificationDelegate.pushNotificationUnregisterEvent(true);
							}
							else {
								algoritmaPushNotificationDelegate.pushNotificationUnregisterEvent(false);
							}
						}
						else if (state == AlgoritmaWebServiceResponseEnum.AlgoritmaWebServiceResponseEnum_ERROR){
							algoritmaPushNotificationDelegate.pushNotificationUnregisterEvent(false);
						}
					}
					catch (Exception e) {
						Log.e(ClassName + ":onWebServiceResponse", METHOD_UNREGISTER + ": " + e.getMessage());
						algoritmaPushNotificationDelegate.pushNotificationUnregisterEvent(false);
					}
				}
			}
		} catch (Exception e) {
			Log.e(ClassName + ":onWebServiceResponse", e.getMessage());
		}
	}

	/**
	 * Any error is reported as a failed registration.
	 */
	public void onError(Context context, String errorId) {
		Log.i(ClassName, ClassName + ":onError");
		try {
			if (algoritmaPushNotificationDelegate != null) {
				algoritmaPushNotificationDelegate.pushNotificationRegisterEvent(false);
			}
		} catch (Exception e) {
			Log.e(ClassName + ":onError", e.getMessage());
		}
	}

	/**
	 * Needs both a message extra and a notificationdata extra, and notificationdata must parse as
	 * a JSON object. Otherwise the message is dropped and only logged.
	 */
	protected void onMessage(Context context, Intent intent) {
		Log.i(ClassName, ClassName + ":onMessage");
		try {
			Bundle extras = intent.getExtras();
            if (extras != null && extras.containsKey("message") && extras.containsKey("notificationdata")) {
                String message = extras.getString("message");
                String notificationdata = extras.getString("notificationdata");
                JSONObject pushMessage = new JSONObject();
                pushMessage.put("message", message);
                pushMessage.put("notificationdata", new JSONObject(notificationdata));
				// The delegate receives the message directly only when the app is in the
				// foreground, a delegate is set and manageAllNotification is false; in every other
				// case a system notification is shown.
				if (isInForeground && algoritmaPushNotificationDelegate != null && manageAllNotification == false ) {
					algoritmaPushNotificationDelegate.pushMessageRecived(pushMessage);
				} else  {
					NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					Notification noti = buildNotification(context, message, pushMessage);
					// The notification id is the hash of the message JSON, so an identical message
					// replaces the earlier notification instead of adding a second one.
					notificationManager.notify(pushMessage.toString().hashCode(), noti);
				}
			} else {
				Log.w(ClassName + ":onMessage", "Contenuto del messaggio non valido");
			}
		} catch (Exception e) {
			Log.e(ClassName + ":onMessage", e.getMessage());
		}
	}

	/**
	 * Uses the older Notification constructor and setLatestEventInfo, hence the suppression. The
	 * title is the app label, and the full message JSON, not just notificationdata, travels in the
	 * tap intent.
	 */
	@SuppressWarnings("deprecation")
	private Notification buildNotification(Context context, String message, JSONObject notificationdata) {
		String title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		int icon = R.drawable.icon;
		long when = System.currentTimeMillis();
		Notification noti = new Notification(icon, title, when);
		// Auto-cancel removes the notification once it is tapped.
		noti.flags |= Notification.FLAG_AUTO_CANCEL;

		Intent notificationIntent = new Intent(ACTION_ALGORITMA_PUSH_NOTIFICATION);
		// An explicit target class makes the tap broadcast reach AlgoritmaBroadcastReceiver.
		notificationIntent.setClass(context, AlgoritmaBroadcastReceiver.class);
		notificationIntent.putExtra(NOTIFICATION_INTENT_PUSHMESSAGE, notificationdata.toString());
		// The request code is the hash of the payload, so different messages usually get separate
		// PendingIntents. FLAG_UPDATE_CURRENT refreshes the extras when an equal one already
		// exists.
		PendingIntent contentIntent = PendingIntent.getBroadcast(context, notificationdata.toString().hashCode(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		noti.setLatestEventInfo(context, title, message, contentIntent);
		return noti;
	}

	/**
	 * Callbacks from the host app: register and unregister outcomes, plus messages delivered live
	 * or on a tap.
	 */
	public interface AlgoritmaPushNotificationDelegate {
		public void pushNotificationRegisterEvent(boolean success);
		public void pushNotificationUnregisterEvent(boolean success);
		public void pushMessageRecived(JSONObject notificationData);
	}
}
