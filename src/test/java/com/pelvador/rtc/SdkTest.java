/*
 * Exercises PelvadorRTC against Android services and the network: construction, the audio routing
 * that enterRoom sets and leaveRoom undoes, and the data reports sent while a stream is published.
 * It also covers the CGRectUtil and ByteBufferMemoryPool helpers. The room tests reset the static
 * SignalingServer first and wait on RoomEvents for named events. The report test runs a local HTTP
 * server and checks which report codes reached it, by path and query.
 */
package com.pelvador.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import com.pelvador.vhallrtc.client.ByteBufferMemoryPool;
import com.pelvador.vhallrtc.client.Stream;
import com.pelvador.vhallrtc.common.AppRTCAudioManager;
import com.pelvador.vhallrtc.common.CGRectUtil;
import com.pelvador.vhallrtc.common.CGRectUtil.CGRect;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.signaling.SignalingServer;

/**
 * Creating the SDK, its audio manager, its data reports and its public helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void createNeedsAContext() {
        try {
            // A null context is refused with IllegalArgumentException; fail() runs only if the
            // constructor returns normally.
            new PelvadorRTC(null, false, true);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        new PelvadorRTC(mContext, true, false).release();
    }

    @Test
    public void audioManagerRunsFromEnterToLeave() throws Exception {
        SignalingServer.reset();
        AudioManager audio = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        PelvadorRTC rtc = new PelvadorRTC(mContext, false);
        RoomEvents events = new RoomEvents();
        rtc.setListener(events);
        rtc.enterRoom(RoomTest.token("r1", "a"), null);
        // Runs the main looper's queued tasks, so anything enterRoom posted there is applied
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        // Communication mode and the speakerphone are set before the room connects, since these
        // asserts come ahead of await("connect").
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertTrue(audio.isSpeakerphoneOn());
        rtc.setDefaultAudioDevice(AppRTCAudioManager.AudioDevice.EARPIECE);
        assertFalse(audio.isSpeakerphoneOn());
        events.await("connect");
        rtc.leaveRoom();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        rtc.release();
    }

    @Test
    public void reportsReachTheHostAndAudioLevelTheDelegate() throws Exception {
        SignalingServer.reset();
        List<String> requests = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, which is read back below to build the report
        // host.
        HttpServer host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        host.createContext("/", exchange -> {
            // Logs the path, a space, then the query cut at &token=, so has() can match on the
            // leading k= code.
            requests.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestURI().getQuery().replaceAll("&token=.*", ""));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        host.start();
        Device.frontCamera();
        PelvadorRTC rtc = new PelvadorRTC(mContext, false);
        RoomEvents events = new RoomEvents();
        rtc.setListener(events);
        rtc.setDataReport(new JSONObject().put("host", "http://127.0.0.1:" + host.getAddress().getPort() + "/report"));
        rtc.enterRoom(RoomTest.token("r1", "a"), null);
        events.await("connect");
        Stream stream = rtc.createLocalStream(Stream.PelvadorFrameResolutionValue.PelvadorFrameResolution320x240.getValue(), null, 1);
        rtc.publish();
        events.await("published");
        // Sends a camera frame every 100 ms, up to 170 times (about 17 s), until a /monitor
        // request with k=182506 has arrived.
        for (int i = 0; i < 170 && !has(requests, "/monitor k=182506"); i++) {
            Device.cameraFrame(stream);
            Thread.sleep(100);
        }
        assertEquals(stream.streamId, events.await("audioLevel")[1]);
        rtc.unpublish();
        events.await("unpublished");
        // Gives the reports sent after unpublishing time to arrive before the server stops.
        Thread.sleep(1500);
        host.stop(0);
        rtc.release();
        assertTrue(requests.toString(), has(requests, "/report k=182001"));
        assertTrue(requests.toString(), has(requests, "/monitor k=182005"));
        assertTrue(requests.toString(), has(requests, "/monitor k=182100"));
        assertTrue(requests.toString(), has(requests, "/monitor k=182506"));
        assertTrue(requests.toString(), has(requests, "/report k=182004"));
    }

    private static boolean has(List<String> requests, String prefix) {
        for (String request : requests) {
            if (request.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void rectangleFitAndFillAndBufferPool() {
        // Fit scales 1920x1080 by 1000/1920, giving height 562.5, centred at y = (1000 - 562.5) /
        // 2 = 218.75.
        CGRect fit = CGRectUtil.adjustFitScreenFrame(new CGRect(0, 0, 1920, 1080), new CGRect(0, 0, 1000, 1000));
        assertEquals(218.75f, fit.y, 0.01f);
        assertEquals(562.5f, fit.height, 0.01f);
        // Fill scales by 1000/1080 instead, giving width 1777.78 and x = (1000 - 1777.78) / 2 =
        // -388.89, so the frame overflows on both sides.
        CGRect fill = CGRectUtil.adjustFillScreenFrame(new CGRect(0, 0, 1920, 1080), new CGRect(0, 0, 1000, 1000));
        assertEquals(-388.89f, fill.x, 0.01f);
        assertEquals(1000f, fill.height, 0.01f);
        assertEquals(0f, CGRectUtil.adjustFitScreenFrame(fit, new CGRect(0, 0, 0, 10)).width, 0f);

        // With the argument 1, a released buffer comes back as the same array, one more 16-byte
        // buffer can still be taken, and the next request gives null.
        ByteBufferMemoryPool pool = new ByteBufferMemoryPool(1);
        byte[] first = pool.getByteBuffer(16);
        pool.releaseBuffer(first);
        assertSame(first, pool.getByteBuffer(16));
        pool.getByteBuffer(16);
        assertNull(pool.getByteBuffer(16));
    }
}
