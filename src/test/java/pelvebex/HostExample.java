/*
 * Drives the plug-in once through the sequence its engine uses: cameras are registered, the
 * context and activity are set, the cameras are counted and reported with their formats, and then
 * the back camera is opened. One preview frame is pushed through, the feature queries are printed,
 * and the camera is closed.
 */
package pelvebex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;

import engine.ShadowCameraCapture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays the game engine's part, in the order the engine makes its calls. Robolectric
 * stands in for Android and the camera device, and engine.ShadowCameraCapture for the engine's
 * native side. Run with: mvn -B test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void run() {
        // These fps maxima should report the back camera's sizes at 30 fps and the front camera's
        // at 24.
        CameraCaptureTest.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK).setPreviewFpsRange(15000, 30000);
        CameraCaptureTest.addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT).setPreviewFpsRange(15000, 24000);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CameraCapture.setContext(activity);
        CameraCapture.setCurrentActivity(activity);

        // The count also bounds the format loop, so it is read before the report.
        final int count = CameraCapture.camerasCount();
        CameraCapture.refreshDeviceStatus();
        for (int i = 0; i < count; i++) {
            CameraCapture.getSupportedFormats(i);
        }
        System.out.println("cameras (name / flash / facing): " + ShadowCameraCapture.cameras);
        System.out.println("formats (width x height @ fps): " + ShadowCameraCapture.formats);

        System.out.println("open back camera at 640x480: " + CameraCapture.open(0, 640, 480));
        // One YV12 frame of 640 times 480 times 3/2, which is 460800 bytes, is pushed through the
        // preview callback and reaches frameUpdate.
        shadowOf(CameraCaptureTest.camera()).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        System.out.println("frame: " + ShadowCameraCapture.frameSize + " bytes, "
                + ShadowCameraCapture.frameWidth + "x" + ShadowCameraCapture.frameHeight);
        System.out.println("rotation: " + ShadowCameraCapture.rotation);

        System.out.println("torch available: " + CameraCapture.isTorchAvailable()
                + ", zoom supported: " + CameraCapture.isZoomSupported()
                + ", auto focus supported: " + CameraCapture.isFocusModeSupported(1)
                + ", focus point supported: " + CameraCapture.isFocusPointOfInterestSupported());
        // Closing releases the camera so the emulated device is left free.
        CameraCapture.close();
    }
}
