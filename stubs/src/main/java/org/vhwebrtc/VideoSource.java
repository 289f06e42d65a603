// Stand-in for the WebRTC engine's VideoSource: its capturer observer feeds the tracks made from it.
package org.vhwebrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource {
    final List<VideoTrack> mTracks = new CopyOnWriteArrayList<>();

    private final CapturerObserver mCapturerObserver = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
        }

        @Override
        public void onCapturerStopped() {
        }

        @Override
        public void onFrameCaptured(VideoFrame frame) {
            for (VideoTrack track : mTracks) {
                track.deliver(frame);
            }
        }
    };

    public CapturerObserver getCapturerObserver() {
        return mCapturerObserver;
    }
}
