// Stand-in for the WebRTC engine's VideoFrame: a buffer with a rotation and a timestamp.
package org.vhwebrtc;

import java.nio.ByteBuffer;

public class VideoFrame {
    public interface Buffer {
        int getWidth();

        int getHeight();

        I420Buffer toI420();

        void retain();

        void release();

        Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight);
    }

    public interface I420Buffer extends Buffer {
        ByteBuffer getDataY();

        ByteBuffer getDataU();

        ByteBuffer getDataV();

        int getStrideY();

        int getStrideU();

        int getStrideV();
    }

    public interface TextureBuffer extends Buffer {
        enum Type { OES, RGB }

        Type getType();

        int getTextureId();
    }

    private final Buffer mBuffer;
    private final int mRotation;
    private final long mTimestampNs;

    /**
     * This stub accepts a null buffer and a rotation that is not a multiple of 90. WebRTC throws
     * IllegalArgumentException for either.
     */
    public VideoFrame(Buffer buffer, int rotation, long timestampNs) {
        mBuffer = buffer;
        mRotation = rotation;
        mTimestampNs = timestampNs;
    }

    public Buffer getBuffer() {
        return mBuffer;
    }

    public int getRotation() {
        return mRotation;
    }

    public long getTimestampNs() {
        return mTimestampNs;
    }

    public int getRotatedWidth() {
        return mRotation % 180 == 0 ? mBuffer.getWidth() : mBuffer.getHeight();
    }

    public int getRotatedHeight() {
        return mRotation % 180 == 0 ? mBuffer.getHeight() : mBuffer.getWidth();
    }

    public void retain() {
        mBuffer.retain();
    }

    public void release() {
        mBuffer.release();
    }
}
