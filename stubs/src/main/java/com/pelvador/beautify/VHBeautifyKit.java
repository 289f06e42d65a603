// Stand-in for the face-beautify kit: it keeps its state; with no GL here, "rendering" hands out the kit's own output texture id.
package com.pelvador.beautify;

import android.content.Context;

import java.lang.ref.WeakReference;

public class VHBeautifyKit {
    private static final VHBeautifyKit sInstance = new VHBeautifyKit();
    private static int sNextTexture = 1000;

    private boolean mBeautifyEnable;
    private boolean mRenderOfRTC;
    private boolean mLoaded;
    private boolean mReleased;
    private boolean mFrontCamera = true;
    private int mDeviceLevel;
    private int mOutputTexture;

    public static VHBeautifyKit getInstance() {
        return sInstance;
    }

    public synchronized void setBeautifyEnable(boolean enable) {
        mBeautifyEnable = enable;
    }

    public synchronized boolean isBeautifyEnable() {
        return mBeautifyEnable;
    }

    public synchronized void setRenderOfRTC(boolean renderOfRTC) {
        mRenderOfRTC = renderOfRTC;
    }

    public synchronized void loadFaceProcessor() {
        mLoaded = true;
        mReleased = false;
        mOutputTexture = sNextTexture++;
    }

    // Level 0 to 2 from the number of cores; no context, no judgement.
    public synchronized void judgeDeviceLevel(WeakReference<Context> context) {
        if (null != context && null != context.get()) {
            int cores = Runtime.getRuntime().availableProcessors();
            mDeviceLevel = cores >= 8 ? 2 : cores >= 4 ? 1 : 0;
        }
    }

    public synchronized void onCameraSwitch(int isFront) {
        mFrontCamera = 1 == isFront;
    }

    // The processed texture while enabled, loaded and not released; otherwise the input texture untouched.
    public synchronized int renderWithTexture(int width, int height, int textureId) {
        if (!mBeautifyEnable || !mLoaded || mReleased || width <= 0 || height <= 0) {
            return textureId;
        }
        return mOutputTexture;
    }

    public synchronized void release() {
        if (mLoaded) {
            mReleased = true;
            mOutputTexture = 0;
        }
    }

    // Takes back what release freed, if the face processor had been loaded.
    public synchronized void try2Restore() {
        if (mLoaded && mReleased) {
            mReleased = false;
            mOutputTexture = sNextTexture++;
        }
    }
}
