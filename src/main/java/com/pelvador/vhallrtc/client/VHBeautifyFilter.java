package com.pelvador.vhallrtc.client;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import org.vhwebrtc.JavaI420Buffer;
import org.vhwebrtc.VideoFrame;

/**
 * Filter of the captured frames: smooths them when beautify is on, and hands each frame's texture to
 * the capture callback, going on with the texture that the callback returns. There is no GL here:
 * a texture is an id that carries the frame's I420 pixels.
 */
public class VHBeautifyFilter {
    public interface VideoCaptureCallback {
        /**
         * Receives the captured texture and returns the texture to use.
         */
        int onVideoCaptureCallback(int width, int height, int tex);
    }

    private static final AtomicInteger sTextureIds = new AtomicInteger(1);
    // The capture texture of this filter, that the frames are given in.
    private final int mTextureId = sTextureIds.getAndIncrement();
    private volatile boolean mBeautify;
    // 0 (no smoothing) to 10 (strongest).
    private volatile int mLevel = 5;
    private volatile VideoCaptureCallback mCallback;

    void setEnableBeautify(boolean enable) {
        mBeautify = enable;
    }

    void setBeautifyLevel(int level) {
        mLevel = Math.max(0, Math.min(10, level));
    }

    void setCaptureCallback(VideoCaptureCallback callback) {
        mCallback = callback;
    }

    /**
     * Returns the frame to go on with, which the caller releases; the given frame stays the caller's.
     */
    VideoFrame filter(VideoFrame frame) {
        VideoCaptureCallback callback = mCallback;
        boolean smooth = mBeautify && mLevel > 0;
        if (!smooth && null == callback) {
            frame.retain();
            return frame;
        }
        VideoFrame.I420Buffer pixels = frame.getBuffer().toI420();
        if (smooth) {
            VideoFrame.I420Buffer smoothed = smooth(pixels, mLevel);
            pixels.release();
            pixels = smoothed;
        }
        int tex = null == callback ? mTextureId : callback.onVideoCaptureCallback(pixels.getWidth(), pixels.getHeight(), mTextureId);
        if (tex <= 0) {
            // No texture came back: the frame goes on as captured.
            pixels.release();
            frame.retain();
            return frame;
        }
        return new VideoFrame(new Texture(tex, tex == mTextureId ? VideoFrame.TextureBuffer.Type.OES : VideoFrame.TextureBuffer.Type.RGB, pixels),
                frame.getRotation(), frame.getTimestampNs());
    }

    /**
     * Blends each luma sample toward the mean of its four neighbours, by level tenths.
     */
    private static VideoFrame.I420Buffer smooth(VideoFrame.I420Buffer src, int level) {
        int w = src.getWidth(), h = src.getHeight();
        JavaI420Buffer dst = JavaI420Buffer.allocate(w, h);
        ByteBuffer in = src.getDataY(), out = dst.getDataY();
        int stride = src.getStrideY();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int v = in.get(y * stride + x) & 0xff;
                int mean = ((in.get(y * stride + Math.max(x - 1, 0)) & 0xff) + (in.get(y * stride + Math.min(x + 1, w - 1)) & 0xff)
                        + (in.get(Math.max(y - 1, 0) * stride + x) & 0xff) + (in.get(Math.min(y + 1, h - 1) * stride + x) & 0xff)) / 4;
                out.put(y * dst.getStrideY() + x, (byte) (v + (mean - v) * level / 10));
            }
        }
        copy(src.getDataU(), src.getStrideU(), dst.getDataU(), dst.getStrideU(), (w + 1) / 2, (h + 1) / 2);
        copy(src.getDataV(), src.getStrideV(), dst.getDataV(), dst.getStrideV(), (w + 1) / 2, (h + 1) / 2);
        return dst;
    }

    private static void copy(ByteBuffer src, int srcStride, ByteBuffer dst, int dstStride, int w, int h) {
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                dst.put(y * dstStride + x, src.get(y * srcStride + x));
            }
        }
    }

    /**
     * A texture and the pixels it holds.
     */
    private static class Texture implements VideoFrame.TextureBuffer {
        private final int mId;
        private final Type mType;
        private final VideoFrame.I420Buffer mPixels;

        Texture(int id, Type type, VideoFrame.I420Buffer pixels) {
            mId = id;
            mType = type;
            mPixels = pixels;
        }

        @Override
        public Type getType() {
            return mType;
        }

        @Override
        public int getTextureId() {
            return mId;
        }

        @Override
        public int getWidth() {
            return mPixels.getWidth();
        }

        @Override
        public int getHeight() {
            return mPixels.getHeight();
        }

        @Override
        public VideoFrame.I420Buffer toI420() {
            mPixels.retain();
            return mPixels;
        }

        @Override
        public void retain() {
            mPixels.retain();
        }

        @Override
        public void release() {
            mPixels.release();
        }

        @Override
        public VideoFrame.Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
            return mPixels.cropAndScale(cropX, cropY, cropWidth, cropHeight, scaleWidth, scaleHeight);
        }
    }
}
