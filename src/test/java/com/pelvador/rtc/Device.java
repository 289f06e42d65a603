package com.pelvador.rtc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.IBinder;

import com.pelvador.vhallrtc.client.Stream;

import java.lang.reflect.Proxy;
import java.util.List;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device the tests run on: its cameras, the preview frames they deliver, and its screen.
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

    /** The projection the system hands to an app that the user let record the screen; calls on it are kept. */
    static MediaProjection screen(Context context, List<String> calls) {
        IBinder token = (IBinder) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[]{IBinder.class, IMediaProjection.class},
                (proxy, method, args) -> {
                    calls.add(method.getName());
                    return method.getName().equals("queryLocalInterface") ? proxy : method.getReturnType() == boolean.class ? (Object) true : null;
                });
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
        MediaProjection projection = context.getSystemService(MediaProjectionManager.class)
                .getMediaProjection(Activity.RESULT_OK, new Intent().putExtras(extras));
        projection.registerCallback(new MediaProjection.Callback() {
        }, null);
        return projection;
    }
}
