/*
 * Checks on Robolectric how AndroidInterface drives the device helpers once the screen and service
 * are up. It covers sensor registration and values, GPS updates started from a thread without a
 * looper, a single shared camera preview, the music service binding, and text-to-speech with a
 * per-call locale. Each test gets a fresh install directory and a started service, which is
 * destroyed afterwards. Blocking calls run on a background thread while the main looper is idled,
 * so their callbacks can arrive.
 */
package de.fentelix.android.pawserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;

import de.fentelix.android.pawserver.listener.LocationListener;
import de.fentelix.android.pawserver.listener.SensorListener;
import de.fentelix.android.pawserver.media.CameraPreview;
import de.fentelix.android.pawserver.service.MediaPlayerService;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class AndroidInterfaceDeviceTest {

	@Before
	public void setUp() {
		// The directory is emptied first, so startServer writes a new default server.xml and the
		// port comes from it.
		AppHost.freshInstallDir();
		AppHost.start();
	}

	@After
	public void tearDown() {
		AppHost.stop();
	}

	@Test
	public void sensorEventsReachTheListenerUntilItIsStopped() {
		SensorManager sensors = (SensorManager) PawServerService.getService().getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager shadow = shadowOf(sensors);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// Added before getSensorListener is called; the listener it returns must then be
		// registered for this sensor.
		shadow.addSensor(accelerometer);
		SensorListener listener = AndroidInterface.getSensorListener();
		assertTrue(shadow.hasListener(listener, accelerometer));
		shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 1, 2, 3 }).build());
		// The stored values must equal the event's exactly, with a delta of 0.
		assertArrayEquals(new float[] { 1, 2, 3 }, listener.getValues(Sensor.TYPE_ACCELEROMETER), 0);

		AndroidInterface.stopSensorListener();
		assertTrue(shadow.getListeners().isEmpty());
		// After stopping, getSensorListener gives a new listener instead of the stopped one.
		assertNotSame(listener, AndroidInterface.getSensorListener());
	}

	@Test
	public void gpsFixesAreReadBackUntilStopped() throws Exception {
		LocationManager locations = (LocationManager) PawServerService.getService().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Started from a server thread, which runs no message loop.
		LocationListener gps = AppHost.result(AppHost.inBackground(AndroidInterface::startGps));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(52.5);
		fix.setLongitude(13.4);
		shadowOf(locations).simulateLocation(fix);
		// The main looper is idled until the fix reaches the listener returned by startGps.
		AppHost.idleUntil(() -> gps.getLocation() != null);
		assertEquals(52.5, gps.getLocation().getLatitude(), 0);
		// getGpsLocation reads the same fix back.
		assertEquals(13.4, AndroidInterface.getGpsLocation().getLongitude(), 0);

		AndroidInterface.shutdownListenersAndServices();
		// Shutdown removes the GPS listener from the location manager.
		assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void cameraPreviewHoldsTheLatestFrame() throws Exception {
		CameraPreview preview = AndroidInterface.getCameraPreview();
		// Repeated calls return the same instance, so the camera is opened once.
		assertSame(preview, AndroidInterface.getCameraPreview());
		// The camera field is private; reflection reaches it to check that the preview runs and to
		// push a frame in.
		Field field = CameraPreview.class.getDeclaredField("camera");
		field.setAccessible(true);
		Camera camera = (Camera) field.get(preview);
		assertTrue(shadowOf(camera).isPreviewing());
		shadowOf(camera).invokePreviewCallback(new byte[] { 4, 5, 6 });
		assertArrayEquals(new byte[] { 4, 5, 6 }, preview.getFrame());
	}

	@Test
	public void mediaPlayerServiceGivesTheMusicServiceBinder() throws Exception {
		IBinder binder = new Binder();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.music", "com.android.music.MediaPlaybackService"), binder);
		MediaPlayerService media = AndroidInterface.getMediaPlayerService();
		// Null right after the call, because the binding completes only when the main looper runs.
		assertNull(media.getPlayBackService());
		AppHost.idleUntil(() -> media.getPlayBackService() != null);
		assertSame(binder, media.getPlayBackService());
	}

	@Test
	public void speakSpeaksInTheGivenLocaleUntilShutDown() throws Exception {
		// Only German is made available, so the Japanese call below reports LANG_NOT_SUPPORTED.
		ShadowTextToSpeech.addLanguageAvailability(Locale.GERMAN);
		// speak waits for the engine's init, so it runs on its own thread while the test idles the
		// looper.
		FutureTask<Integer> speak = AppHost.inBackground(() -> AndroidInterface.speak("hallo", Locale.GERMAN));
		AppHost.idleUntil(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
		TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// Robolectric has no speech engine: the test reports it ready.
		shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		// A result of 0 comes back once init succeeded and the text was spoken.
		assertEquals(0, (int) AppHost.result(speak));
		assertEquals("hallo", shadowOf(engine).getLastSpokenText());
		// Called directly on the test thread, because the engine is already initialised.
		assertEquals(TextToSpeech.LANG_NOT_SUPPORTED, AndroidInterface.speak("konnichiwa", Locale.JAPANESE));

		AndroidInterface.shutdownListenersAndServices();
		// Shutdown also shuts down the speech engine.
		assertTrue(shadowOf(engine).isShutdown());
	}
}
