/*
 * Captures the screen through a MediaProjection and hands it to a CapturerObserver as NV21 video
 * frames. startCapture sizes the capture for the current display rotation, creates an RGBA
 * ImageReader and a virtual display that draws into it, and schedules a Timer that calls myrun
 * under stateLock each frame period to take the latest image, convert it into outputData and send
 * it. A separate resend thread sends outputData again, under the same lock, whenever no frame has
 * gone out for over 500 ms, so a still screen keeps producing frames. initialize must come before
 * startCapture. stopCapture ends the resend loop and the timer, then releases the display and the
 * reader.
 */
package com.pelvador.vhallrtc.client;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import com.pelvador.vhallrtc.common.LogManager;

import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.vhwebrtc.CapturerObserver;
import org.vhwebrtc.NV21Buffer;
import org.vhwebrtc.SurfaceTextureHelper;
import org.vhwebrtc.VideoCapturer;
import org.vhwebrtc.VideoFrame;

public class ScreenRecorder implements VideoCapturer {
    private static final java.lang.String mTAG = "ScreenRecorder";

    private int mDpi;
    /**
     * Serialises polls, resends, starts and stops, which all touch the reader, the display, the
     * timer and outputData.
     */
    private java.lang.Object stateLock;
    /**
     * Used only for the resend thread's timed wait and for stopCapture's notify that cuts it
     * short.
     */
    private java.lang.Object mMutex;
    private HandlerThread mHandlerThread;
    private MediaProjection mMediaProjection;
    private ImageReader mImgReader;
    private Handler mHandler;
    private int mWidth;
    private int mHeight;
    private int mFrameRate;
    /**
     * Wall-clock time in ms of the last frame that myrun sent; the resend thread compares against
     * it.
     */
    private long mLastSendTSMs;
    /**
     * Rotation in degrees (0, 90, 180 or 270), or -1 before the first capture.
     */
    private int mOrientation;

    //停止录制开关
    private volatile AtomicBoolean mQuit = new AtomicBoolean(false);
    //显示窗
    private VirtualDisplay mVirtualDisplay=null;
    // 源视频数据，从image中得到的数据
    private byte[] inputData=null;
    // 带行填充的原始数据
    private byte[] bufferData=null;
    // 转换后的输出数据
    private byte[] outputData=null;


    private Context applicationContext;
    private CapturerObserver capturerObserver;
    private Handler cameraThreadHandler;
    private SurfaceTextureHelper surfaceHelper;
    VideoFrame mVideoFrame=null;

    public ScreenRecorder(int dpi, MediaProjection mp) {
        stateLock = new Object();
        mMutex = new Object();
        mOrientation = -1;

        mDpi = dpi;
        mMediaProjection = mp;
        mHandlerThread=new HandlerThread("HandlerThread");
        mHandlerThread.start();
        mHandler=new Handler(mHandlerThread.getLooper());
        mLastSendTSMs = 0;
    }

    /**
     * Sized from mWidth and mHeight, which setSizeForOrientation has already set; with at most 3
     * images the reader depends on myrun closing each one it acquires.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void initImageReader(int width, int height, int frameRate) {
        //实例化一个ImageReader
        mImgReader=ImageReader.newInstance(mWidth,mHeight, PixelFormat.RGBA_8888, 3);
        // 监听ImageReader的事件，有数据时会回调该方法，
        mImgReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            public void onImageAvailable(ImageReader reader) {

            }
        }, mHandler);
    }

    /**
     * Draws into mImgReader's surface, so the reader must exist first, which is why startCapture
     * calls initImageReader before this.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void createVirtualDisplay(int width, int height) {
        //创建一个VirtualDisplay实例，这个ImageReader的Surface会显示数据
                mVirtualDisplay = mMediaProjection.createVirtualDisplay("ScreenRecorder-display",
                        width, height, mDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                        mImgReader.getSurface(), null, null);
    }

    //屏幕录制触发频次
    private Timer mPollTimer;
    /**
     * Timer task that polls the image reader once per frame period
     */
    private TimerTask timerTask;

    /**
     * Milliseconds between polls, from integer division: 30 fps gives 33, 15 fps gives 66.
     */
    private long period;

