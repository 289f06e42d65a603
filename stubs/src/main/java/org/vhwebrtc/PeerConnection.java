// Stand-in for the WebRTC engine's PeerConnection: SDP text offers, media linked in-process by ssrc, stats counted from what went through.
package org.vhwebrtc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class PeerConnection {
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum TcpCandidatePolicy { ENABLED, DISABLED }

    public static class IceServer {
        final String mUri;
        final String mUsername;
        final String mPassword;

        public IceServer(String uri) {
            this(uri, "", "");
        }

        public IceServer(String uri, String username, String password) {
            mUri = uri;
            mUsername = username;
            mPassword = password;
        }
    }

    public static class RTCConfiguration {
        public final List<IceServer> iceServers;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
        public boolean enableCpuOveruseDetection = true;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    // Audio has no microphone here: an enabled sent audio track makes one 20 ms packet of silence,
    // counted as this many bytes (RTP header and a short Opus frame).
    private static final int kSilentPacketBytes = 50;
    private static final int kPacketPayloadBytes = 1200;

    // Every live peer connection, so that a sent frame or packet finds the receivers of its ssrc.
    private static final List<PeerConnection> sLive = new CopyOnWriteArrayList<>();
    private static final AtomicInteger sNextPort = new AtomicInteger(50000);

    // One m-line of a description: kind, direction, msid lines (label, track id) and distinct ssrcs in order.
    // The i-th ssrc belongs to the i-th msid; extra ones (simulcast layers) belong to the last msid.
    private static final class Section {
        final String kind;
        String mid;
        String direction = "sendrecv";
        final List<String[]> msids = new ArrayList<>();
        final List<Long> ssrcs = new ArrayList<>();

        Section(String kind) {
            mid = kind;
            this.kind = kind;
        }
    }

    // What went through a track of this connection on its ssrc, sent or received.
    private static final class Counter {
        final long ssrc;
        final boolean sent;
        final String mediaType;
        long bytes;
        long packets;
        long frames;
        long lastTimestampNs;
        int width;
        int height;

        Counter(long ssrc, boolean sent, String mediaType) {
            this.ssrc = ssrc;
            this.sent = sent;
            this.mediaType = mediaType;
        }

        synchronized void add(long addBytes, long addPackets, VideoFrame frame) {
            bytes += addBytes;
            packets += addPackets;
            if (null != frame) {
                frames++;
                width = frame.getBuffer().getWidth();
                height = frame.getBuffer().getHeight();
            }
        }

        // Video: the encoder fills the current bitrate over the time since the track's previous frame
        // (1/30 s for the first); without a bitrate a frame is a twentieth of its I420 size. Never more than that size.
        synchronized long encodedBytes(VideoFrame frame, int bitrate) {
            long raw = (long) frame.getBuffer().getWidth() * frame.getBuffer().getHeight() * 3 / 2;
            long interval = frame.getTimestampNs() - lastTimestampNs;
            lastTimestampNs = frame.getTimestampNs();
            if (bitrate <= 0) {
                return raw / 20;
            }
            if (interval <= 0 || interval > TimeUnit.SECONDS.toNanos(1) || frames == 0) {
                interval = TimeUnit.SECONDS.toNanos(1) / 30;
            }
            // Sizes are derived, not encoded. A 320x240 frame at 800000 bps over 1/30 s gives
            // 100000 * 33333333 / 10^9 = 3333 bytes, counted as 3 packets of up to 1200 bytes.
            // With no bitrate the same frame is 115200 / 20 = 5760 bytes.
            return Math.min(raw, bitrate / 8 * interval / TimeUnit.SECONDS.toNanos(1));
        }

        synchronized StatsReport report(double now) {
            boolean video = "video".equals(mediaType);
            List<StatsReport.Value> values = new ArrayList<>();
            values.add(new StatsReport.Value("ssrc", String.valueOf(ssrc)));
            values.add(new StatsReport.Value("mediaType", mediaType));
            values.add(new StatsReport.Value(sent ? "bytesSent" : "bytesReceived", String.valueOf(bytes)));
            values.add(new StatsReport.Value(sent ? "packetsSent" : "packetsRecv", String.valueOf(packets)));
            // packetsLost and the audio levels are always 0 here, where the library reports
            // measured values.
            values.add(new StatsReport.Value("packetsLost", "0"));
            if (video) {
                values.add(new StatsReport.Value(sent ? "framesEncoded" : "framesDecoded", String.valueOf(frames)));
                values.add(new StatsReport.Value(sent ? "googFrameWidthSent" : "googFrameWidthReceived", String.valueOf(width)));
                values.add(new StatsReport.Value(sent ? "googFrameHeightSent" : "googFrameHeightReceived", String.valueOf(height)));
            } else {
                values.add(new StatsReport.Value(sent ? "audioInputLevel" : "audioOutputLevel", "0"));
            }
            return new StatsReport("ssrc_" + ssrc + (sent ? "_send" : "_recv"), "ssrc", now,
                    values.toArray(new StatsReport.Value[0]));
        }
    }

    private final PeerConnectionFactory mFactory;
    private final Observer mObserver;
    private final long mSessionId = ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
    private final String mCname = Long.toString(ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE), 36);
    private final int mPort = sNextPort.getAndIncrement();
    private final List<MediaStream> mLocalStreams = new CopyOnWriteArrayList<>();
    private final Map<MediaStreamTrack, Long> mOfferedSsrcs = new ConcurrentHashMap<>();
    private final Map<MediaStreamTrack, Counter> mCounters = new ConcurrentHashMap<>();
    private final Map<Long, MediaStreamTrack> mReceived = new ConcurrentHashMap<>();
    private String mFirstMid;
    private volatile boolean mRemoteSet;
    private boolean mLocalApplied;
    private boolean mRemoteApplied;
    private boolean mIceStarted;
    private volatile boolean mConnected;
    private volatile boolean mDisposed;
    private volatile ScheduledFuture<?> mAudioPackets;
    private volatile int mMinBitrate;
    private volatile int mCurrentBitrate;
    private volatile int mMaxBitrate;

    PeerConnection(PeerConnectionFactory factory, Observer observer) {
        mFactory = factory;
        mObserver = observer;
        sLive.add(this);
    }

    public boolean addStream(MediaStream stream) {
        if (mDisposed || null == stream || mLocalStreams.contains(stream)) {
            return false;
        }
        return mLocalStreams.add(stream);
    }

    public void removeStream(MediaStream stream) {
        mLocalStreams.remove(stream);
        List<MediaStreamTrack> tracks = new ArrayList<>(stream.audioTracks);
        tracks.addAll(stream.videoTracks);
        for (MediaStreamTrack track : tracks) {
            if (mOfferedSsrcs.containsKey(track)) {
                track.mSenders.remove(this);
                mCounters.remove(track);
            }
        }
    }

    public void createOffer(final SdpObserver observer, final MediaConstraints constraints) {
        // The offer has only m-lines, directions, msid and ssrc lines, which parse reads. It has
        // none of the ice-ufrag, fingerprint, rtpmap or candidate lines the library writes.
        post(() -> observer.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, offer(constraints))));
    }

    // An answer lists the same as an offer would.
    public void createAnswer(final SdpObserver observer, final MediaConstraints constraints) {
        // The library builds an answer from the remote offer's m-lines; here the remote
        // description plays no part.
        post(() -> observer.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, offer(constraints))));
    }

    // The local streams' tracks per kind (sendrecv when the constraints also ask to receive it, else
    // sendonly), and recvonly m-lines for kinds asked for but not sent.
    private String offer(MediaConstraints constraints) {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + mSessionId + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (String kind : new String[] {"audio", "video"}) {
            boolean audio = "audio".equals(kind);
            boolean receive = null != constraints && constraints.isTrue(audio ? "OfferToReceiveAudio" : "OfferToReceiveVideo");
            StringBuilder sent = new StringBuilder();
            for (MediaStream stream : mLocalStreams) {
                for (MediaStreamTrack track : audio ? stream.audioTracks : stream.videoTracks) {
                    long ssrc = mOfferedSsrcs.computeIfAbsent(track, t -> ThreadLocalRandom.current().nextLong(1, 0x7fff0000L));
                    sent.append("a=msid:").append(stream.mLabel).append(' ').append(track.mId)
                            .append("\r\na=ssrc:").append(ssrc).append(" cname:").append(mCname).append("\r\n");
                }
            }
            if (0 == sent.length() && !receive) {
                continue;
            }
            sdp.append("m=").append(kind).append(audio ? " 9 UDP/TLS/RTP/SAVPF 111" : " 9 UDP/TLS/RTP/SAVPF 96")
                    .append("\r\na=mid:").append(kind)
                    .append(0 == sent.length() ? "\r\na=recvonly\r\n" : receive ? "\r\na=sendrecv\r\n" : "\r\na=sendonly\r\n")
                    .append(sent);
        }
        return sdp.toString();
    }

    private static List<Section> parse(String sdp) {
        if (null == sdp || !sdp.startsWith("v=0")) {
            return null;
        }
        List<Section> sections = new ArrayList<>();
        Section section = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                section = new Section(line.substring(2).split(" ")[0]);
                sections.add(section);
            } else if (null == section) {
                continue;
            } else if (line.startsWith("a=mid:")) {
                section.mid = line.substring(6);
            } else if (line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) {
                section.direction = line.substring(2);
            } else if (line.startsWith("a=msid:")) {
                section.msids.add(line.substring(7).split(" "));
            } else if (line.startsWith("a=ssrc:")) {
                Long ssrc = Long.valueOf(line.substring(7).split(" ")[0]);
                if (!section.ssrcs.contains(ssrc)) {
                    section.ssrcs.add(ssrc);
                }
            }
        }
        return sections;
    }

    public void setLocalDescription(final SdpObserver observer, final SessionDescription sdp) {
        final List<Section> sections = parse(sdp.description);
        post(() -> {
            if (null == sections) {
                observer.onSetFailure("Failed to parse the local description.");
                return;
            }
            for (Section section : sections) {
                if (null == mFirstMid) {
                    mFirstMid = section.mid;
                }
                for (int i = 0; i < section.msids.size() && i < section.ssrcs.size(); i++) {
                    MediaStreamTrack track = localTrack(section.kind, section.msids.get(i));
                    Counter counter = null == track ? null : mCounters.get(track);
                    if (null != track && (null == counter || counter.ssrc != section.ssrcs.get(i))) {
                        mCounters.put(track, new Counter(section.ssrcs.get(i), true, section.kind));
                        if (!track.mSenders.contains(this)) {
                            track.mSenders.add(this);
                        }
                    }
                }
            }
            mLocalApplied = true;
            // Any type other than OFFER, PRANSWER included, gives STABLE, and no check is made
            // against the current signaling state; the library does otherwise on both counts.
            mObserver.onSignalingChange(sdp.type == SessionDescription.Type.OFFER
                    ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
            observer.onSetSuccess();
            startIce();
        });
    }

    private MediaStreamTrack localTrack(String kind, String[] msid) {
        for (MediaStream stream : mLocalStreams) {
            if (msid.length < 2 || !stream.mLabel.equals(msid[0])) {
                continue;
            }
            for (MediaStreamTrack track : "audio".equals(kind) ? stream.audioTracks : stream.videoTracks) {
                if (track.mId.equals(msid[1])) {
                    return track;
                }
            }
        }
        return null;
    }

    // Each sent msid of the remote description becomes a remote track, grouped into streams by label,
    // and is fed from then on by whatever is sent on its ssrcs in this process.
    public void setRemoteDescription(final SdpObserver observer, final SessionDescription sdp) {
        final List<Section> sections = parse(sdp.description);
        mRemoteSet = null != sections;
        post(() -> {
            if (null == sections) {
                observer.onSetFailure("Failed to parse the remote description.");
                return;
            }
            Map<String, MediaStream> streams = new LinkedHashMap<>();
            for (Section section : sections) {
                if (!section.direction.startsWith("send")) {
                    continue;
                }
                for (int i = 0; i < section.msids.size() && i < section.ssrcs.size(); i++) {
                    String[] msid = section.msids.get(i);
                    if (msid.length < 2 || mReceived.containsKey(section.ssrcs.get(i))) {
                        continue;
                    }
                    MediaStream stream = streams.computeIfAbsent(msid[0], MediaStream::new);
                    MediaStreamTrack track;
                    if ("audio".equals(section.kind)) {
                        AudioTrack audioTrack = new AudioTrack(msid[1]);
                        stream.addTrack(audioTrack);
                        track = audioTrack;
                    } else {
                        VideoTrack videoTrack = new VideoTrack(msid[1]);
                        stream.addTrack(videoTrack);
                        track = videoTrack;
                    }
                    mCounters.put(track, new Counter(section.ssrcs.get(i), false, section.kind));
                    // Simulcast ssrcs past the msid count map onto the last msid's track, so
                    // frames on any of its layers reach one remote track.
                    for (int k = i; k < section.ssrcs.size() && (k == i || i == section.msids.size() - 1); k++) {
                        mReceived.put(section.ssrcs.get(k), track);
                    }
                }
            }
            mRemoteApplied = true;
            // As on the local side, a remote PRANSWER yields STABLE here rather than
            // HAVE_REMOTE_PRANSWER.
            mObserver.onSignalingChange(sdp.type == SessionDescription.Type.OFFER
                    ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
            for (MediaStream stream : streams.values()) {
                mObserver.onAddStream(stream);
            }
            observer.onSetSuccess();
            startIce();
        });
    }

    // Runs on the engine thread once both descriptions are applied: one host candidate, then connected.
    private void startIce() {
        // The library starts gathering once the local description is set; here nothing is gathered
        // until the remote one is applied too.
        if (!mLocalApplied || !mRemoteApplied || mIceStarted) {
            return;
        }
        mIceStarted = true;
        post(() -> mObserver.onIceGatheringChange(IceGatheringState.GATHERING));
        post(() -> mObserver.onIceCandidate(new IceCandidate(mFirstMid, 0,
                "candidate:1 1 udp 2122260223 127.0.0.1 " + mPort + " typ host generation 0")));
        post(() -> mObserver.onIceGatheringChange(IceGatheringState.COMPLETE));
        post(() -> mObserver.onIceConnectionChange(IceConnectionState.CHECKING));
        post(() -> {
            mConnected = true;
            // Silent audio packets start here, every 20 ms on the engine thread, and are cancelled
            // only in dispose.
            mAudioPackets = mFactory.mEngineThread.scheduleAtFixedRate(this::sendAudio, 20, 20, TimeUnit.MILLISECONDS);
            mObserver.onIceConnectionChange(IceConnectionState.CONNECTED);
        });
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        // The candidate is never read: the call returns true once a remote description has parsed,
        // because media is linked in-process by ssrc.
        return !mDisposed && mRemoteSet;
    }

    public boolean setBitrate(Integer min, Integer current, Integer max) {
        mMinBitrate = null == min ? 0 : min;
        mCurrentBitrate = null == current ? 0 : current;
        mMaxBitrate = null == max ? 0 : max;
        return !mDisposed;
    }

    void sendVideo(VideoTrack track, VideoFrame frame) {
        Counter counter = mCounters.get(track);
        if (!mConnected || null == counter || !counter.sent) {
            return;
        }
        // The bitrate is clamped as max(min, min(current, max)), with null taken as 0, so a null
        // max zeroes current. For example, min 100000, current 500000 and max null give 100000.
        // The library treats a null as unset.
        long bytes = counter.encodedBytes(frame, Math.max(mMinBitrate, Math.min(mCurrentBitrate, mMaxBitrate)));
        long packets = (bytes + kPacketPayloadBytes - 1) / kPacketPayloadBytes;
        counter.add(bytes, packets, frame);
        for (PeerConnection peerConnection : sLive) {
            if (peerConnection != this) {
                peerConnection.receive(counter.ssrc, bytes, packets, frame);
            }
        }
    }

    private void sendAudio() {
        for (Map.Entry<MediaStreamTrack, Counter> entry : mCounters.entrySet()) {
            Counter counter = entry.getValue();
            if (!mConnected || !counter.sent || !"audio".equals(counter.mediaType) || !entry.getKey().mEnabled) {
                continue;
            }
            counter.add(kSilentPacketBytes, 1, null);
            for (PeerConnection peerConnection : sLive) {
                if (peerConnection != this) {
                    peerConnection.receive(counter.ssrc, kSilentPacketBytes, 1, null);
                }
            }
        }
    }

    private void receive(long ssrc, long bytes, long packets, VideoFrame frame) {
        MediaStreamTrack track = mReceived.get(ssrc);
        Counter counter = null == track ? null : mCounters.get(track);
        if (!mConnected || null == counter) {
            return;
        }
        counter.add(bytes, packets, frame);
        // The receiving track is handed the sender's own VideoFrame object, not a decoded copy.
        if (null != frame) {
            ((VideoTrack) track).deliver(frame);
        }
    }

    public boolean getStats(final StatsObserver observer, final MediaStreamTrack track) {
        if (mDisposed) {
            return false;
        }
        post(() -> {
            List<StatsReport> reports = new ArrayList<>();
            double now = System.currentTimeMillis();
            for (Map.Entry<MediaStreamTrack, Counter> entry : mCounters.entrySet()) {
                if (null == track || track == entry.getKey()) {
                    reports.add(entry.getValue().report(now));
                }
            }
            observer.onComplete(reports.toArray(new StatsReport[0]));
        });
        return true;
    }

    // Ends the connection: no more callbacks, and its media is unlinked.
    public void dispose() {
        mDisposed = true;
        mConnected = false;
        sLive.remove(this);
        ScheduledFuture<?> audioPackets = mAudioPackets;
        if (null != audioPackets) {
            audioPackets.cancel(false);
        }
        for (MediaStreamTrack track : mCounters.keySet()) {
            track.mSenders.remove(this);
        }
        mCounters.clear();
        mReceived.clear();
        // The local streams are only dropped from the list; the library's dispose also disposes
        // each stream that was added.
        mLocalStreams.clear();
    }

    private void post(Runnable task) {
        try {
            mFactory.mEngineThread.execute(() -> {
                if (!mDisposed) {
                    task.run();
                }
            });
        } catch (RejectedExecutionException e) {
            // The factory is disposed, and the engine with it.
        }
    }
}
