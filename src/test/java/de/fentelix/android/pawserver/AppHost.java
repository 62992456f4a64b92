/*
 * Test support that mimics the Android host. It mounts external storage, builds the launcher
 * screen through its full lifecycle, then creates and starts the PawServerService it requested,
 * keeping the controller so stop can destroy the service. It also resets the install directory and
 * offers helpers that run blocking calls on a background thread while the main looper advances in
 * small steps.
 */
package de.fentelix.android.pawserver;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Does the host's part for the tests and the runner: external storage mounted, the launcher
 * screen launched, and the service that it asked for created and started.
 */
public final class AppHost {

	private static ServiceController<PawServerService> service;

	public static ActivityController<PawServerActivity> start() {
		// Storage is mounted before the screen is built, because onCreate and the service write
		// under INSTALL_DIR.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<PawServerActivity> screen = Robolectric.buildActivity(PawServerActivity.class).setup();
		startRequestedService();
		return screen;
	}

	/** Creates and starts the service that the app last asked for, if any. */
	public static void startRequestedService() {
		// Robolectric records startService calls instead of running them; this takes the one made
		// in onCreate and drives the service through onCreate and onStartCommand.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		if (started != null) {
			service = Robolectric.buildService(PawServerService.class, started).create().startCommand(0, 1);
		}
	}

	public static void stop() {
		// Skipped when no service is running, for example when start found no started service.
		if (PawServerService.getService() != null) {
			service.destroy();
		}
	}

	/** An empty INSTALL_DIR, as on a first start. */
	public static File freshInstallDir() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File home = new File(PawServerActivity.INSTALL_DIR);
		delete(home);
		home.mkdirs();
		return home;
	}

	/**
	 * Depth-first, so children go before their parent, because File.delete fails on a non-empty
	 * directory.
	 */
	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	/** Runs the main looper until the condition holds, for at most five seconds. */
	public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		// Runs up to 500 rounds of 10 ms of looper time plus 10 ms of real sleep, about five
		// seconds; on timeout it returns silently and leaves the next assertion to fail.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			// The real sleep gives background threads time to make progress between looper steps.
			Thread.sleep(10);
		}
	}

	/** Runs a blocking call on its own thread, as the server's scripts do. */
	public static <T> FutureTask<T> inBackground(Callable<T> call) {
		FutureTask<T> task = new FutureTask<T>(call);
		new Thread(task).start();
		return task;
	}

	/** Runs the main looper until the call is done, and gives its result. */
	public static <T> T result(FutureTask<T> task) throws Exception {
		idleUntil(task::isDone);
		// If idleUntil timed out, get waits one more second and then throws TimeoutException.
		return task.get(1, TimeUnit.SECONDS);
	}
}
