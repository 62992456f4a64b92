/*
 * Handles every broadcast it receives by reading the PawHome path from private preferences and, if
 * an etc/preferences file exists there, injecting it through ServerConfigUtil. Only on
 * boot-completed, with PawHome set and AutoStart true, does it go on to start the server service.
 * Before starting, it polls until PawHome exists, then flags the start as a boot start.
 */
package de.fentelix.android.pawserver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import de.fentelix.android.pawserver.util.ServerConfigUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class PawServerReceiver extends BroadcastReceiver {
	
	private static final String TAG    = "PawServerReceiver";
	private static final String ACTION = "android.intent.action.BOOT_COMPLETED";

	/**
	 * Together with SDCARD_WAIT_SEC, this allows up to six checks with a 10-second sleep after
	 * each failed one, so at most about 60 seconds of waiting.
	 */
	private final int SDCARD_RETRY_COUNT = 6;
	private final int SDCARD_WAIT_SEC    = 10;
	@SuppressWarnings("unused")
	private boolean sdcardOk = false;
	private BroadcastReceiver wifiReceiver;
	private Context context;
	private String pawHome = null;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		SharedPreferences settings = context.getSharedPreferences("PawServer", Context.MODE_PRIVATE);
		pawHome = settings.getString("PawHome", null);
		// Check for preferences file
		File preferencesFile = new File(pawHome, "etc/preferences");
		// isFile is already false for a missing path, so the exists check never changes the
		// outcome.
		if(preferencesFile.isFile() && preferencesFile.exists()) {
			try {
				ServerConfigUtil.injectPreferences(context, preferencesFile);
			} catch(FileNotFoundException ex) {
				Log.e(TAG, "Preference file does not exist!");
			} catch(IOException ioex) {
				Log.e(TAG, "Preference file I/O error!");
			}
		}
		// Starts only on boot, with PawHome set and AutoStart enabled; startService waits for
		// PawHome to appear.
		if(intent.getAction().equals(ACTION) && pawHome!=null && 
			   settings.getBoolean("AutoStart", false)) {
		    startService();
		}
	}
	
	/**
	 * The sleeps run inside onReceive, on the thread that delivered the broadcast. If PawHome
	 * never appears, no service is started and only a warning is logged.
	 */
	private void startService() {
		// If paw home is not accessible yet, wait so the SD card may become ready
	    for(int retry=0; retry < SDCARD_RETRY_COUNT; retry++) {
	    	if(new File(pawHome).exists()) {
	    		sdcardOk = true;
	    		break;
	    	}
            try {
				Thread.sleep(SDCARD_WAIT_SEC*1000);
			} catch (InterruptedException ex) {}
	    }
		// Start service if SDcard was accessible
	    if(sdcardOk) {
	    	Log.i(TAG, "PawServerReceiver started");
			// Set before startService, so the flag is already true when the service starts.
			PawServerService.startedOnBoot = true;
	    	context.startService(new Intent(context, PawServerService.class));
	    }
	    else Log.w(TAG, "SD card not ready ... service not started!");
	}
	
}
