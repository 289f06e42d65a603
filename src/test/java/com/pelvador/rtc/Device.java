package com.pelvador.rtc;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import com.pelvador.vhallrtc.client.Stream;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device the tests run on: its cameras and the preview frames they deliver.
 */
final class Device {

    static void frontCamera() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
    }

    /** The camera that a local stream's capturer opened. */
    static Camera camera(Stream stream) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(stream, "mVideoCapturerAndroid"), "mCamera");
    }

    /** The camera of a local stream delivers one black frame. */
    static void cameraFrame(Stream stream) {
        Camera camera = camera(stream);
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
    }
}
