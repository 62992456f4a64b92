/*
 * Tests IntentUtil's blocking waits for broadcasts and the receivers that BroadcastReceiverUtil
 * builds from script text. waitFor starts the blocking call in the background, sends test
 * broadcasts carrying a number "n", and returns what the call collected. The receiver counts
 * before and after each call show whether it cleaned up its registration.
 */
package de.fentelix.android.pawserver.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import de.fentelix.android.pawserver.AppHost;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class BroadcastTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());

	@After
	public void tearDown() {
		AppHost.stop();
	}

	/** Runs the wait on its own thread and sends the broadcasts once its receiver is registered. */
	private <T> T waitFor(Callable<T> call, int... broadcasts) throws Exception {
		// Baseline count. A broadcast sent before the call has registered its receiver would be
		// lost, so the sends wait until the count rises.
		int registered = shadowApp.getRegisteredReceivers().size();
		FutureTask<T> task = AppHost.inBackground(call);
		AppHost.idleUntil(() -> shadowApp.getRegisteredReceivers().size() > registered);
		for (int number : broadcasts) {
			app.sendBroadcast(new Intent("paw.TEST").putExtra("n", number));
		}
		return AppHost.result(task);
	}

	@Test
	public void intentUtilReturnsTheBroadcastIntents() throws Exception {
		int registered = shadowApp.getRegisteredReceivers().size();
		assertEquals(1, waitFor(() -> IntentUtil.getIntentResultFromBroadcast(app, "paw.TEST"), 1).getIntExtra("n", 0));
		// After returning the first broadcast, the call has unregistered its receiver again.
		assertEquals(registered, shadowApp.getRegisteredReceivers().size());
		assertEquals(2, waitFor(() -> IntentUtil.getIntentResultFromBroadcast(app, "paw.TEST", 5000), 2).getIntExtra("n", 0));
		// With no broadcast within 600, the call gives null and still removes its receiver.
		assertNull(IntentUtil.getIntentResultFromBroadcast(app, "paw.TEST", 600));
		assertEquals(registered, shadowApp.getRegisteredReceivers().size());

		// Collects every broadcast until the 1000 timeout: n=3 and n=4 arrive in order. n=5 is
		// sent after the call returned, so the list stays at two.
		List<Intent> intents = waitFor(() -> IntentUtil.getIntentResultsFromBroadcast(app, "paw.TEST", 1000), 3, 4);
		app.sendBroadcast(new Intent("paw.TEST").putExtra("n", 5));
		assertEquals(2, intents.size());
		assertEquals(4, intents.get(1).getIntExtra("n", 0));
	}

	@Test
	public void scriptReceiverRunsItsScriptWithItsBindings() throws Exception {
		AppHost.freshInstallDir();
		AppHost.start();
		// The script sees context, intent, receiver and server. It writes the word and the
		// server's port, then unregisters itself, and the count dropping back marks that it has
		// run.
		BroadcastReceiver receiver = BroadcastReceiverUtil.buildReceiver(
				"context.getSharedPreferences(\"PawServer\", 0).edit().putString(\"script\", "
						+ "intent.getStringExtra(\"word\") + \" \" + server.listen.getLocalPort()).commit();"
						+ "context.unregisterReceiver(receiver);");
		int registered = shadowApp.getRegisteredReceivers().size();
		app.registerReceiver(receiver, new IntentFilter("paw.SCRIPT"));
		app.sendBroadcast(new Intent("paw.SCRIPT").putExtra("word", "hi"));
		AppHost.idleUntil(() -> shadowApp.getRegisteredReceivers().size() == registered);
		assertEquals("hi 8080", app.getSharedPreferences("PawServer", 0).getString("script", null));

		// A script that does not parse must not throw out of onReceive; the test fails if it does.
		BroadcastReceiverUtil.buildReceiver("this is no script (").onReceive(app, new Intent());
	}
}
