// Stand-in for the WebRTC engine's JavaI420Buffer: I420 planes in ByteBuffers, cropped and scaled in Java.
package org.vhwebrtc;

import java.nio.ByteBuffer;

public class JavaI420Buffer implements VideoFrame.I420Buffer {
    private final int mWidth;
    private final int mHeight;
    private final ByteBuffer mDataY;
    private final ByteBuffer mDataU;
    private final ByteBuffer mDataV;
    private final int mStrideY;
    private final int mStrideU;
    private final int mStrideV;

    private JavaI420Buffer(int width, int height, ByteBuffer dataY, int strideY, ByteBuffer dataU, int strideU,
                           ByteBuffer dataV, int strideV) {
        mWidth = width;
        mHeight = height;
        mDataY = dataY.slice();
        mDataU = dataU.slice();
        mDataV = dataV.slice();
        mStrideY = strideY;
        mStrideU = strideU;
        mStrideV = strideV;
    }

    public static JavaI420Buffer allocate(int width, int height) {
        int chromaWidth = (width + 1) / 2;
        int chromaSize = chromaWidth * ((height + 1) / 2);
        return new JavaI420Buffer(width, height, ByteBuffer.allocateDirect(width * height), width,
                ByteBuffer.allocateDirect(chromaSize), chromaWidth, ByteBuffer.allocateDirect(chromaSize), chromaWidth);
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
        return mStrideY;
    }

    @Override
    public int getStrideU() {
        return mStrideU;
    }

    @Override
    public int getStrideV() {
        return mStrideV;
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
        JavaI420Buffer out = allocate(scaleWidth, scaleHeight);
        scalePlane(src.getDataY(), src.getStrideY(), cropX, cropY, cropWidth, cropHeight,
                out.mDataY, out.mStrideY, scaleWidth, scaleHeight);
        int cropX2 = cropX / 2, cropY2 = cropY / 2, cropW2 = (cropWidth + 1) / 2, cropH2 = (cropHeight + 1) / 2;
        int scaleW2 = (scaleWidth + 1) / 2, scaleH2 = (scaleHeight + 1) / 2;
        scalePlane(src.getDataU(), src.getStrideU(), cropX2, cropY2, cropW2, cropH2, out.mDataU, out.mStrideU, scaleW2, scaleH2);
        scalePlane(src.getDataV(), src.getStrideV(), cropX2, cropY2, cropW2, cropH2, out.mDataV, out.mStrideV, scaleW2, scaleH2);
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
