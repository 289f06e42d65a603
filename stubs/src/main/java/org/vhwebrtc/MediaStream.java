// Stand-in for the WebRTC engine's MediaStream; its track lists may be changed while they are iterated.
package org.vhwebrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaStream {
    public final List<AudioTrack> audioTracks = new CopyOnWriteArrayList<>();
    public final List<VideoTrack> videoTracks = new CopyOnWriteArrayList<>();
    final String mLabel;

    MediaStream(String label) {
        mLabel = label;
    }

    public boolean addTrack(AudioTrack track) {
        return audioTracks.add(track);
    }

    public boolean addTrack(VideoTrack track) {
        return videoTracks.add(track);
    }

    public boolean removeTrack(AudioTrack track) {
        return audioTracks.remove(track);
    }

    public boolean removeTrack(VideoTrack track) {
        return videoTracks.remove(track);
    }

    // Disposes the tracks still in the stream.
    public void dispose() {
        for (MediaStreamTrack track : audioTracks) {
            track.dispose();
        }
        for (MediaStreamTrack track : videoTracks) {
            track.dispose();
        }
        audioTracks.clear();
        videoTracks.clear();
    }
}
