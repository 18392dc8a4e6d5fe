/*
 * Drives one device camera through the older android.hardware.Camera API and hands its output to
 * native code. All state is static, so one camera is open at a time. open picks a camera by facing
 * and chooses the preview size whose area is closest to the request. It then applies the
 * remembered focus mode, reports rotation and starts YV12 preview, and from then on every frame
 * goes to frameUpdate; close stops preview and releases the camera and its texture.
 * setCurrentActivity closes on pause or stop and reopens on resume, setContext supplies the
 * display rotation needs, and the other getters and setters act only while a camera is open.
 */
package pelvebex;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.util.Collections;
import java.util.List;

public class CameraCapture {
    /**
     * The open camera, or null; every getter and setter checks it first and does nothing, or
     * returns 0 or false, when it is null.
     */
    private static Camera _camera;
    /**
     * Index of the camera chosen by the last open; -1 when no camera matched or after close.
     */
    private static int _properCamera = -1;

    /**
     * Written only by the focus callbacks: true while continuous focus is moving, cleared when a
     * single autofocus pass ends.
     */
    private static boolean _isAdjustingFocus;
    /**
     * Focus code in the 0 to 3 scheme of focusModeConvert, starting at 2, continuous video; it
     * changes only when setFocusMode succeeds and is reapplied by each open, so the choice
     * survives a close and reopen.
     */
    private static int _latestFocusMode = 2;

    private static Camera.PreviewCallback _previewCallback;
    private static Camera.AutoFocusCallback _autoFocusCallback;
    private static Camera.AutoFocusMoveCallback _continuousFocusCallback;

    /**
     * Preview size chosen by open; its width and height go with every frame sent to frameUpdate
     * and are reused on resume. Only the destroyed callback clears it.
     */
    private static Camera.Size _bestResolution;
    /**
     * Offscreen texture the preview is bound to; open creates it when null and close releases it.
     */
    private static SurfaceTexture _surface;

    private static Display _deviceDisplay;
    private static Context _currentContext;

    /**
     * Facing of the requested camera, 0 back or 1 front as in Camera.CameraInfo; computeRotation
     * also uses it to choose between the back and front angles.
     */
    private static int _cameraPosition;
    private static BroadcastReceiver _orientationListener;

    private static Application _currentApplication;
    private static Application.ActivityLifecycleCallbacks _lifecycleCallbacks;

    // camerafacing: 0 = CAMERA_FACING_BACK, 1 = CAMERA_FACING_FRONT
    static native void appendCameraInfo(String name, boolean flash, int cameraFacing);

    // cameraformat: width x height x fps
    static native void appendCaptureFormat(int width, int height, int fps);

    /**
     * Receives each raw preview frame, in the YV12 layout set by open, along with the dimensions
     * of _bestResolution.
     */
    static native void frameUpdate(byte[] data, int size, int width, int height, int position);

    /**
     * Receives the angle in degrees computed by computeRotation.
     */
    static native void onOrientationChanged(int rotation);

