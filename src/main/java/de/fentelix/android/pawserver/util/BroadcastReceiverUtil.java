/*
 * Wraps a BeanShell script in a BroadcastReceiver that runs it with a fresh Interpreter on each
 * broadcast, with context, intent, the running server and the receiver bound as variables.
 */
package de.fentelix.android.pawserver.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import bsh.Interpreter;

import de.fentelix.android.pawserver.PawServerService;

public class BroadcastReceiverUtil {
	public static BroadcastReceiver buildReceiver(final String script) {
		BroadcastReceiver receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					Interpreter i = new Interpreter();
					i.set("context", context);
					i.set("intent", intent);
					i.set("server",PawServerService.getService().getPawServer().server);
					i.set("receiver", this);
					i.eval(script);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		return receiver;
	}
}
