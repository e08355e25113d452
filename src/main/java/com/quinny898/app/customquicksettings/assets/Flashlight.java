/*
 * Turns the flash of camera 0 on or off as a torch through the camera2 API. The constructor checks
 * for a flash unit and camera permission, then opens the camera asynchronously. DeviceCallback
 * builds a preview request in torch mode that targets an off-screen surface, and SessionCallback
 * makes that request repeat once the session is configured. turnOn and turnOff change the flash
 * mode on the shared request and resend it, so they take effect only after captureRequest and
 * captureSession have been filled in. Before that, they throw inside their try and only print the
 * trace.
 */
package com.quinny898.app.customquicksettings.assets;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.support.v4.content.ContextCompat;
import android.util.Size;
import android.view.Surface;
import android.widget.Toast;

import com.quinny898.app.customquicksettings.DebugLog;
import com.quinny898.app.customquicksettings.R;
import me.drakeet.support.toast.ToastCompat;

import java.util.ArrayList;
import java.util.List;

public class Flashlight {
    private CameraManager cameraManager;
    /**
     * Built in onOpened and mutated by turnOn and turnOff, so it stays null until the camera has
     * opened.
     */
    private CaptureRequest.Builder captureRequest;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    /**
     * Requested state, read once in onOpened to choose between lighting the torch and switching it
     * off and closing.
     */
    private boolean torchOn;

    /**
     * Returns before the camera is open. Any failure here is printed and leaves every field except
     * torchOn unset.
     */
    public Flashlight(Context context, final boolean on) {
        torchOn = on;
        try {
            cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            String firstCamera = "0";
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(firstCamera);
            // Without a flash unit nothing is opened, and the case is only logged.
            if (characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED)
                    cameraManager.openCamera(firstCamera, new DeviceCallback(), null);
                else
                    ToastCompat.makeText(context, context.getString(R.string.permission_required), Toast.LENGTH_LONG).show();
            } else
                DebugLog.log("CQSC", "Flash unavailable");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Throws IllegalStateException when the camera reports no SurfaceTexture sizes.
     */
    private Size findSmallestOutputSize(String cameraId) throws CameraAccessException {
        CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
        StreamConfigurationMap map = characteristics.get(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

        Size[] outputSizes = map.getOutputSizes(SurfaceTexture.class);
        if (outputSizes == null || outputSizes.length == 0) {
            throw new IllegalStateException(
                    "Camera " + cameraId + "doesn't support any outputSize.");
        }

        // The pick moves to any size no larger in both width and height. For example, from
        // 1920x1080, 640x480 and 320x240 it moves to 640x480 and then to 320x240. A size smaller
        // in only one dimension does not replace it.
        Size chosen = outputSizes[0];
        for (Size s : outputSizes) {
            if (chosen.getWidth() >= s.getWidth() && chosen.getHeight() >= s.getHeight()) {
                chosen = s;
            }
        }

        return chosen;
    }

    /**
     * Closes the session before the device and nulls both, so a second call does nothing. If
     * either field is null, nothing is closed, and exceptions from closing are discarded.
     */
    private void closeCamera() {
        try {
            if (cameraDevice != null && captureSession != null) {
                captureSession.close();
                cameraDevice.close();
                cameraDevice = null;
                captureSession = null;
            }
        } catch (Exception ignored) {

        }
    }

    public void turnOn() {
        try {
            captureRequest.set(CaptureRequest.FLASH_MODE,
                    CameraMetadata.FLASH_MODE_TORCH);
            captureSession.setRepeatingRequest(captureRequest.build(), null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same path as turnOn, but the session stays open and the camera stays held.
     */
    public void turnOff() {
        try {
            captureRequest.set(CaptureRequest.FLASH_MODE,
                    CameraMetadata.FLASH_MODE_OFF);
            captureSession.setRepeatingRequest(captureRequest.build(), null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    class SessionCallback extends CameraCaptureSession.StateCallback {
        @Override
        public void onConfigured(CameraCaptureSession session) {
            // Stores the session for turnOn and turnOff, then repeats the request with whatever
            // flash mode was last set on it.
            captureSession = session;
            try {
                captureSession.setRepeatingRequest(captureRequest.build(), null, null);
            } catch (CameraAccessException | SecurityException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
        }
    }

    class DeviceCallback extends CameraDevice.StateCallback {
        @Override
        public void onOpened(CameraDevice camera) {
            cameraDevice = camera;
            try {
                captureRequest = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                // FLASH_MODE is honoured only while auto-exposure is plain ON. The auto-flash AE
                // modes would take control of the flash.
                captureRequest.set(CaptureRequest.CONTROL_AE_MODE,
                        CaptureRequest.CONTROL_AE_MODE_ON);
                captureRequest.set(CaptureRequest.FLASH_MODE,
                        CameraMetadata.FLASH_MODE_TORCH);
                List<Surface> outputSurfaces = new ArrayList<>();

                // A capture session needs at least one output, so the request targets a texture
                // sized to the smallest supported stream to keep buffers small.
                SurfaceTexture texture = new SurfaceTexture(1);
                Size s = findSmallestOutputSize(cameraDevice.getId());
                texture.setDefaultBufferSize(s.getWidth(), s.getHeight());
                Surface surface = new Surface(texture);
                outputSurfaces.add(surface);
                captureRequest.addTarget(surface);
                cameraDevice.createCaptureSession(outputSurfaces, new SessionCallback(), null);
                // Applies the state passed to the constructor. The off path also releases the
                // camera.
                if (torchOn)
                    turnOn();
                else {
                    turnOff();
                    closeCamera();
                }
            } catch (CameraAccessException | SecurityException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onDisconnected(CameraDevice camera) {

        }

        @Override
        public void onError(CameraDevice camera, int error) {
            DebugLog.log("CQSC", "Camera error " + error);
        }
    }
}