    /* Activity */
    public static void setCurrentActivity(Activity activity) {
        // The application, not the activity, holds both registrations below, so they see
        // configuration changes and the lifecycle of every activity in it until the destroyed
        // callback removes them.
        _currentApplication = activity.getApplication();

        _orientationListener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A configuration change such as the device turning is reported as a fresh
                // rotation for the current facing.
                onOrientationChanged(computeRotation());
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        _currentApplication.registerReceiver(_orientationListener, filter);

        _lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                // Resume reopens only when an earlier open chose a size; passing that size back as
                // the preference gives it an area difference of 0, so the search picks it again if
                // the same camera still lists it.
                if (_bestResolution != null) {
                    open(_cameraPosition, _bestResolution.width, _bestResolution.height);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Pause and stop both close, so the camera is released whenever the activity
                // leaves the foreground; the second close does nothing because close checks for
                // null.
                close();
            }

            @Override
            public void onActivityStopped(Activity activity) {
                close();
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Clearing the size before closing keeps a later resume from reopening the camera.
                _bestResolution = null;
                close();

                if (_currentApplication != null) {
                    if (_lifecycleCallbacks != null) {
                        _currentApplication.unregisterActivityLifecycleCallbacks(_lifecycleCallbacks);
                    }

                    if (_orientationListener != null) {
                        _currentApplication.unregisterReceiver(_orientationListener);
                    }

                    // Dropping the application makes a repeated destroy skip the unregister calls,
                    // since unregistering an already removed receiver throws.
                    _currentApplication = null;
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            @Override
            public void onActivityStarted(Activity activity) {}
        };

        _currentApplication.registerActivityLifecycleCallbacks(_lifecycleCallbacks);
    }

    /* Convert focus mode from environment defines to Camera API */
    private static String focusModeConvert(int focusMode) {
        // Codes outside 0 to 3 hit the default branch and keep this value, so they map to
        // continuous video.
        String convFocus = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;

        switch (focusMode) {
            case 0:
                convFocus = Camera.Parameters.FOCUS_MODE_FIXED;
                break;
            case 1:
                convFocus = Camera.Parameters.FOCUS_MODE_AUTO;
                break;
            case 2:
                convFocus = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
                break;
            case 3:
                convFocus = Camera.Parameters.FOCUS_MODE_MACRO;
                break;
            default:
                break;
        }

        return convFocus;
    }

    public static void setContext(Context context) {
        _currentContext = context;

        // A null context leaves the previous display, if any, in place.
        if (_currentContext != null) {
            WindowManager windowManager = (WindowManager) _currentContext.getSystemService(Context.WINDOW_SERVICE);
            _deviceDisplay = windowManager.getDefaultDisplay();
        }
    }

    /**
     * Maps display rotation and camera facing to the angle sent to native code. Example: with the
     * display in its natural orientation a back camera gives 90 and a front camera 270;
     * ROTATION_90 and ROTATION_270 give 0 and 180 for either facing. Without a display from
     * setContext the result is always 0.
     */
    private static int computeRotation() {
        int displayRotation = 0;

        if (_deviceDisplay != null) {
            switch (_deviceDisplay.getRotation()) {
                case Surface.ROTATION_0: // Natural orientation
                    displayRotation = _cameraPosition == Camera.CameraInfo.CAMERA_FACING_BACK ? 90 : 270;
                    break;
                case Surface.ROTATION_90: // Landscape left
                    displayRotation = 0;
                    break;
                case Surface.ROTATION_180:
                    displayRotation = _cameraPosition == Camera.CameraInfo.CAMERA_FACING_BACK ? 270 : 90;
                    break;
                case Surface.ROTATION_270: // Landscape right
                    displayRotation = 180;
                    break;
            }
        }

        return displayRotation;
    }

    public static boolean open(int cameraPosition, int preferredWidth, int preferredHeight) {
        // A camera still held is closed first, so a failed open below cannot reuse it.
        if (_camera != null) {
            close();
        }

        if (_surface == null) {
            // Preview needs a texture target; this one is kept across opens until close releases
            // it.
            _surface = new SurfaceTexture(0);
        }

        final int camerasCount = Camera.getNumberOfCameras();

        if (camerasCount == 0) {
            return false;
        }

        // Only 0 and 1 change the facing; any other value keeps the facing from the previous open,
        // which starts as back (0).
        switch (cameraPosition) {
            case 0:
                _cameraPosition = Camera.CameraInfo.CAMERA_FACING_BACK;
                break;
            case 1:
                _cameraPosition = Camera.CameraInfo.CAMERA_FACING_FRONT;
                break;
            default:
                break;
        }

        final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

        _properCamera = -1;

        // The first camera whose facing matches wins, so of two back cameras the lower index is
        // always used.
        for (int i = 0; i < camerasCount; i++) {
            Camera.getCameraInfo(i, cameraInfo);

            if (cameraInfo.facing == _cameraPosition) {
                _properCamera = i;
                break;
            }
        }

        if (_properCamera == -1) {
            return false;
        }

        // A failed open is swallowed; the null check below turns it into a false return.
        try {
            _camera = Camera.open(_properCamera);
        } catch (Exception ex) {
        }

        if (_camera == null) {
            return false;
        }

        // Obtain supported resolutions
        final Camera.Parameters parameters = _camera.getParameters();
        final List<Camera.Size> availableSizes = parameters.getSupportedPreviewSizes();

        // The preview size with the smallest pixel-count difference wins, and because the
        // comparison is strict a tie keeps the earlier listed size. Example: 1280x720 is 921600
        // pixels; among 1920x1080 (difference 1152000), 1280x960 (307200) and 640x480 (614400) the
        // search picks 1280x960, so the aspect ratio can differ from the request.
        final int desiredArea = preferredWidth * preferredHeight;
        int smallestDifference = Integer.MAX_VALUE;

        for (int i = 0; i < availableSizes.size(); ++i) {
            final Camera.Size currentSize = availableSizes.get(i);

            final int areaDifference = Math.abs(currentSize.width * currentSize.height - desiredArea);

            if (areaDifference < smallestDifference) {
                _bestResolution = currentSize;
                smallestDifference = areaDifference;
            }
        }

        if (_bestResolution == null) {
            return false;
        }

        // YV12 fixes the byte layout of every frame handed to frameUpdate.
        parameters.setPreviewSize(_bestResolution.width, _bestResolution.height);
        parameters.setPreviewFormat(ImageFormat.YV12);
        parameters.setJpegQuality(100);

        // Failures to apply the parameters or bind the texture are ignored and open carries on to
        // start preview.
        try {
            _camera.setParameters(parameters);
            _camera.setPreviewTexture(_surface);
        } catch (Exception ex) {
        }

        // Prepare callbacks
        if (_previewCallback == null) {
            _previewCallback = new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    // The size is read from _bestResolution each time a frame arrives, not
                    // captured when the callback is built.
                    frameUpdate(data, data.length, _bestResolution.width, _bestResolution.height, 1);
                }
            };
        }

