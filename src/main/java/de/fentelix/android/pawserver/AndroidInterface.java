/*
 * Gives server code static access to Android features: launching intents, blocking requests that
 * the activity answers, toasts, sensors, GPS, media playback and text-to-speech. The blocking
 * calls share one pattern and one lock: bring the activity forward, arm its result latch, post a
 * numbered message to its handler, wait on the latch and then read the result fields stored on the
 * activity. The semaphore lets only one of these calls use those shared activity fields at a time.
 * The sensor listener, GPS listener, media binding and speech engine are created lazily, kept in
 * static fields and reused until the matching stop method clears them.
 */
package de.fentelix.android.pawserver;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import de.fentelix.android.pawserver.listener.LocationListener;
import de.fentelix.android.pawserver.listener.SensorListener;
import de.fentelix.android.pawserver.media.CameraPreview;
import de.fentelix.android.pawserver.service.MediaPlayerService;
import de.fentelix.android.pawserver.service.TextToSpeechService;
import de.fentelix.android.pawserver.util.Utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Android interface.
 * Provides static Android functions to the server.
 */
@SuppressWarnings("unused")
public class AndroidInterface {

    /**
     * Tag used for the error logged by sendIntent.
     */
    private static String TAG = "AndroidInterface";

    // Use only to call one blocking function at a time
    private static Semaphore mutex = new Semaphore(1);

    // Wait seconds for activity result, -1 means infinite / no limit
    private static long WAIT_FOR_ACTIVITY_RESULT_SEC = -1;

    // Member for sensing
    private static SensorListener  sensorListener    = null;

    // Member for audio
    public  static MediaPlayerService mediaPlayerService = null;

    // Member for GPS
    private static LocationListener gpsLocationListener = null;

    // TextToSpeech
    private static Object textToSpeechService = null;

