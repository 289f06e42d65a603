// Stand-in for the WebRTC engine's RtpReceiver; the project only names the type.
package org.vhwebrtc;

public class RtpReceiver {
}
