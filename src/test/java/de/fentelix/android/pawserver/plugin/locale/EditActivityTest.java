/*
 * Tests the Locale plugin's edit screen. The screen is built from an EDIT_SETTING intent that
 * carries the saved bundle and a breadcrumb. The toggle starts from the saved STATE, and menu
 * items 1 and 2 either save the toggle back into a result bundle or cancel.
 */
package de.fentelix.android.pawserver.plugin.locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ToggleButton;

import de.fentelix.android.pawserver.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {

	private static final String BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
	private static final String STATE = "de.fentelix.android.pawserver.plugin.locale.STATE";

	/**
	 * setup carries the activity through create, start and resume, so its views and title are
	 * ready.
	 */
	private static EditActivity edit(boolean state) {
		Bundle saved = new Bundle();
		saved.putBoolean(STATE, state);
		Intent intent = new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING").putExtra(BUNDLE, saved)
				.putExtra("com.twofortyfouram.locale.intent.extra.BREADCRUMB", "Home");
		return Robolectric.buildActivity(EditActivity.class, intent).setup().get();
	}

	@Test
	public void saveReturnsTheToggleStateAndBlurb() {
		EditActivity screen = edit(true);
		ToggleButton toggle = screen.findViewById(R.id.LocaleToggleButton);
		assertTrue(toggle.isChecked());
		// The breadcrumb "Home" is joined to the app name with " > ".
		assertEquals("Home > PAW Server", screen.getTitle().toString());

		toggle.setChecked(false);
		ShadowActivity shadow = shadowOf(screen);
		// Item 1 saves: the screen finishes with RESULT_OK, a bundle holding the toggle's current
		// state and a matching blurb.
		shadow.clickMenuItem(1);
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		// The default of true proves that false was really stored.
		assertFalse(shadow.getResultIntent().getBundleExtra(BUNDLE).getBoolean(STATE, true));
		assertEquals(screen.getString(R.string.locale_off),
				shadow.getResultIntent().getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB"));
	}

	@Test
	public void dontSaveCancels() {
		EditActivity screen = edit(false);
		// Item 2 leaves without saving, so the result is RESULT_CANCELED.
		shadowOf(screen).clickMenuItem(2);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
	}
}