        if (_continuousFocusCallback == null) {
            _continuousFocusCallback = new Camera.AutoFocusMoveCallback() {
                @Override
                public void onAutoFocusMoving(boolean start, Camera camera) {
                    // start is true when continuous focus begins moving and false when it settles.
                    _isAdjustingFocus = start;
                }
            };
        }

        if (_autoFocusCallback == null) {
            _autoFocusCallback = new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    // A focus pass started by autoFocus has ended.
                    _isAdjustingFocus = false;
                }
            };
        }

        // Reapplies the last mode that was set successfully; if this camera does not support it,
        // setFocusMode does nothing and the camera keeps its current focus mode.
        setFocusMode(_latestFocusMode);

        // Start capture
        onOrientationChanged(computeRotation());
        // close clears both callbacks, so they are attached again on every open; the preview
        // callback is in place before startPreview so the first frame reaches it.
        _camera.setAutoFocusMoveCallback(_continuousFocusCallback);
        _camera.setPreviewCallback(_previewCallback);
        _camera.startPreview();

        return true;
    }

    public static void close() {
        if (_camera != null) {
            // Preview is stopped and both callbacks are detached before release, so no more frames
            // or focus moves are delivered for this camera.
            _camera.stopPreview();
            _camera.setPreviewCallback(null);
            _camera.setAutoFocusMoveCallback(null);
            _camera.release();
            _camera = null;
        }

        _properCamera = -1;
        // Dropped so the next open builds a new callback; the surface is released and the next open
        // creates a new one.
        _previewCallback = null;
        if (_surface != null) {
            _surface.release();
        }
        _surface = null;
    }

    public static boolean isTorchAvailable() {
        if (_camera != null) {
            final Camera.Parameters params = _camera.getParameters();
            final List<String> flashModes = params.getSupportedFlashModes();

            if (hasFlash(flashModes)) {
                return true;
            }
        }

        return false;
    }

    // Any supported flash mode other than off counts as a torch, even if torch mode itself is not
    // listed.
    private static boolean hasFlash(List<String> flashModes) {
        // Example: [off, torch] has size 2, above 1, and counts; [off] alone has size 1 and does
        // not; [torch] has size 1, above 0, and counts; a null list means no flash.
        return flashModes != null &&
            flashModes.size() > (flashModes.contains(Camera.Parameters.FLASH_MODE_OFF) ? 1 : 0);
    }

    // 0 - TORCH_OFF, 1 - TORCH_ON, 2 - TORCH_AUTO
    public static int torchMode() {
        if (_camera != null) {
            String mode = _camera.getParameters().getFlashMode();

            // Cameras without a flash report no flash mode
            if (mode == null) {
                return 0;
            }

            // Modes other than torch, auto and off, such as on or red-eye, leave the switch and
            // read as 0 below.
            switch (mode) {
                case Camera.Parameters.FLASH_MODE_TORCH:
                    return 1;
                case Camera.Parameters.FLASH_MODE_AUTO:
                    return 2;
                case Camera.Parameters.FLASH_MODE_OFF:
                    return 0;
                default:
                    break;
            }
        }

        return 0;
    }

    // 0 - TORCH_OFF, 1 - TORCH_ON, 2 - TORCH_AUTO
    public static void setTorchMode(int mode) {
        if (_camera != null) {
            final Camera.Parameters parameters = _camera.getParameters();

            // Codes outside 0 to 2 leave the flash mode unchanged, but the parameters are still
            // written back.
            switch (mode) {
                case 0:
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    break;
                case 1:
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    break;
                case 2:
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                    break;
                default:
                    break;
            }

            try {
                _camera.setParameters(parameters);
            } catch (Exception ex) {
            }
        }
    }

    public static void setZoom(int zoom) {
        if (_camera != null) {
            final Camera.Parameters parameters = _camera.getParameters();

            // The value is not checked here; the camera accepts 0 to maxZoom, and if setParameters
            // throws on a refused value the error is ignored and the zoom stays as it was.
            parameters.setZoom(zoom);

            try {
                _camera.setParameters(parameters);
            } catch (Exception ex) {
            }
        }
    }

    public static boolean isZoomSupported() {
        if (_camera != null) {
            return _camera.getParameters().isZoomSupported();
        }

        return false;
    }

    public static int maxZoom() {
        if (_camera != null) {
            return _camera.getParameters().getMaxZoom();
        }

        return 0;
    }

    public static int zoom() {
        if (_camera != null) {
            return _camera.getParameters().getZoom();
        }

        return 0;
    }

    // 0 - fixed, 1 - auto, 2 - continuous video, 3 - macro
    public static boolean isFocusModeSupported(int focusMode) {
        if (_camera != null) {
            final Camera.Parameters parameters = _camera.getParameters();
            final String convFocus = focusModeConvert(focusMode);

            // True only when the mapped mode is listed; an unknown code maps to continuous video,
            // so the answer then concerns that mode.
            return parameters.getSupportedFocusModes().contains(convFocus);
        }

        return false;
    }

    public static void setFocusMode(int focusMode) {
        if (_camera != null) {
            final Camera.Parameters parameters = _camera.getParameters();
            final String convFocus = focusModeConvert(focusMode);
            final List<String> availableFocusModes = parameters.getSupportedFocusModes();

            // An unsupported mode is skipped without error, and _latestFocusMode keeps its old
            // value.
            if (availableFocusModes.contains(convFocus)) {
                parameters.setFocusMode(convFocus);

                try {
                    _camera.setParameters(parameters);
                    _latestFocusMode = focusMode;

                    // Auto and macro focus once per autoFocus call, so a pass is started here;
                    // fixed and continuous video need no trigger. The identity comparison works
                    // because focusModeConvert returns these same constant objects.
                    if (convFocus == Camera.Parameters.FOCUS_MODE_AUTO ||
                        convFocus == Camera.Parameters.FOCUS_MODE_MACRO) {
                        _camera.autoFocus(_autoFocusCallback);
                    }
                } catch (Exception ex) {
                }
            }
        }
    }

    private static List<Camera.Area> computeFocusArea(float x, float y) {
        final int areaSize = 20;

        // x and y from 0 to 1 are mapped onto the camera area space of -1000 to 1000, and a 40 by
        // 40 square is centred there and clamped at the edges. Example: x 0.5, y 0.5 gives (-20,
        // -20, 20, 20); x 0 gives focusX -1000, left -1020 clamped to -1000, right -980.
        float focusX = (x * 2000.0f) - 1000.0f;
        float focusY = (y * 2000.0f) - 1000.0f;
        float left = focusX - areaSize;
        float top = focusY - areaSize;
        float right = focusX + areaSize;
        float bottom = focusY + areaSize;

        left = left < -1000 ? -1000 : left;
        top = top < -1000 ? -1000 : top;
        right = right > 1000 ? 1000 : right;
        bottom = bottom > 1000 ? 1000 : bottom;

        Rect areaRect = new Rect((int) left, (int) top, (int) right, (int) bottom);

        // One area is returned, so its weight of 100 has nothing to be weighed against.
        return Collections.singletonList(new Camera.Area(areaRect, 100));
    }

    public static boolean focusPointOfInterest(float x, float y) {
        if (_camera != null) {
            final Camera.Parameters parameters = _camera.getParameters();

            // The auto mode set here is not stored in _latestFocusMode, so the next open goes back
            // to the last mode set through setFocusMode.
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            parameters.setFocusAreas(computeFocusArea(x, y));

            try {
                _camera.setParameters(parameters);
                _camera.autoFocus(_autoFocusCallback);
            } catch (Exception ex) {
                return false;
            }

            // Reached only when the camera took the parameters and started the focus pass.
            return true;
        }

        return false;
    }

    public static boolean isFocusPointOfInterestSupported() {
        if (_camera != null) {
            final Camera.Parameters parameters = _camera.getParameters();

            // A camera that accepts no focus areas reports 0 here.
            return parameters.getMaxNumFocusAreas() > 0;
        }

        return false;
    }

    public static boolean isAdjustingFocus() {
        // Changed only by the focus callbacks, so it stays false until focus is reported as moving
        // and keeps its last value after close.
        return _isAdjustingFocus;
    }

    // 0 - MODE_LOCK, 1 - MODE_CONTINUOUSLY_AUTO, 2 - MODE_SINGLE_AUTO
    public static void setWhiteBalanceMode(int balanceMode) {
        if (_camera != null) {
            final Camera.Parameters parameters = _camera.getParameters();

            // White balance is forced to auto in every mode, and only the lock decides between
            // holding and adjusting; without lock support nothing is written back, so the call
            // then has no effect.
            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);

            if (parameters.isAutoWhiteBalanceLockSupported()) {
                // Codes 1 and 2 both unlock; codes outside 0 to 2 leave the lock as it was.
                switch (balanceMode) {
                    case 0:
                        parameters.setAutoWhiteBalanceLock(true);
                        break;
                    case 1:
                    case 2:
                        parameters.setAutoWhiteBalanceLock(false);
                        break;
                    default:
                        break;
                }

                try {
                    _camera.setParameters(parameters);
                } catch (Exception ex) {
                }
            }
        }
    }

    // 0 - MODE_LOCK, 1 - MODE_CONTINUOUSLY_AUTO, 2 - MODE_SINGLE_AUTO
    public static void setExposureMode(int exposureMode) {
        if (_camera != null) {
            final Camera.Parameters parameters = _camera.getParameters();

            // Same scheme as white balance: 0 locks, 1 and 2 unlock, and without lock support
            // nothing is applied.
            if (parameters.isAutoExposureLockSupported()) {
                switch (exposureMode) {
                    case 0:
                        parameters.setAutoExposureLock(true);
                        break;
                    case 1:
                    case 2:
                        parameters.setAutoExposureLock(false);
                        break;
                    default:
                        break;
                }

                try {
                    _camera.setParameters(parameters);
                } catch (Exception ex) {
                }
            }
        }
    }

    public static int camerasCount() {
        return Camera.getNumberOfCameras();
    }

    public static void refreshDeviceStatus() {
        final int camerasCount = Camera.getNumberOfCameras();
        final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

        // Each camera is opened, queried and released in turn; the first one that fails ends the
        // loop, so cameras after it are not reported.
        for (int i = 0; i < camerasCount; i++) {
            try {
                Camera camera = Camera.open(i);

                Camera.getCameraInfo(i, cameraInfo);

                final List<String> flashModes = camera.getParameters().getSupportedFlashModes();
                final boolean torchSupported = hasFlash(flashModes);
                // Every camera gets the same name from the device maker and model; only its facing
                // tells them apart.
                final String deviceName = Build.MANUFACTURER + " " + Build.MODEL + " camera";

                appendCameraInfo(deviceName, torchSupported, cameraInfo.facing);
                camera.release();
            } catch (Exception ex) {
                break;
            }
        }
    }

    public static void getSupportedFormats(int cameraIndex) {
        // A failure to open or query ends the report silently, possibly after some formats were
        // already appended.
        try {
            Camera camera = Camera.open(cameraIndex);
            Camera.Parameters parameters = camera.getParameters();
            List<Camera.Size> supportedResolutions = parameters.getSupportedPreviewSizes();
            int[] fpsRange = new int[2];

            // The API gives frame rates scaled by 1000, so the upper bound divided by 1000 is
            // whole frames per second, for example 30000 becomes 30; the same rate is reported for
            // every size.
            parameters.getPreviewFpsRange(fpsRange);

            for (int i = 0; i < supportedResolutions.size(); i++) {
                Camera.Size currentSize = supportedResolutions.get(i);

                appendCaptureFormat(currentSize.width, currentSize.height, fpsRange[1] / 1000);
            }

            camera.release();
        } catch (Exception ex) {
        }
    }
}
