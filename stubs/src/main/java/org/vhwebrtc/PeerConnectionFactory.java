// Stand-in for the WebRTC engine's PeerConnectionFactory; its engine thread runs the peer connections' callbacks.
package org.vhwebrtc;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class PeerConnectionFactory {
    final ScheduledExecutorService mEngineThread = new ScheduledThreadPoolExecutor(1, runnable -> {
        Thread thread = new Thread(runnable, "engine thread");
        thread.setDaemon(true);
        return thread;
    });

    public PeerConnectionFactory(EglBase.Context eglContext, boolean softwareEchoCancellation) {
    }

    /**
     * In this stub, rtcConfig and constraints are ignored. WebRTC applies them when it builds the
     * connection.
     */
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, MediaConstraints constraints,
                                               PeerConnection.Observer observer) {
        return new PeerConnection(this, observer);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        return new VideoSource();
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        VideoTrack track = new VideoTrack(id);
        source.mTracks.add(track);
        return track;
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    /**
     * The audio source is ignored here. In WebRTC, the track is fed by that source.
     */
    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    public void dispose() {
        mEngineThread.shutdown();
    }
}
