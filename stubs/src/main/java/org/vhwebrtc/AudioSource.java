// Stand-in for the WebRTC engine's AudioSource; there is no microphone, its tracks send silence.
package org.vhwebrtc;

public class AudioSource {
}
