/*
 * Passes every broadcast it receives, including the tap intent built for push notifications, to
 * the push-notification singleton's onNewIntent. Any exception is logged, not rethrown.
 */
package com.elsaro.Ebola;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlgoritmaBroadcastReceiver extends BroadcastReceiver 
{
    private static final String ClassName = "AlgoritmaPushNotification";

    @Override
    public void onReceive(Context context, Intent intent) 
    {
    	try {
    		Log.i(ClassName, ClassName + ":BroadcastReceiver.onReceive");
    		AlgoritmaPushNotification.getInstance().onNewIntent(intent, context);
    	}
    	catch (Exception e) {
    		Log.e(ClassName + ":BroadcastReceiver.onReceive", e.getMessage());
    	}
    }
}
