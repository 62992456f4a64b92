package de.fentelix.android.pawserver.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.List;

public class IntentUtil {
	/**
	 * Waits indefinitly till the broadcast returns a result
	 * @param context
	 * @param broadcast
	 * @return
	 */
	public static Intent getIntentResultFromBroadcast(Context context, String broadcast) {

		// Polls every 100 ms with no time limit. Returns as soon as the receiver has stored an
		// intent.
		IntentBroadcastReceiver receiver = new IntentBroadcastReceiver();
		IntentFilter filter = new IntentFilter(broadcast);
		context.registerReceiver(receiver, filter);
		while (receiver.intent==null){
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return receiver.intent;
	}
	
	/**
	 * Waits a maximum of given millisec for the result from the broacast
	 * @param context
	 * @param broadcast
	 * @param timeout
	 * @return
	 */
	public static Intent getIntentResultFromBroadcast(Context context, String broadcast, int timeout) {
		IntentBroadcastReceiver receiver = new IntentBroadcastReceiver();
		IntentFilter filter = new IntentFilter(broadcast);
		context.registerReceiver(receiver, filter);
		// Checks every 500 ms, so the wait always lasts at least 500 ms. With a timeout of 1200
		// and no broadcast, it returns null after about 1500 ms.
		long waited=System.currentTimeMillis();
		do{
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}while((System.currentTimeMillis()-waited)<timeout && receiver.intent==null);
		// When nothing arrived, the receiver is unregistered before returning null.
		if (receiver.intent==null){
			context.unregisterReceiver(receiver);
		}
		return receiver.intent;
	}

	/**
	 * Waits for the given amount of milisec and collects every intent returned from the specified broadcast
	 * @param context
	 * @param broadcast
	 * @param millsec
	 * @return
	 */
	public static List<Intent> getIntentResultsFromBroadcast(Context context, String broadcast, int millsec){
		MultipleIntensBroadcastReceiver receiver = new MultipleIntensBroadcastReceiver();
		IntentFilter filter = new IntentFilter(broadcast);
		context.registerReceiver(receiver, filter);
		
		try {
			// Always waits the full time, even if intents arrive early.
			Thread.sleep(millsec);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// Unregistering before returning stops further intents from being added to the list.
		context.unregisterReceiver(receiver);
		
		return receiver.intents;
	}
}
