// Stand-in for the WebRTC engine's VideoTrack: hands each frame to its sinks and to the peer connections sending it.
package org.vhwebrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
    private final List<VideoSink> mSinks = new CopyOnWriteArrayList<>();

    VideoTrack(String id) {
        super(id, "video");
    }

    public void addSink(VideoSink sink) {
        if (!mSinks.contains(sink)) {
            mSinks.add(sink);
        }
    }

    public void removeSink(VideoSink sink) {
        mSinks.remove(sink);
    }

    void deliver(VideoFrame frame) {
        if (!mEnabled) {
            return;
        }
        for (VideoSink sink : mSinks) {
            sink.onFrame(frame);
        }
        for (PeerConnection peerConnection : mSenders) {
            peerConnection.sendVideo(this, frame);
        }
    }
}
