/*
 * Manual launcher that starts the app through AppHost and prints the actual listening port and
 * html root. It then advances the main looper in 50 ms steps until the requested time is over, so
 * main-thread work posted by requests gets done, and finally destroys the service.
 */
package de.fentelix.android.pawserver;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app on Robolectric and keeps its main looper running for -Dseconds=N (60 by
 * default), so that the server can be used meanwhile. Not part of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

	@Test
	public void run() throws InterruptedException {
		AppHost.start();
		System.out.println("PAW server at http://localhost:"
				+ PawServerService.getService().getPawServer().server.listen.getLocalPort()
				+ "/ serving " + PawServerActivity.INSTALL_DIR + "/html");
		// The property is in seconds, so -Dseconds=10 runs for 10,000 ms.
		long end = System.currentTimeMillis() + 1000L * Long.getLong("seconds", 60);
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		AppHost.stop();
	}
}
