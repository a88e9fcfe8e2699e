/*
 * Handles incoming SMS broadcasts by rebuilding each message from the pdus extra. When a message's
 * sender matches a fixed name, ignoring case, its body is rebroadcast as EXTRA_CODE under
 * RECEIVED_SMS_CODE_ACTION.
 */
package it.quanoto.app.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

public class IncomingSmsReceiver extends BroadcastReceiver {
	public static final String RECEIVED_SMS_CODE_ACTION = "it.quanoto.app.RECEIVED_SMS_CODE";
	public static final String EXTRA_CODE = "code";
	
	public void onReceive(Context context, Intent intent) {

		Utils.Log("****Ricevuto SMS*****");

		//---get the SMS message passed in---
		Bundle bundle = intent.getExtras();        
		SmsMessage[] msgs = null;
		String str = "";            
			
		//---retrieve the SMS message received---
		Object[] pdus = (Object[]) bundle.get("pdus");
		msgs = new SmsMessage[pdus.length];
		// Each PDU is handled on its own, so a message split into several parts sends one
		// broadcast per part, each carrying only that part's text.
		for (int i=0; i<msgs.length; i++){
			msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);                
			str += "SMS from " + msgs[i].getOriginatingAddress();                     
			str += " :";
			str += msgs[i].getMessageBody().toString();
			str += "\n";
			str += "time=" + msgs[i].getTimestampMillis();
			
			String sender = msgs[i].getOriginatingAddress();
			long timestamp = msgs[i].getTimestampMillis();
			String code = msgs[i].getMessageBody().toString();
			
			if(sender.equalsIgnoreCase("QUANOTO")){
				Intent tareaIntent = new Intent(RECEIVED_SMS_CODE_ACTION);
				// setPackage keeps the code broadcast inside this app's own package.
				tareaIntent.setPackage(context.getPackageName());
				tareaIntent.putExtra(EXTRA_CODE, code);
				context.sendBroadcast(tareaIntent);
			}
		}
	}
}
