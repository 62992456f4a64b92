package de.fentelix.android.pawserver.plugin.locale;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.twofortyfouram.SharedResources;

import de.fentelix.android.pawserver.R;

/**
 * This is the "Edit" activity for a Locale Plug-in.
 * 
 * <p>
 * This Activity can be started in one of two states:
 * <ul>
 * <li>New plug-in instance - The Activity's Intent will not contain
 * {@code com.twofortyfouram.locale.intent.extra.BUNDLE}.</li>
 * <li>Old plug-in instance - The Activity's Intent will contain
 * {@code com.twofortyfouram.locale.intent.extra.BUNDLE} from a previously saved
 * plug-in instance that the user is editing.</li>
 * </ul>
 * 
 */
public final class EditActivity extends Activity
{

	private static final int MENU_SAVE = 1;
	private static final int MENU_DONT_SAVE = 2;

	/**
	 * Set only by the "don't save" menu item; finish() reads it to choose between cancelling and
	 * returning the toggle state.
	 */
	private boolean isCancelled = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.locale);

		/*
		 * Subtitle to the current task/activity, if supplied in the extra
		 * BREADCRUMB field
		 */
		final String blurb = getIntent().getStringExtra(
				"com.twofortyfouram.locale.intent.extra.BREADCRUMB");
		// The title becomes "<breadcrumb> > <app name>". For example, breadcrumb "Home" gives
		// "Home > " followed by the app name.
		if (null != blurb)
		{
			setTitle(String.format("%s%s%s", blurb, " > ", getString(R.string.app_name)));
		}
			
		((LinearLayout) findViewById(R.id.frame))
			.setBackgroundDrawable(SharedResources.getDrawableResource(getPackageManager(), "locale_border"));
		
		// Only on a fresh start. After recreation the ToggleButton restores its own saved checked
		// state, and reapplying the forwarded bundle would overwrite what the user changed.
		if (savedInstanceState == null)
		{
			/*
			 * Restore the state of a previously saved plug-in instance
			 */
			final Bundle forwardedBundle = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
			if(null != forwardedBundle)
			{
				// A missing key yields false, so the toggle starts off.
				Boolean state = forwardedBundle.getBoolean("de.fentelix.android.pawserver.plugin.locale.STATE", false);
				((ToggleButton) findViewById(R.id.LocaleToggleButton)).setChecked(state);
			}
		}

	}

	/**
	 * Every exit passes through here, the back key included. The result is therefore set here, and
	 * only the "don't save" item reports RESULT_CANCELED.
	 */
	@Override
	public void finish()
	{
		if (isCancelled)
		{
			setResult(RESULT_CANCELED);
		}
		else
		{
			final ToggleButton localeToggleButton = (ToggleButton) findViewById(R.id.LocaleToggleButton);			
			final String blurb = (String) (localeToggleButton.isChecked() ? getText(R.string.locale_on) : getText(R.string.locale_off));	

			final Intent returnIntent = new Intent();
			
			/*
			 * Bundle will hold current state, which may be passed back to this Activity
			 * via onCreate(Bundle) if it is started again for the same Plug-In instance.
			 */
			final Bundle storeAndForwardExtras = new Bundle();
			// The key must match the one read in onCreate, or editing an existing instance will
			// not restore its state.
			storeAndForwardExtras.putBoolean("de.fentelix.android.pawserver.plugin.locale.STATE", localeToggleButton.isChecked());
			returnIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", storeAndForwardExtras);

			/*
			 * This is the blurb concisely describing what  State  this
			 * Plug-In instance is setting.
			 * 	
			 */
			if(blurb.length() > 40)
			{
				// The blurb is capped at 40 characters; a longer text keeps only its first 40.
				returnIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", blurb.substring(0, 40));
			}
			else
			{
				returnIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", blurb);
			}
			setResult(RESULT_OK, returnIntent);
		}
		
		// setResult must run before super.finish() so the result travels with the finishing
		// activity.
		super.finish();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		final PackageManager manager = getPackageManager();
		
		/*
		 * This app will share localized resources to make the UI consistent
		 * between apps.
		 */
		final Intent helpIntent = new Intent("com.twofortyfouram.locale.intent.action.HELP");
		helpIntent.putExtra("com.twofortyfouram.locale.intent.extra.HELP_URL", getString(R.string.locale_help_url));
		helpIntent.putExtra("com.twofortyfouram.locale.intent.extra.BREADCRUMB", getTitle().toString());
		
		// This item gets the default id, so selecting it reaches the default branch below. A false
		// return there lets the framework start the attached help intent.
		menu.add(SharedResources.getTextResource(manager, "help"))
			.setIcon(SharedResources.getDrawableResource(manager, "icon_help"))
			.setIntent(helpIntent);
		
		// Ids MENU_DONT_SAVE and MENU_SAVE are what onMenuItemSelected switches on. The returned
		// item id is not used.
		menu.add(0, MENU_DONT_SAVE, 0,
				SharedResources.getTextResource(manager, "dontsave"))
				.setIcon(SharedResources.getDrawableResource(manager, "icon_dontsave")).getItemId();
		menu.add(0, MENU_SAVE, 0, SharedResources.getTextResource(manager, "save"))
				.setIcon(SharedResources.getDrawableResource(manager, "icon_save")).getItemId();

		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onMenuItemSelected(int,
	 * android.view.MenuItem)
	 */
	@Override
	public boolean onMenuItemSelected(final int featureId, final MenuItem item)
	{
		switch (item.getItemId())
		{
			case MENU_SAVE:
				finish();
				return true;
			case MENU_DONT_SAVE:
				// Must be set before finish(), which reads it to pick the result code.
				isCancelled = true;
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

}
