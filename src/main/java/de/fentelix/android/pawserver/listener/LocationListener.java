/*
 * Stores the most recent fix from the location manager. The volatile field lets other threads read
 * it, and it stays null until the first update; only onLocationChanged does anything.
 */
package de.fentelix.android.pawserver.listener;

import android.location.Location;
import android.os.Bundle;

/**
 * Keeps the latest location it was given.
 */
public class LocationListener implements android.location.LocationListener {

	private volatile Location location;

	public Location getLocation() {
		return location;
	}

	@Override
	public void onLocationChanged(Location location) {
		this.location = location;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
