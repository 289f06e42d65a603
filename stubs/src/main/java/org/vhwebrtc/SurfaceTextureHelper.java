// Stand-in for the WebRTC engine's SurfaceTextureHelper: only its capture thread and handler, no GL.
package org.vhwebrtc;

import android.os.Handler;
import android.os.HandlerThread;

public class SurfaceTextureHelper {
    private final HandlerThread mThread;
    private final Handler mHandler;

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

    public void dispose() {
        mThread.quitSafely();
    }
}
