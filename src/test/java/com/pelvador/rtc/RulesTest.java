/*
 * Pins single rules of the SDK without entering a room. It checks how createLocalStream turns JSON
 * options into size, simulcast and media flags, and how signaling JSON parses into typed messages
 * and serialises back. It also checks how LogReport derives its URLs and digests, how thumbnail
 * bytes are repacked and rotated, and how EventDispatcher calls its listeners. The thumbnail test
 * reaches a private method by reflection, so a rename there fails at run time, not at compile
 * time.
 */
package com.pelvador.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvador.vhallrtc.client.Stream;
import com.pelvador.vhallrtc.client.VHRenderView;
import com.pelvador.vhallrtc.common.EventDispatcher;
import com.pelvador.vhallrtc.logreport.LogReport;
import com.pelvador.vhallrtc.logreport.StreamLogReport;
import com.pelvador.vhallrtc.message.ICECandidateMessage;
import com.pelvador.vhallrtc.message.SignalingMessage;
import com.pelvador.vhallrtc.message.SignalingMessageType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The rules the jobs rest on: stream options, signaling message parsing, report URLs and event
 * dispatch.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void localStreamOptions() throws Exception {
        Device.frontCamera();
        PelvadorRTC rtc = new PelvadorRTC(RuntimeEnvironment.getApplication(), false);
        Stream stream = rtc.createLocalStream(new JSONObject("{\"frameResolutionType\":9,\"videoWidth\":800,\"numSpatialLayers\":2,\"streamType\":0}"), null);
        assertEquals(800, stream.mVideoWidth);
        // The height is not in the options; createLocalStream derives it, and this value pins the
        // result for these options.
        assertEquals(114, stream.mVideoHeight);
        assertEquals(2, stream.streamOption.getJSONObject("simulcast").getInt("numSpatialLayers"));
        // streamType 0 gives audio without video, and streamType 1 below gives the reverse.
        assertTrue(stream.hasAudio());
        assertFalse(stream.hasVideo());

        stream = rtc.createLocalStream(new JSONObject("{\"numSpatialLayers\":3,\"videoCodecPreference\":\"H264\",\"streamType\":1}"), null);
        // The first stream kept numSpatialLayers 2 under simulcast; with 3 layers, an H264
        // preference and streamType 1, no simulcast object is made.
        assertFalse(stream.streamOption.has("simulcast"));
        assertFalse(stream.hasAudio());
        assertTrue(stream.hasVideo());
        rtc.release();
    }

    /** A remote stream may come without a user object, and lose its views before its media comes. */
    @Test
    public void remoteStreamWithoutUserOrMedia() throws Exception {
        Stream stream = new Stream("1", new JSONObject("{\"user\":null,\"attributes\":\"cam\"}"), null);
        assertEquals("cam", stream.getAttributes());
        stream.addRenderView(new VHRenderView(RuntimeEnvironment.getApplication()));
        stream.removeAllRenderView();
        assertTrue(stream.getRenderViews().isEmpty());
    }

    @Test
    public void signalingMessagesParse() throws Exception {
        // peerId 2 becomes the message's streamId, as asserted below. The body sits under msg here
        // and under mess in the later cases, and both are read.
        SignalingMessage ready = SignalingMessage.messageFromJsonObject(new JSONObject("{\"streamId\":1,\"peerId\":2,\"peerSocket\":\"\",\"msg\":{\"type\":\"ready\"}}"));
        assertEquals(SignalingMessageType.kVHSignalingMessageTypeReady, ready.type);
        assertEquals("2", ready.streamId);
        assertEquals("", ready.peerSocketId);
        assertEquals("ready", ready.jsonObject().getString("type"));
        // An unknown type gives null rather than an exception, as does a mess that is a string
        // instead of an object.
        assertNull(SignalingMessage.messageFromJsonObject(new JSONObject("{\"mess\":{\"type\":\"unknown\"}}")));
        assertNull(SignalingMessage.messageFromJsonObject(new JSONObject("{\"mess\":\"offer\"}")));

        SignalingMessage candidate = SignalingMessage.messageFromJsonObject(new JSONObject("{\"mess\":{\"type\":\"candidate\",\"sdpMid\":\"video\",\"sdpMLineIndex\":1,\"candidate\":\"candidate:1 1 udp 1 127.0.0.1 9 typ host\"}}"));
        assertEquals("video", ((ICECandidateMessage) candidate).getIceCandidate().sdpMid);
        JSONObject sent = new ICECandidateMessage(new ICECandidateMessage.VHIceCandidate("video", 1, "candidate:1"), "1", "").jsonObject();
        // Outgoing candidates gain an a= prefix inside a nested candidate object, while the end
        // marker below (mid end, index -1) is sent without it.
        assertEquals("a=candidate:1", sent.getJSONObject("candidate").getString("candidate"));
        JSONObject end = new ICECandidateMessage(new ICECandidateMessage.VHIceCandidate("end", -1, "end"), "1", "").jsonObject();
        assertEquals("end", end.getJSONObject("candidate").getString("candidate"));
    }

    @Test
    public void reportUrlsAndIds() throws Exception {
        LogReport report = LogReport.instance();
        report.setLogDataInfo(new JSONObject("{\"host\":\"https://report.example.com/login\",\"bu\":\"x\"}"));
        // The host moves out of logDataInfo into reportUrl, and the monitor URL swaps the last
        // path part, so .../login gives .../monitor.
        assertEquals("https://report.example.com/login", report.reportUrl);
        assertEquals("https://report.example.com/monitor", report.reportMonitorUrl);
        assertEquals(0, report.bu);
        assertFalse(report.logDataInfo.has("host"));
        // Empty input gives an empty string, not a digest; abc gives the standard lowercase MD5.
        assertEquals("", LogReport.md5(""));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", LogReport.md5("abc"));
        assertFalse(report.setLogDataInfo(null));
    }

    /** Thumbnails: the chroma planes interleave into pairs, and a frame at 90 degrees turns clockwise. */
    @Test
    public void thumbnailConversions() {
        StreamLogReport report = new StreamLogReport();
        // 2x4 I420: Y 0 to 7, U 10 11, V 20 21.
        byte[] frame = {0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 20, 21};
        // Planar2SemiPlanar is private and called by reflection, so its name and (byte[], int,
        // int) signature must stay as they are. It works in place: U 10 11 and V 20 21 become the
        // pairs 10 20, 11 21.
        ReflectionHelpers.callInstanceMethod(report, "Planar2SemiPlanar", ClassParameter.from(byte[].class, frame),
                ClassParameter.from(int.class, 2), ClassParameter.from(int.class, 4));
        assertEquals("[0, 1, 2, 3, 4, 5, 6, 7, 10, 20, 11, 21]", Arrays.toString(frame));
        // A frame 2 wide and 4 high turns into one 4 wide and 2 high: Y rows 0 1 / 2 3 / 4 5 / 6 7
        // become 6 4 2 0 / 7 5 3 1, and the two chroma pairs swap order.
        assertEquals("[6, 4, 2, 0, 7, 5, 3, 1, 11, 21, 10, 20]", Arrays.toString(report.rotateYUV420SP90(frame, 2, 4)));
    }

    @Test
    public void eventsDispatchInOrderUntilRemoved() {
        List<String> heard = new ArrayList<>();
        EventDispatcher dispatcher = new EventDispatcher() {
        };
        EventDispatcher.Event first = event -> heard.add("first " + event.mType);
        dispatcher.addEventListerner("a", first);
        dispatcher.addEventListerner("a", event -> heard.add("second " + event.mType));
        // A listener added twice is kept twice, so the first dispatch calls first, second, first,
        // in the order they were added.
        dispatcher.addEventListerner("a", first);
        EventDispatcher.BaseEvent event = dispatcher.new BaseEvent() {
        };
        event.mType = "a";
        dispatcher.dispatchEvent(event);
        // Removal drops every registration of first, so the second dispatch reaches only second,
        // and the type b below reaches no listener.
        dispatcher.removeEventListerner("a", first);
        dispatcher.dispatchEvent(event);
        event.mType = "b";
        dispatcher.dispatchEvent(event);
        assertEquals("[first a, second a, first a, second a]", heard.toString());
    }
}
