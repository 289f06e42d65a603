/*
 * Drives a camera of the android.hardware.Camera API as a WebRTC video source, keeping every
 * camera call on the looper thread of the SurfaceTextureHelper handler. Public calls go through
 * onCameraThread, which runs the work inline on that thread or posts it and blocks until it is
 * done, so openCamera and closeCamera never run at the same time. Each preview frame arrives in
 * one of a few reused NV21 buffers, is wrapped without a copy, mirrored into a new I420 copy on
 * request, passed through the beautify filter and handed to the observer; the buffer goes back to
 * the camera when the frame is released. A repeating check raises a freeze event when frames stop,
 * and initialize must come before any other call because they all use its handler.
 */
package com.pelvador.vhallrtc.client;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.WindowManager;

import com.pelvador.vhallrtc.common.LogManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.vhwebrtc.Camera1Enumerator;
import org.vhwebrtc.CameraVideoCapturer;
import org.vhwebrtc.CapturerObserver;
import org.vhwebrtc.JavaI420Buffer;
import org.vhwebrtc.NV21Buffer;
import org.vhwebrtc.SurfaceTextureHelper;
import org.vhwebrtc.VideoFrame;

/**
 * Captures the named camera through android.hardware.Camera. The camera is opened and driven on the
 * capture thread of the SurfaceTextureHelper; each NV21 preview frame goes to the observer, mirrored
 * and passed through VHBeautifyFilter on request.
 */
public class VHCameraCapturer implements CameraVideoCapturer {
    private static final String mTAG = "VHCameraCapturer";
    /**
     * Period of the freeze check; with the 4000 ms timeout, a stall is reported on the first check
     * that finds at least 4 s without a frame, so between 4 and 6 s after the last one.
     */
    private static final int kFreezeCheckMs = 2000;
    private static final int kFreezeTimeoutMs = 4000;
    /**
     * Size of the preview buffer pool; while every buffer is still held by an unreleased frame,
     * the camera has none to fill and drops frames.
     */
    private static final int kNumberOfBuffers = 3;

    private final CameraEventsHandler mEventsHandler;
    private final VHBeautifyFilter mFilter = new VHBeautifyFilter();
    private String mCameraName;
    private Context mContext;
    private Handler mHandler;
    private SurfaceTextureHelper mSurfaceTextureHelper;
    private CapturerObserver mObserver;
    /**
     * Volatile because the frame, buffer-return and error paths compare against it; closeCamera
     * sets it to null before releasing, which turns those comparisons false for the old camera.
     */
    private volatile Camera mCamera;
    private int mWidth;
    private int mHeight;
    private int mFps;
    private int mPreviewWidth;
    private int mPreviewHeight;
    // Rotation of the frames: the sensor orientation together with the device orientation.
    private int mRotation;
    private boolean mStarted;
    /**
     * Starts true, so openCamera asks for continuous video focus until switchAutoFocusMode turns
     * it off.
     */
    private boolean mAutoFocus = true;
    /**
     * Volatile since setMirror may be called from any thread while frames read it.
     */
    private volatile boolean mMirror;
    private volatile boolean mFirstFrame;
    private volatile long mLastFrameMs;

    /**
     * Reposts itself every period for as long as the camera is open, so the freeze event repeats
     * on each check while no frames arrive; closeCamera removes it.
     */
    private final Runnable mFreezeCheck = new Runnable() {
        @Override
        public void run() {
            long silentMs = SystemClock.elapsedRealtime() - mLastFrameMs;
            if (silentMs >= kFreezeTimeoutMs) {
                mEventsHandler.onCameraFreezed("Camera freezed: no frame for " + silentMs + " ms");
            }
            mHandler.postDelayed(this, kFreezeCheckMs);
        }
    };

