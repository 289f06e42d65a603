/*
 * Exercises camera and screen capture under Robolectric. setUp registers two shadow cameras and
 * builds a PelvadorRTC whose camera listener appends events to a shared list, and each test
 * creates streams from that instance. Frames are injected by passing a hand-built NV21 buffer to
 * the shadow camera's preview callback, then read back from a render view that retains every frame
 * it gets. Helpers turn those frames into size strings, luma samples or texture ids, and await
 * advances the Android clock so timers in the capture code can fire. tearDown releases the
 * PelvadorRTC after each test.
 */
package com.pelvador.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.view.MotionEvent;

import com.pelvador.beautify.VHBeautifyKit;
import com.pelvador.vhallrtc.client.Room;
import com.pelvador.vhallrtc.client.ScreenRecorder;
import com.pelvador.vhallrtc.client.Stream;
import com.pelvador.vhallrtc.client.VHRenderView;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.vhwebrtc.VideoFrame;

/**
 * Camera and screen streams made through PelvadorRTC, as an app makes them. The device has a back
 * camera (sensor at 90 degrees) and a front one (at 270), which the stream picks.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write so that await can read the list while listener callbacks append to it.
     */
    private final List<String> mCameraEvents = new CopyOnWriteArrayList<>();
    private PelvadorRTC mRtc;

    /** A render view that keeps the frames it gets. */
    static class RecordingView extends VHRenderView {
        final List<VideoFrame> frames = new CopyOnWriteArrayList<>();

        RecordingView(Context context) {
            super(context);
        }

        @Override
        public void onFrame(VideoFrame frame) {
            super.onFrame(frame);
            // Retaining keeps the buffer valid after the caller lets go of it, so lumaAt and
            // texture can read it later.
            frame.retain();
            frames.add(frame);
        }

        /**
         * Throws if no frame has arrived yet, so callers inject a frame or await one first.
         */
        VideoFrame last() {
            return frames.get(frames.size() - 1);
        }
    }

    @Before
    public void setUp() {
        // Camera 0 faces back with its sensor at 90 degrees and camera 1 faces front at 270. New
        // camera streams open id 1.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        // The kit comes from getInstance and one test turns it on, so each test resets it here and
        // starts without beautify.
        VHBeautifyKit.getInstance().setBeautifyEnable(false);
        mRtc = new PelvadorRTC(mContext, false);
        mRtc.setCameraListener(new PelvadorRTC.IOnCameraListener() {
            @Override
            public void onCameraError(String err) {
                mCameraEvents.add("error " + err);
            }

            @Override
            public void onFirstFrame() {
                mCameraEvents.add("first frame");
            }
        });
    }

    @After
    public void tearDown() {
        mRtc.release();
    }

    /** The camera delivers one NV21 frame whose luma is given per pixel. */
    private static void frame(Stream stream, java.util.function.IntBinaryOperator luma) {
        Camera camera = Device.camera(stream);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 takes width*height*3/2 bytes: a full luma plane followed by interleaved chroma at
        // quarter resolution, which is left at zero. For example, 640x480 gives 460800 bytes, of
        // which the first 307200 are luma.
        byte[] data = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // The cast to byte wraps values above 255, which is why the mirror check expects
                // 479 & 0xff.
                data[y * size.width + x] = (byte) luma.applyAsInt(x, y);
            }
        }
        // Invokes the stream's preview callback directly on the test thread.
        shadowOf(camera).invokePreviewCallback(data);
    }

    private static String size(VideoFrame frame) {
        return frame.getBuffer().getWidth() + "x" + frame.getBuffer().getHeight();
    }

    private static int lumaAt(VideoFrame frame, int x, int y) {
        VideoFrame.I420Buffer i420 = frame.getBuffer().toI420();
        // The row offset uses the stride, which can be wider than the frame. The & 0xff turns the
        // signed byte back into the range 0 to 255.
        int value = i420.getDataY().get(y * i420.getStrideY() + x) & 0xff;
        // The I420 copy from toI420 is released here, while the frame itself stays retained.
        i420.release();
        return value;
    }

    private static int texture(VideoFrame frame) {
        // The cast throws unless the frame holds a texture buffer, so the tests that call this
        // expect camera frames as textures.
        return ((VideoFrame.TextureBuffer) frame.getBuffer()).getTextureId();
    }

    /** Lets time pass (on the clock that Android code sees) until the condition holds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 100 rounds. Each round moves the looper clock on by 100 ms and sleeps 20 ms
        // of real time for other threads, so up to 10 s of Android time passes before the final
        // assert.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void cameraStreamsOpenAsConfiguredAndReportEvents() throws Exception {
        JSONObject config = new JSONObject().put("videoWidth", 320).put("videoHeight", 240).put("videoFps", 30);
        Stream first = mRtc.createLocalStream(config, "first");
        Camera camera = Device.camera(first);
        int[] fps = new int[2];
        camera.getParameters().getPreviewFpsRange(fps);
        assertEquals(320, camera.getParameters().getPreviewSize().width);
        // The fps range is given in thousandths, so 30 fps becomes 30000.
        assertEquals(30000, fps[1]);
        // Id 1 is the front camera registered in setUp.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        frame(first, (x, y) -> 0);
        assertEquals("[first frame]", mCameraEvents.toString());

        Stream second = mRtc.createLocalStream(Stream.PelvadorFrameResolutionValue.PelvadorFrameResolution640x480.getValue(), "second", 1);
        // Opening a second camera stream releases the first stream's camera.
        assertTrue(shadowOf(camera).isReleased());
        Device.camera(second).getParameters().getPreviewFpsRange(fps);
        assertEquals(640, Device.camera(second).getParameters().getPreviewSize().width);
        // This overload gives an upper bound of 15 fps.
        assertEquals(15000, fps[1]);
        // No frame for four seconds: the camera counts as frozen.
        frame(second, (x, y) -> 0);
        // await moves the Android clock past four seconds, so the freeze report arrives as the
        // third event.
        await(() -> mCameraEvents.size() > 2);
        assertTrue(mCameraEvents.get(2).startsWith("error Camera freezed"));
    }

    @Test
    public void beautifyKitTextureGoesOnAndHearsCameraSwitch() throws Exception {
        VHBeautifyKit kit = VHBeautifyKit.getInstance();
        Stream stream = mRtc.createLocalStream(Stream.PelvadorFrameResolutionValue.PelvadorFrameResolution640x480.getValue(), "", 1);
        RecordingView view = new RecordingView(mContext);
        stream.addRenderView(view);
        frame(stream, (x, y) -> 0);
        // With beautify off, the view gets the captured texture itself.
        int captured = texture(view.last());
        kit.setBeautifyEnable(true);
        frame(stream, (x, y) -> 0);
        int kitTexture = texture(view.last());
        assertTrue(kitTexture != captured);
        // With beautify on, the view shows the kit's output texture. Calling the kit again on the
        // captured texture returns the same id.
        assertEquals(kitTexture, kit.renderWithTexture(640, 480, captured));

        assertTrue(stream.switchCamera());
        // Switching from the front camera (id 1) opens the back one (id 0) and tells the kit the
        // camera no longer faces front.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertFalse(ReflectionHelpers.<Boolean>getField(kit, "mFrontCamera"));
        frame(stream, (x, y) -> 0);
        assertEquals(kit.renderWithTexture(640, 480, captured), texture(view.last()));
        // The back sensor's 90-degree orientation travels on the frame as its rotation.
        assertEquals(90, view.last().getRotation());
    }

    @Test
    public void streamControlsShapeTheFrames() throws Exception {
        Stream stream = mRtc.createLocalStream(Stream.PelvadorFrameResolutionValue.PelvadorFrameResolution640x480.getValue(), "", 1);
        RecordingView view = new RecordingView(mContext);
        stream.addRenderView(view);
        // The front camera's frames are shown turned by 270 degrees, so a mirror flips the rows.
        stream.setMirror(true);
        frame(stream, (x, y) -> y);
        // Luma equals the row index. With mirroring on, pixel (0,0) takes the last row's value of
        // 479, which is stored as a byte: 479 & 0xff = 223.
        assertEquals(479 & 0xff, lumaAt(view.last(), 0, 0));
        stream.setMirror(false);

        stream.setEnableBeautify(true);
        stream.setBeautifyLevel(10);
        frame(stream, (x, y) -> x % 2 * 200);
        // At level 10, the stripes of 0 and 200 read 50 at the top left, so the filter has altered
        // the pixels.
        assertEquals(50, lumaAt(view.last(), 0, 0));
        stream.setEnableBeautify(false);

        // 16:9 out of 4:3 crops the middle rows and scales nothing.
        stream.setPublishProportion(Room.VHPublishProportion.PUBLIS_STREAM_16_9);
        frame(stream, (x, y) -> y);
        assertEquals("640x360", size(view.last()));
        // Cropping 480 rows to 360 drops 60 rows from the top, so the first row kept has luma 60.
        assertEquals(60, lumaAt(view.last(), 0, 0));
        ShadowCamera.ShadowParameters params = shadowOf(Device.camera(stream).getParameters());
        // Adds 1280x720 to the shadow camera's supported preview sizes ahead of the format change.
        params.addSupportedPreviewSize(1280, 720);
        stream.ChangeCarameFormat(1280, 720, 15);
        stream.setPublishProportion(Room.VHPublishProportion.PUBLIS_STREAM_4_3);
        frame(stream, (x, y) -> x / 8);
        // At 4:3, a width of 1280 gives a height of 960, which is taller than the camera's 720
        // rows.
        assertEquals("1280x960", size(view.last()));
        assertEquals(20, lumaAt(view.last(), 0, 0));
        // The back camera's frames are turned by 90 degrees.
        assertTrue(stream.switchCamera());
        stream.setPublishProportion(Room.VHPublishProportion.PUBLIS_STREAM_16_9);
        frame(stream, (x, y) -> 0);
        assertEquals(90, view.last().getRotation());
        // After the switch, 16:9 still comes out as 640x360.
        assertEquals("640x360", size(view.last()));

        stream.removeRenderView(view);
        int seen = view.frames.size();
        frame(stream, (x, y) -> 0);
        // Once the view is removed it gets no more frames, so its count stays the same.
        assertEquals(seen, view.frames.size());
    }

    @Test
    public void manualFocusFollowsATouchOnTheView() throws Exception {
        Stream stream = mRtc.createLocalStream(Stream.PelvadorFrameResolutionValue.PelvadorFrameResolution640x480.getValue(), "", 1);
        Camera camera = Device.camera(stream);
        // Gives the camera the two focus modes that the switches below set.
        shadowOf(camera.getParameters()).setSupportedFocusModes("auto", "continuous-video");
        VHRenderView view = new VHRenderView(mContext);
        view.layout(0, 0, 640, 480);
        stream.addRenderView(view);
        List<String> results = new CopyOnWriteArrayList<>();
        mRtc.switchAutoFocusMode(false, (success, message) -> results.add(success + " " + message));
        // Turning auto focus off selects the "auto" mode, which lets a tap trigger focusing.
        assertEquals("auto", camera.getParameters().getFocusMode());
        // Taps (160,120), the centre of the top-left quarter of the 640x480 view.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 160, 120, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 160, 120, 0));
        // The top left quarter of the view is, on the sensor turned by 270 degrees, its top right.
        assertEquals("(400,-600,600,-400,1000)", camera.getParameters().get("focus-areas"));
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());

        mRtc.switchAutoFocusMode(true, (success, message) -> results.add(success + " " + message));
        assertEquals("continuous-video", camera.getParameters().getFocusMode());
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        // In continuous mode, a tap requests no autofocus.
        assertFalse(shadowOf(camera).hasRequestedAutoFocus());
        // Each switch reports success once, together with the mode's name.
        assertEquals("[true Manual focus mode, true Auto focus mode]", results.toString());
    }

    @Test
    public void screenStreamsSendTheScreen() throws Exception {
        List<String> firstCalls = new CopyOnWriteArrayList<>();
        // firstCalls collects the names of the calls made on the first screen source, such as
        // stop.
        Stream first = mRtc.createScreenLocalStream(Device.screen(mContext, firstCalls), "screen", 1);
        RecordingView view = new RecordingView(mContext);
        first.addRenderView(view);
        await(() -> !view.frames.isEmpty());
        // Screen frames come out portrait, at 720x1280.
        assertEquals("720x1280", size(view.last()));

        JSONObject config = new JSONObject().put("videoWidth", 640).put("videoHeight", 360).put("videoFps", 10);
        Stream second = mRtc.createScreenLocalStream(Device.screen(mContext, new CopyOnWriteArrayList<>()), config, "screen");
        // Creating a second screen stream stops the first source.
        assertTrue(firstCalls.contains("stop"));
        RecordingView secondView = new RecordingView(mContext);
        second.addRenderView(secondView);
        await(() -> !secondView.frames.isEmpty());
        // A 640x360 request comes out turned to portrait, as 360x640.
        assertEquals("360x640", size(secondView.last()));

        // Turns of the screen restart the capture while a slow view holds a frame; one resend
        // thread goes on.
        second.addRenderView(new VHRenderView(mContext) {
            @Override
            public void onFrame(VideoFrame frame) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        // Reads the stream's private recorder by reflection so the test can restart its capture.
        ScreenRecorder recorder = ReflectionHelpers.getField(second, "mScreenRecorder");
        // Three restarts 100 ms apart, each shorter than the slow view's 200 ms.
        for (int i = 0; i < 3; i++) {
            Thread.sleep(100);
            recorder.changeCaptureFormat(640, 360, 10);
        }
        // Gives the replaced threads a second to finish.
        Thread.sleep(1000);
        // Counts live threads running a run method of a ScreenRecorder inner class, leaving out
        // Timer threads, and expects exactly one.
        assertEquals(1, Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack).anyMatch(
                frame -> frame.getClassName().startsWith(ScreenRecorder.class.getName() + "$") && frame.getMethodName().equals("run"))
                && Arrays.stream(stack).noneMatch(frame -> frame.getClassName().equals("java.util.TimerThread"))).count());
    }
}
