/*
 * Connects the RTC stream's camera capture callbacks to the VHBeautifyKit singleton. When beautify
 * is enabled, each captured texture goes through the kit's renderer. Camera switches are forwarded
 * as a 1/0 front flag, the first frame calls try2Restore, and closing the camera releases the kit;
 * the other events are only logged.
 */
package com.pelvador.rtc.beautify;

import android.util.Log;

import com.pelvador.beautify.VHBeautifyKit;
import com.pelvador.vhallrtc.client.Stream;

public class CaptureBufferCallbackImpl implements Stream.CaptureBufferCallback {
    private final String TAG = "CaptureBufferCallback";
    @Override
    public int onVideoCaptureTex(int width, int height, int textureId) {
        if (VHBeautifyKit.getInstance().isBeautifyEnable()) {
            // Flags the kit as rendering for RTC before each beautify render call.
            VHBeautifyKit.getInstance().setRenderOfRTC(true);
            // The kit's returned texture id becomes this callback's result instead of the captured
            // one.
            return VHBeautifyKit.getInstance().renderWithTexture(width, height, textureId);
        }
        // Beautify disabled: pass the captured texture through unchanged
        return textureId;
    }

    @Override
    public void onCameraSwitch(boolean isFront) {
        // Front camera maps to 1, back camera to 0.
        VHBeautifyKit.getInstance().onCameraSwitch(isFront ? 1 : 0);
    }

    @Override
    public void onCameraError(String message) {
        Log.d(TAG,"---> onCameraError "+message);
    }

    @Override
    public void onCameraDisconnected() {
        Log.d(TAG,"---> onCameraDisconnected ");
    }

    @Override
    public void onCameraFreezed(String message) {
        Log.d(TAG,"---> onCameraFreezed "+message);
    }

    @Override
    public void onCameraOpening(String cameraName) {
        Log.d(TAG,"---> onCameraOpening "+cameraName);
    }

    @Override
    public void onFirstFrameAvailable() {
        Log.d(TAG,"---> onFirstFrameAvailable ");
        VHBeautifyKit.getInstance().try2Restore();
    }

    @Override
    public void onCameraClosed() {
        Log.d(TAG,"---> onCameraClosed ");
        // Releases the kit on every camera close.
        VHBeautifyKit.getInstance().release();
    }
}
