/*
 * Keeps the PawServer running as a started service and holds the static references that other code
 * uses to reach it and the launcher screen. onStartCommand starts the server once: on the first
 * run it writes a default server.xml, then it reads the port, post limit and log level back from
 * that file. onDestroy stops the server, shuts down AndroidInterface's listeners and services, and
 * clears the static reference. The screen registers and unregisters itself, and
 * putActivityIntoForeground polls until a screen is registered.
 */
package de.fentelix.android.pawserver;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import de.fentelix.android.pawserver.util.ServerConfigUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.paw.server.PawServer;

import sunlabs.brazil.server.Server;

/**
 * Runs the PawServer. The launcher screen registers itself here, so that AndroidInterface reaches
 * it and its handler.
 */
public class PawServerService extends Service {

	public final static int DEFAULT_PORT = 8080;
	private final static int DEFAULT_MAX_POST = 2097152;

	public static boolean startedOnBoot = false;

	private static PawServerService service;
	/**
	 * Volatile because putActivityIntoForeground polls it from another thread while the main
	 * thread sets it.
	 */
	private static volatile PawServerActivity activity;
	private static Handler activityHandler;

	private PawServer pawServer;

	public static PawServerService getService() {
		return service;
	}

	public static PawServerActivity getActivity() {
		return activity;
	}

	public static Handler getActivityHandler() {
		return activityHandler;
	}

	static void registerActivity(PawServerActivity screen, Handler handler) {
		activityHandler = handler;
		activity = screen;
	}

	static void unregisterActivity(PawServerActivity screen) {
		// Compared first, so that an old screen's onDestroy running after a new screen has
		// registered does not clear the new one.
		if (activity == screen) {
			activity = null;
			activityHandler = null;
		}
	}

	/**
	 * Brings the launcher screen forward and returns once it is registered. Call it off the UI
	 * thread, which creates the screen.
	 */
	public static void putActivityIntoForeground() {
		Intent intent = new Intent(service, PawServerActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		service.startActivity(intent);
		// Polls every 100 ms with no time limit; an interrupt returns early, possibly with no
		// screen registered.
		while (activity == null) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	public PawServer getPawServer() {
		return pawServer;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		service = this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A later start request leaves a running server alone; after a failed start pawServer is
		// null again, so the next request retries.
		if (pawServer == null) {
			try {
				startServer();
			} catch (Exception e) {
				// The port is taken, or server.xml lacks a setting
				Log.e(Constants.TAG, "Server not started: " + e);
				pawServer = null;
			}
		}
		// START_STICKY lets the system recreate the service after killing it, and that start
		// passes through here again.
		return START_STICKY;
	}

	private void startServer() throws IOException {
		for (String dir : new String[] { "conf", "logs", "html" }) {
			new File(PawServerActivity.INSTALL_DIR, dir).mkdirs();
		}
		pawServer = new PawServer();
		File config = new File(PawServerActivity.SERVER_CONFIG);
		// The default is written only when the file is missing, so edits to server.xml survive
		// restarts; either way, the values passed to start are read back from the file.
		if (!config.exists()) {
			String xml = ServerConfigUtil.buildServerConfig(pawServer, DEFAULT_PORT, false, false,
					DEFAULT_MAX_POST, "", Server.LOG_LOG);
			FileOutputStream out = new FileOutputStream(config);
			out.write(xml.getBytes("ISO-8859-1"));
			out.close();
		}
		// Integer.parseInt throws on a missing or non-numeric setting, and onStartCommand catches
		// and logs that.
		pawServer.start(Integer.parseInt(ServerConfigUtil.getServerSetting("port")),
				Integer.parseInt(ServerConfigUtil.getServerSetting("maxPost")),
				Integer.parseInt(ServerConfigUtil.getServerSetting("log")));
	}

	@Override
	public void onDestroy() {
		if (pawServer != null) {
			pawServer.stop();
			pawServer = null;
		}
		// Runs even when the server never started.
		AndroidInterface.shutdownListenersAndServices();
		service = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
