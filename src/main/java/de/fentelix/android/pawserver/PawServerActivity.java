/*
 * Shows the address the server listens on and carries out, on the main thread, the UI requests
 * that other threads post through its handler. onCreate records the install directory in
 * preferences, registers the screen and handler with PawServerService, and then starts the
 * service; onDestroy unregisters it. A waiting thread first calls initMessageResultLatch, then
 * sets the request intent or posts an alert, and blocks on the latch. Once a result path counts
 * the latch down, it reads the result intent or input. The result paths are an activity result, an
 * NFC intent, and the alert's OK button.
 */
package de.fentelix.android.pawserver;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import de.fentelix.android.pawserver.util.ServerConfigUtil;
import de.fentelix.android.pawserver.util.Utils;

import java.util.concurrent.CountDownLatch;

/**
 * The launcher screen. It starts the service and runs AndroidInterface's messages on the UI
 * thread: 0 finishes the screen, 1 shows a toast, 2 starts the request intent for a result, 3
 * shows an alert. Results are handed back through the result fields and the result latch.
 */
public class PawServerActivity extends Activity {

	/**
	 * The install root on external storage, from which the config, logs and html paths are built;
	 * being static final, it is fixed once the class loads.
	 */
	public final static String INSTALL_DIR = Utils.getExternalStorageDirectory(false) + "/paw";
	public final static String SERVER_CONFIG = INSTALL_DIR + "/conf/server.xml";

	private Intent messageRequestIntent;
	private Intent messageResultIntent;
	private String messageResultInput;
	/**
	 * Volatile because a waiting thread replaces it in initMessageResultLatch while the main
	 * thread counts it down, and both must see the same latch.
	 */
	private volatile CountDownLatch messageResultLatch;

	/**
	 * Bound to the main looper, so messages posted from server threads run here on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message message) {
			Bundle data = message.getData();
			switch (message.what) {
			case 0:
				finish();
				break;
			case 1:
				Toast.makeText(PawServerActivity.this, data.getString("message"), data.getInt("length")).show();
				break;
			case 2:
				try {
					// Request code 0 is the only one used, and onActivityResult ignores it: any
					// result just stores its data and releases the waiter.
					startActivityForResult(messageRequestIntent, 0);
				} catch (ActivityNotFoundException ex) {
					// No app handles the request: the waiting caller gets no result intent.
					onActivityResult(0, RESULT_CANCELED, null);
				}
				break;
			case 3:
				showAlert(data.getString("title"), data.getString("body"), data.getBoolean("input"));
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// commit writes the preference before returning, so it is stored before the service is
		// started below.
		getSharedPreferences("PawServer", MODE_PRIVATE).edit().putString("PawHome", INSTALL_DIR).commit();
		// Registered before startService, so the running service can reach this screen and its
		// handler straight away.
		PawServerService.registerActivity(this, handler);
		startService(new Intent(this, PawServerService.class));
		String port = ServerConfigUtil.getServerSetting("port");
		// An empty port setting falls back to the service default, which matches what startServer
		// writes into a new config; for example, the label then ends in ":8080/".
		if (port.length() == 0) {
			port = Integer.toString(PawServerService.DEFAULT_PORT);
		}
		((TextView) findViewById(R.id.textAddress)).setText("http://" + Utils.getLocalIpAddress() + ":" + port + "/");
	}

	@Override
	protected void onDestroy() {
		PawServerService.unregisterActivity(this);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(R.string.menu_logviewer);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The menu has a single item, so any selection opens the log viewer.
		startActivity(new Intent(this, LogFileActivity.class));
		return true;
	}

	/**
	 * An NFC tag seen while the screen runs is the result that getNfcIntent waits for.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only NFC actions count as results; other new intents, such as the reorder-to-front
		// launch, leave the stored result untouched.
		if (intent.getAction() != null && intent.getAction().startsWith("android.nfc.action.")) {
			setMessageResultIntent(intent);
			if (messageResultLatch != null) {
				messageResultLatch.countDown();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Neither code is checked: a cancelled request arrives with null data, which the waiter
		// reads as no result.
		messageResultIntent = data;
		messageResultLatch.countDown();
	}

	private void showAlert(String title, String body, final boolean input) {
		final EditText inputText = new EditText(this);
		// Not cancelable, so OK is the only way out of the dialog, and the waiting thread is
		// released through it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(title).setMessage(body)
				.setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Without an input field the stored input is null, so the waiter can tell
						// a plain acknowledgement from an empty entry, "".
						messageResultInput = input ? inputText.getText().toString() : null;
						messageResultLatch.countDown();
					}
				});
		if (input) {
			builder.setView(inputText);
		}
		builder.show();
	}

	public void setMessageRequestIntent(Intent intent) {
		messageRequestIntent = intent;
	}

	/**
	 * Call this before posting the request, so the result counts down the latch that the caller
	 * then waits on.
	 */
	public void initMessageResultLatch(int count) {
		messageResultLatch = new CountDownLatch(count);
	}

	public CountDownLatch getMessageResultLatch() {
		return messageResultLatch;
	}

	public Intent getMessageResultIntent() {
		return messageResultIntent;
	}

	public void setMessageResultIntent(Intent intent) {
		messageResultIntent = intent;
	}

	public String getMessageResultInput() {
		return messageResultInput;
	}
}
