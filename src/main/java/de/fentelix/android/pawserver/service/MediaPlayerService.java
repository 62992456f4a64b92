/*
 * A ServiceConnection that stores the binder of the service it is bound to and drops it on
 * disconnect. The field is volatile, so a thread other than the one receiving the callbacks sees
 * the current binder.
 */
package de.fentelix.android.pawserver.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * The connection to the music app's playback service.
 */
public class MediaPlayerService implements ServiceConnection {

	private volatile IBinder playBackService;

	/**
	 * The playback service's binder while connected, null before and after.
	 */
	public IBinder getPlayBackService() {
		return playBackService;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		playBackService = service;
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		playBackService = null;
	}
}
