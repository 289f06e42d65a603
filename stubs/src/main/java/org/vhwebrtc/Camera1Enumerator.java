// Stand-in for the WebRTC engine's Camera1Enumerator: names the cameras that android.hardware.Camera reports.
package org.vhwebrtc;

import android.hardware.Camera;

public class Camera1Enumerator {
    /**
     * captureToTexture is ignored here; the library keeps it for the capturers it creates, which
     * this stub cannot create.
     */
    public Camera1Enumerator(boolean captureToTexture) {
    }

    public String[] getDeviceNames() {
        String[] names = new String[Camera.getNumberOfCameras()];
        for (int i = 0; i < names.length; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            names[i] = "Camera " + i + ", Facing " + (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back")
                    + ", Orientation " + info.orientation;
        }
        return names;
    }

    public boolean isFrontFacing(String deviceName) {
        return facing(deviceName) == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    private static int facing(String deviceName) {
        String[] names = new Camera1Enumerator(false).getDeviceNames();
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(deviceName)) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(i, info);
                return info.facing;
            }
        }
        throw new IllegalArgumentException("No such camera: " + deviceName);
    }
}
