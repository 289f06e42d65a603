// Stand-in for the WebRTC engine's CapturerObserver.
package org.vhwebrtc;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();

    void onFrameCaptured(VideoFrame frame);
}
