/*
 * Stand-in for the game engine's native library, which is not rebuilt here. A Robolectric shadow
 * of CameraCapture: it takes the plug-in's four native callbacks and keeps what the engine would
 * receive, so a test or the example can read it. A test clears it with reset().
 */
package engine;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import pelvebex.CameraCapture;

@Implements(CameraCapture.class)
public class ShadowCameraCapture {
    // "name / flash / facing" for each camera, in the order they came
    public static final List<String> cameras = new ArrayList<>();
    // "widthxheight@fps" for each capture format, in the order they came
    public static final List<String> formats = new ArrayList<>();

    public static byte[] frame;
    public static int frameSize, frameWidth, frameHeight, framePosition, frames;
    public static int rotation = -1;

    @Implementation
    protected static void appendCameraInfo(String name, boolean flash, int cameraFacing) {
        cameras.add(name + " / " + flash + " / " + cameraFacing);
    }

    @Implementation
    protected static void appendCaptureFormat(int width, int height, int fps) {
        formats.add(width + "x" + height + "@" + fps);
    }

    @Implementation
    protected static void frameUpdate(byte[] data, int size, int width, int height, int position) {
        frame = data;
        frameSize = size;
        frameWidth = width;
        frameHeight = height;
        framePosition = position;
        frames++;
    }

    @Implementation
    protected static void onOrientationChanged(int newRotation) {
        rotation = newRotation;
    }

    public static void reset() {
        cameras.clear();
        formats.clear();
        frame = null;
        frameSize = frameWidth = frameHeight = framePosition = frames = 0;
        rotation = -1;
    }
}
