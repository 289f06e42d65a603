// Stand-in for the WebRTC engine's NV21Buffer: NV21 bytes converted to I420 in Java.
package org.vhwebrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public class NV21Buffer implements VideoFrame.Buffer {
    private final byte[] mData;
    private final int mWidth;
    private final int mHeight;
    private final Runnable mReleaseCallback;
    private final AtomicInteger mRefCount = new AtomicInteger(1);

    public NV21Buffer(byte[] data, int width, int height, Runnable releaseCallback) {
        mData = data;
        mWidth = width;
        mHeight = height;
        mReleaseCallback = releaseCallback;
    }

    @Override
    public int getWidth() {
        return mWidth;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }

    // Y is copied as is; the interleaved V,U pairs after it are split into the U and V planes.
    @Override
    public VideoFrame.I420Buffer toI420() {
        JavaI420Buffer out = JavaI420Buffer.allocate(mWidth, mHeight);
        out.getDataY().put(mData, 0, mWidth * mHeight);
        ByteBuffer u = out.getDataU(), v = out.getDataV();
        int chromaWidth = (mWidth + 1) / 2, chromaHeight = (mHeight + 1) / 2;
        int vuStride = chromaWidth * 2;
        for (int y = 0; y < chromaHeight; y++) {
            for (int x = 0; x < chromaWidth; x++) {
                int i = mWidth * mHeight + y * vuStride + x * 2;
                v.put(mData[i]);
                u.put(mData[i + 1]);
            }
        }
        return out;
    }

    @Override
    public VideoFrame.Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
        // Converts the whole frame, then crops and scales the copy, whereas the library does crop,
        // scale and conversion in one native step.
        VideoFrame.I420Buffer i420 = toI420();
        VideoFrame.Buffer out = i420.cropAndScale(cropX, cropY, cropWidth, cropHeight, scaleWidth, scaleHeight);
        i420.release();
        return out;
    }

    @Override
    public void retain() {
        mRefCount.incrementAndGet();
    }

    @Override
    public void release() {
        if (mRefCount.decrementAndGet() == 0 && null != mReleaseCallback) {
            mReleaseCallback.run();
        }
    }
}
