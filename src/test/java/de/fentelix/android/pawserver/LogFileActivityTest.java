/*
 * Drives LogFileActivity on Robolectric through its log file: the screen shows the contents,
 * reloads them on refresh, and deletes the file and empties the text once the clear dialog is
 * confirmed. clearOffered rebuilds the options menu with both framework calls to see whether the
 * clear item is visible.
 */
package de.fentelix.android.pawserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.Menu;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LogFileActivityTest {

	private static boolean clearOffered(LogFileActivity screen) {
		Menu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		return menu.findItem(R.id.menu_logviewer_clear).isVisible();
	}

	@Test
	public void showsRefreshesAndClearsTheServerLog() throws Exception {
		File log = new File(AppHost.freshInstallDir(), "logs/server.log");
		PawServerAppTest.write(log, "first");
		LogFileActivity screen = Robolectric.buildActivity(LogFileActivity.class).setup().get();
		ShadowActivity shadow = shadowOf(screen);
		TextView text = screen.findViewById(R.id.textLogfile);
		AppHost.idleUntil(() -> text.length() > 0);
		// Each line comes back with a trailing newline, so "first" shows as "first\n", six
		// characters; the refresh below therefore waits for more than six.
		assertEquals("first\n", text.getText().toString());

		PawServerAppTest.write(log, "first\nsecond");
		shadow.clickMenuItem(R.id.menu_logviewer_refresh);
		AppHost.idleUntil(() -> text.length() > 6);
		assertEquals("first\nsecond\n", text.getText().toString());
		assertTrue(clearOffered(screen));

		shadow.clickMenuItem(R.id.menu_logviewer_clear);
		AppHost.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE) != null);
		// The file still exists while the dialog is open; only confirming deletes it.
		assertTrue(log.exists());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idleUntil(() -> text.length() == 0);
		assertFalse(log.exists());
		assertEquals("", text.getText().toString());
		// With the log file gone, the clear item is no longer offered.
		assertFalse(clearOffered(screen));
	}
}