    /**
     * Fire-and-forget launch that does not wait for any result. FLAG_ACTIVITY_NEW_TASK is required
     * because the activity is started from the service context rather than from an activity. Any
     * failure is logged and not passed to the caller.
     */
    public static void sendIntent(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            PawServerService.getService().startActivity(intent);
        }
        catch(Exception ex) {
            Log.e(TAG,ex.getMessage());
        }
    }

    /**
     * Blocks the calling thread until the activity counts down the result latch. Returns the
     * result intent, or null if anything throws on the way.
     */
    public static Intent sendResultIntent(Intent intent) {
        Intent res = null;
        PawServerService.putActivityIntoForeground();
        try {
            // Only one blocking request may use the activity's shared request, result and latch
            // fields at a time.
            mutex.acquire();
            PawServerService.getActivity().setMessageRequestIntent(intent);
            // The latch is set up before message 2 is posted, so a reply that comes back quickly
            // cannot be missed.
            PawServerService.getActivity().initMessageResultLatch(1);
            Message message = new Message();
            message.what = 2;
            PawServerService.getActivityHandler().sendMessage(message);
            // Waits with no time limit, and the mutex stays held while it waits, so getNfcIntent
            // and showAlert also wait until the activity counts down.
            PawServerService.getActivity().getMessageResultLatch().await();
            res  = PawServerService.getActivity().getMessageResultIntent();
        } catch (Exception e) {
        }
        finally {
            mutex.release();
        }
        return res;
     }

    /**
     * Posts no message to the activity. It only arms the latch and waits up to timeoutSec seconds
     * for something on the activity to store a result intent and count down. For example, with
     * timeoutSec 10 and no tag, the call returns null after about 10 seconds.
     */
    public static Intent getNfcIntent(int timeoutSec) {
        Intent res = null;
        PawServerService.putActivityIntoForeground();
        PawServerActivity activity = PawServerService.getActivity();
        try {
            mutex.acquire();
            // Clearing the result first keeps an intent left over from an earlier request from
            // being returned after a timeout.
            activity.setMessageResultIntent(null);
            activity.initMessageResultLatch(1);
            activity.getMessageResultLatch().await(timeoutSec, TimeUnit.SECONDS);
            res = activity.getMessageResultIntent();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            mutex.release();
        }
        return res;
     }

     /**
      * Each step has its own null check, so message 0 is posted only when an activity handler
      * exists, and the service is stopped only when it exists.
      */
     public static void shutdownServer() {
         if(PawServerService.getActivityHandler()!=null) {
             Message message = new Message();
             message.what = 0;
             PawServerService.getActivityHandler().sendMessage(message);
         }
         if(PawServerService.getService()!=null)
             PawServerService.getService().stopSelf();
     }
     
     /**
      * Posts message 1 and returns at once, without the mutex or the latch. The activity is
      * brought forward only when its handler or the activity itself is missing.
      */
     public static void makeToast(String text, String length) {
         if(PawServerService.getActivityHandler()==null
                 || PawServerService.getActivity()==null)
             PawServerService.putActivityIntoForeground();
         Message message = new Message();
         message.what = 1;
         Bundle bundle = new Bundle();
         bundle.putString("message", text);
         // Only the exact string "long" selects LENGTH_LONG. "short", null or any other value
         // gives LENGTH_SHORT.
         bundle.putInt("length","long".equals(length) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
         message.setData(bundle);
         PawServerService.getActivityHandler().sendMessage(message);
     }

     public static void showAlert(String title, String body) {
         showAlert(title, body, false);
     }
     
     public static String showInputAlert(String title, String body) {
         return showAlert(title, body, true);
     }
     
     /**
      * Returns the typed input only when input is true. It returns null for plain alerts, and also
      * when anything throws, because the exception is swallowed. Unlike sendResultIntent, this
      * method takes the mutex before bringing the activity forward.
      */
     public static String showAlert(String title, String body, boolean input) {
         String res = null;
         try {
             mutex.acquire();
             PawServerService.putActivityIntoForeground();
             PawServerService.getActivity().initMessageResultLatch(1);
             Message message = new Message();
             message.what = 3;
             Bundle bundle = new Bundle();
             bundle.putString("title", title);
             bundle.putString("body", body);
             bundle.putBoolean("input", input);
             message.setData(bundle);
             PawServerService.getActivityHandler().sendMessage(message);
             // With the default of -1, the else branch waits without limit. A value of 30 would
             // wait at most 30 seconds and then read the input whether or not the alert was
             // answered.
             if(WAIT_FOR_ACTIVITY_RESULT_SEC>=0) {
                 PawServerService.getActivity().getMessageResultLatch().await(WAIT_FOR_ACTIVITY_RESULT_SEC, TimeUnit.SECONDS);
             }
             else {
                 PawServerService.getActivity().getMessageResultLatch().await();
             }
             if(input) {
                 res = PawServerService.getActivity().getMessageResultInput();
             }
         } catch (Exception e) {
         } finally {
             mutex.release();
         }
         return res;
     }
     
     /**
      * Blocks through sendResultIntent until the activity reports back. The scanned text is read
      * from the "SCAN_RESULT" extra, and the method returns null when no result intent came back.
      */
     public static String scanBarcode() {
         Intent intent = new Intent("com.google.zxing.client.android.SCAN");
         Intent result = sendResultIntent(intent);
         return (result!=null) ? result.getStringExtra("SCAN_RESULT") : null;
     }

     /**
      * Uses ACTION_VIEW so the system picks whichever app handles the URI's scheme. The call does
      * not block.
      */
     public static void openURI(String uri) {
         sendIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
     }

     /**
      * The first call creates the listener with the service as its context and starts sensing.
      * Later calls return that same instance until stopSensorListener clears it.
      */
     public static SensorListener getSensorListener() {
         if(sensorListener==null) {
             sensorListener = new SensorListener(PawServerService.getService());
             sensorListener.startSensing();
         }
         return sensorListener;
     }

     /**
      * Clearing the field makes the next getSensorListener create and start a new listener.
      */
     public static void stopSensorListener() {
         if(sensorListener!=null) {
             sensorListener.stopSensing();
             sensorListener = null;
         }
     }

     public static CameraPreview getCameraPreview() {
         return CameraPreview.getInstance();
     }

     /**
      * The calling server thread runs no message loop, so updates are delivered on the main
      * looper. Passing 0, 0 requests updates with no minimum time and no minimum distance.
      */
     public static LocationListener startGps() {
         // Registers only once. Further calls return the existing listener without requesting
         // updates again.
         if(gpsLocationListener==null) {
             LocationManager lm = (LocationManager)PawServerService.getService().getSystemService(Context.LOCATION_SERVICE);
             gpsLocationListener = new LocationListener();
             lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsLocationListener, Looper.getMainLooper());
         }
         return gpsLocationListener;
     }

     /**
      * Unregisters the listener and drops it, so a later startGps registers a new one.
      */
     public static void stopGps() {
         if(gpsLocationListener!=null) {
             LocationManager lm = (LocationManager)PawServerService.getService().getSystemService(Context.LOCATION_SERVICE);
             lm.removeUpdates(gpsLocationListener);
             gpsLocationListener = null;
         }
     }

     /**
      * Reads the GPS provider's cached fix whether or not startGps is active. LocationManager
      * returns null when the provider has no last known location.
      */
     public static Location getGpsLocation() {
         LocationManager lm = (LocationManager)PawServerService.getService().getSystemService(Context.LOCATION_SERVICE);
         return lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
     }

     /**
      * Reuses the current connection only while it reports a bound playback service. Otherwise any
      * old connection is unbound, with errors ignored, and a new one is bound to the music app's
      * playback service. Flags 0 means no BIND_AUTO_CREATE, and binding completes asynchronously,
      * so getPlayBackService may still be null when this returns.
      */
     public static MediaPlayerService getMediaPlayerService() {
         if(mediaPlayerService==null || mediaPlayerService.getPlayBackService()==null) {
             try {
                 if(mediaPlayerService!=null) {
                     PawServerService.getService().unbindService(mediaPlayerService);
                     mediaPlayerService = null;
                 }
             }
             catch (Exception ex) {
                 // ignore
             }
             Intent intent = new Intent();
             intent.setClassName("com.android.music", "com.android.music.MediaPlaybackService");
             mediaPlayerService = new MediaPlayerService();
             try {
                 PawServerService.getService().bindService(intent, mediaPlayerService, 0);
             } catch (Exception e) {
                 // The field still holds the new, unbound connection. The next call therefore sees
                 // no playback service and tries to bind again.
                 return null;
             }
         }
         return mediaPlayerService;
     }

     /**
      * Returns -1 when the TextToSpeech class is absent on the device. Both init and speak are
      * reached through reflection on TextToSpeechService, and their Integer results are returned.
      */
     public static int speak(String text, Locale locale) {
         Integer result = -1;
         if(Utils.isClassAvailable("android.speech.tts.TextToSpeech")) {
             if(textToSpeechService==null) {
                 // Created and initialized via reflection
                 try {
                     Class tts = Class.forName("de.fentelix.android.pawserver.service.TextToSpeechService");
                     Constructor ttsConstructor = tts.getConstructor();
                     textToSpeechService = ttsConstructor.newInstance();
                     Method textToSpeechServiceInit = tts.getMethod("init", Context.class);
                     result = (Integer) textToSpeechServiceInit.invoke(textToSpeechService, PawServerService.getService().getApplicationContext());
                 }
                 catch(Exception ex) {
                     ex.printStackTrace();
                     stopTextToSpeechService();
                     // Result is still -1 here unless init had already returned a value.
                     return result;
                 }
                 // An init result of 0 means success. Any other code is returned as-is without
                 // speaking; the engine is released so that the next call initializes anew.
                 if(result!=0) {
                     stopTextToSpeechService();
                     return result;
                 }
             }
             try {
                 Class tts = Class.forName("de.fentelix.android.pawserver.service.TextToSpeechService");
                 Method textToSpeechServiceSpeak = tts.getMethod("speak", String.class, Locale.class);
                 result = (Integer) textToSpeechServiceSpeak.invoke(textToSpeechService, text, locale);
             }
             catch(Exception ex) {
                 // When speak throws, the method returns the last value held: 0 from a successful
                 // init on the first call, or -1 on later calls.
                 ex.printStackTrace();
             }
         }
         return result;
     }

    /**
     * Shuts the engine down and forgets it, so the next speak creates and initializes a new one.
     */
    private static void stopTextToSpeechService() {
        if(textToSpeechService!=null) {
            ((TextToSpeechService)textToSpeechService).shutdown();
            textToSpeechService = null;
        }
    }

    /**
     * Releases the sensor listener, GPS updates and speech engine. The media playback binding is
     * left as it is.
     */
    public static void shutdownListenersAndServices() {
        stopSensorListener();
        stopGps();
        stopTextToSpeechService();
    }

}