    public VHCameraCapturer(String cameraName, CameraEventsHandler eventsHandler, boolean captureToTexture) {
        mCameraName = cameraName;
        mEventsHandler = eventsHandler;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver) {
        mSurfaceTextureHelper = surfaceTextureHelper;
        // Must be set before any other call, since onCameraThread reads this handler's looper.
        mHandler = surfaceTextureHelper.getHandler();
        mContext = context;
        mObserver = capturerObserver;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        onCameraThread(() -> {
            // A second start while running is ignored and does not call onCapturerStarted again.
            if (mStarted) {
                return;
            }
            mWidth = width;
            mHeight = height;
            mFps = framerate;
            // The observer hears the outcome of the open, false included.
            mStarted = openCamera();
            mObserver.onCapturerStarted(mStarted);
        });
    }

    @Override
    public void stopCapture() {
        onCameraThread(() -> {
            if (mStarted) {
                mStarted = false;
                closeCamera();
                mObserver.onCapturerStopped();
            }
        });
    }

    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
        onCameraThread(() -> {
            // While stopped only the stored values change; a running camera is closed and reopened
            // with them, without telling the observer.
            mWidth = width;
            mHeight = height;
            mFps = framerate;
            if (mStarted) {
                closeCamera();
                mStarted = openCamera();
            }
        });
    }

    @Override
    public void dispose() {
        // Only stops the capture, so on a stopped capturer this does nothing.
        stopCapture();
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    /**
     * Moves between the front and the back camera and restarts the capture on the other one.
     */
    @Override
    public void switchCamera(CameraSwitchHandler switchHandler) {
        onCameraThread(() -> {
            // The camera list is read anew on each switch.
            Camera1Enumerator enumerator = new Camera1Enumerator(false);
            String[] names = enumerator.getDeviceNames();
            if (names.length < 2) {
                switchHandler.onCameraSwitchError("No camera to switch to");
                return;
            }
            boolean front = enumerator.isFrontFacing(mCameraName);
            // Fallback when no camera faces the other way: the name after the current one,
            // wrapping around; a current name not in the list gives index -1 and so names[0]. With
            // names "0","1" and current "1", this yields "0".
            String next = names[(Arrays.asList(names).indexOf(mCameraName) + 1) % names.length];
            // The first camera whose facing differs from the current one overrides the fallback,
            // e.g. back "0" goes to front "1".
            for (String name : names) {
                if (enumerator.isFrontFacing(name) != front) {
                    next = name;
                    break;
                }
            }
            mCameraName = next;
            // A stopped capturer only records the new name; it is opened on the next startCapture.
            if (mStarted) {
                closeCamera();
                mStarted = openCamera();
                // After a failed open the name still points to the new camera and the capture
                // stays stopped.
                if (!mStarted) {
                    switchHandler.onCameraSwitchError("Could not open " + next);
                    return;
                }
            }
            // Reports whether the camera now selected faces the front.
            switchHandler.onCameraSwitchDone(enumerator.isFrontFacing(next));
        });
    }

    public void setMirror(boolean mirror) {
        mMirror = mirror;
    }

    public void setEnableBeautify(boolean enable) {
        mFilter.setEnableBeautify(enable);
    }

    public void setBeautifyLevel(int level) {
        mFilter.setBeautifyLevel(level);
    }

    public void setEnableCaptureCallback(boolean enable, VHBeautifyFilter.VideoCaptureCallback callback) {
        mFilter.setCaptureCallback(enable ? callback : null);
    }

    /**
     * Auto: continuous video focus where the camera has it, else auto. Manual: auto focus on the
     * area that doOnAreaFocus gives.
     */
    public void switchAutoFocusMode(boolean isAuto, IFocusModeChangeListener listener) {
        onCameraThread(() -> {
            if (null == mCamera) {
                listener.onComplete(false, "No camera is open");
                return;
            }
            Camera.Parameters params = mCamera.getParameters();
            // Manual mode needs focus areas, so a camera without them is refused and mAutoFocus
            // stays unchanged.
            if (!isAuto && params.getMaxNumFocusAreas() <= 0) {
                listener.onComplete(false, "The camera cannot focus on an area");
                return;
            }
            mAutoFocus = isAuto;
            // Any focus sweep in progress is cancelled before the focus mode changes.
            mCamera.cancelAutoFocus();
            setFocusMode(params);
            mCamera.setParameters(params);
            listener.onComplete(true, isAuto ? "Auto focus mode" : "Manual focus mode");
        });
    }

    /**
     * Focuses the camera on the area around the point (x, y) of a view of the given size.
     */
    public void doOnAreaFocus(int x, int y, int surfaceWidth, int surfaceHeight) {
        onCameraThread(() -> {
            if (null == mCamera || surfaceWidth <= 0 || surfaceHeight <= 0) {
                return;
            }
            // The camera takes areas in -1000..1000 of the sensor; the view shows the sensor image
            // turned by mRotation (and mirrored), so the point is turned back.
            int cx = x * 2000 / surfaceWidth - 1000;
            // Example: on a 1080-wide view, x = 540 gives 540 * 2000 / 1080 - 1000 = 0, the
            // centre; x = 0 gives -1000 and x = 1080 gives 1000.
            int cy = y * 2000 / surfaceHeight - 1000;
            if (mMirror) {
                cx = -cx;
            }
            // Each quarter turn maps (cx, cy) to (cy, -cx); with mRotation 90, the view point
            // (500, 0) becomes (0, -500).
            for (int r = mRotation; r > 0; r -= 90) {
                int t = cx;
                cx = cy;
                cy = -t;
            }
            // A 200 by 200 square around the point, each edge clamped, so near a border it
            // shrinks: cx = 950 gives left 850 and right 1000.
            Rect area = new Rect(clamp(cx - 100), clamp(cy - 100), clamp(cx + 100), clamp(cy + 100));
            Camera.Parameters params = mCamera.getParameters();
            // The single area gets weight 1000, the top of the range the camera accepts.
            params.setFocusAreas(Collections.singletonList(new Camera.Area(area, 1000)));
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            mCamera.cancelAutoFocus();
            mCamera.setParameters(params);
            // One auto focus sweep on the area, with the result only logged; the mode stays auto
            // on this area until setFocusMode runs again through switchAutoFocusMode or a reopen.
            mCamera.autoFocus((success, camera) -> LogManager.d(mTAG, "area focus done: " + success));
        });
    }

    private static int clamp(int value) {
        return Math.max(-1000, Math.min(1000, value));
    }

    private void setFocusMode(Camera.Parameters params) {
        List<String> modes = params.getSupportedFocusModes();
        // Continuous video focus only when auto focus is on and the camera lists it; in every
        // other case auto is asked for, and the mode is left as is when auto is not listed either.
        String mode = mAutoFocus && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)
                ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO : Camera.Parameters.FOCUS_MODE_AUTO;
        if (modes.contains(mode)) {
            params.setFocusMode(mode);
        }
        // A null list resets the areas to the camera's default, dropping any tapped area.
        if (params.getMaxNumFocusAreas() > 0) {
            params.setFocusAreas(null);
        }
    }

    /**
     * Runs the task on the capture thread and waits for it.
     */
    private void onCameraThread(Runnable task) {
        // Already on the capture thread: posting and then waiting here would block the thread that
        // must run the task, so it runs inline.
        if (Looper.myLooper() == mHandler.getLooper()) {
            task.run();
            return;
        }
        CountDownLatch done = new CountDownLatch(1);
        if (!mHandler.post(() -> {
            try {
                task.run();
            } finally {
                done.countDown();
            }
        })) {
            // Once the looper has quit, post returns false and the task is dropped, not run.
            LogManager.e(mTAG, "capture thread has ended");
            return;
        }
        try {
            done.await();
        } catch (InterruptedException e) {
            // On interrupt the wait ends early while the task may still run later, and the
            // interrupt flag is restored for the caller.
            Thread.currentThread().interrupt();
        }
    }

    private boolean openCamera() {
        // The camera is found by its position in the enumerator's name list; an unknown name gives
        // -1.
        int index = Arrays.asList(new Camera1Enumerator(false).getDeviceNames()).indexOf(mCameraName);
        mEventsHandler.onCameraOpening(mCameraName);
        try {
            if (index < 0) {
                // Thrown so a missing name takes the same failure path as a camera that will not
                // open.
                throw new RuntimeException("no such camera");
            }
            mCamera = Camera.open(index);
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(index, info);
            // getRotation returns 0 to 3 quarter turns, so this is 0, 90, 180 or 270 degrees.
            int device = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation() * 90;
            // Front cameras add the device turn and back cameras subtract it. Example: a back
            // camera with orientation 90 on a device turned 90 gives (90 + 270) % 360 = 0; an
            // upright front camera with orientation 270 gives 270.
            mRotation = (info.orientation + (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? device : 360 - device)) % 360;
            Camera.Parameters params = mCamera.getParameters();
            // The supported size and fps range closest to the asked ones.
            Camera.Size size = params.getSupportedPreviewSizes().get(0);
            for (Camera.Size s : params.getSupportedPreviewSizes()) {
                // Distance is the sum of the width and height differences, and a tie keeps the
                // earlier size; asking 1280x720 with 1280x720 listed scores 0 and picks it.
                if (Math.abs(s.width - mWidth) + Math.abs(s.height - mHeight) < Math.abs(size.width - mWidth) + Math.abs(size.height - mHeight)) {
                    size = s;
                }
            }
            int[] range = params.getSupportedPreviewFpsRange().get(0);
            for (int[] r : params.getSupportedPreviewFpsRange()) {
                // Fps ranges are in thousandths of a frame per second, so 30 fps is compared as
                // 30000: [15000, 30000] scores 15000 and [30000, 30000] scores 0.
                if (Math.abs(r[0] - mFps * 1000) + Math.abs(r[1] - mFps * 1000) < Math.abs(range[0] - mFps * 1000) + Math.abs(range[1] - mFps * 1000)) {
                    range = r;
                }
            }
            mPreviewWidth = size.width;
            mPreviewHeight = size.height;
            params.setPreviewSize(size.width, size.height);
            params.setPreviewFpsRange(range[0], range[1]);
            params.setPreviewFormat(ImageFormat.NV21);
            setFocusMode(params);
            mCamera.setParameters(params);
            mCamera.setErrorCallback((error, camera) -> {
                if (error == Camera.CAMERA_ERROR_EVICTED) {
                    mEventsHandler.onCameraDisconnected();
                } else {
                    mEventsHandler.onCameraError("Camera error: " + error);
                }
            });
            // NV21 uses 12 bits per pixel, so 1280x720 needs 1280 * 720 * 12 / 8 = 1382400 bytes
            // per buffer.
            int frameSize = size.width * size.height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
            for (int i = 0; i < kNumberOfBuffers; i++) {
                mCamera.addCallbackBuffer(new byte[frameSize]);
            }
            // With buffered callbacks each frame takes a buffer from the pool, and the camera
            // fills no more until one is added back.
            mCamera.setPreviewCallbackWithBuffer(this::onPreviewFrame);
            mCamera.setPreviewTexture(mSurfaceTextureHelper.getSurfaceTexture());
            mCamera.startPreview();
        } catch (RuntimeException | IOException e) {
            LogManager.e(mTAG, "open " + mCameraName + " failed: " + e);
            if (null != mCamera) {
                mCamera.release();
                mCamera = null;
            }
            mEventsHandler.onCameraError("Could not open " + mCameraName + ": " + e.getMessage());
            return false;
        }
        // Set only after a successful start, so the first frame event and the freeze timer count
        // from this open.
        mFirstFrame = true;
        mLastFrameMs = SystemClock.elapsedRealtime();
        mHandler.postDelayed(mFreezeCheck, kFreezeCheckMs);
        return true;
    }

    private void closeCamera() {
        // Removed even when no camera is open, so no check from an earlier open survives.
        mHandler.removeCallbacks(mFreezeCheck);
        if (null == mCamera) {
            return;
        }
        Camera camera = mCamera;
        // Cleared before release so the frame callback and pending buffer-return tasks see a
        // different camera and leave the old one alone.
        mCamera = null;
        camera.setPreviewCallbackWithBuffer(null);
        camera.setErrorCallback(null);
        camera.stopPreview();
        camera.release();
        mEventsHandler.onCameraClosed();
    }

    private void onPreviewFrame(byte[] data, Camera camera) {
        // Drops frames from a camera that has since been closed or replaced.
        if (camera != mCamera) {
            return;
        }
        // Feeds the freeze check.
        mLastFrameMs = SystemClock.elapsedRealtime();
        if (mFirstFrame) {
            mFirstFrame = false;
            mEventsHandler.onFirstFrameAvailable();
        }
        // The camera gets the buffer back once the frame is done with.
        VideoFrame.Buffer buffer = new NV21Buffer(data, mPreviewWidth, mPreviewHeight, () -> mHandler.post(() -> {
            // Runs on the capture thread and returns the buffer only to the camera that filled it,
            // and only while it is still open.
            if (camera == mCamera) {
                camera.addCallbackBuffer(data);
            }
        }));
        if (mMirror) {
            // When the frame is shown turned 90 or 270 degrees, the buffer's vertical axis is what
            // the viewer sees as horizontal, so the flip runs across rows.
            VideoFrame.Buffer mirrored = mirror(buffer, mRotation % 180 != 0);
            // The mirror is a copy, so the NV21 buffer is released here and its bytes can go back
            // to the camera before delivery.
            buffer.release();
            buffer = mirrored;
        }
        VideoFrame frame = new VideoFrame(buffer, mRotation, SystemClock.elapsedRealtimeNanos());
        VideoFrame out = mFilter.filter(frame);
        frame.release();
        mObserver.onFrameCaptured(out);
        // Both the frame and the filter's output are released once delivery returns, so an
        // observer that keeps a frame past onFrameCaptured has to retain it.
        out.release();
    }

    /**
     * Flips the picture left to right as shown: across the rows when the frame is shown turned a
     * quarter, else across the columns.
     */
    private static VideoFrame.Buffer mirror(VideoFrame.Buffer buffer, boolean acrossRows) {
        VideoFrame.I420Buffer src = buffer.toI420();
        int w = src.getWidth(), h = src.getHeight();
        JavaI420Buffer dst = JavaI420Buffer.allocate(w, h);
        flip(src.getDataY(), src.getStrideY(), dst.getDataY(), dst.getStrideY(), w, h, acrossRows);
        // Chroma planes are half size rounded up, so a 641x361 frame has 321x181 U and V planes.
        flip(src.getDataU(), src.getStrideU(), dst.getDataU(), dst.getStrideU(), (w + 1) / 2, (h + 1) / 2, acrossRows);
        flip(src.getDataV(), src.getStrideV(), dst.getDataV(), dst.getStrideV(), (w + 1) / 2, (h + 1) / 2, acrossRows);
        src.release();
        return dst;
    }

    private static void flip(ByteBuffer src, int srcStride, ByteBuffer dst, int dstStride, int w, int h, boolean acrossRows) {
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Absolute get and put leave both buffer positions unmoved; strides may exceed the
                // width, and only the first w bytes of each row are copied.
                dst.put(y * dstStride + x, src.get(acrossRows ? (h - 1 - y) * srcStride + x : y * srcStride + w - 1 - x));
            }
        }
    }
}
