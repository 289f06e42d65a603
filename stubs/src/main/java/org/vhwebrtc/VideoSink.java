// Stand-in for the WebRTC engine's VideoSink.
package org.vhwebrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