    /**
     * applicationContext is later needed for the start check and by getDeviceOrientation;
     * cameraThreadHandler is null when no helper is given.
     */
    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver) {
        this.applicationContext = context;
        this.capturerObserver = capturerObserver;
        this.surfaceHelper = surfaceTextureHelper;
        this.cameraThreadHandler = surfaceTextureHelper == null ? null : surfaceTextureHelper.getHandler();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void startCapture(int width, int height, int framerate) {
        setSizeForOrientation(width,height);
        LogManager.d(mTAG, "startCapture: " + width + "x" + height + "@" + framerate);
        if (applicationContext == null) {
            throw new RuntimeException("ScreenRecorder must be initialized before calling startCapture.");
        }
        synchronized (stateLock) {
            //设置采集的帧率
            mFrameRate=framerate;
            // framerate must be non-zero, since 1000/0 throws ArithmeticException.
            period=1000/mFrameRate;
            bufferData=null;
            // RGBA needs 4 bytes per pixel and NV21 1.5, so 720x1280 gives 3,686,400 and 1,382,400
            // bytes.
            inputData = new byte[width * height * 4];
            outputData = new byte[width * height * 3 / 2];

            //初始化ImageReader和VirtualDisplay
            initImageReader(mWidth,mHeight,framerate);
            createVirtualDisplay(mWidth,mHeight);

            if (capturerObserver != null) {
                capturerObserver.onCapturerStarted(true);
            }

            // A timer is only created when none is running, so a second start without a stop keeps
            // the existing timer.
            if (mPollTimer == null) {
                mPollTimer = new Timer();

                timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        // A stop waits for a running poll, so the reader is not closed under it.
                        synchronized (stateLock) {
                            myrun();
                        }
                    }
                };
                // The first poll runs one period after start, then once every period.
                mPollTimer.schedule(timerTask, period, period);
            }
        }

        // Each start has its own flag, so that a stop ends this start's resend thread even when
        // a restart follows at once.
        mQuit = new AtomicBoolean(false);
        final AtomicBoolean quit = mQuit;

        // 画面长时间无变化时，重复发送最后一帧
        Thread resendThread = new Thread(new Runnable() {
            public void run() {
                long preTS=0;
                // Two intervals, 240 ms, are the pacing target for each pass of the loop.
                long intervalTS=120;
                while (!quit.get()) {

                    long startTS=System.currentTimeMillis();
                    if(preTS==0){
                        preTS=startTS;
                    }

                    // mLastSendTSMs starts at 0, so the first pass sends outputData as allocated;
                    // after that, a frame is resent when, for example, the last poll sent at 1000
                    // and it is now 1501.
                    if(startTS-(mLastSendTSMs)>500)
                    {
                        // Sent under stateLock, which polls hold while they convert into outputData.
                        synchronized (stateLock) {
                            if (capturerObserver != null) {
                                final long captureTimeNs =
                                        TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime());
                                // Uses mWidth and mHeight with whatever the last poll wrote into
                                // outputData.
                                VideoFrame.Buffer buf =  new NV21Buffer(outputData, mWidth, mHeight, null);
                                VideoFrame frame = new VideoFrame(buf, 0 /* rotation */, captureTimeNs);
                                if(capturerObserver !=null){
                                    capturerObserver.onFrameCaptured(frame);
                                }
                                frame.release();
                            }
                        }
                    }
                    long diffTS = startTS - preTS;
                    // Trace: the first pass has diff 0 and waits 240; the next sees diff about
                    // 240, gets 0 and is raised to 50; the one after sees about 50 and waits 190,
                    // so passes alternate around 240 ms per pair.
                    long waitTime=Math.max((intervalTS+intervalTS)-diffTS,0);

                    synchronized (mMutex) {
                        try {
                            waitTime = Math.max(waitTime, 50);
                            // stopCapture notifies mMutex so this wait ends early and the loop
                            // sees its stop flag.
                            mMutex.wait(waitTime);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            LogManager.w(mTAG,e.toString());
                        }
                    }
                    // preTS holds the previous pass's start, so diffTS is the length of the last
                    // pass.
                    preTS=startTS;

                }
            }
        });
        resendThread.start();

    }

    /**
     * Runs on the timer thread holding stateLock; returns without sending when no new image is
     * ready.
     */
    public void myrun() {
        Image img = null;
        try {
            img = mImgReader.acquireLatestImage();
            if (img == null) {
                return;
            }

            Image.Plane[] planes = img.getPlanes();
            if (planes[0].getBuffer() == null) {
                return;
            }

            int width=mImgReader.getWidth();
            int height=mImgReader.getHeight();
            int pixelStride = planes[0].getPixelStride();
            // Bytes each row carries past its pixels, e.g. a row stride of 2944 with pixel stride
            // 4 and width 720 leaves 2944 - 2880 = 64.
            int rowPadding = planes[0].getRowStride()
                    - pixelStride*width;

            ByteBuffer buffer = planes[0].getBuffer();

            if (rowPadding > 0) {

                // Allocated once per start from the plane's capacity; startCapture resets it to
                // null so a new size gets a new array.
                if(bufferData==null){
                    bufferData=new byte[buffer.capacity()];
                }

                buffer.get(bufferData);
                SignalingChannel.ConvertABGRPlaneToData(bufferData,inputData,width,height,pixelStride,rowPadding);
            }else{
                // ByteBuffer.get throws BufferUnderflowException when the plane holds fewer bytes
                // than inputData; the catch below logs it.
                buffer.get(inputData);
            }



            // outputData is also read by the resend thread, which sends whatever this call last
            // wrote, under the same lock.
            SignalingChannel.ConvertABGR8888ToYUV420SP(inputData,outputData,width,height);

            final long captureTimeNs =
                 TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime());
            VideoFrame.Buffer frameBuffer = new NV21Buffer(outputData, width, height, null);
            Log.d(mTAG, "onImageAvailable:" + captureTimeNs);
            mVideoFrame = new VideoFrame(frameBuffer, 0 /* rotation */, captureTimeNs);
            if(capturerObserver!=null){
                capturerObserver.onFrameCaptured(mVideoFrame);
                // Only updated when a frame was actually delivered, so with no observer the resend
                // timing is never reset.
                mLastSendTSMs = System.currentTimeMillis();
            }
            // 横竖屏变化时重新开始采集
            if (getDeviceOrientation() != mOrientation) {
                mOrientation = getDeviceOrientation();
                // Restarts capture on mHandler so setSizeForOrientation swaps the dimensions for the
                // new orientation.
                mHandler.post(vhrun);
            }
        }catch (Exception e){
            e.printStackTrace();
        } finally {
            // Closed on every path, as the reader holds only a few images.
            if (img != null) {
                img.close();
            }
        }

      }





    /**
     * Holding stateLock means a poll or resend already in progress finishes before anything is
     * torn down.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void stopCapture() {

        synchronized (stateLock) {

            // Sets the flag of the current start only, which the resend thread of that start
            // captured as its local quit.
            mQuit.set(true);

            synchronized (mMutex) {
                mMutex.notify();
            }

            if (mPollTimer != null) {
                mPollTimer.cancel();
                mPollTimer = null;
            }

            if (timerTask != null) {
                timerTask.cancel();
                timerTask = null;
            }

            // The virtual display draws into the reader's surface, so it is released before the
            // reader is closed.
            if(mVirtualDisplay!=null){
                mVirtualDisplay.release();
                mVirtualDisplay =null;
            }

            if(mImgReader!=null){
                mImgReader.close();
                mImgReader=null;
            }
        }
    }


    /**
     * Intrinsic locks are reentrant, so the stateLock blocks inside stopCapture and startCapture
     * still pass while this holds it.
     */
    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
        LogManager.d(mTAG, "changeCaptureFormat: " + width + "x" + height + "@" + framerate);
        //更改录制分辨率
        synchronized (stateLock) {
            stopCapture();
            startCapture(width, height, framerate);
        }
    }

    /**
     * After this the handler thread is gone and the projection stopped, so a queued orientation
     * restart no longer runs and capture cannot be started again.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void dispose() {
        stopCapture();
        if(mMediaProjection!=null){
            mMediaProjection.stop();
        }
        if(mHandlerThread!=null){
            mHandlerThread.quitSafely();
            mHandlerThread=null;
        }
    }

    @Override
    public boolean isScreencast() {
        return true;
    }

    /**
     * Maps the default display's Surface rotation constant to degrees; unknown values count as 0.
     */
    private int getDeviceOrientation() {
        int orientation = 0;

        WindowManager wm = (WindowManager) applicationContext.getSystemService(Context.WINDOW_SERVICE);
        switch (wm.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                orientation = 90;
                break;
            case Surface.ROTATION_180:
                orientation = 180;
                break;
            case Surface.ROTATION_270:
                orientation = 270;
                break;
            case Surface.ROTATION_0:
            default:
                orientation = 0;
                break;
        }
        return orientation;
    }

    /**
     * Portrait rotations take the shorter side as width: a 1280x720 request at rotation 0 gives
     * 720x1280, at 90 gives 1280x720.
     */
    private void setSizeForOrientation(int width, int height) {
        mOrientation = getDeviceOrientation();
        if (mOrientation == 0 || mOrientation == 180) {
            mWidth = Math.min(width, height);
            mHeight = Math.max(width, height);
        } else {
            mWidth = Math.max(width, height);
            mHeight = Math.min(width, height);
        }

    }

    /**
     * Passes the current size back in; changeCaptureFormat's startCapture reorders it for the new
     * rotation.
     */
    private Runnable vhrun=new Runnable() {
        @Override
        public void run() {
            changeCaptureFormat(mWidth, mHeight, mFrameRate);
        }
    };
}
