/*
 * Turns a broadcast into a request to send the position. It starts UtilIntentService with the
 * SEND_POSITION action through startWakefulService, which holds a wake lock until the service
 * releases it. The force-send extra is copied across, defaulting to false.
 */
package it.quanoto.app.utils;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class ControlLocationReceiver extends WakefulBroadcastReceiver {
	public static final String EXTRA_FORCE_SEND = "Force_send";

	public ControlLocationReceiver() {		
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Utils.Log("###ControlLocationReceiver - onReceive");
		
        Intent serviceIntent = new Intent(context, UtilIntentService.class);
        serviceIntent.setAction("it.quanoto.app.utils.action.SEND_POSITION");
        serviceIntent.putExtra(EXTRA_FORCE_SEND, intent.getBooleanExtra(EXTRA_FORCE_SEND, false));
        startWakefulService(context, serviceIntent);	        
	}
}
