package de.fentelix.android.pawserver.util;

import android.os.Environment;
import android.util.Log;

import de.fentelix.android.pawserver.Constants;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class Utils {

    /**
     * Fallback mount points, checked in order when external storage is not reported as mounted.
     */
    private static String[] EMMC_DIRS = {"/emmc","/mnt/emmc"};
    private static String LOOPBACK_INTERFACE = "127.0.0.1";

    /**
     * Get IP address from first non-localhost interface, preferring IPv4
     * @return  address or null
     */
    public static String getLocalIpAddress() {
    	String localIPv4 = null;
    	String localIPv6 = null;
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                // Check if the interfece is Up
                try {
                	// isUp is looked up reflectively, so the code also runs where NetworkInterface
                	// lacks it.
                	Method method = intf.getClass().getMethod("isUp");
                	if (method!=null){
                		Boolean up = (Boolean)method.invoke(intf);
                		if (up==false){
                			continue;
                		}
                	}
                } catch (Exception e){
                	// isUp could not be called, treat the interface as up
                }
                boolean ipFound = false;
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // Later addresses overwrite earlier ones, so the last non-loopback address of
                    // each family wins. At return, IPv4 is preferred over IPv6 regardless of which
                    // interface supplied it.
                    if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address)) {
                        localIPv4 = inetAddress.getHostAddress();
                        ipFound = true;
                    } else if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet6Address)) {
	                    localIPv6 = inetAddress.getHostAddress();
	                    ipFound = true;
                    }
                }
                // Scanning stops at the first "wlan" interface that has an address, so interfaces
                // listed after it are ignored.
                if (intf.getName().toLowerCase().startsWith("wlan") && ipFound) {
                	break;
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
            Log.e(Constants.TAG, "Could not get local IP address: "+ex.toString());
        }
	return (localIPv4!=null)?localIPv4:localIPv6;
    }

	public static boolean isClassAvailable(String className) {
		boolean returnValue = false;
		try {
			// Class.forName also initialises the class, running its static initialisers.
			Class.forName(className);
			returnValue = true;
		} catch (ClassNotFoundException e) {
			returnValue = false;
		}

		return returnValue;
	}
	
	/**
	 * Returns the Android external storage directory.
	 * On some devices this might be mounted in another place then
	 * expected
	 * @return The path as a string or null if it was not found
	 */
	public static String getExternalStorageDirectory(boolean logResult){
		String extPath = null;
		// When storage is not mounted, the first existing alternate directory is used. The result
		// is null if none exists.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// If the quick lookup fail, have a look at known alternate mount points
			for (String path : EMMC_DIRS) {
				File f = new File(path);
				if (f.isDirectory()) {
					extPath = path;
					break;
				}
			}
		} else {
			extPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		
		if (logResult){
			if (extPath!=null){
				Log.d(Constants.TAG, "Storage directory: "+extPath);
			} else {
				Log.e(Constants.TAG, "No storage directory found!");
			}
		}
		return extPath;
	}

	/**
	 * Tests if the port is not in use
	 * 
	 * @param port
	 * @return
	 */
	public static boolean isPortAvailable(final int port) {
		// Don't even try priviledged ports
		if (port < 1024) {
			return false;
		}
		boolean returnValue = false;
		try {
			final List<Boolean> results = new ArrayList<Boolean>();
			final CountDownLatch latch = new CountDownLatch(1);
			
			// The probe runs on its own thread because Android rejects network access on the UI
			// thread. The caller still blocks until it finishes.
			new Thread(){
                @Override
                public void run(){
                	  try {
          				// A successful connection means the port is in use
          				new Socket(LOOPBACK_INTERFACE, port).close();
          				results.add(false);
          			} catch (IOException e) {
          				results.add(true);
          			} finally {
          				latch.countDown();
          			}
                }
             }.start();
            
			latch.await();
			// The latch is released in finally after exactly one add, so index 0 exists here. The
			// latch also makes that write visible to this thread.
			returnValue = results.get(0);
		} catch (InterruptedException e) {
			// Return false
		}
		return returnValue;
	}
}
