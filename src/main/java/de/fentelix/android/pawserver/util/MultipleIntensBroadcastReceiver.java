/*
 * Appends every broadcast to a copy-on-write list, so another thread can iterate the list while
 * deliveries keep adding to it. It never unregisters itself.
 */
package de.fentelix.android.pawserver.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Collects every intent it receives.
 */
public class MultipleIntensBroadcastReceiver extends BroadcastReceiver {

	public List<Intent> intents = new CopyOnWriteArrayList<Intent>();

	@Override
	public void onReceive(Context context, Intent intent) {
		intents.add(intent);
	}
}
