/*
 * Exercises the CameraCapture plug-in against Robolectric's emulated cameras, and reads back what
 * it reports through ShadowCameraCapture's static fields. Each test registers cameras with
 * addCamera and adjusts the Camera.Parameters kept for that id. It then calls the plug-in's static
 * API and checks either those same parameters or the recorded callbacks. freshPlugin runs before
 * each test because both the plug-in and the shadow keep static state. camera() reaches the
 * plug-in's open camera by reflection, so a test can fire preview, focus and lifecycle events on
 * its shadow.
 */
package pelvebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.view.Surface;

import engine.ShadowCameraCapture;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraCaptureTest {
    /**
     * Facing constants from android.hardware.Camera: back is 0 and front is 1, which are the
     * numbers that appear in the reported camera strings.
     */
    private static final int BACK = Camera.CameraInfo.CAMERA_FACING_BACK;
    private static final int FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT;

    // The plug-in and the stand-in keep their state in static fields, which outlive a test in
    // Robolectric's sandbox.
    @Before
    public void freshPlugin() throws Exception {
        ShadowCameraCapture.reset();
        // Each static field whose name is an underscore followed by letters is set back to its
        // type's zero value: 0 for int, false for boolean and null for anything else.
        for (Field field : CameraCapture.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getName().matches("_[a-zA-Z]+")) {
                field.setAccessible(true);
                Class<?> type = field.getType();
                field.set(null, type == int.class ? (Object) 0 : type == boolean.class ? (Object) false : null);
            }
        }
        // Two fields start from non-zero values. A fresh open relies on _latestFocusMode being 2,
        // which focusModeIsSetAndAutoStartsAFocusPass sees applied as continuous-video.
        ReflectionHelpers.setStaticField(CameraCapture.class, "_properCamera", -1);
        ReflectionHelpers.setStaticField(CameraCapture.class, "_latestFocusMode", 2);
    }

    /** Gives the device a camera; the parameters returned stay with its id, as on a device. */
    static Camera.Parameters addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
        // The camera is opened only to fetch its parameters and is released at once, so the
        // plug-in can open the same id itself.
        Camera camera = Camera.open(id);
        Camera.Parameters parameters = camera.getParameters();
        camera.release();
        return parameters;
    }

    static Camera camera() {
        // Null while no camera is open, as openFailsWithNoCameraOrNoCameraOfThatFacing and the
        // pause test check.
        return ReflectionHelpers.getStaticField(CameraCapture.class, "_camera");
    }

    @Test
    public void refreshDeviceStatusReportsEachCamera() {
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("X1");
        addCamera(0, BACK);
        // Removing the flash mode list makes the front camera report false for flash in its entry.
        addCamera(1, FRONT).remove("flash-mode-values");

        assertEquals(2, CameraCapture.camerasCount());
        CameraCapture.refreshDeviceStatus();

        // Each entry is the manufacturer and model followed by " camera", then the flash flag,
        // then the facing.
        assertEquals(List.of("Acme X1 camera / true / 0", "Acme X1 camera / false / 1"), ShadowCameraCapture.cameras);
    }

    @Test
    public void refreshDeviceStatusStopsAtTheFirstCameraThatFails() {
        addCamera(0, BACK);
        // No camera has id 1. Only camera 0's entry is expected, so reporting ends at the gap
        // rather than skipping on to ids 2 and 3.
        addCamera(2, FRONT);
        addCamera(3, FRONT);

        CameraCapture.refreshDeviceStatus();

        assertEquals(1, ShadowCameraCapture.cameras.size());
    }

    @Test
    public void getSupportedFormatsReportsEachPreviewSizeAtTheMaximumFps() {
        // The fps range is given in thousandths, so a maximum of 30000 is reported as 30. The two
        // sizes are the shadow's default preview sizes.
        addCamera(0, BACK).setPreviewFpsRange(15000, 30000);

        CameraCapture.getSupportedFormats(0);

        assertEquals(List.of("320x240@30", "640x480@30"), ShadowCameraCapture.formats);
    }

    @Test
    public void openStreamsFramesAtTheSizeClosestInArea() {
        Camera.Parameters parameters = addCamera(0, BACK);
        parameters.set("preview-size-values", "640x480,1280x768,1920x1080");

        // The request is 1280x720, an area of 921600. The candidate areas are 307200, 983040 and
        // 2073600, so 1280x768 is chosen as the nearest, off by 61440.
        assertTrue(CameraCapture.open(0, 1280, 720));
        ShadowCamera camera = shadowOf(camera());
        assertTrue(camera.isPreviewing());
        assertEquals(ImageFormat.YV12, parameters.getPreviewFormat());
        assertEquals(0, ShadowCameraCapture.rotation);

        // A YV12 frame takes width times height times 3/2 bytes, which is 1474560 here. The same
        // array must reach frameUpdate, along with the chosen size and a position of 1.
        byte[] frame = new byte[1280 * 768 * 3 / 2];
        camera.invokePreviewCallback(frame);
        assertSame(frame, ShadowCameraCapture.frame);
        assertEquals(frame.length, ShadowCameraCapture.frameSize);
        assertEquals(1280, ShadowCameraCapture.frameWidth);
        assertEquals(768, ShadowCameraCapture.frameHeight);
        assertEquals(1, ShadowCameraCapture.framePosition);
    }

    @Test
    public void openUsesTheFirstCameraOfTheRequestedFacing() {
        addCamera(0, BACK);
        addCamera(1, FRONT);
        addCamera(2, FRONT);

        assertTrue(CameraCapture.open(1, 640, 480));
        // Both ids 1 and 2 are front cameras, and the lower id is expected to win.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void openFailsWithNoCameraOrNoCameraOfThatFacing() {
        assertFalse(CameraCapture.open(0, 640, 480));
        addCamera(0, BACK);
        // With only a back camera, asking for the front facing must fail and leave no camera held.
        assertFalse(CameraCapture.open(1, 640, 480));
        assertNull(camera());
    }

    @Test
    public void closeStopsDetachesAndReleases() {
        addCamera(0, BACK);
        CameraCapture.open(0, 640, 480);
        Camera camera = camera();

        CameraCapture.close();

        assertFalse(shadowOf(camera).isPreviewing());
        assertTrue(shadowOf(camera).isReleased());
        // mAutoFocusMoveCallback is read by reflection on the released camera; close must have
        // cleared it.
        assertNull(ReflectionHelpers.getField(camera, "mAutoFocusMoveCallback"));
        // A preview callback that arrives after close must not reach frameUpdate, so the call
        // count stays 0.
        shadowOf(camera).invokePreviewCallback(new byte[8]);
        assertEquals(0, ShadowCameraCapture.frames);
    }

    @Test
    public void pauseClosesAndResumeReopensAtTheChosenSize() {
        Camera.Parameters parameters = addCamera(0, BACK);
        parameters.set("preview-size-values", "640x480,1280x720");
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        // Registering the activity ties the plug-in to its pause and resume.
        CameraCapture.setCurrentActivity(controller.get());
        CameraCapture.open(0, 1280, 720);
        Camera first = camera();

        controller.pause();
        assertTrue(shadowOf(first).isReleased());
        assertNull(camera());

        // The parameters are changed behind the plug-in's back. The height of 720 checked after
        // resume shows that the size requested by the last open is applied again.
        parameters.setPreviewSize(640, 480);
        controller.resume();
        assertTrue(shadowOf(camera()).isPreviewing());
        assertEquals(720, parameters.getPreviewSize().height);
    }

    @Test
    public void destroyForgetsTheSizeAndUnregisters() {
        addCamera(0, BACK);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        CameraCapture.setCurrentActivity(controller.get());
        CameraCapture.open(0, 640, 480);
        controller.pause().stop().destroy();
        // Clearing the shadow sets rotation back to -1, so any report after destroy would show up.
        ShadowCameraCapture.reset();

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        // Rotation is still -1, so the destroyed activity's receiver no longer gets configuration
        // changes.
        assertEquals(-1, ShadowCameraCapture.rotation);

        ActivityController<Activity> next = Robolectric.buildActivity(Activity.class).create().start();
        CameraCapture.setCurrentActivity(next.get());
        next.resume();
        // Resuming a new activity does not reopen a camera, because destroy dropped the remembered
        // size.
        assertNull(camera());

        next.pause().stop().destroy();
        CameraCapture.open(0, 640, 480);
        // Pausing an activity that was never registered must leave the open camera alone.
        Robolectric.buildActivity(Activity.class).setup().pause();
        assertNotNull(camera());
    }

    @Test
    public void aConfigurationChangeReportsTheRotation() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CameraCapture.setContext(activity);
        CameraCapture.setCurrentActivity(activity);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_180);

        activity.getApplication().sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        // The broadcast is delivered to the receiver only when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        // With no camera opened, a display rotation of 180 is expected to report 270.
        assertEquals(270, ShadowCameraCapture.rotation);
    }

    @Test
    public void rotationFollowsTheDisplayAndTheCameraFacing() {
        addCamera(0, BACK);
        addCamera(1, FRONT);
        CameraCapture.setContext(RuntimeEnvironment.getApplication());
        // facing, display rotation, frame rotation
        int[][] cases = {
            {BACK, Surface.ROTATION_0, 90}, {FRONT, Surface.ROTATION_0, 270}, {FRONT, Surface.ROTATION_90, 0},
            {BACK, Surface.ROTATION_180, 270}, {FRONT, Surface.ROTATION_180, 90}, {BACK, Surface.ROTATION_270, 180},
        };

        // Each case opens and closes, so the next case starts with no camera. The rotation
        // reported by open survives the close. Back values fall by the display angle and front
        // values rise by it, modulo 360: front at 90 gives 270 + 90 = 360, which is 0.
        for (int[] c : cases) {
            shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(c[1]);
            CameraCapture.open(c[0], 640, 480);
            CameraCapture.close();
            assertEquals(c[2], ShadowCameraCapture.rotation);
        }
    }

    @Test
    public void torchModesAreWrittenAndRead() {
        Camera.Parameters parameters = addCamera(0, BACK);
        parameters.set("flash-mode-values", "off,torch,auto");
        CameraCapture.open(0, 640, 480);

        assertTrue(CameraCapture.isTorchAvailable());
        String[] modes = {"off", "torch", "auto"};
        // Modes 0, 1 and 2 map to off, torch and auto. Each is written to the parameters and read
        // back as the same number.
        for (int mode = 0; mode < modes.length; mode++) {
            CameraCapture.setTorchMode(mode);
            assertEquals(modes[mode], parameters.getFlashMode());
            assertEquals(mode, CameraCapture.torchMode());
        }
    }

    @Test
    public void otherFlashModesReadAsOffAndNoFlashModesMeansNoTorch() {
        Camera.Parameters parameters = addCamera(0, BACK);
        CameraCapture.open(0, 640, 480);

        parameters.setFlashMode("red-eye");
        // red-eye has no mode number of its own and reads as 0.
        assertEquals(0, CameraCapture.torchMode());
        parameters.remove("flash-mode-values");
        assertFalse(CameraCapture.isTorchAvailable());
    }

    @Test
    public void withNoCameraOpenReadsAnswerNothingAndWritesDoNothing() {
        Camera.Parameters parameters = addCamera(0, BACK);

        CameraCapture.setTorchMode(1);
        CameraCapture.setZoom(3);

        // The parameters keep their defaults of auto flash and zoom 0, which shows the writes did
        // nothing.
        assertEquals("auto", parameters.getFlashMode());
        assertEquals(0, parameters.getZoom());
        assertFalse(CameraCapture.isTorchAvailable() || CameraCapture.isZoomSupported()
                || CameraCapture.isFocusModeSupported(1) || CameraCapture.isFocusPointOfInterestSupported()
                || CameraCapture.focusPointOfInterest(0.5f, 0.5f));
        assertEquals(0, CameraCapture.torchMode() + CameraCapture.maxZoom() + CameraCapture.zoom());
    }

    @Test
    public void zoomIsWrittenAndRead() {
        Camera.Parameters parameters = addCamera(0, BACK);
        // Zoom support and its maximum are plain string parameters here.
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "10");
        CameraCapture.open(0, 640, 480);

        assertTrue(CameraCapture.isZoomSupported());
        assertEquals(10, CameraCapture.maxZoom());
        CameraCapture.setZoom(4);
        assertEquals(4, CameraCapture.zoom());
    }

    @Test
    public void focusModeIsSetAndAutoStartsAFocusPass() {
        Camera.Parameters parameters = addCamera(0, BACK);
        parameters.set("focus-mode-values", "fixed,auto,continuous-video,macro");
        CameraCapture.open(0, 640, 480);
        Camera camera = camera();

        // The remembered focus mode 2 is applied on open as continuous-video, without an autofocus
        // request.
        assertEquals("continuous-video", parameters.getFocusMode());
        assertFalse(shadowOf(camera).hasRequestedAutoFocus());
        Camera.AutoFocusMoveCallback moves = ReflectionHelpers.getField(camera, "mAutoFocusMoveCallback");
        // A move callback set up during open reports focus as moving, and isAdjustingFocus follows
        // it.
        moves.onAutoFocusMoving(true, camera);
        assertTrue(CameraCapture.isAdjustingFocus());

        assertTrue(CameraCapture.isFocusModeSupported(1));
        CameraCapture.setFocusMode(1);
        assertEquals("auto", parameters.getFocusMode());
        // Mode 1 maps to auto, and setting it starts a focus pass. The pass completing clears the
        // adjusting flag.
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        assertFalse(CameraCapture.isAdjustingFocus());
    }

    @Test
    public void anUnsupportedFocusModeIsIgnoredAndTheLastAcceptedIsReapplied() {
        Camera.Parameters parameters = addCamera(0, BACK);
        parameters.set("focus-mode-values", "auto,macro");
        CameraCapture.open(0, 640, 480);

        CameraCapture.setFocusMode(3);
        // Mode 3, macro, is in the list and is kept. Mode 0 has no supported value here and is
        // ignored.
        CameraCapture.setFocusMode(0);
        assertEquals("macro", parameters.getFocusMode());

        CameraCapture.close();
        parameters.setFocusMode("auto");
        CameraCapture.open(0, 640, 480);
        // The reopen applies macro again even though the parameters were set back to auto.
        assertEquals("macro", parameters.getFocusMode());
    }

    @Test
    public void focusPointOfInterestFocusesOnAClippedAreaAroundThePoint() {
        Camera.Parameters parameters = addCamera(0, BACK);
        parameters.set("focus-mode-values", "auto,continuous-video");
        CameraCapture.open(0, 640, 480);

        assertTrue(CameraCapture.isFocusPointOfInterestSupported());
        assertTrue(CameraCapture.focusPointOfInterest(0.75f, 0.5f));
        assertEquals("auto", parameters.getFocusMode());
        // Camera area coordinates run from -1000 to 1000. x = 0.75 maps to 0.75 * 2000 - 1000 =
        // 500 and y = 0.5 maps to 0, and a box 20 either side of that point is used.
        assertEquals(new Rect(480, -20, 520, 20), parameters.getFocusAreas().get(0).rect);
        assertTrue(shadowOf(camera()).hasRequestedAutoFocus());

        CameraCapture.focusPointOfInterest(0f, 1f);
        // At a corner the box is clipped to the -1000..1000 range, not shifted inward, which
        // leaves 20 by 20.
        assertEquals(new Rect(-1000, 980, -980, 1000), parameters.getFocusAreas().get(0).rect);
        CameraCapture.focusPointOfInterest(1f, 0f);
        assertEquals(new Rect(980, -1000, 1000, -980), parameters.getFocusAreas().get(0).rect);
    }

    @Test
    public void whiteBalanceIsAutoAndLockedOrNot() {
        Camera.Parameters parameters = addCamera(0, BACK);
        parameters.set("auto-whitebalance-lock-supported", "true");
        parameters.setWhiteBalance("daylight");
        CameraCapture.open(0, 640, 480);

        CameraCapture.setWhiteBalanceMode(0);
        assertEquals("auto", parameters.getWhiteBalance());
        // Mode 0 sets auto white balance and locks it. Mode 2 leaves it unlocked.
        assertTrue(parameters.getAutoWhiteBalanceLock());
        CameraCapture.setWhiteBalanceMode(2);
        assertFalse(parameters.getAutoWhiteBalanceLock());
    }

    @Test
    public void exposureIsLockedOrNot() {
        Camera.Parameters parameters = addCamera(0, BACK);
        parameters.set("auto-exposure-lock-supported", "true");
        CameraCapture.open(0, 640, 480);

        CameraCapture.setExposureMode(0);
        // Mode 0 locks auto exposure and mode 1 unlocks it.
        assertTrue(parameters.getAutoExposureLock());
        CameraCapture.setExposureMode(1);
        assertFalse(parameters.getAutoExposureLock());
    }

    @Test
    public void withoutLockSupportNoLockIsWritten() {
        Camera.Parameters parameters = addCamera(0, BACK);
        // Neither lock-supported flag is set, so modes that would lock must leave both locks
        // false.
        CameraCapture.open(0, 640, 480);

        CameraCapture.setWhiteBalanceMode(0);
        CameraCapture.setExposureMode(0);

        assertFalse(parameters.getAutoWhiteBalanceLock());
        assertFalse(parameters.getAutoExposureLock());
    }
}
