// Stand-in for the WebRTC engine's SurfaceTextureHelper: its capture thread and handler, and a SurfaceTexture on a texture id of its own, no GL.
package org.vhwebrtc;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;

public class SurfaceTextureHelper {
    private final HandlerThread mThread;
    private final Handler mHandler;
    private final SurfaceTexture mSurfaceTexture = new SurfaceTexture(1);

    private SurfaceTextureHelper(String threadName) {
        mThread = new HandlerThread(threadName);
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName);
    }

    public Handler getHandler() {
        return mHandler;
    }

    public SurfaceTexture getSurfaceTexture() {
        return mSurfaceTexture;
    }

    public void dispose() {
        mThread.quitSafely();
    }
}
