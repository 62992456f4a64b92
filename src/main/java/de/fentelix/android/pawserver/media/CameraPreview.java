/*
 * Opens the default camera on first use, starts its preview into an offscreen texture, and records
 * each preview frame as it arrives. getInstance is synchronized, so concurrent first calls open
 * the camera only once. getFrame returns the buffer from the latest callback.
 */
package de.fentelix.android.pawserver.media;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import java.io.IOException;

/**
 * Opens the camera once and keeps its preview running; holds the latest preview frame.
 */
public class CameraPreview implements Camera.PreviewCallback {

	private static CameraPreview instance;

	private final Camera camera;
	private volatile byte[] frame;

	private CameraPreview() {
		camera = Camera.open();
		try {
			// The preview needs a surface to run; an offscreen texture serves.
			camera.setPreviewTexture(new SurfaceTexture(0));
		} catch (IOException e) {
			// The preview may still run where the camera needs no surface
		}
		camera.setPreviewCallback(this);
		camera.startPreview();
	}

	public static synchronized CameraPreview getInstance() {
		if (instance == null) {
			instance = new CameraPreview();
		}
		return instance;
	}

	/**
	 * The latest preview frame in the camera's preview format, or null before the first one.
	 */
	public byte[] getFrame() {
		return frame;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// The callback's buffer is kept as it is, not copied.
		frame = data;
	}
}
