// Stand-in for the WebRTC engine's JavaI420Buffer: I420 planes in ByteBuffers, cropped and scaled in Java.
package org.vhwebrtc;

import java.nio.ByteBuffer;

public class JavaI420Buffer implements VideoFrame.I420Buffer {
    private final int mWidth;
    private final int mHeight;
    private final int mChromaStride;
    private final ByteBuffer mDataY;
    private final ByteBuffer mDataU;
    private final ByteBuffer mDataV;

    // Planes without padding: a row of Y is the width, a row of U or V half of it, rounded up.
    private JavaI420Buffer(int width, int height) {
        mWidth = width;
        mHeight = height;
        mChromaStride = (width + 1) / 2;
        int chromaSize = mChromaStride * ((height + 1) / 2);
        mDataY = ByteBuffer.allocateDirect(width * height);
        mDataU = ByteBuffer.allocateDirect(chromaSize);
        mDataV = ByteBuffer.allocateDirect(chromaSize);
    }

    public static JavaI420Buffer allocate(int width, int height) {
        return new JavaI420Buffer(width, height);
    }

    @Override
    public int getWidth() {
        return mWidth;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }

    @Override
    public ByteBuffer getDataY() {
        return mDataY.slice();
    }

    @Override
    public ByteBuffer getDataU() {
        return mDataU.slice();
    }

    @Override
    public ByteBuffer getDataV() {
        return mDataV.slice();
    }

    @Override
    public int getStrideY() {
        return mWidth;
    }

    @Override
    public int getStrideU() {
        return mChromaStride;
    }

    @Override
    public int getStrideV() {
        return mChromaStride;
    }

    @Override
    public VideoFrame.I420Buffer toI420() {
        retain();
        return this;
    }

    // The planes are plain ByteBuffers that the garbage collector frees: nothing to count.
    @Override
    public void retain() {
    }

    @Override
    public void release() {
    }

    @Override
    public VideoFrame.Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
        return cropAndScale(this, cropX, cropY, cropWidth, cropHeight, scaleWidth, scaleHeight);
    }

    // Nearest-neighbour crop and scale of each plane; chroma works on the half-size grid.
    static JavaI420Buffer cropAndScale(VideoFrame.I420Buffer src, int cropX, int cropY, int cropWidth, int cropHeight,
                                       int scaleWidth, int scaleHeight) {
        // Always copies into a new buffer; when no scaling is asked for, the library instead
        // returns a cropped view that shares the source planes.
        JavaI420Buffer out = allocate(scaleWidth, scaleHeight);
        scalePlane(src.getDataY(), src.getStrideY(), cropX, cropY, cropWidth, cropHeight,
                out.mDataY, out.mWidth, scaleWidth, scaleHeight);
        int cropX2 = cropX / 2, cropY2 = cropY / 2, cropW2 = (cropWidth + 1) / 2, cropH2 = (cropHeight + 1) / 2;
        int scaleW2 = (scaleWidth + 1) / 2, scaleH2 = (scaleHeight + 1) / 2;
        scalePlane(src.getDataU(), src.getStrideU(), cropX2, cropY2, cropW2, cropH2, out.mDataU, out.mChromaStride, scaleW2, scaleH2);
        scalePlane(src.getDataV(), src.getStrideV(), cropX2, cropY2, cropW2, cropH2, out.mDataV, out.mChromaStride, scaleW2, scaleH2);
        return out;
    }

    private static void scalePlane(ByteBuffer src, int srcStride, int cropX, int cropY, int cropWidth, int cropHeight,
                                   ByteBuffer dst, int dstStride, int dstWidth, int dstHeight) {
        for (int y = 0; y < dstHeight; y++) {
            int srcRow = (cropY + y * cropHeight / dstHeight) * srcStride + cropX;
            for (int x = 0; x < dstWidth; x++) {
                dst.put(y * dstStride + x, src.get(srcRow + x * cropWidth / dstWidth));
            }
        }
    }
}
