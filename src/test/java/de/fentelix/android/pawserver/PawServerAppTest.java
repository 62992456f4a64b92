/*
 * Robolectric tests that drive the PAW server app end to end through AppHost. setUp gives each
 * test a fresh install directory, tests start the server screen or send broadcasts, and tearDown
 * stops the host again. The tests reach the app over HTTP, through the "PawServer" shared
 * preferences, and through the static AndroidInterface calls that scripts use. Calls that block
 * until the UI answers run on AppHost.inBackground. The test then waits with AppHost.idleUntil for
 * the UI side to appear, acts on it, and collects the value with AppHost.result.
 */
package de.fentelix.android.pawserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import de.fentelix.android.pawserver.util.ServerConfigUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PawServerAppTest {

	/**
	 * Install directory for the current test; the app reads html, etc and logs below it.
	 */
	private File home;

	@Before
	public void setUp() {
		home = AppHost.freshInstallDir();
	}

	@After
	public void tearDown() {
		// Runs after every test, so each test starts from a stopped host.
		AppHost.stop();
	}

	/**
	 * Parent folders are created first, because the fresh install dir is empty and paths such as
	 * html/hello.txt or etc/preferences are nested; an existing file is overwritten.
	 */
	static void write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		FileWriter out = new FileWriter(file);
		out.write(text);
		out.close();
	}

	/**
	 * Reads the whole body and decodes it as UTF-8; an HTTP error status surfaces as an
	 * IOException from openStream.
	 */
	static String get(String url) throws IOException {
		InputStream in = new URL(url).openStream();
		String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		in.close();
		return body;
	}

	@Test
	public void startWritesConfigAndServesFilesWithLog() throws Exception {
		// Written before start, so html/hello.txt is already there to be served as /hello.txt.
		write(new File(home, "html/hello.txt"), "hello paw");
		AppHost.start();
		assertTrue(new File(PawServerActivity.SERVER_CONFIG).isFile());
		assertEquals("8080", ServerConfigUtil.getServerSetting("port"));
		assertEquals("hello paw", get("http://localhost:8080/hello.txt"));
		// The request line of the GET above must have reached logs/server.log by the time the
		// response came back.
		String log = new String(Files.readAllBytes(new File(home, "logs/server.log").toPath()));
		assertTrue(log, log.contains("GET /hello.txt"));
		assertEquals(PawServerActivity.INSTALL_DIR, RuntimeEnvironment.getApplication()
				.getSharedPreferences("PawServer", 0).getString("PawHome", null));
	}

	@Test
	public void receiverInjectsPreferencesAndStartsOnBootOnlyWithAutoStart() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = app.getSharedPreferences("PawServer", 0);
		// Points the receiver at this test's directory, so it reads etc/preferences from there.
		prefs.edit().putString("PawHome", home.getPath()).commit();
		// Each line should land with its own type: "false" as boolean, "8081" as int, "1.5" as
		// float, "paw" as string.
		write(new File(home, "etc/preferences"), "AutoStart=false\nPort=8081\nRatio=1.5\nName=paw\n");
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Name is the last key written, so its presence means the import has run.
		AppHost.idleUntil(() -> prefs.contains("Name"));
		assertFalse(prefs.getBoolean("AutoStart", true));
		assertEquals(8081, prefs.getInt("Port", 0));
		assertEquals(1.5f, prefs.getFloat("Ratio", 0), 0);
		assertEquals("paw", prefs.getString("Name", null));
		// AutoStart=false, so the boot broadcast must not start the service.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

		write(new File(home, "etc/preferences"), "AutoStart=true\n");
		// A non-boot action still imports the file but never starts the service, even with
		// AutoStart=true.
		new PawServerReceiver().onReceive(app, new Intent("any.action"));
		assertTrue(prefs.getBoolean("AutoStart", false));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
		AppHost.idleUntil(() -> shadowApp.peekNextStartedService() != null);
		assertEquals(PawServerService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
		assertTrue(PawServerService.startedOnBoot);

		// A PawHome on a card that is mounted only after boot: the receiver waits for it.
		File late = new File(home, "late");
		// The background thread creates this folder only half a second later, after the boot
		// broadcast below is already sent.
		prefs.edit().putString("PawHome", late.getPath()).commit();
		AppHost.inBackground(() -> {
			Thread.sleep(500);
			return late.mkdirs();
		});
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		AppHost.idleUntil(() -> shadowApp.peekNextStartedService() != null);
		assertEquals(PawServerService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void fireReceiverStartsAndStopsTheService() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
		// true must start the service and false stop it. Each pass waits for its own effect. The
		// start is only peeked, so it stays queued for the assertion after the loop, while the
		// stop is consumed.
		for (boolean on : new boolean[] { true, false }) {
			Bundle state = new Bundle();
			state.putBoolean("de.fentelix.android.pawserver.plugin.locale.STATE", on);
			app.sendBroadcast(new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING")
					.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", state));
			AppHost.idleUntil(() -> (on ? shadowApp.peekNextStartedService() : shadowApp.getNextStoppedService()) != null);
		}
		assertEquals(PawServerService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void scriptsGetActivityResultsThroughTheScreen() throws Exception {
		ActivityController<PawServerActivity> controller = AppHost.start();
		ShadowActivity screen = shadowOf(controller.get());

		// scanBarcode blocks until the scan result arrives, so it runs off the test thread.
		FutureTask<String> scan = AppHost.inBackground(AndroidInterface::scanBarcode);
		// The screen is first brought forward, then asked to start the scanner for a result.
		AppHost.idleUntil(() -> screen.peekNextStartedActivityForResult() != null
				&& (screen.peekNextStartedActivityForResult().requestCode >= 0
						|| screen.getNextStartedActivityForResult() == null));
		// The wait above consumes queued starts with a negative request code, such as the one that
		// brings the screen forward. It stops once a start with a request code of zero or more is
		// at the head, and that start is taken here.
		ShadowActivity.IntentForResult request = screen.getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", request.intent.getAction());
		// Answering with RESULT_OK and SCAN_RESULT "4711" is what releases the blocked scan call.
		screen.receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4711"));
		assertEquals("4711", AppHost.result(scan));

		// The input alert shows an EditText and returns its text once the positive button is
		// clicked.
		FutureTask<String> input = AppHost.inBackground(() -> AndroidInterface.showInputAlert("Name", "Your name?"));
		AppHost.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("paw");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("paw", AppHost.result(input));

		FutureTask<String> alert = AppHost.inBackground(() -> AndroidInterface.showAlert("Note", "Done", false));
		// Waits for a dialog other than the input one; showAlert returns null after the positive
		// click.
		AppHost.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertNull(AppHost.result(alert));
	}

	@Test
	public void getNfcIntentReturnsTheDeliveredTagOrNullAfterItsTimeout() throws Exception {
		ActivityController<PawServerActivity> controller = AppHost.start();
		FutureTask<Intent> nfc = AppHost.inBackground(() -> AndroidInterface.getNfcIntent(10));
		// The latch exists only once getNfcIntent is waiting, so the tag intent is delivered after
		// that.
		AppHost.idleUntil(() -> controller.get().getMessageResultLatch() != null);
		controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED));
		assertEquals(NfcAdapter.ACTION_TAG_DISCOVERED, AppHost.result(nfc).getAction());
		// With no tag delivered, the call gives null once its timeout of 1 runs out.
		assertNull(AndroidInterface.getNfcIntent(1));
	}

	@Test
	public void toastIntentsAndShutdown() throws Exception {
		ActivityController<PawServerActivity> controller = AppHost.start();
		// "long" selects Toast.LENGTH_LONG.
		AndroidInterface.makeToast("hello", "long");
		AppHost.idleUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());

		AndroidInterface.openURI("http://localhost:8080/");
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://localhost:8080/", view.getDataString());
		// NEW_TASK is needed because the activity is started from outside an activity context.
		assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		// The screen is resumed before its options menu is clicked; item 0 opens the log viewer.
		controller.resume();
		shadowOf(controller.get()).clickMenuItem(0);
		assertEquals(LogFileActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

		// Shutdown both finishes the screen and makes the service stop itself.
		AndroidInterface.shutdownServer();
		AppHost.idleUntil(() -> controller.get().isFinishing());
		assertTrue(controller.get().isFinishing());
		assertTrue(shadowOf(PawServerService.getService()).isStoppedBySelf());
	}
}
