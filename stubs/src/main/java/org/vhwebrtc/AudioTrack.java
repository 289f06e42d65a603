// Stand-in for the WebRTC engine's AudioTrack.
package org.vhwebrtc;

public class AudioTrack extends MediaStreamTrack {
    private volatile double mVolume = 1;

    AudioTrack(String id) {
        super(id, "audio");
    }

    public void setVolume(double volume) {
        mVolume = volume;
    }
}
