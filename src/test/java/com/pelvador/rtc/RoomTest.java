/*
 * Runs two PelvadorRTC clients, A and B, against one in-process signaling server, with
 * Robolectric's fake camera and screen. Each test drives the clients through their public calls
 * and waits on the matching RoomEvents for each expected callback, so the order of awaits follows
 * the order the server and clients are expected to answer. A few tests reach private fields by
 * reflection to inject signaling messages or inspect peer state. setUp resets the server and
 * registers a front camera before either client exists, and tearDown releases both clients.
 */
package com.pelvador.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.pelvador.vhallrtc.client.SignalingChannel;
import com.pelvador.vhallrtc.client.Stream;
import com.pelvador.vhallrtc.logreport.LogReport;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.vhwebrtc.VideoFrame;

import stubs.signaling.SignalingServer;

/**
 * Two users, A and B, in one room over the stand-in signaling server, each through its own
 * PelvadorRTC as an app would use it.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomTest {
    private final RoomEvents mEventsA = new RoomEvents();
    private final RoomEvents mEventsB = new RoomEvents();
    private PelvadorRTC mRtcA;
    private PelvadorRTC mRtcB;

    /**
     * Builds {"roomId":...,"userId":...} and Base64-encodes it on one line; token("r1","a")
     * encodes {"roomId":"r1","userId":"a"}.
     */
    static String token(String roomId, String userId) {
        String json = "{\"roomId\":\"" + roomId + "\",\"userId\":\"" + userId + "\"}";
        return Base64.encodeToString(json.getBytes(), Base64.NO_WRAP);
    }

    @Before
    public void setUp() {
        // Clears rooms and users left by an earlier test so each test starts with an empty room
        // r1.
        SignalingServer.reset();
        // The camera must be registered before any local stream is created, since capturers open
        // it at that time.
        Device.frontCamera();
        mRtcA = new PelvadorRTC(RuntimeEnvironment.getApplication(), false);
        mRtcB = new PelvadorRTC(RuntimeEnvironment.getApplication(), false);
        mRtcA.setListener(mEventsA);
        mRtcB.setListener(mEventsB);
    }

    @After
    public void tearDown() {
        mRtcA.release();
        mRtcB.release();
    }

    /** A enters and publishes its camera; B enters afterwards. Returns A's published stream. */
    private Stream publishedByA() throws Exception {
        // A must be connected before it creates and publishes a stream; the returned stream is
        // element 1 of A's published event.
        mRtcA.enterRoom(token("r1", "a"), "{\"name\":\"A\"}");
        mEventsA.await("connect");
        mRtcA.createLocalStream(Stream.PelvadorFrameResolutionValue.PelvadorFrameResolution320x240.getValue(), "cam", 1);
        mRtcA.publish();
        return (Stream) mEventsA.await("published")[1];
    }

    /**
     * Polls up to 100 times at 100 ms, about ten seconds, then asserts once more so a timeout
     * fails the test instead of hanging it.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void enterFindsTheStreamsAlreadyThere() throws Exception {
        Stream published = publishedByA();
        assertFalse(published.streamId.isEmpty());
        // B enters only after A's publish is confirmed, so A's stream must already be in the list
        // that B's connect event carries.
        mRtcB.enterRoom(token("r1", "b"), null);
        @SuppressWarnings("unchecked")
        ArrayList<Stream> streams = (ArrayList<Stream>) mEventsB.await("connect")[1];
        assertEquals(1, streams.size());
        assertEquals(published.streamId, streams.get(0).streamId);
        assertEquals("a", streams.get(0).userId);
        assertFalse(streams.get(0).isLocal);
    }

    @Test
    public void refusedAndEmptyTokens() throws Exception {
        mRtcA.enterRoom("not a token", null);
        assertNotNull(mEventsA.await("error")[1]);
        mRtcB.enterRoom("", null);
        // has does not wait, so the sleep gives an empty token half a second in which to produce a
        // connect or error event.
        Thread.sleep(500);
        assertFalse(mEventsB.has("connect") || mEventsB.has("error"));
    }

    @Test
    public void publishThenUnpublishIsHeardByTheOther() throws Exception {
        // B is in the room before A publishes, so B learns of the stream through an added event
        // rather than through its connect list.
        mRtcB.enterRoom(token("r1", "b"), null);
        mEventsB.await("connect");
        Stream published = publishedByA();
        assertTrue(published.isPublish);
        Stream added = (Stream) mEventsB.await("added")[1];
        assertEquals(published.streamId, added.streamId);
        // The attributes are the "cam" string A passed to createLocalStream.
        assertEquals("cam", added.getAttributes());

        mRtcA.unpublish();
        assertFalse(((Stream) mEventsA.await("unpublished")[1]).isPublish);
        assertEquals(published.streamId, ((Stream) mEventsB.await("removed")[1]).streamId);
    }

    @Test
    public void subscribeReceivesMediaStatsAndMuteUpdates() throws Exception {
        Stream published = publishedByA();
        mRtcB.enterRoom(token("r1", "b"), null);
        Stream remote = ((ArrayList<Stream>) mEventsB.await("connect")[1]).get(0);
        CaptureTest.RecordingView view = new CaptureTest.RecordingView(RuntimeEnvironment.getApplication());
        remote.addRenderView(view);
        mRtcB.subscribeStream(remote);
        assertTrue(((Stream) mEventsB.await("subscribed")[1]).isSubscribe);
        // Frames are pushed only once the remote media stream exists with both tracks, so the
        // first frame is not lost.
        waitFor(() -> null != remote.mediaStream && remote.hasVideo() && remote.hasAudio());

        // Device.cameraFrame hands the 320x240 preview callback a zeroed buffer of 320*240*3/2 =
        // 115200 bytes.
        Device.cameraFrame(published);
        waitFor(() -> !view.frames.isEmpty());
        VideoFrame frame = view.last();
        // Accepts either orientation: 320+240-240 and 240+320-240 both give 320.
        assertEquals(320, frame.getRotatedWidth() + frame.getRotatedHeight() - 240);

        Map<String, Long> kbps = new ConcurrentHashMap<>();
        // Keeps the latest rate per media type; a concurrent map because stats callbacks may run
        // off the test thread.
        published.startStats((mediaType, rate, stats) -> kbps.put(mediaType, rate));
        // Thirty frames about 100 ms apart give the stats about three seconds of video to measure.
        for (int i = 0; i < 30; i++) {
            Device.cameraFrame(published);
            Thread.sleep(100);
        }
        published.stopStats();
        // The map's text is the failure message; video must be above zero and within the stream's
        // maximum bitrate.
        assertTrue(kbps.toString(), kbps.containsKey("audio") && kbps.get("video") > 0 && kbps.get("video") <= published.getMaxBitrateKbps());
        Map<String, Long> received = new ConcurrentHashMap<>();
        // bytesReceived arrives as a string in the stats map and is parsed to compare against
        // zero.
        remote.getSsrcStats((mediaType, rate, stats) -> received.put(mediaType, Long.valueOf(stats.get("bytesReceived"))));
        waitFor(() -> received.containsKey("video") && received.get("video") > 0);

        published.muteVideo(null);
        // The mute JSON is element 2, after the stream; only video was muted, so audio must read
        // false.
        JSONObject mute = (JSONObject) mEventsB.await("mute")[2];
        assertTrue(mute.getBoolean("video"));
        assertFalse(mute.getBoolean("audio"));

        mRtcB.switchDualStream(remote, 1, mEventsB.finish());
        assertEquals(200, mEventsB.awaitCode());
        mRtcB.unsubscribeStream(remote);
        assertFalse(((Stream) mEventsB.await("unsubscribed")[1]).isSubscribe);
    }

    /** The server relays a peer's offer (peer to peer): B answers it, and the connection comes up. */
    @Test
    public void aPeerOfferIsAnswered() throws Exception {
        Stream published = publishedByA();
        mRtcB.enterRoom(token("r1", "b"), null);
        mEventsB.await("connect");
        SignalingChannel channel = ReflectionHelpers.getField(ReflectionHelpers.getField(mRtcB, "mRoom"), "mSignalingChannel");
        // A minimal offer with one send-only video section and one ssrc, enough for B to produce
        // an answer.
        String offer = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:video\r\n"
                + "a=sendonly\r\na=msid:peer v0\r\na=ssrc:4242 cname:peer\r\n";
        JSONObject event = new JSONObject().put("streamId", published.streamId).put("peerSocket", "a")
                .put("mess", new JSONObject().put("type", "offer").put("sdp", offer));
        // Calls the channel's private emit with the Pelvador message name, as though the server
        // had delivered the offer.
        ReflectionHelpers.callInstanceMethod(channel, "emit", ClassParameter.from(String.class, SignalingChannel.SignalingMessagePelvador),
                ClassParameter.from(String.class, event.toString()));
        // Peer delegates are keyed by stream id followed by peer socket, e.g. stream "s1" from
        // socket "a" gives "s1a".
        Map<String, Object> peers = ReflectionHelpers.getField(channel, "mStreamSignalingDelegates");
        waitFor(() -> null != peers.get(published.streamId + "a")
                && "VHClientStateConnected".equals(String.valueOf(ReflectionHelpers.<Object>getField(peers.get(published.streamId + "a"), "mState"))));
    }

    /** Screen frames come in real time; nothing moves Robolectric's clock on here. */
    @Test
    public void screenStreamReachesASubscriber() throws Exception {
        mRtcA.enterRoom(token("r1", "a"), null);
        mEventsA.await("connect");
        JSONObject config = new JSONObject("{\"videoWidth\":800,\"videoHeight\":600,\"videoFps\":5}");
        // The projection's recorded calls are collected into a list that this test never reads.
        mRtcA.createScreenLocalStream(Device.screen(RuntimeEnvironment.getApplication(), new CopyOnWriteArrayList<>()), config, "screen");
        mRtcA.publish();
        mEventsA.await("published");
        mRtcB.enterRoom(token("r1", "b"), null);
        Stream remote = ((ArrayList<Stream>) mEventsB.await("connect")[1]).get(0);
        CaptureTest.RecordingView view = new CaptureTest.RecordingView(RuntimeEnvironment.getApplication());
        remote.addRenderView(view);
        mRtcB.subscribeStream(remote);
        waitFor(() -> !view.frames.isEmpty());
        // The frame must keep the configured 800x600 size, whichever way it is rotated: 800+600 =
        // 1400.
        assertEquals(1400, view.last().getRotatedWidth() + view.last().getRotatedHeight());
    }

    @Test
    public void serverMixAnswersEachCallback() throws Exception {
        // Each operation gets its own finish callback and its code is awaited before the next
        // starts, so codes pair with calls in order.
        Stream published = publishedByA();
        RoomEvents e = mEventsA;
        mRtcA.configRoomBroadCast(new JSONObject("{\"profile\":\"720p\"}"), null, e.finish());
        assertEquals(200, e.awaitCode());
        mRtcA.setMixLayoutMode(2, null, e.finish());
        assertEquals(200, e.awaitCode());
        mRtcA.setMixLayoutMode(1002, null, e.finish());
        assertEquals(200, e.awaitCode());
        published.setMixLayoutMainScreen(null, e.finish());
        assertEquals(200, e.awaitCode());
        mRtcA.stopRoomBroadCast(null, e.finish());
        // Stopping before any start is expected to fail; the same stop succeeds after
        // startRoomBroadCast.
        assertNotEquals(200, e.awaitCode());
        mRtcA.startRoomBroadCast(null, e.finish());
        assertEquals(200, e.awaitCode());
        mRtcA.stopRoomBroadCast(null, e.finish());
        assertEquals(200, e.awaitCode());
    }

    @Test
    public void broadcastImagesAcceptOnlyHttps() throws Exception {
        mRtcA.enterRoom(token("r1", "a"), null);
        mEventsA.await("connect");
        RoomEvents e = mEventsA;
        // The http and ftp addresses are expected to be refused with code 20031, while the https
        // ones succeed.
        mRtcA.setRoomBroadCastBackgroundImage("http://example.invalid/bg.png", 1, e.finish());
        assertEquals(20031, e.awaitCode());
        mRtcA.setRoomBroadCastBackgroundImage("https://example.invalid/bg.png", 1, e.finish());
        assertEquals(200, e.awaitCode());
        mRtcA.resetRoomBroadCastBackgroundImage(e.finish());
        assertEquals(200, e.awaitCode());
        mRtcA.setRoomBroadCastPlaceholderImage("ftp://example.invalid/p.png", e.finish());
        assertEquals(20031, e.awaitCode());
        mRtcA.setRoomBroadCastPlaceholderImage("https://example.invalid/p.png", e.finish());
        assertEquals(200, e.awaitCode());
        mRtcA.resetRoomBroadCastPlaceholderImage(e.finish());
        assertEquals(200, e.awaitCode());
    }

    @Test
    public void docCloudRenderStreamReachesTheDelegate() throws Exception {
        mRtcA.enterRoom(token("r1", "a"), null);
        mEventsA.await("connect");
        mRtcA.startDocCloudRender("app", "channel", mEventsA.finish());
        assertEquals(200, mEventsA.awaitCode());
        Stream doc = (Stream) mEventsA.await("internalAdded")[1];
        assertEquals(100, doc.getStreamType());
        mRtcA.stopDocCloudRender("app", "channel", mEventsA.finish());
        assertEquals(200, mEventsA.awaitCode());
        assertEquals(doc.streamId, ((Stream) mEventsA.await("internalRemoved")[1]).streamId);
        // Starting with a null channel is expected to be refused with a code other than 200.
        mRtcA.startDocCloudRender("app", null, mEventsA.finish());
        assertNotEquals(200, mEventsA.awaitCode());
    }

    @Test
    public void leaveIsHeardAsUserQuit() throws Exception {
        Stream published = publishedByA();
        mRtcB.enterRoom(token("r1", "b"), null);
        mEventsB.await("connect");
        mRtcA.leaveRoom();
        // A leaving removes its stream at B, then B hears userQuit carrying A's id, and A's own
        // stream is no longer marked published.
        assertEquals(published.streamId, ((Stream) mEventsB.await("removed")[1]).streamId);
        assertEquals("a", ((JSONObject) mEventsB.await("userQuit")[1]).getString("id"));
        assertFalse(published.isPublish);
    }

    @Test
    public void reconnectsAtMostTheGivenTimes() throws Exception {
        // Allows one reconnect: the first drop brings a reconnect event with count 1 and a new
        // connect, and the second drop ends in disconnect.
        mRtcA.setReconnectTimes(1);
        mRtcA.enterRoom(token("r1", "a"), null);
        mEventsA.await("connect");
        SignalingServer.get().disconnect("a");
        assertEquals(1, mEventsA.await("reconnect")[1]);
        mEventsA.await("connect");
        SignalingServer.get().disconnect("a");
        mEventsA.await("disconnect");
        // The first reconnect event was already taken by await, so any reconnect still present
        // would be a second attempt.
        assertFalse(mEventsA.has("reconnect"));
    }

    private static Set<Thread> timerThreads() {
        // java.util.Timer names its threads Timer-0, Timer-1 and so on, so this picks out every
        // live Timer thread.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("Timer-")).collect(Collectors.toSet());
    }

    @Test
    public void dataReportStartsAndStopsStreamReports() throws Exception {
        List<String> reported = new CopyOnWriteArrayList<>();
        // Port 0 lets the system choose a free port; the handler records the path and the first
        // query parameter of each request.
        HttpServer host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        host.createContext("/", exchange -> {
            reported.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestURI().getQuery().split("&")[0]);
            // A length of -1 sends the 200 response with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        host.start();
        String url = "http://127.0.0.1:" + host.getAddress().getPort();
        mRtcA.setDataReport(new JSONObject().put("host", url + "/report").put("bu", 3));
        // Only the report host is given, yet monitor reports are expected at the same origin under
        // /monitor.
        assertEquals(url + "/monitor", LogReport.instance().reportMonitorUrl);
        assertEquals(3, LogReport.instance().bu);
        // Refused outside a room, and reported as a failure.
        mRtcA.setRoomBroadCastBackgroundImage("https://example.invalid/bg.png", 1, mEventsA.finish());
        // A is not in a room yet, so the call is refused with 401, and that failure should then
        // reach the monitor endpoint.
        assertEquals(401, mEventsA.awaitCode());
        waitFor(() -> reported.contains("/monitor k=184208"));

        // The Timer threads alive before publishing; once the stream is unpublished, none beyond
        // these may remain.
        Set<Thread> timers = timerThreads();
        Stream published = publishedByA();
        assertTrue(LogReport.instance().mStreamLogReportDic.containsKey(published.streamId));
        mRtcA.unpublish();
        mEventsA.await("unpublished");
        assertFalse(LogReport.instance().mStreamLogReportDic.containsKey(published.streamId));
        // The stream's report timers end with it.
        waitFor(() -> timers.containsAll(timerThreads()));
        host.stop(0);
    }
}
