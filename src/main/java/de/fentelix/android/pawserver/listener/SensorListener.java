/*
 * Registers itself with every sensor the SensorManager lists and keeps, per sensor type, a copy of
 * the latest event values in a concurrent map that other threads can read. startSensing and
 * stopSensing turn the registrations on and off, and stopping keeps the stored values.
 */
package de.fentelix.android.pawserver.listener;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Listens to every sensor of the device and keeps each sensor type's latest values.
 */
public class SensorListener implements SensorEventListener {

	private final SensorManager sensorManager;
	private final Map<Integer, float[]> values = new ConcurrentHashMap<Integer, float[]>();

	public SensorListener(Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	public void startSensing() {
		for (Sensor sensor : sensorManager.getSensorList(Sensor.TYPE_ALL)) {
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	public void stopSensing() {
		sensorManager.unregisterListener(this);
	}

	/**
	 * The latest values of a sensor type (Sensor.TYPE_*), or null before its first event.
	 */
	public float[] getValues(int sensorType) {
		return values.get(sensorType);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Keyed by type, so two sensors of the same type overwrite one entry; the copy keeps a
		// stored array from changing after the callback returns.
		values.put(event.sensor.getType(), event.values.clone());
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
