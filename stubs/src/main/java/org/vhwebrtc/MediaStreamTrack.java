// Stand-in for the WebRTC engine's MediaStreamTrack: an id, a kind, an enabled flag and the peer connections sending it.
package org.vhwebrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaStreamTrack {
    final String mId;
    final String mKind;
    volatile boolean mEnabled = true;
    final List<PeerConnection> mSenders = new CopyOnWriteArrayList<>();

    MediaStreamTrack(String id, String kind) {
        mId = id;
        mKind = kind;
    }

    public boolean setEnabled(boolean enable) {
        mEnabled = enable;
        return true;
    }

    // A disposed track carries nothing more.
    public void dispose() {
        mEnabled = false;
        mSenders.clear();
    }
}
