// Stand-in for the WebRTC engine's DataChannel; the project only names the type.
package org.vhwebrtc;

public class DataChannel {
}
