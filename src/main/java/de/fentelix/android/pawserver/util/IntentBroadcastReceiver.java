/*
 * Captures one broadcast for a caller that polls the public intent field. After the first delivery
 * it unregisters itself, and the null check ignores any later delivery.
 */
package de.fentelix.android.pawserver.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps the first intent it receives, then unregisters itself.
 */
public class IntentBroadcastReceiver extends BroadcastReceiver {

	public volatile Intent intent = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (this.intent == null) {
			this.intent = intent;
			context.unregisterReceiver(this);
		}
	}
}
