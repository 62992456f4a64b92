/*
 * Handles the Locale plug-in's fire broadcast by reading the saved bundle and starting or stopping
 * PawServerService according to its state flag. A missing bundle is ignored, and a missing flag
 * counts as off, so the service is stopped.
 */
package de.fentelix.android.pawserver.plugin.locale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import de.fentelix.android.pawserver.PawServerService;

/**
 * Locale fires the bundle that EditActivity saved: the server is started when its state is on,
 * and stopped when off.
 */
public final class FireReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
		if (bundle == null) {
			return;
		}
		Intent service = new Intent(context, PawServerService.class);
		if (bundle.getBoolean("de.fentelix.android.pawserver.plugin.locale.STATE", false)) {
			context.startService(service);
		} else {
			context.stopService(service);
		}
	}
}
