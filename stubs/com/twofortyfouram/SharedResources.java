/*
 * Stand-in for the Locale host app's shared resources. It looks the named string or drawable up in
 * the Locale app's own package through the PackageManager, and gives null where Locale is not
 * installed or lacks the resource.
 */
package com.twofortyfouram;

import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public final class SharedResources {

	private static final String LOCALE_PACKAGE = "com.twofortyfouram.locale";

	public static CharSequence getTextResource(PackageManager manager, String name) {
		Resources resources = localeResources(manager);
		int id = (resources == null) ? 0 : resources.getIdentifier(name, "string", LOCALE_PACKAGE);
		return (id == 0) ? null : resources.getText(id);
	}

	public static Drawable getDrawableResource(PackageManager manager, String name) {
		Resources resources = localeResources(manager);
		int id = (resources == null) ? 0 : resources.getIdentifier(name, "drawable", LOCALE_PACKAGE);
		return (id == 0) ? null : resources.getDrawable(id);
	}

	private static Resources localeResources(PackageManager manager) {
		try {
			return manager.getResourcesForApplication(LOCALE_PACKAGE);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
