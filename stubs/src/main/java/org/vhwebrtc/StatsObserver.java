// Stand-in for the WebRTC engine's StatsObserver.
package org.vhwebrtc;

public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
