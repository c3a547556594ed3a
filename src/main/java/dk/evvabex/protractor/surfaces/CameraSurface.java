package dk.evvabex.protractor.surfaces;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceView;

import dk.evvabex.protractor.handlers.PhotoHandler;
import dk.evvabex.protractor.interfaces.AsyncResponse;
import dk.evvabex.protractor.objects.SessionProvider;

import java.io.IOException;

/**
 * Shows the preview of the current camera, and takes pictures that go to photoHandler.
 */
public class CameraSurface extends SurfaceView {

    /**
     * Must be set before resume or pause, which report to it without a null check.
     */
    public AsyncResponse asyncResponse;
    public PhotoHandler photoHandler;

    private Camera camera;
    /**
     * An index into the device's cameras, starting at the first one.
     */
    private int cameraId = 0;

    public CameraSurface(Context context, SessionProvider sessionProvider) {
        super(context);
        photoHandler = new PhotoHandler(context, sessionProvider);
    }

    /**
     * Opens the current camera and starts its preview.
     */
    public void resume() {
        camera = Camera.open(cameraId);
        try {
            camera.setPreviewDisplay(getHolder());
        } catch (IOException e) {
            e.printStackTrace();
        }
        camera.startPreview();
        asyncResponse.cameraOn(true);
    }

    /**
     * Stops the preview and releases the camera.
     */
    public void pause() {
        // A second call only reports the camera as off again.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        asyncResponse.cameraOn(false);
    }

    public boolean cameraIsOn() {
        return camera != null;
    }

    public void nextCamera() {
        // Cycles through the cameras: with 2 cameras it goes 0, 1, 0. max(1, ...) keeps the
        // divisor from being 0 on a device with no camera.
        cameraId = (cameraId + 1) % Math.max(1, Camera.getNumberOfCameras());
        if (cameraIsOn()) {
            // A running camera is reopened on the new id. A stopped camera opens on the new id at
            // the next resume.
            pause();
            resume();
        }
    }

    public void focusCamera() {
        // With a null callback, focus is requested but its result is not awaited.
        if (cameraIsOn()) camera.autoFocus(null);
    }

    /**
     * The JPEG goes to photoHandler, and the preview stops, which leaves camera mode.
     */
    public void takePicture() {
        if (!cameraIsOn()) return;
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera c) {
                photoHandler.SaveImage(data);
                // The camera is released after the data is handed over. The save itself runs in
                // the background.
                pause();
            }
        });
    }
}
