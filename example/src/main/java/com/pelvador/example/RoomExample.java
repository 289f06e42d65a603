/*
 * Runs a two-user room session end to end on the host and fails with an exception when any awaited
 * event, frame or request answer is missing. Each User wraps one PelvadorRTC whose delegate is a
 * dynamic proxy that logs each callback and queues its name and arguments, so example() can block
 * on named events in sequence. Request answers flow through a separate queue filled by answer()
 * and checked by expect200(), while cameraFrame() pushes one preview frame through the camera's
 * shadow.
 */
package com.pelvador.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.util.Base64;

import com.pelvador.rtc.PelvadorRTC;
import com.pelvador.vhallrtc.client.FinishCallback;
import com.pelvador.vhallrtc.client.Room;
import com.pelvador.vhallrtc.client.Stream;
import com.pelvador.vhallrtc.client.VHRenderView;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.vhwebrtc.VideoFrame;

/**
 * Users A and B meet in one room over the stand-in signaling server: A publishes its camera, B
 * subscribes and renders it, A mutes its video, sets a mix layout and a background image, and both
 * leave.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomExample {

    // Host part: Robolectric runs the example on a device with one front camera.
    @Test
    public void run() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // The camera is registered under id 0 before the example runs, so the local stream can
        // open a front camera.
        ShadowCamera.addCameraInfo(0, front);
        example(RuntimeEnvironment.getApplication());
    }

    // Host part: the device's camera delivers one frame.
    private static void cameraFrame(Stream stream) {
        // Reaches the capturer's camera through two private fields, then feeds it one preview
        // buffer sized for 4:2:0 frames, width*height*3/2 bytes; a 640x480 preview gives 460800
        // bytes.
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(stream, "mVideoCapturerAndroid"), "mCamera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
    }

    /** Prints every delegate event of one user and keeps it, so the example can wait for it. */
    static class User {
        final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
        final PelvadorRTC rtc;

        User(Context context, String name) {
            rtc = new PelvadorRTC(context, false);
            rtc.setListener((Room.RoomDelegate) Proxy.newProxyInstance(Room.RoomDelegate.class.getClassLoader(),
                    new Class<?>[]{Room.RoomDelegate.class}, (proxy, method, args) -> {
                        // The first delegate argument is dropped from the printout, so only the
                        // arguments after the room are shown.
                        System.out.println("[" + name + "] " + method.getName() + " " + Arrays.toString(Arrays.copyOfRange(args, 1, args.length)));
                        events.add(new Object[]{method.getName(), args});
                        return null;
                    }));
        }

        /** Waits for the event and returns its arguments after the room. */
        Object await(String event) throws InterruptedException {
            // Each poll waits up to 10 seconds, and events of other names are taken off the queue
            // and discarded, so an event must be awaited before a later one is consumed past it.
            for (Object[] e; null != (e = events.poll(10, TimeUnit.SECONDS)); ) {
                if (event.equals(e[0])) {
                    Object[] args = (Object[]) e[1];
                    // Returns the second callback argument, or null when the callback had only
                    // one.
                    return args.length > 1 ? args[1] : null;
                }
            }
            throw new IllegalStateException("no " + event);
        }
    }

    static String token(String room, String user) {
        // The token is the room and user ids as a JSON object, Base64-encoded without line breaks.
        return Base64.encodeToString(("{\"roomId\":\"" + room + "\",\"userId\":\"" + user + "\"}").getBytes(), Base64.NO_WRAP);
    }

    static void step(String text) {
        System.out.println("== " + text);
    }

    /** Waits for a request's answer, prints it and fails on any code but 200. */
    static FinishCallback answer(String request, LinkedBlockingQueue<Integer> codes) {
        return (code, message) -> {
            System.out.println("   " + request + ": " + code + " " + message);
            codes.add(code);
        };
    }

    static void expect200(LinkedBlockingQueue<Integer> codes) throws InterruptedException {
        Integer code = codes.poll(10, TimeUnit.SECONDS);
        // A null code means no answer came within 10 seconds.
        if (null == code || code != 200) {
            throw new IllegalStateException("request failed: " + code);
        }
    }

    static void example(Context context) throws Exception {
        User a = new User(context, "A");
        User b = new User(context, "B");
        step("A and B enter room1");
        a.rtc.enterRoom(token("room1", "alice"), "{\"name\":\"Alice\"}");
        b.rtc.enterRoom(token("room1", "bob"), "{\"name\":\"Bob\"}");
        // Both users enter before either wait, so the two connections proceed together.
        a.await("onDidConnect");
        b.await("onDidConnect");

        step("A creates a camera stream and publishes it");
        Stream local = a.rtc.createLocalStream(Stream.PelvadorFrameResolutionValue.PelvadorFrameResolution640x480.getValue(), "camera", 1);
        a.rtc.publish();
        a.await("onDidPublishStream");
        System.out.println("   published as " + local.streamId);

        step("B hears it, subscribes and adds a render view");
        // The stream carried by onDidAddStream is the one B subscribes to.
        Stream remote = (Stream) b.await("onDidAddStream");
        b.rtc.subscribeStream(remote);
        b.await("onDidSubscribeStream");
        LinkedBlockingQueue<VideoFrame> rendered = new LinkedBlockingQueue<>();
        remote.addRenderView(new VHRenderView(context) {
            @Override
            public void onFrame(VideoFrame frame) {
                rendered.add(frame);
            }
        });
        // The frame is pushed only after the render view is attached, so it reaches B's view.
        cameraFrame(local);
        VideoFrame frame = rendered.poll(10, TimeUnit.SECONDS);
        if (null == frame) {
            throw new IllegalStateException("no frame rendered");
        }
        System.out.println("   B's view shows a " + frame.getRotatedWidth() + "x" + frame.getRotatedHeight() + " frame");

        step("A mutes its video");
        local.muteVideo(null);
        b.await("onDidUpdateMuteStream");

        step("A sets a mix layout and a background image");
        // One queue serves both requests; each expect200 takes the first request's answer before
        // the second is sent, so codes cannot be confused.
        LinkedBlockingQueue<Integer> codes = new LinkedBlockingQueue<>();
        a.rtc.setMixLayoutMode(2, null, answer("setMixLayoutMode", codes));
        expect200(codes);
        a.rtc.setRoomBroadCastBackgroundImage("https://example.com/bg.png", 0, answer("setRoomBroadCastBackgroundImage", codes));
        expect200(codes);

        step("both leave and release");
        a.rtc.release();
        // B releases only after it has heard that A left.
        b.await("onDidRemoteUserQuitRoom");
        b.rtc.release();
        step("done");
    }
}
